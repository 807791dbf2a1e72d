/*
 * Builds the pieces of a MediaStore query over the external files table, limited to images and
 * videos in the internal and SD camera buckets and sorted by DBUtils.chronologicalSortOrder(true).
 * Instances come only from generateQuery, which uses a fixed selection or, given prefixes, adds a
 * filter on the description column. The package-visible fields then carry uri, projection,
 * selection, arguments and sort order to whatever runs the query.
 */
package com.teltario.photoclusteringservice;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;

class Query {
    Uri uri;
    String[] projection = null;
    String selection = null;
    String[] selectionArgs = null;
    String sortOrder = null;

    private Query(Uri uri, String[] projection, String selection,
                  String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public static Query generateQuery(Context context, String ... prefix) {
        Query query;
        // Both calling with no prefixes and passing an explicit null array take the fixed
        // selection.
        if (prefix == null || prefix.length == 0) {
            query = new Query(Files.getContentUri("external"),
                    Image.IMAGE_DATA_PROJECTION,
                    "(media_type = 1 OR media_type = 3) AND bucket_id IN (?,?) ",
                    new String[]{
                            String.valueOf(PathUtils.getInternalCameraBucketId()),
                            String.valueOf(PathUtils.getSdCameraBucketId(context))
                    },
                    DBUtils.chronologicalSortOrder(true));
        } else {
            // Camera images and videos whose description starts with none of "PE_<prefix>", or has no description
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(Files.FileColumns.MEDIA_TYPE).append(" = ").append(
                    Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ")
                    .append(Files.FileColumns.MEDIA_TYPE).append(" = ").append
                    (Files.FileColumns.MEDIA_TYPE_VIDEO).append(") AND ")
                    .append(MediaStore.Files.FileColumns.BUCKET_ID).append
                            (" IN (?,?) AND ((");
            // Adds one "not LIKE ?" clause per prefix, joined by AND. For example, two prefixes
            // give "((description not LIKE ?) AND (description not LIKE ?)) or description
            // isnull".
            for (int i = 0; i < prefix.length; i++) {
                if (i > 0) {
                    sb.append(" AND ");
                }
                sb.append("(").append("description")
                        .append(" not LIKE ?)");
            }
            sb.append(") or ").append("description").append(
                    " isnull)");
            // The argument order must match the placeholders in the SQL: both bucket IDs first,
            // then one pattern per prefix.
            String[] selectionArgs = new String[prefix.length + 2];
            selectionArgs[0] = String.valueOf(PathUtils.
                    getInternalCameraBucketId());
            selectionArgs[1] = String.valueOf(PathUtils.getSdCameraBucketId(
                    context));
            for (int i = 2; i < selectionArgs.length; i++) {
                // The pattern "PE_" + prefix + "%" matches any description that starts with that
                // text; prefix "A" becomes "PE_A%".
                selectionArgs[i] = "PE_" + prefix[i - 2] + "%";
            }
            query = new Query(Files.getContentUri("external"),
                    Image.IMAGE_DATA_PROJECTION,
                    sb.toString(),
                    selectionArgs,
                    DBUtils.chronologicalSortOrder(true));
        }
        return query;
    }
}
