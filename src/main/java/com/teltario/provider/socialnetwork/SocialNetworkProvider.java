/*
 * Serves social-network data held in SQLite (albums, media, users, per-user image data, stream
 * items and their data, comments, events and more) through a content provider, mapping each URI
 * pattern to one table or to a joined "detail_info" view. Query, insert, update and delete each
 * first check read or write permission, then branch on the UriMatcher code. Writes compute dirty
 * flags, remove image files that rows point to, and collect notification URIs before they touch
 * the rows. Internal lookups re-enter the provider's own query, so they go through the same
 * permission check and matcher. applyBatch runs all operations in one per-thread transaction held
 * in a ThreadLocal and yields to other threads at allowed points.
 */
package com.teltario.provider.socialnetwork;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.provider.socialnetwork.utils.LogUtils;
import com.teltario.socialnetwork.SecurityCheckManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SQLiteTransactionListener so that startTransaction can register this provider on the
 * batch transaction; its three callbacks do nothing.
 */
public class SocialNetworkProvider extends ContentProvider
        implements SQLiteTransactionListener {
    private static final String TAG = "SocialNetworkProvider";

    /**
     * Each table gets its own block of a thousand codes: x001 is the whole table, x002 is one row
     * by numeric id, and x003 is the joined detail view. For user_data and stream_item_data, the
     * codes instead name a data type, with or without a numeric owner id.
     */
    private static final int ALBUMS = 1001;
    private static final int ALBUM_ID = 1002;
    private static final int ALBUM_DETAIL_INFO = 1003;

    private static final int MEDIA = 2001;
    private static final int MEDIA_ID = 2002;
    private static final int MEDIA_DETAIL_INFO = 2003;

    private static final int USERS = 3001;
    private static final int USER_ID = 3002;
    private static final int USER_DETAIL_INFO = 3003;

    private static final int USER_DATA = 4001;
    private static final int USER_DATA_AVATOR = 4002;
    private static final int USER_DATA_AVATOR_ID = 4003;
    private static final int USER_DATA_COVER = 4004;
    private static final int USER_DATA_COVER_ID = 4005;
    private static final int USER_DATA_RECENT_PHOTO = 4006;
    private static final int USER_DATA_RECENT_PHOTO_ID = 4007;

    private static final int LOCATIONS = 5001;
    private static final int LOCATION_ID = 5002;

    private static final int STREAM_ITEMS = 6001;
    private static final int STREAM_ITEM_ID = 6002;
    private static final int STREAM_ITEM_DETAIL_INFO = 6003;

    private static final int STREAM_ITEM_DATA = 7001;
    private static final int STREAM_ITEM_DATA_STATUS = 7002;
    private static final int STREAM_ITEM_DATA_LINK = 7003;
    private static final int STREAM_ITEM_DATA_PHOTO = 7004;
    private static final int STREAM_ITEM_DATA_VIDEO = 7005;
    private static final int STREAM_ITEM_DATA_STATUS_ID = 7006;
    private static final int STREAM_ITEM_DATA_LINK_ID = 7007;
    private static final int STREAM_ITEM_DATA_PHOTO_ID = 7008;
    private static final int STREAM_ITEM_DATA_VIDEO_ID = 7009;

    private static final int COMMENTS = 8001;
    private static final int COMMENT_ID = 8002;
    private static final int COMMENT_DETAIL_INFO = 8003;

    private static final int EVENTS = 9001;
    private static final int EVENT_ID = 9002;

    private static final int FRIEND_GROUPS = 10001;
    private static final int FRIEND_GROUP_ID = 10002;

    private static final int CHECKINS = 11001;
    private static final int CHECKIN_ID = 11002;

    private static final int PAGES = 12001;
    private static final int PAGE_ID = 12002;

    private static final int ACCOUNTS = 13001;
    private static final int ACCOUNT_ID = 13002;

    /**
     * These maps translate bare column names to table-qualified ones for the detail_info joins,
     * where several tables share names such as _id, source and author_id. They are built once in
     * the static block and only read after that.
     */
    private static ProjectionMap sAlbumProjectionMap;
    private static ProjectionMap sMediaProjectionMap;
    private static ProjectionMap sUserProjectionMap;
    private static ProjectionMap sStreamItemProjectionMap;
    private static ProjectionMap sStreamItemDataProjectionMap;
    private static ProjectionMap sCommentProjectionMap;

    static {
        sAlbumProjectionMap = ProjectionMap.builder()
                .add("_id", "albums._id")
                .add("source", "albums.source")
                .add("album_id", "albums.album_id")
                .add("album_name", "albums.album_name")
                .add("author_id", "albums.author_id")
                .add("description", "albums.description")
                .add("media_count", "albums.media_count")
                .add("location", "albums.location")
                .add("created_time", "albums.created_time")
                .add("modified_time", "albums.modified_time")
                .add("link", "albums.link")
                .add("dirty", "albums.dirty")
                .add("cover", "albums.cover")
                .add("cover_url", "albums.cover_url")
                .add("cover_mimetype", "albums.cover_mimetype")
                .add("al_data1", "albums.al_data1")
                .add("al_data2", "albums.al_data2")
                .add("al_data3", "albums.al_data3")
                .add("al_data4", "albums.al_data4")
                .add("al_data5", "albums.al_data5")
                .build();

        sMediaProjectionMap = ProjectionMap.builder()
                .add("_id", "media._id")
                .add("source", "media.source")
                .add("raw_album_id", "media.raw_album_id")
                .add("media_id", "media.media_id")
                .add("media_type", "media.media_type")
                .add("media_mimetype", "media.media_mimetype")
                .add("author_id", "media.author_id")
                .add("media_url", "media.media_url")
                .add("media_name", "media.media_name")
                .add("thumbnail_url", "media.thumbnail_url")
                .add("tiny_thumbnail_url", "media.tiny_thumbnail_url")
                .add("created_time_stamp", "media.created_time_stamp")
                .add("modified_time_stamp", "media.modified_time_stamp")
                .add("dirty", "media.dirty")
                .add("tiny_dirty", "media.tiny_dirty")
                .add("thumbnail_data", "media.thumbnail_data")
                .add("tiny_thumbnail_data", "media.tiny_thumbnail_data")
                .add("album_index", "media.album_index")
                .add("can_like", "media.can_like")
                .add("can_comment", "media.can_comment")
                .add("ph_data1", "media.ph_data1")
                .add("ph_data2", "media.ph_data2")
                .add("ph_data3", "media.ph_data3")
                .add("ph_data4", "media.ph_data4")
                .add("ph_data5", "media.ph_data5")
                .add("ph_data6", "media.ph_data6")
                .add("ph_data7", "media.ph_data7")
                .add("ph_data8", "media.ph_data8")
                .add("ph_data9", "media.ph_data9")
                .add("ph_data10", "media.ph_data10")
                .build();

        sUserProjectionMap = ProjectionMap.builder()
                .add("_id", "users._id")
                .add("source", "users.source")
                .add("user_id", "users.user_id")
                .add("user_name", "users.user_name")
                .add("relation", "users.relation")
                .add("gender", "users.gender")
                .add("birthday", "users.birthday")
                .add("current_loc", "users.current_loc")
                .add("us_data1", "users.us_data1")
                .add("us_data2", "users.us_data2")
                .add("us_data3", "users.us_data3")
                .add("us_data4", "users.us_data4")
                .add("us_data5", "users.us_data5")
                .add("us_data6", "users.us_data6")
                .add("us_data7", "users.us_data7")
                .add("us_data8", "users.us_data8")
                .add("us_data9", "users.us_data9")
                .add("us_data10", "users.us_data10")
                .add("us_data11", "users.us_data11")
                .add("us_data12", "users.us_data12")
                .add("us_data13", "users.us_data13")
                .add("us_data14", "users.us_data14")
                .add("us_data15", "users.us_data15")
                .build();

        sStreamItemProjectionMap = ProjectionMap.builder()
                .add("_id", "stream_items._id")
                .add("source", "stream_items.source")
                .add("streamitem_id", "stream_items.streamitem_id")
                .add("streamitem_category", "stream_items.streamitem_category")
                .add("author_id", "stream_items.author_id")
                .add("message", "stream_items.message")
                .add("timestamp", "stream_items.timestamp")
                .add("si_data1", "stream_items.si_data1")
                .add("si_data2", "stream_items.si_data2")
                .add("si_data3", "stream_items.si_data3")
                .add("si_data4", "stream_items.si_data4")
                .add("si_data5", "stream_items.si_data5")
                .add("si_data6", "stream_items.si_data6")
                .add("si_data7", "stream_items.si_data7")
                .add("si_data8", "stream_items.si_data8")
                .add("si_data9", "stream_items.si_data9")
                .add("si_data10", "stream_items.si_data10")
                .build();

        // This map has no _id or source entries. When it is merged with the stream item map, it
        // adds the data columns without replacing the stream item's own _id or source.
        sStreamItemDataProjectionMap = ProjectionMap.builder()
                .add("sid_data1", "stream_item_data.sid_data1")
                .add("sid_data2", "stream_item_data.sid_data2")
                .add("sid_data3", "stream_item_data.sid_data3")
                .add("sid_data4", "stream_item_data.sid_data4")
                .add("sid_data5", "stream_item_data.sid_data5")
                .add("sid_data6", "stream_item_data.sid_data6")
                .add("sid_data7", "stream_item_data.sid_data7")
                .add("sid_data8", "stream_item_data.sid_data8")
                .add("sid_data9", "stream_item_data.sid_data9")
                .add("sid_data10", "stream_item_data.sid_data10")
                .build();

        sCommentProjectionMap = ProjectionMap.builder()
                .add("_id", "comments._id")
                .add("source", "comments.source")
                .add("comment_id", "comments.comment_id")
                .add("author_id", "comments.author_id")
                .add("parent_object_type", "comments.parent_object_type")
                .add("parent_object_id", "comments.parent_object_id")
                .add("message", "comments.message")
                .add("timestamp", "comments.timestamp")
                .add("can_like", "comments.can_like")
                .add("cm_data1", "comments.cm_data1")
                .add("cm_data2", "comments.cm_data2")
                .add("cm_data3", "comments.cm_data3")
                .add("cm_data4", "comments.cm_data4")
                .add("cm_data5", "comments.cm_data5")
                .build();
    }

    private DatabaseHelper mDatabaseHelper;
    /**
     * Holds one transaction per thread, so batches on different threads do not share state.
     * startTransaction fills it and endTransaction clears it.
     */
    private ThreadLocal<SocialNetworkTransaction> mTransactionHolder;

    private static UriMatcher sUriMatcher;
    static {
        // With NO_MATCH, match() returns -1 for unknown URIs. Those URIs fall to the default
        // branch in query and match no case at all in insert, update and delete.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Albums
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "albums", ALBUMS);
        // "#" matches digits only, so "albums/detail_info" reaches ALBUM_DETAIL_INFO rather than
        // ALBUM_ID.
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "albums/#", ALBUM_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "albums/detail_info", ALBUM_DETAIL_INFO);

        // Media
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "media", MEDIA);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "media/#", MEDIA_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "media/detail_info", MEDIA_DETAIL_INFO);

        // Users
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "users", USERS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "users/#", USER_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "users/detail_info", USER_DETAIL_INFO);

        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data", USER_DATA);
        // For user_data, path segment 1 is the type string stored in data_type. In the "#" forms,
        // segment 2 is the owning user's row id. For example, user_data/cover/7 means data_type
        // 'cover' with raw_user_id 7.
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/avator", USER_DATA_AVATOR);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/avator/#", USER_DATA_AVATOR_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/cover", USER_DATA_COVER);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/cover/#", USER_DATA_COVER_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/recent_photo", USER_DATA_RECENT_PHOTO);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "user_data/recent_photo/#", USER_DATA_RECENT_PHOTO_ID);

        // Locations
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "locations", LOCATIONS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "locations/#", LOCATION_ID);

        // Stream items
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_items", STREAM_ITEMS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_items/#", STREAM_ITEM_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_items/detail_info", STREAM_ITEM_DETAIL_INFO);

        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data", STREAM_ITEM_DATA);
        // Same layout as user_data: segment 1 becomes data_type, and segment 2 of the "#" forms is
        // the owning stream item's row id (raw_streamitem_id).
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/status", STREAM_ITEM_DATA_STATUS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/link", STREAM_ITEM_DATA_LINK);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/photo", STREAM_ITEM_DATA_PHOTO);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/video", STREAM_ITEM_DATA_VIDEO);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/status/#", STREAM_ITEM_DATA_STATUS_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/link/#", STREAM_ITEM_DATA_LINK_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/photo/#", STREAM_ITEM_DATA_PHOTO_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "stream_item_data/video/#", STREAM_ITEM_DATA_VIDEO_ID);

        // Comments
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "comments", COMMENTS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "comments/#", COMMENT_ID);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "comments/detail_info", COMMENT_DETAIL_INFO);

        // Events
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "events", EVENTS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "events/#", EVENT_ID);

        // FriendGroups
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "friend_groups", FRIEND_GROUPS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "friend_groups/#", FRIEND_GROUP_ID);

        // CheckIns
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "checkins", CHECKINS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "checkins/#", CHECKIN_ID);

        // Pages
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "pages", PAGES);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "pages/#", PAGE_ID);

        // Account
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "accounts", ACCOUNTS);
        sUriMatcher.addURI(SocialNetworkContract.AUTHORITY, "accounts/#", ACCOUNT_ID);
    }

    @Override
    public boolean onCreate() {
        LogUtils.d(TAG, "onCreate");
        // Only the helper is kept here. Each operation opens the database itself through
        // getReadableDatabase or getWritableDatabase.
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        mTransactionHolder = new ThreadLocal<SocialNetworkTransaction>();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A caller without read permission gets a null cursor rather than an exception. Internal
        // lookups call this same method, so they are checked again.
        if (!callingHasReadPermission()) {
            LogUtils.e(TAG, "No read permission to query " + uri);
            return null;
        }
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        // limit and offset come from the URI's query string, for example ...?limit=20&offset=40,
        // not from the method arguments.
        String limit = getLimit(uri);
        String offset = getOffset(uri);

        switch (sUriMatcher.match(uri)) {
            // Plain table URIs pass the caller's projection and selection straight through. Only a
            // default sort order is filled in when none is given.
            case ALBUMS:
                sqlBuilder.setTables("albums");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            // Detail URIs read from a join. Bare column names in the selection are qualified so
            // they are not ambiguous across the joined tables, and the default sort is qualified
            // for the same reason.
            case ALBUM_DETAIL_INFO:
                setTablesAndProjectionMapForAlbum(sqlBuilder, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "albums._id ASC";
                }
                break;
            case MEDIA:
                sqlBuilder.setTables("media");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case MEDIA_DETAIL_INFO:
                setTablesAndProjectionMapForMedia(sqlBuilder, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "media._id ASC";
                }
                break;
            case USERS:
                sqlBuilder.setTables("users");
                if (TextUtils.isEmpty(sortOrder)) {
                    // COLLATE NOCASE sorts user names without regard to case, so "alice" comes
                    // before "Bob".
                    sortOrder = "user_name COLLATE NOCASE ASC";
                }
                break;
            case USER_DETAIL_INFO:
                setTablesAndProjectionMapForUser(sqlBuilder, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "user_name COLLATE NOCASE ASC";
                }
                break;
            case USER_DATA:
                sqlBuilder.setTables("user_data");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            // The id forms discard the caller's selection and arguments and select by type and
            // owner from the path. For example, user_data/avator/12 gives data_type 'avator' and
            // raw_user_id '12'. openFile depends on this case.
            case USER_DATA_AVATOR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                sqlBuilder.setTables("user_data");
                selection = "data_type = ? AND raw_user_id = ?"; selectionArgs = new String[] { uri.getPathSegments().get(1),
                        uri.getPathSegments().get(2) };
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case LOCATIONS:
                sqlBuilder.setTables("locations");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case STREAM_ITEMS:
                sqlBuilder.setTables("stream_items");
                if (TextUtils.isEmpty(sortOrder)) {
                    // Stream items default to newest first by timestamp; checkins below do the
                    // same by created_time.
                    sortOrder = "timestamp DESC";
                }
                break;
            case STREAM_ITEM_DETAIL_INFO:
                setTablesAndProjectionMapForStreamItem(sqlBuilder, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "stream_items._id ASC";
                }
                break;
            case STREAM_ITEM_DATA:
                sqlBuilder.setTables("stream_item_data");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case COMMENTS:
                sqlBuilder.setTables("comments");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case COMMENT_DETAIL_INFO:
                setTablesAndProjectionMapForComment(sqlBuilder, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "comments._id ASC";
                }
                break;
            case EVENTS:
                sqlBuilder.setTables("events");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case FRIEND_GROUPS:
                sqlBuilder.setTables("friend_groups");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case CHECKINS:
                sqlBuilder.setTables("checkins");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "created_time DESC";
                }
                break;
            case PAGES:
                sqlBuilder.setTables("pages");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            case ACCOUNTS:
                sqlBuilder.setTables("accounts");
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id ASC";
                }
                break;
            // Unmatched URIs, including single-row id forms such as albums/5, reach the helper
            // with no table set and no sort order.
            default:
                sortOrder = null;
                break;
        }
        // Group-by and having are always null on this path.
        return query(sqlBuilder, projection, selection, selectionArgs, null,
                null, sortOrder, limit, offset);
    }

    /**
     * Public overload that takes a prepared builder. groupBy and having are accepted but not
     * passed on to the builder.
     */
    public Cursor query(SQLiteQueryBuilder sqlBuilder, String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit, String offset) {

        // SQLite reads "LIMIT a, b" as offset a and count b, so limit 20 with offset 40 becomes
        // "40, 20". An offset without a limit is dropped, because limit alone (possibly null) is
        // used.
        String limitStr = (TextUtils.isEmpty(offset) || TextUtils.isEmpty(limit))? limit : offset+ ", " + limit;

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // Any exception from building or running the query is printed and turned into a null
        // cursor, so callers must treat null as failure.
        try {
            return sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limitStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Missing write permission is reported as null here, and as -1 from update and delete.
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to insert " + uri);
            return null;
        }
        Uri returnUri = null;
        long rawId = -1;
        Uri rawUri = null;
        // True means rawUri already ends in the id a listener expects, so the new row id must not
        // be appended. False means the row id is appended after the switch.
        boolean noNotification = false;
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                // The dirty flag is put into values before the insert, so it is stored in the same
                // row.
                putDirtyStatus(uri, values);
                // With CONFLICT_IGNORE, a clashing row is skipped and -1 comes back. That leads to
                // the else branch below, which looks up the existing row instead.
                rawId = insertWithOnConflict("albums",
                        null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (rawId > 0) {
                    // On a fresh insert with an author, the notification URI becomes this uri plus
                    // the author's users row _id. The album's row id is appended after the switch,
                    // giving for example albums/7/42.
                    if(values.containsKey("author_id")) {
                        String[] projection = new String[] { "_id" };
                        String selection = "user_id = ?";
                        String[] selectionArgs = new String[] { values.getAsString("author_id")};
                        Cursor cursor = query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, projection, selection, selectionArgs, null);
                        try {
                            if(cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex("_id");
                                if(columnIndex >= 0) {
                                    rawUri = Uri.withAppendedPath(uri, cursor.getString(columnIndex));
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                        noNotification = false;
                    }
                } else {
                    // A duplicate album is found by source and album_id, and its _id becomes
                    // rawId. The caller still gets a row URI, but no notification is sent because
                    // rawUri stays null.
                    String selection = "source = ? AND album_id = ?";
                    String[] selectionArgs = new String[] { values.getAsString("source"),
                            values.getAsString("album_id") };
                    String rowId = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, selection, selectionArgs, "_id");
                    if(!TextUtils.isEmpty(rowId)){
                        rawId = Long.parseLong(rowId);
                    }
                }
                break;
            case MEDIA:
                putDirtyStatus(uri, values);
                rawId = insertWithOnConflict("media",
                        null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case USERS:
                // Users are upserted. An existing row with the same user_id and source is updated
                // through the USER_ID path and its _id is returned; otherwise a new row is
                // inserted.
                String user_id = values.getAsString("user_id");
                String account = values.getAsString("source");
                rawId = lookupUser(user_id, account);
                if(rawId > 0) {
                    Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, String.valueOf(rawId));
                    update(existingUri, values, null, null);
                } else {
                    rawId = insert("users", null, values);
                }
                break;
            case USER_DATA_AVATOR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                putDirtyStatus(uri, values);
                // data_type is taken from the path, so user_data/cover stores 'cover' and callers
                // need not supply it.
                values.put("data_type", uri.getPathSegments().get(1));
                // CONFLICT_REPLACE removes a clashing row and inserts the new one, so the returned
                // id is the new row's id.
                rawId = insertWithOnConflict("user_data",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // The new row's raw_user_id gives a notification URI in the id form, for example
                // user_data/cover/7. Setting noNotification keeps the row id from being appended,
                // so the URI still fits that pattern.
                if(rawId > 0) {
                    String selection = "_id = ?";
                    String[] selectionArgs = new String[] { String.valueOf(rawId) };
                    Cursor cursor = query(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                            new String[] { "raw_user_id" },
                            selection,
                            selectionArgs,
                            null);
                    try {
                        if(cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("raw_user_id");
                            if(columnIndex >= 0) {
                                rawUri = Uri.withAppendedPath(uri, cursor.getString(columnIndex));
                                noNotification = true;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;
            case STREAM_ITEMS:
                // stream_items, checkins, pages and locations replace on conflict. The others use
                // a plain insert, which returns -1 on a constraint error instead of throwing.
                rawId = insertWithOnConflict("stream_items",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case STREAM_ITEM_DATA:
                rawId = insert("stream_item_data",
                        null, values);
                break;
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                putDirtyStatus(uri, values);
                values.put("data_type", uri.getPathSegments().get(1));
                rawId = insert("stream_item_data",
                        null, values);
                break;
            case COMMENTS:
                rawId = insert("comments",
                        null, values);
                break;
            case EVENTS:
                rawId = insert("events",
                        null, values);
                break;
            case FRIEND_GROUPS:
                rawId = insert("friend_groups",
                        null, values);
                break;
            case CHECKINS:
                rawId = insertWithOnConflict("checkins",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case PAGES:
                rawId = insertWithOnConflict("pages",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case LOCATIONS:
                rawId = insertWithOnConflict("locations",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ACCOUNTS:
                rawId = insert("accounts",
                        null, values);
                break;
        }
        // Only inserts with a positive id produce a result; unmatched URIs and failed inserts
        // return null. For example, an insert on .../media that creates row 15 returns
        // .../media/15.
        if (rawId > 0) {
            returnUri = Uri.withAppendedPath(uri, String.valueOf(rawId));
            if (rawUri != null) {
                if(!noNotification) {
                    rawUri = Uri.withAppendedPath(rawUri, String.valueOf(rawId));
                }
                getContext().getContentResolver().notifyChange(rawUri, null);
            }
        }
        return returnUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to update " + uri);
            return -1;
        }
        String tableName = null;
        // Notification URIs are gathered before the update runs, because some are built from
        // related rows as they are stored now. They are sent only if at least one row changed.
        List<Uri> rawUri = new ArrayList<Uri>();
        switch (sUriMatcher.match(uri)) {
            // The whole-table form computes no dirty flags. Each matched album yields a URI of the
            // form album URI / author's users _id / album _id. Albums whose author is not found in
            // users are only logged.
            case ALBUMS:
                tableName = "albums";

                List<String> albumIdStrList = getQueryResults(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, selection, selectionArgs, "_id");
                for (String tmpAlbumIdStr : albumIdStrList) {
                    String given_user_id = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "author_id" }, "_id = ?", new String[] { tmpAlbumIdStr }, "author_id");
                    String userIdStr = getQueryResult(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, "user_id = ?", new String[] { given_user_id }, "_id");
                    if (!TextUtils.isEmpty(userIdStr)) {
                        Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, userIdStr);
                        existingUri = Uri.withAppendedPath(existingUri, tmpAlbumIdStr);
                        rawUri.add(existingUri);
                    } else {
                        LogUtils.e(TAG, "cannot find author when update " + uri);
                    }
                }
                break;
            case ALBUM_ID:
                tableName = "albums";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                // putDirtyStatus must run before the update, because it compares the new values
                // with the row as it is still stored.
                putDirtyStatus(uri, values);
                String given_user_id = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "author_id" }, "_id = ?", selectionArgs, "author_id");
                String userIdStr = getQueryResult(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, "user_id = ?", new String[] { given_user_id }, "_id");
                if (!TextUtils.isEmpty(userIdStr)) {
                    Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, userIdStr);
                    existingUri = Uri.withAppendedPath(existingUri, uri.getLastPathSegment());
                    rawUri.add(existingUri);
                } else {
                    LogUtils.e(TAG, "cannot find author when update " + uri);
                }
                break;
            case MEDIA:
                tableName = "media";
                // Each matched media row notifies media URI / raw_album_id / _id. The album id is
                // the one stored before this update.
                Cursor cursor = query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, new String[] { "_id", "raw_album_id" }, selection, selectionArgs, null);
                try {
                    while (cursor.moveToNext()) {
                        int raw_album_id = cursor.getColumnIndex("raw_album_id");
                        if (raw_album_id >= 0) {
                            String raw_album_id_val = cursor.getString(raw_album_id);
                            Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, raw_album_id_val);
                            int _id = cursor.getColumnIndex("_id");
                            if (_id >= 0) {
                                existingUri = Uri.withAppendedPath(existingUri, cursor.getString(_id));
                                rawUri.add(existingUri);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
                break;
            case MEDIA_ID:
                tableName = "media";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                putDirtyStatus(uri, values);
                // The album id is read before updating, so the URI names the album the row
                // belonged to before this change.
                String tmpAlbumId = getQueryResult(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, new String[] { "raw_album_id" }, selection, selectionArgs, "raw_album_id");
                if (!TextUtils.isEmpty(tmpAlbumId)) {
                    Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, tmpAlbumId);
                    existingUri = Uri.withAppendedPath(existingUri, uri.getLastPathSegment());
                    rawUri.add(existingUri);
                } else {
                    LogUtils.e(TAG, "cannot find album when update " + uri);
                }
                break;
            case USERS:
                tableName = "users";
                break;
            case USER_ID:
                tableName = "users";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case USER_DATA_AVATOR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                tableName = "user_data";
                // Before the row changes, old image files picked by the caller's selection are
                // removed, except the one equal to the new usd_data1 path. When values carry no
                // usd_data1, the path to keep is empty and nothing is deleted.
                deleteImageStorage(uri, selection, selectionArgs, values.getAsString("usd_data1"));
                String dataType = uri.getPathSegments().get(1);
                // Example: selection "raw_user_id = ?" with args ["7"] on user_data/cover becomes
                // "(raw_user_id = ?) AND data_type = ?" with args ["7", "cover"]. The parentheses
                // keep an OR in the caller's clause from escaping the type filter.
                if (TextUtils.isEmpty(selection)) {
                    selection = "data_type = ?";
                    selectionArgs = new String[] { dataType };
                } else {
                    selection = "(" + selection + ") AND data_type = ?";
                    List<String> args = new ArrayList<String>();
                    if (selectionArgs != null) {
                        for (String arg : selectionArgs) {
                            args.add(arg);
                        }
                    }
                    args.add(dataType);
                    selectionArgs = args.toArray(new String[args.size()]);
                }
                // The notification needs raw_user_id in values. It is built as user-data URI /
                // raw_user_id / last path segment, which here is the data type.
                if (!TextUtils.isEmpty(values.getAsString("raw_user_id"))) {
                    Uri existingUri = Uri.withAppendedPath(
                            SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                            values.getAsString("raw_user_id"));
                    existingUri = Uri.withAppendedPath(existingUri, uri.getLastPathSegment());
                    rawUri.add(existingUri);
                } else {
                    LogUtils.e(TAG, "cannot find user when update " + uri);
                }
                break;
            case USER_DATA_AVATOR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                tableName = "user_data";
                // For the id form, deleteImageStorage builds its own selection from the path, so
                // the caller's selection passed here is not used there.
                deleteImageStorage(uri, selection, selectionArgs, values.getAsString("usd_data1"));
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) };
                putDirtyStatus(uri, values);
                // The notification goes to the very URI that was updated.
                rawUri.add(uri);
                break;
            case LOCATIONS:
                tableName = "locations";
                break;
            case LOCATION_ID:
                tableName = "locations";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case STREAM_ITEMS:
                tableName = "stream_items";
                break;
            case STREAM_ITEM_ID:
                tableName = "stream_items";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                tableName = "stream_item_data";
                // This selects every data row of the stream item, whatever its type, and writes
                // the type from the path into data_type on all of them.
                selection = "raw_streamitem_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(2) };
                values.put("data_type", uri
                        .getPathSegments().get(1));
                putDirtyStatus(uri, values);
                break;
            case COMMENTS:
                tableName = "comments";
                break;
            case COMMENT_ID:
                tableName = "comments";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case EVENTS:
                tableName = "events";
                break;
            case EVENT_ID:
                tableName = "events";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case FRIEND_GROUPS:
                tableName = "friend_groups";
                break;
            case FRIEND_GROUP_ID:
                tableName = "friend_groups";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case CHECKINS:
                tableName = "checkins";
                break;
            case CHECKIN_ID:
                tableName = "checkins";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case PAGES:
                tableName = "pages";
                break;
            case PAGE_ID:
                tableName = "pages";
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                break;
            case ACCOUNTS:
                tableName = "accounts";
                break;
        }
        // Every update uses CONFLICT_REPLACE. A database exception comes back as -1 from the
        // helper.
        int count = updateWithOnConflict(tableName, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
        if (count > 0) {
            for (Uri tmpUri : rawUri) {
                getContext().getContentResolver().notifyChange(tmpUri, null);
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to delete " + uri);
            return -1;
        }
        String tableName = null;
        List<Uri> rawUri = new ArrayList<Uri>();
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                tableName = "albums";
                // Cover files are deleted from disk before the rows, since afterwards their paths
                // can no longer be read. The "nonewimage" argument is not consulted in the album
                // branch.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");

                List<String> albumIdStrList = getQueryResults(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, selection, selectionArgs, "_id");
                for (String tmpAlbumIdStr : albumIdStrList) {
                    String given_user_id = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "author_id" }, "_id = ?", new String[] { tmpAlbumIdStr }, "author_id");
                    // Albums with no author, stored as NULL or as the text "null", are skipped and
                    // get no notification.
                    if (given_user_id == null || given_user_id.equals("null")) {
                        continue;
                    }
                    String userIdStr = getQueryResult(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, "user_id = ?", new String[] { given_user_id }, "_id");
                    if (!TextUtils.isEmpty(userIdStr)) {
                        Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, userIdStr);
                        existingUri = Uri.withAppendedPath(existingUri, tmpAlbumIdStr);
                        rawUri.add(existingUri);
                    } else {
                        LogUtils.e(TAG, "cannot find author when update " + uri);
                    }
                }
                break;
            case ALBUM_ID:
                tableName = "albums";
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };

                String given_user_id = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, new String[] { "author_id" }, "_id = ?", selectionArgs, "author_id");
                String userIdStr = getQueryResult(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, "user_id = ?", new String[] { given_user_id }, "_id");
                if (!TextUtils.isEmpty(userIdStr)) {
                    Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, userIdStr);
                    existingUri = Uri.withAppendedPath(existingUri, uri.getLastPathSegment());
                    rawUri.add(existingUri);
                } else {
                    LogUtils.e(TAG, "cannot find author when update " + uri);
                }
                break;
            case MEDIA:
                tableName = "media";
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                Cursor cursor = query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, new String[] { "_id", "raw_album_id" }, selection, selectionArgs, null);
                try {
                    while (cursor.moveToNext()) {
                        int raw_album_id = cursor.getColumnIndex("raw_album_id");
                        if (raw_album_id >= 0) {
                            String raw_album_id_val = cursor.getString(raw_album_id);
                            Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, raw_album_id_val);
                            int _id = cursor.getColumnIndex("_id");
                            if (_id >= 0) {
                                existingUri = Uri.withAppendedPath(existingUri, cursor.getString(_id));
                                rawUri.add(existingUri);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
                break;
            case MEDIA_ID:
                tableName = "media";
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
                String tmpAlbumId = getQueryResult(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, new String[] { "raw_album_id" }, selection, selectionArgs, "raw_album_id");
                if (!TextUtils.isEmpty(tmpAlbumId)) {
                    Uri existingUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, tmpAlbumId);
                    existingUri = Uri.withAppendedPath(existingUri, uri.getLastPathSegment());
                    rawUri.add(existingUri);
                } else {
                    LogUtils.e(TAG, "cannot find album when update " + uri);
                }
                break;
            case USERS:
                tableName = "users";
                // Before the user rows go, each user's user_data rows are deleted by calling this
                // same delete method on the contract's user-data URI with raw_user_id set to that
                // user's _id.
                Cursor cursor2 = query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, selection, selectionArgs, null);
                try {
                    while (cursor2.moveToNext()) {
                        int _id = cursor2.getColumnIndex("_id");
                        if (_id >= 0) {
                            delete(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY, "raw_user_id = ?", new String[] { cursor2.getString(_id) });
                        }
                    }
                } finally {
                    cursor2.close();
                }
                break;
            case STREAM_ITEMS:
                tableName = "stream_items";
                // Same cascade for stream items: their data rows are deleted by raw_streamitem_id
                // before the stream_items rows.
                Cursor streamItemCursor = query(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, new String[] { "_id" }, selection, selectionArgs, null);
                try {
                    while (streamItemCursor.moveToNext()) {
                        int _id = streamItemCursor.getColumnIndex("_id");
                        if (_id >= 0) {
                            delete(SocialNetworkContract.StreamItemData.CONTENT_URI_FOR_GALLERY, "raw_streamitem_id = ?", new String[] { streamItemCursor.getString(_id) });
                        }
                    }
                } finally {
                    streamItemCursor.close();
                }
                break;
            case STREAM_ITEM_DATA:
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                tableName = "stream_item_data";
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                tableName = "stream_item_data";
                // The selection comes from the path; stream_item_data/photo/9 gives data_type
                // 'photo' and raw_streamitem_id '9'. deleteImageStorage then removes each stored
                // sid_data1 file for those rows.
                selection = "data_type = ? AND raw_streamitem_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) };
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                break;
            case USER_DATA:
            case USER_DATA_AVATOR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                tableName = "user_data";
                // Passing "nonewimage" as the path to keep makes every non-empty stored usd_data1
                // path that differs from that string eligible for deletion.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                break;
            case USER_DATA_AVATOR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                tableName = "user_data";
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) };
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                break;
            // Tables without files are deleted directly with the caller's selection.
            case LOCATIONS:
                tableName = "locations";
                break;
            case COMMENTS:
                tableName = "comments";
                break;
            case EVENTS:
                tableName = "events";
                break;
            case FRIEND_GROUPS:
                tableName = "friend_groups";
                break;
            case CHECKINS:
                tableName = "checkins";
                break;
            case PAGES:
                tableName = "pages";
                break;
            case ACCOUNTS:
                tableName = "accounts";
                break;
        }
        int count = delete(tableName, selection, selectionArgs);
        if (count > 0) {
            for (Uri tmpUri : rawUri) {
                getContext().getContentResolver().notifyChange(tmpUri, null);
            }
        }
        return count;
    }

    /**
     * SQLiteDatabase.insert returns -1 on error rather than throwing, and callers treat a
     * non-positive id as "no row".
     */
    private long insert(String table, String nullColumnHack, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        return db.insert(table, nullColumnHack, values);
    }

    /**
     * This helper has no try block, so exceptions from the conflict insert reach the caller.
     */
    private long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    /**
     * Exceptions are printed and turned into -1, so update() returns a negative count rather than
     * throwing.
     */
    private int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * As with updates, exceptions become -1 instead of propagating out of delete().
     */
    private int delete(String table, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            return db.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            String filePath = null;
            switch (sUriMatcher.match(uri)) {
                case USER_DATA_AVATOR_ID:
                case USER_DATA_COVER_ID:
                case USER_DATA_RECENT_PHOTO_ID:
                    // usd_data1 holds a local file path. The mode argument is never consulted, so
                    // the file always opens read-only. Closing the cursor in the finally block
                    // does not affect the returned descriptor.
                    int columnIndex = cursor.getColumnIndex("usd_data1");
                    if(columnIndex > -1) {
                        filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            return ParcelFileDescriptor.open( new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                        }
                    }
                    return null;
                default:
                    return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All operations run in one per-thread transaction. An exception from any operation skips
        // markSuccessful, and endTransaction runs either way.
        final SocialNetworkTransaction transaction = startTransaction(true);
        try {
            int numOperations = operations.size();
            int yieldedTransactions = 0;
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            int numYieldPoints = 0;
            for (int i = 0; i < numOperations; i++) {
                // Counts operations since the last yield point; more than 500 in a row aborts the
                // batch. For example, 501 operations with no yield-allowed flag fail on the 501st,
                // before it runs. A yield-allowed operation resets the counter, but only after
                // this check.
                if (++numYieldPoints > 500) {
                    // The second constructor argument reports how many yields had completed before
                    // the failure.
                    throw new OperationApplicationException(
                            "Too many content provider operations between yield points. "
                                    + "The maximum number of operations per yield point is "
                                    + 500, yieldedTransactions);
                }
                ContentProviderOperation operation = operations.get(i);

                // The first operation never yields, since nothing has run yet. If yielding throws,
                // markYieldFailed is called before the exception propagates.
                if (i > 0 && operation.isYieldAllowed()) {
                    boolean yielded = false;
                    try {
                        yielded = yield(transaction);
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }
                    if (yielded) {
                        yieldedTransactions++;
                    }
                    numYieldPoints = 0;
                }
                // Earlier results are passed in so that an operation can back-reference ids
                // produced earlier in the same batch.
                results[i] = operation.apply(this, results, i);
            }
            transaction.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    /**
     * Yields only if another thread is waiting for the database, then sleeps 10 ms before
     * resuming. Returns false when no database was registered under the "socialnetwork" tag.
     */
    private boolean yield(SocialNetworkTransaction transaction) {
        final SQLiteDatabase db = transaction.getDbForTag("socialnetwork");
        return db != null && db.yieldIfContendedSafely(10);
    }

    /**
     * Reuses the thread's existing transaction, so nested starts share it. A new one is begun on
     * the writable database under the "socialnetwork" tag, with this provider as listener. If the
     * helper is null, the transaction holds no database and yield returns false.
     */
    private SocialNetworkTransaction startTransaction(boolean callerIsBatch) {
        SocialNetworkTransaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            transaction = new SocialNetworkTransaction(callerIsBatch);
            if (mDatabaseHelper != null) {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                transaction.startTransactionForDb(db, "socialnetwork", this);
            }
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    private void endTransaction(boolean callerIsBatch) {
        SocialNetworkTransaction transaction = mTransactionHolder.get();
        if (transaction != null) {
            // A non-batch caller cannot end a batch transaction; only a batch caller may finish
            // it.
            if (!transaction.isBatch() || callerIsBatch) {
                try {
                    transaction.isDirty();
                    transaction.finish(callerIsBatch);
                } finally {
                    // The holder is cleared in finally, so even a failed finish leaves the thread
                    // free to start a new transaction.
                    mTransactionHolder.set(null);
                }
            }
        }
    }

    /**
     * The transaction listener callbacks perform no work.
     */
    @Override
    public void onBegin() {

    }

    @Override
    public void onCommit() {

    }

    @Override
    public void onRollback() {

    }

    /**
     * Returns the limit as a normalized decimal string, so "007" becomes "7". Negative or
     * non-numeric values such as "-1" or "abc" are logged and treated as absent.
     */
    private String getLimit(Uri uri) {
        String limitParam = getQueryParameter(uri, "limit");
        if (limitParam == null) {
            return null;
        }
        // make sure that the limit is a non-negative integer
        try {
            int l = Integer.parseInt(limitParam);
            if (l < 0) {
                LogUtils.w(TAG, "Invalid limit parameter: " + limitParam);
                return null;
            }
            return String.valueOf(l);
        } catch (NumberFormatException ex) {
            LogUtils.w(TAG, "Invalid limit parameter: " + limitParam);
            return null;
        }
    }

    /**
     * Same rules as getLimit: "10" stays "10", while "-5" or "x" are logged and treated as no
     * offset.
     */
    private String getOffset(Uri uri) {
        String offsetParam = getQueryParameter(uri, "offset");
        if (offsetParam == null) {
            return null;
        }
        try {
            int o = Integer.parseInt(offsetParam);
            if (o < 0) {
                LogUtils.w(TAG, "Invalid offset parameter: " + offsetParam);
                return null;
            }
            return String.valueOf(o);
        } catch (NumberFormatException ex) {
            LogUtils.w(TAG, "Invalid offset parameter: " + offsetParam);
            return null;
        }
    }

    /**
     * Reads one parameter from the raw encoded query without parsing the whole string. In
     * "offset=10&limit=5", "limit" is found at index 10 after '&' and is followed by '=', so the
     * value is "5". A hit preceded by another character ("xlimit=3") or not followed by '='
     * ("limitx=2") is skipped and the search continues. The first proper match is returned,
     * decoded with Uri.decode; a bare name at the very end gives null.
     */
    private static String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        int queryLength = query.length();
        int parameterLength = parameter.length();

        int index = 0;
        while (true) {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }

            // A match at position 0 needs no separator check, since getEncodedQuery excludes the
            // leading '?'.
            if (index > 0) {
                char prevChar = query.charAt(index - 1);
                if (prevChar != '?' && prevChar != '&') {
                    // With "index" we have to move forward by at least one character
                    index += parameterLength;
                    continue;
                }
            }

            index += parameterLength;

            if (queryLength == index) {
                return null;
            }

            if (query.charAt(index) == '=') {
                break;
            }
        }

        index++;

        // The value runs up to the next '&', or to the end of the query when there is none.
        int ampIndex = query.indexOf('&', index);

        String value = ampIndex == -1 ? query.substring(index) : query.substring(index, ampIndex);

        return Uri.decode(value);
    }

    /**
     * Sets dirty flags in values before an insert or update. Collection URIs decide from the
     * values alone: a remote url without local data marks the row dirty. For example,
     * {cover_url:"u"} gives dirty true, while {cover:"/p", cover_url:"u"} or {} gives false. Id
     * URIs compare with the stored row instead.
     */
    private void putDirtyStatus(Uri uri, ContentValues values) {
        // keys holds one flag name per (local, remote) column pair in array, in the same order, so
        // keys.get(i) goes with pair i.
        List<String> keys = new ArrayList<String>();
        String array[] = null;
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                keys.add("dirty");
                if(!values.containsKey("cover")
                        && values.containsKey("cover_url")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;
            case ALBUM_ID:
                keys.add("dirty");
                String selection = "_id = ?";
                String[] selectionArgs = new String[] { uri.getLastPathSegment() };
                String[] projection = new String[] {
                        "cover",
                        "cover_url"};
                cursor = query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                                projection, selection, selectionArgs, null);
                array = projection;
                break;
            case MEDIA:
                keys.add("dirty");
                if(!values.containsKey("thumbnail_data")
                        && values.containsKey("thumbnail_url")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                // Media carries two independent pairs: the thumbnail pair drives dirty and the
                // tiny thumbnail pair drives tiny_dirty.
                keys.add("tiny_dirty");
                if(!values.containsKey("tiny_thumbnail_data")
                        && values.containsKey("tiny_thumbnail_url")) {
                    values.put("tiny_dirty", true);
                } else {
                    values.put("tiny_dirty", false);
                }
                break;
            case MEDIA_ID:
                keys.add("dirty");
                keys.add("tiny_dirty");
                String selection1 = "_id = ?";
                String[] selectionArgs1 = new String[] { uri
                        .getLastPathSegment() };
                String[] projection1 = new String[] {
                        "thumbnail_data",
                        "thumbnail_url",
                        "tiny_thumbnail_data",
                        "tiny_thumbnail_url"};
                cursor = query(
                        SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                        projection1, selection1, selectionArgs1, null);
                array = projection1;
                break;
            case USER_DATA_AVATOR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                keys.add("dirty");
                if(!values.containsKey("usd_data1")
                        && values.containsKey("usd_data2")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;
            case USER_DATA_AVATOR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                keys.add("dirty");
                String selection2 = "data_type = ? AND raw_user_id = ?";
                String[] selectionArgs2 = new String[] { uri.getPathSegments().get(1),
                        uri.getPathSegments().get(2) };
                String[] projection2 = new String[] {
                        "usd_data1",
                        "usd_data2" };
                cursor = query(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                        projection2, selection2, selectionArgs2, null);
                array = projection2;
                break;
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                keys.add("dirty");
                if(!values.containsKey("sid_data1")
                        && values.containsKey("sid_data2")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                keys.add("dirty");
                // Rows are selected by stream item only, and only the first row is read for the
                // comparison.
                String selection3 = "raw_streamitem_id = ?";
                String[] selectionArgs3 = new String[] { uri.getPathSegments().get(2) };
                String[] projection3 = new String[] {
                        "sid_data1",
                        "sid_data2" };
                cursor = query(SocialNetworkContract.StreamItemData.CONTENT_URI_FOR_GALLERY,
                        projection3, selection3, selectionArgs3, null);
                array = projection3;
                break;
        }
        // Columns come in (local data, remote url) pairs: a new url marks the row dirty, new local data clears it
        if (cursor != null) {
            String value1[] = new String[(array.length / 2)];
            String value2[] = new String[(array.length / 2)];
            String origin_value1[] = new String[(array.length / 2)];
            String origin_value2[] = new String[(array.length / 2)];
            try {
                // If no stored row exists, the arrays stay null and the loop below sets no flag.
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < array.length; i += 2) {
                        origin_value1[i / 2] = cursor.getString(cursor
                                .getColumnIndex(array[i]));
                        value1[i / 2] = values.getAsString(array[i]);
                        origin_value2[i / 2] = cursor.getString(cursor
                                .getColumnIndex(array[i + 1]));
                        value2[i / 2] = values.getAsString(array[i + 1]);
                    }
                }
            } finally {
                cursor.close();
            }
            // The local-data check runs second, so it wins when both change. Example: stored
            // thumbnail_url is "a"; a new thumbnail_url "b" alone sets dirty true, but "b" plus a
            // new thumbnail_data "/f" ends with dirty false. A value that is absent or equal to
            // the stored one leaves the flag unset.
            for (int i = 0; i < value1.length; ++i) {
                if (!TextUtils.isEmpty(value2[i])
                        && !value2[i].equals(origin_value2[i])) {
                    values.put(keys.get(i), true);
                }
                if (!TextUtils.isEmpty(value1[i])
                        && !value1[i].equals(origin_value1[i])) {
                    values.put(keys.get(i), false);
                }
            }
        }
    }

    /**
     * Finds the users row by user_id and source and returns its _id from column 0, the only
     * projected column. Returns -1 if no row matched or the query returned null.
     */
    private long lookupUser(String user_id, String account) {
        Cursor c = null;
        try {
            c = query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                    new String[] { "_id" },
                    "user_id = ? AND source = ?",
                    new String[] { user_id, account }, null);

            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Joins each album to its author's users row and to that user's 'avator' user_data row. The
     * LEFT joins keep albums with no author or avatar, giving null for the missing columns. A null
     * projection exposes every album column plus the listed joined columns. A given projection has
     * known album names rewritten in place, for example "_id" to "albums._id", so the caller's
     * array changes, and the map then holds only those columns.
     */
    private void setTablesAndProjectionMapForAlbum(SQLiteQueryBuilder sqlBuilder, String[] projection) {
        String tables;
        tables = "albums"
                + " LEFT OUTER JOIN users ON (users.user_id = albums.author_id)"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')";

        sqlBuilder.setTables(tables);

        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection == null) {
            projectionMap.putAll(sAlbumProjectionMap);
            projectionMap.put("users.user_id", "users.user_id");
            projectionMap.put("users.user_name", "users.user_name");
            projectionMap.put("user_data.usd_data1", "user_data.usd_data1");
            projectionMap.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                if (sAlbumProjectionMap.containsKey(projection[i])) {
                    projection[i] = sAlbumProjectionMap.get(projection[i]);
                }
                builder = builder.add(projection[i]);
            }
            projectionMap.putAll(builder.build());
        }
        sqlBuilder.setProjectionMap(projectionMap);
        // Strict mode has SQLiteQueryBuilder validate the selection separately before it runs the
        // query.
        sqlBuilder.setStrict(true);
    }

    /**
     * Media rows are joined to their album by raw_album_id, to the author by author_id, and to the
     * author's 'avator' user_data row. Projection handling follows the album version, using the
     * media map.
     */
    private void setTablesAndProjectionMapForMedia(SQLiteQueryBuilder sqlBuilder, String[] projection) {
        String tables;
        tables = "media"
                + " LEFT OUTER JOIN albums ON (albums._id = media.raw_album_id)"
                + " LEFT OUTER JOIN users ON (users.user_id = media.author_id)"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')";

        sqlBuilder.setTables(tables);

        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection == null) {
            projectionMap.putAll(sMediaProjectionMap);
            projectionMap.put("albums.album_id", "albums.album_id");
            projectionMap.put("users.user_id", "users.user_id");
            projectionMap.put("users.user_name", "users.user_name");
            projectionMap.put("user_data.usd_data1", "user_data.usd_data1");
            projectionMap.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                if (sMediaProjectionMap.containsKey(projection[i])) {
                    projection[i] = sMediaProjectionMap.get(projection[i]);
                }
                builder = builder.add(projection[i]);
            }
            projectionMap.putAll(builder.build());
        }
        sqlBuilder.setProjectionMap(projectionMap);
        sqlBuilder.setStrict(true);
    }

    /**
     * Each user is joined to its 'avator' user_data row and to the location whose location_id
     * equals current_loc. Names in a given projection are qualified through the user map.
     */
    private void setTablesAndProjectionMapForUser(SQLiteQueryBuilder sqlBuilder, String[] projection) {
        String tables;
        tables = "users"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')"
                + " LEFT OUTER JOIN locations ON (locations.location_id = users.current_loc)";
        sqlBuilder.setTables(tables);
        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection == null) {
            projectionMap.putAll(sUserProjectionMap);
            projectionMap.put("user_data.usd_data1", "user_data.usd_data1");
            projectionMap.put("user_data.usd_data2", "user_data.usd_data2");
            projectionMap.put("locations.location_id", "locations.location_id");
            projectionMap.put("locations.location_name", "locations.location_name");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                if (sUserProjectionMap.containsKey(projection[i])) {
                    projection[i] = sUserProjectionMap.get(projection[i]);
                }
                builder = builder.add(projection[i]);
            }
            projectionMap.putAll(builder.build());
        }
        sqlBuilder.setProjectionMap(projectionMap);
        sqlBuilder.setStrict(true);
    }

    /**
     * The LEFT join on stream_item_data yields one result row per data row, or a single row with
     * null data columns when an item has none. Albums join through sid_data1 and locations through
     * si_data5. With a given projection, only stream item names are rewritten; data column names
     * pass through unchanged.
     */
    private void setTablesAndProjectionMapForStreamItem(SQLiteQueryBuilder sqlBuilder, String[] projection) {
        String tables;
        tables = "stream_items"
                + " LEFT OUTER JOIN stream_item_data ON (stream_item_data.raw_streamitem_id = stream_items._id)"
                + " LEFT OUTER JOIN users ON (users.user_id = stream_items.author_id)"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')"
                + " LEFT OUTER JOIN albums ON (albums.album_id = stream_item_data.sid_data1)"
                + " LEFT OUTER JOIN locations ON (locations.location_id = stream_items.si_data5)";

        sqlBuilder.setTables(tables);
        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection == null) {
            projectionMap.putAll(sStreamItemProjectionMap);
            projectionMap.putAll(sStreamItemDataProjectionMap);
            projectionMap.put("users.user_id", "users.user_id");
            projectionMap.put("users.user_name", "users.user_name");
            projectionMap.put("user_data.usd_data1", "user_data.usd_data1");
            projectionMap.put("user_data.usd_data2", "user_data.usd_data2");
            projectionMap.put("albums.album_id", "albums.album_id");
            projectionMap.put("albums.album_name", "albums.album_name");
            projectionMap.put("locations.location_id", "locations.location_id");
            projectionMap.put("locations.location_name", "locations.location_name");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                if (sStreamItemProjectionMap.containsKey(projection[i])) {
                    projection[i] = sStreamItemProjectionMap.get(projection[i]);
                }
                builder = builder.add(projection[i]);
            }
            projectionMap.putAll(builder.build());
        }
        sqlBuilder.setProjectionMap(projectionMap);
        sqlBuilder.setStrict(true);
    }

    /**
     * Comments are joined to their author and the author's 'avator' row. Projection handling
     * follows the album version, using the comment map.
     */
    private void setTablesAndProjectionMapForComment(SQLiteQueryBuilder sqlBuilder, String[] projection) {
        String tables;
        tables = "comments"
                + " LEFT OUTER JOIN users ON (users.user_id = comments.author_id)"
                + " LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id AND user_data.data_type = 'avator')";

        sqlBuilder.setTables(tables);
        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection == null) {
            projectionMap.putAll(sCommentProjectionMap);
            projectionMap.put("users.user_id", "users.user_id");
            projectionMap.put("users.user_name", "users.user_name");
            projectionMap.put("user_data.usd_data1", "user_data.usd_data1");
            projectionMap.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                if (sCommentProjectionMap.containsKey(projection[i])) {
                    projection[i] = sCommentProjectionMap.get(projection[i]);
                }
                builder = builder.add(projection[i]);
            }
            projectionMap.putAll(builder.build());
        }
        sqlBuilder.setProjectionMap(projectionMap);
        sqlBuilder.setStrict(true);
    }

    /**
     * Qualifies bare column names in a detail-view selection. Example for ALBUM_DETAIL_INFO:
     * "source = ? AND (_id = ?)" becomes "albums.source = ? AND (albums._id = ?)". Names already
     * qualified, such as "users.user_id", are left alone because they follow a '.'. Any other URI
     * returns the selection unchanged.
     */
    private String getStrictSelection(Uri mUri, String selection) {
        switch (sUriMatcher.match(mUri)) {
            case ALBUM_DETAIL_INFO:
                selection = replaceSelectionParam(selection, "source", "albums.source");
                selection = replaceSelectionParam(selection, "account", "albums.account");
                selection = replaceSelectionParam(selection, "_id", "albums._id");
                selection = replaceSelectionParam(selection, "author_id", "albums.author_id");
                break;
            case MEDIA_DETAIL_INFO:
                selection = replaceSelectionParam(selection, "source", "media.source");
                selection = replaceSelectionParam(selection, "account", "media.account");
                selection = replaceSelectionParam(selection, "_id", "media._id");
                selection = replaceSelectionParam(selection, "author_id", "media.author_id");
                selection = replaceSelectionParam(selection, "raw_album_id", "media.raw_album_id");
                break;
            case USER_DETAIL_INFO:
                selection = replaceSelectionParam(selection, "source", "users.source");
                selection = replaceSelectionParam(selection, "account", "users.account");
                selection = replaceSelectionParam(selection, "_id", "users._id");
                break;
            case STREAM_ITEM_DETAIL_INFO:
                selection = replaceSelectionParam(selection, "source", "stream_items.source");
                selection = replaceSelectionParam(selection, "account", "stream_items.account");
                selection = replaceSelectionParam(selection, "author_id", "stream_items.author_id");
                selection = replaceSelectionParam(selection, "_id", "stream_items._id");
                break;
            case COMMENT_DETAIL_INFO:
                selection = replaceSelectionParam(selection, "source", "comments.source");
                selection = replaceSelectionParam(selection, "account", "comments.account");
                selection = replaceSelectionParam(selection, "_id", "comments._id");
                selection = replaceSelectionParam(selection, "author_id", "comments.author_id");
                selection = replaceSelectionParam(selection, "parent_object_id", "comments.parent_object_id");
                break;
        }
        return selection;
    }

    /**
     * Only occurrences at the start, after a space, or after '(' are rewritten, so "x=_id" with no
     * space is left as it is. Matching works by prefix, so "source_type" in those positions would
     * become "albums.source_type" as well. A null selection stays null.
     */
    private String replaceSelectionParam(String selection, String source, String target) {
        if (selection != null) {
            if (selection.startsWith(source)) {
                selection = selection.replaceFirst(source, target);
            }
            selection = selection.replace(" " + source, " " + target);
            selection = selection.replace("(" + source, "(" + target);
        }
        return selection;
    }

    /**
     * Runs through this provider's own query and collects the named column from every row as
     * strings. SQL NULL values are kept as null entries, and a column absent from the cursor adds
     * nothing.
     */
    private List<String> getQueryResults(Uri uri, String[] projection, String selection, String[] selectionArgs, String columnIndex) {
        List<String> each = new ArrayList<String>();
        Cursor cursor = query(uri, projection, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                int _id = cursor.getColumnIndex(columnIndex);
                if (_id >= 0) {
                    each.add(cursor.getString(_id));
                }
            }
        } finally {
            cursor.close();
        }
        return each;
    }

    /**
     * Returns the first value, or null when no row matched. Callers use it for single lookups,
     * such as an album's author_id.
     */
    private String getQueryResult(Uri uri, String[] projection, String selection, String[] selectionArgs, String columnIndex) {
        List<String> each = getQueryResults(uri, projection, selection, selectionArgs, columnIndex);
        if (each.isEmpty()) {
            return null;
        } else {
            return each.get(0);
        }
    }

    /**
     * Deletes the files named by path columns of the rows that the URI and selection pick out,
     * before those rows are changed or removed. Id cases set their own selection and fall through
     * into the collection case; MEDIA_ID 5 becomes "_id = ?" with ["5"] and then runs the media
     * loops. A failed file deletion is ignored.
     */
    private void deleteImageStorage(Uri uri, String selection, String[] selectionArgs, String ignoreImgPath) {
        switch (sUriMatcher.match(uri)) {
            case ALBUM_ID:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            case ALBUMS:
                for (String tmp : getQueryResults(
                        SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                        new String[] { "cover" },
                        selection, selectionArgs, "cover")) {
                    if ( !TextUtils.isEmpty(tmp)) {
                        File deleteFile = new File(tmp);
                        deleteFile.delete();
                    }
                }
                break;
            case MEDIA_ID:
                selection = "_id = ?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            // Both the full and the tiny thumbnail files are removed, each found with its own
            // query.
            case MEDIA:
                for (String tmp : getQueryResults(
                        SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                        new String[] { "thumbnail_data" },
                        selection, selectionArgs, "thumbnail_data")) {
                    if ( !TextUtils.isEmpty(tmp)) {
                        File deleteFile = new File(tmp);
                        deleteFile.delete();
                    }
                }
                for ( String tmp : getQueryResults(
                        SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                        new String[] { "tiny_thumbnail_data" },
                        selection, selectionArgs, "tiny_thumbnail_data")) {
                    if ( !TextUtils.isEmpty(tmp)) {
                        File deleteFile = new File(tmp);
                        deleteFile.delete();
                    }
                }
                break;
            case USER_DATA_AVATOR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) };
            case USER_DATA_AVATOR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
            case USER_DATA:
                // keep the file that the new values still point to
                for ( String media_entry :
                        getQueryResults(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                        new String[] { "usd_data1" },
                        selection, selectionArgs, "usd_data1")) {
                    // An empty or null ignoreImgPath turns deletion off entirely, so an update
                    // that carries no usd_data1 keeps the old file.
                    if ( !TextUtils.isEmpty(media_entry) && !TextUtils.isEmpty(ignoreImgPath) && !media_entry.equals(ignoreImgPath)) {
                        File deleteFile = new File(media_entry);
                        if(deleteFile.exists())
                            deleteFile.delete();
                    }
                }
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                selection = "data_type = ? AND raw_streamitem_id = ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1), uri.getPathSegments().get(2) };
            case STREAM_ITEM_DATA:
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                // Stream item data files are deleted with no path kept; ignoreImgPath is not used
                // in this branch.
                for ( String media_entry :
                        getQueryResults(SocialNetworkContract.StreamItemData.CONTENT_URI_FOR_GALLERY,
                        new String[] { "sid_data1" },
                        selection, selectionArgs, "sid_data1")) {
                    if ( !TextUtils.isEmpty(media_entry)) {
                        File deleteFile = new File(media_entry);
                        if(deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Both checks pass the provider's context to SecurityCheckManager. Query, insert, update and
     * delete call them, and internal helper queries pass through the read check again.
     */
    private boolean callingHasReadPermission() {
        return SecurityCheckManager.checkPermission(getContext(), SecurityCheckManager.PermissionType.READ_PROVIDER);
    }

    private boolean callingHasWritePermission() {
        return SecurityCheckManager.checkPermission(getContext(), SecurityCheckManager.PermissionType.WRITE_PROVIDER);
    }
}
