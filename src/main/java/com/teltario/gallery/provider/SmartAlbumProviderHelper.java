/*
 * Wraps the content provider table that links each image (id, file path, date taken) to a face
 * feature_label, a present_label and an extracted_id. Static query methods build selections with
 * one placeholder per label and can leave out paths ending in dng; several append GROUP BY to the
 * selection to get one row per image or per shot group. Writes check input against the table's
 * unique key before inserting and batch their updates. Deleting an image or removing a face
 * rechecks label counts, moves a merged label's present label to the next label, and rewrites or
 * deletes the groups that list the label. A rename resolver rewrites rows whose file path changed.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.util.ArrayMap;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.CursorJoiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class SmartAlbumProviderHelper {
	private static final String TAG = SmartAlbumProviderHelper.class.getSimpleName();
	private static final String[] MEDIA_STORE_PROJECT = new String[] {
		"_id",
		"_data",
		"title",
		"datetaken",
		"media_type"
	};

	/**
	 * Passes the caller's selection, arguments and sort order through unchanged, always with the
	 * full column projection.
	 */
	public static Cursor query(ContentResolver resolver, final String query, final String[] args, String sortOrder) {
		return resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.FULL_PROJECTION,
				query, args, sortOrder);
	}

	/**
	 * With isDNG false, rows whose image_file_path ends in dng are left out; SQLite LIKE ignores
	 * ASCII case, so a path ending in DNG is left out as well.
	 */
	public static Cursor query(ContentResolver resolver, String sortOrder, final int label , boolean isDNG) {
		final String query;
		if (isDNG) {
			query = "feature_label=?";
		} else {
			query = "feature_label=?"
					+ " AND " + "image_file_path"
					+ " not like " + "'%dng'";
		}
		return resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.FEATURED_PROJECTION,
				query, new String[] { String.valueOf(label) } , sortOrder);
	}

	/**
	 *
	 * @param resolver The ContentResolver object
	 * @param projection The columns to query, only support Smart Album columns.
	 * @param sortOrder sort order syntax
	 * @param labelIds Query the cursor by the labels in this array. Returns null if it is null.
	 * @param isDNG true if we still want to query dng images.
	 * @return The cursor could meet the requirements
	 */
	public static Cursor query(ContentResolver resolver,
		String[] projection, String sortOrder, String[] labelIds, boolean isDNG) {

		// A null label array returns null before any provider call, so callers must handle a null
		// cursor.
		if (labelIds == null) {
			return null;
		}

		// One placeholder is added per label, so the label array can serve directly as the
		// selection arguments; for {"3","7"} the selection starts "(feature_label=? OR
		// feature_label=?)". Rows with a negative emotion_score are always filtered out.
		String query = "(feature_label=?";
		for(int ii = 1; ii < labelIds.length; ++ii) {
			query += " OR " + "feature_label" + "=?";
		}
		query += ") AND " + "emotion_score" + " >= 0.0";

		if (!isDNG) {
			query +=
					" AND " + "image_file_path"
					+ " not like " + "'%dng'";
		}

		// GROUP BY is carried inside the selection text, so it groups only if the provider puts
		// the selection at the end of its WHERE clause; results then collapse to one row per
		// image_id.
		query += " GROUP BY " + "image_id";
		return resolver.query(SmartAlbumTable.CONTENT_URI, projection, query, labelIds, sortOrder);
	}

	/**
	 * A null list returns null, and the first path is read unconditionally, so at least one path
	 * is required; each path's suffix is matched against present_label.
	 */
	public static Cursor queryTwoShotSlideShow(ContentResolver resolver, ArrayList<Path> paths) {
		if (paths == null) {
			return null;
		}

		// Images without a date stay alone, two-shot images are grouped by their folder
		// and all other images by windows of 20000 in datetaken.
		String groupingColumn = "CASE WHEN datetaken = 0 THEN (image_id * -1) WHEN image_file_path LIKE '%/DCIM/Camera/P\\_%\\_%/P\\_%\\_%\\_%\\.%' escape '\\' THEN (rtrim(image_file_path, replace(image_file_path, '/', ''))) ELSE ("
				+ "(datetaken) / 20000"
				+ ") END"
				+ " AS "
				+ "column_for_grouping";
		// The rtrim trick strips every trailing character that is not a slash, leaving the folder:
		// "/s/DCIM/Camera/P_a_b/P_c_d_e.jpg" groups as "/s/DCIM/Camera/P_a_b/". Integer division
		// puts datetaken 1000000 and 1019999 in the same window, 50, while an undated image gets
		// its own negative key, for example -42.
		String[] projection = new String[] {
			"image_id",
			"image_file_path",
			"datetaken",
			"present_label",
			groupingColumn
		};

		String[] selectionArgs = new String[paths.size()];
		selectionArgs[0] = paths.get(0).getSuffix();
		String query = " (present_label=?";
		// The loop runs size-1 times and fills arguments from index 1, because the first
		// present_label placeholder and argument were set before it.
		for (int i = 0, len = paths.size() - 1; i < len; ++i) {
			query += " OR present_label=?";
			selectionArgs[i + 1] = paths.get(i + 1).getSuffix();
		}
		query += ")";
		query += " GROUP BY column_for_grouping";

		return resolver.query(SmartAlbumTable.CONTENT_URI_NESTED_QUERY, projection, query,
				selectionArgs, "datetaken DESC");
	}

	/**
	 * Maps present labels, taken from the path suffixes, to their original_label values in the
	 * label table; every matching row adds one entry, so duplicates are kept.
	 */
	public static ArrayList<String> queryFeatureLabelByPresentLabel(ContentResolver resolver, ArrayList<Path> paths) {
		Cursor c = null;
		if (paths == null) {
			return null;
		}
		ArrayList<String> featureLabels = new ArrayList<>();
		StringBuilder selection = new StringBuilder();
		String[] selectionArgs = new String[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			if (i == 0) {
				selection.append("present_label=?");
			} else {
				selection.append(" OR present_label=?");
			}
			selectionArgs[i] = paths.get(i).getSuffix();
		}
		try {
			c = resolver.query(SmartLabelTable.CONTENT_URI, SmartLabelTable.PROJECTION, selection.toString(),
					selectionArgs, null);
			while (c.moveToNext()) {
				featureLabels.add(c.getString(c.getColumnIndexOrThrow("original_label")));
			}
		} finally {
			Utils.closeSilently(c);
		}
		return featureLabels;
	}

	/**
	 * For labels ["4","9"] the selection becomes "image_id=? AND (feature_label=? OR
	 * feature_label=?)" with arguments {imageId,"4","9"}, and the closing parenthesis is appended
	 * just before the query.
	 */
	public static Cursor queryByImageIdAndFeatureLabel(ContentResolver resolver, int imageId,
			ArrayList<String> featureLabels) {
		if (featureLabels == null) {
			return null;
		}
		StringBuilder selection = new StringBuilder("image_id=?");
		String[] selectionArgs = new String[featureLabels.size() + 1];
		selectionArgs[0] = String.valueOf(imageId);
		for (int i = 0; i < featureLabels.size(); i++) {
			if (i == 0) {
				selection.append(" AND (feature_label=?");
			} else {
				selection.append(" OR feature_label=?");
			}
			selectionArgs[i + 1] = featureLabels.get(i);
		}
		return query(resolver, selection.append(")").toString(), selectionArgs, null);
	}
	
    /** 
     * @param resolver The ContentResolver object 
     * @param projection The columns to query, only support Smart Album columns. 
     * @param sortOrder sort order syntax
     * @param labelIds Query the cursor by the labels in this array. It should not be null.
     * @param offset Set query range
     * @param limit The max number of rows you want to query 
     * @param isDNG true if we still want to query dng images.
     * @return The cursor could meet the requirements 
     */ 
	public static Cursor query(ContentResolver resolver, 
			String[] projection, String sortOrder, String[] labelIds, int offset, int limit, boolean isDNG) { 

		// Same filter as the array query above, but the label array is used without a null check.
		String query = "(feature_label=?"; 
		for (int ii = 1; ii < labelIds.length; ++ii) { 
			query += " OR " + "feature_label" + "=?"; 
		} 
		query += ") AND " + "emotion_score" + " >= 0.0"; 

		if (!isDNG) {
			query +=
					" AND " + "image_file_path"
					+ " not like " + "'%dng'";
		}
		
		query += " GROUP BY " + "image_id";
		
		// Limit and offset ride on the sort-order argument: sortOrder "datetaken DESC", limit 20
		// and offset 40 give " datetaken DESC limit 20 offset 40". Locale.US keeps the numbers in
		// ASCII digits.
		String limitOffsetClause = String.format(Locale.US, " %s limit %d offset %d", sortOrder, limit, offset);
		return resolver.query(SmartAlbumTable.CONTENT_URI, projection, query, labelIds, limitOffsetClause);

	}
	
	/**
	 * @param resolver The ContentResolver object
	 * @param labelId Query the number of people by the label.
	 * @return the number of people belongs to a label
	 */
	public static int getLabelCount(ContentResolver resolver, int labelId) {
	    // Counts the rows that hold this feature_label, read from the column named
	    // count(feature_label) in the label-count projection; a null cursor counts as 0.
	    Cursor cursor = null;
	    try {
	        cursor = resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.PROJECTION_LABEL_COUNT, "feature_label" + "=?",
	                new String[] { String.valueOf(labelId) }, null);
	        if (cursor == null) {
				return 0;
			}
	        cursor.moveToFirst();
	        return cursor.getInt(cursor.getColumnIndex("count(feature_label)"));
	    } finally {
	        Utils.closeSilently(cursor);
	    }
	}

	/**
	 * Get all rows stored for an image file.
	 *
	 * @param resolver The ContentResolver object
	 * @param dataUri the image file path.
	 * @return A list with the values of each row.
	 */
	public static ArrayList<ContentValues> getLabelsByPath(ContentResolver resolver, String dataUri) {
	    // Never returns null: the list is empty when no row matches the path.
	    final ArrayList<ContentValues> labelSet = new ArrayList<>();
	    Cursor cursor = null;
	    try {
	        cursor = resolver.query(
	        		SmartAlbumTable.CONTENT_URI, SmartAlbumTable.FULL_PROJECTION,
	                "image_file_path" + "=?", new String[]{ String.valueOf(dataUri) }, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					String[] columnNames = cursor.getColumnNames();
					int columnsLength = columnNames.length;

					// Every column is copied with getString, so numeric columns come back as
					// string values in each ContentValues.
					for (int i = 0; i < columnsLength; i++) {
						cv.put(columnNames[i], cursor.getString(i));
					}
					labelSet.add(cv);
				}
			}
		} finally {
	        Utils.closeSilently(cursor);
	    }
	    return labelSet;
	}
	
	/**
	 * Deletes every label that has at most one face left and updates the groups using it.
	 *
	 * @param resolver The ContentResolver object
	 */
	public static void checkAllLabelCount(ContentResolver resolver) {
		Cursor cursor_label = null;
		Cursor cursor_name = null;
		try {
			// The selection "1" walks every row of the label table.
			cursor_label = SmartLabelProviderHelper.query(resolver, "1", null, null);
			while (cursor_label != null && cursor_label.moveToNext()) {
				int label = cursor_label.getInt(cursor_label.getColumnIndex(
						"original_label"));
				// A count of 1 still deletes the label, so a label with a single face is treated
				// like an empty one.
				int LabelCount = getLabelCount(resolver, label);
				if (LabelCount <= 1) { // A label with fewer than two faces is deleted.
					Log.d(TAG, "checkAllLabelCount: label " + label + " is going to be deleted...");
					String nextLabel = "" + label;
					boolean needToUpdateGroup = false;
					// When the label was merged, index 1 of the returned array becomes the
					// replacement, and the present label of the merged set is moved to it before
					// any group is touched.
					String[] previousNext = SmartLabelProviderHelper.queryMergedLabels(resolver, label);
					if (previousNext != null && previousNext.length > 1) {
						nextLabel = previousNext[1];
						Log.d(TAG, " next label is"+ nextLabel + " previous label is " + previousNext[0]);
						SmartLabelProviderHelper.updatePresentLabel(resolver, previousNext, nextLabel);
						needToUpdateGroup = true;
					}
					// The previous group cursor is closed before the groups are queried again for
					// the next doomed label, so only one group cursor is open at a time; the
					// finally block closes the last one.
					Utils.closeSilently(cursor_name);
					cursor_name = SmartGroupProviderHelper.query(resolver, null);
					while (cursor_name != null && cursor_name.moveToNext()) {
						int id = cursor_name.getInt(0);
						String labelList = cursor_name.getString(1);
						ArrayList<Integer> listArray = SmartGroupProviderHelper.getGroupListArray(labelList);
						if (listArray.contains(label)) {
							// The cast to Integer selects remove(Object), so the label value is
							// removed rather than the element at that index.
							listArray.remove((Integer)label);
							// The replacement label is added only when it is not already listed,
							// which keeps each group's label list free of duplicates.
							if (needToUpdateGroup && !listArray.contains(Integer.valueOf(nextLabel))) {
								listArray.add(Integer.valueOf(nextLabel));
							}
							// Groups with fewer than two people are deleted.
							if (listArray.size() < 2) {
								Log.w(TAG, "checkAllLabelCount: group"+id+" only contains one people, delete!");
								SmartGroupProviderHelper.delete(resolver, id);
							} else {
								ContentValues values = new ContentValues();
								values.put("label_list", SmartGroupProviderHelper.getGroupListString(listArray));
								SmartGroupProviderHelper.update(resolver, id, values);
							}
						}
					}
					// The label row is deleted only after every group has been rewritten, so group
					// updates still see the label while they run.
					SmartLabelProviderHelper.delete(resolver, label);
				}
			}
		} finally {
			Utils.closeSilently(cursor_label);
			Utils.closeSilently(cursor_name);
		}
	}
	
	/**
	 * When deleting an image of label, to check whether label needs deleting too.
	 *
	 * @param resolver The ContentResolver object
	 * @param imageId  Query the number of people by the image_id.
	 */
	public static void checkLabelCount(ContentResolver resolver, long imageId) {
		// Runs once for each face row of the image; delete calls it before those rows are removed,
		// so a count of 1 means this image holds the label's only face.
		Cursor c = null;
		try {
			c = resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.PROJECTION_ID_ONLY,
					"image_id" + "=?", new String[] { String.valueOf(imageId) }, null);
			while (c != null && c.moveToNext()) {
				int label = c.getInt(c.getColumnIndex("feature_label"));
				int LabelCount = getLabelCount(resolver, label);
				if (LabelCount <= 1) {
					Log.d(TAG, "label " + label + " is going to be deleted...");
					// Need to update group cover if we delete this label.
					String nextLabel = "" + label;
					boolean needToUpdateGroup = false;
					String[] previousNext = SmartLabelProviderHelper.queryMergedLabels(resolver, label);
					if (previousNext != null && previousNext.length > 1) {
						nextLabel = previousNext[1];
						Log.d(TAG, " next label is"+ nextLabel + " previous label is " + previousNext[0]);
						SmartLabelProviderHelper.updatePresentLabel(resolver, previousNext, nextLabel);
						needToUpdateGroup = true;
					}
					// Group rewriting is handed to the group helper with the old label, its
					// replacement and whether a merge took place; with no merge the replacement is
					// the label itself.
					SmartGroupProviderHelper.updateGroupLabel(resolver, label, Integer.valueOf(nextLabel), needToUpdateGroup);
					SmartLabelProviderHelper.delete(resolver, label);
				}
			}
		} finally {
			Utils.closeSilently(c);
		}
	}

	public static Cursor queryTwoShot(ContentResolver resolver, String sortOrder,
			ArrayList<Integer> labelIds, boolean isDNG) {
		// A null or empty list returns null, which also guarantees the element read at index 0
		// below exists.
		if (labelIds == null || labelIds.size() == 0) {
			return null;
		}

		String groupBy;
		String query;
		String[] selectionArgs = new String[labelIds.size()];
		selectionArgs[0] = String.valueOf(labelIds.get(0));
		// The branches differ only in the trailing dng filter; both give one placeholder per
		// label, with ids passed as decimal strings.
		if (isDNG) {
			// all image, including dng image, would be used...
			query = "(" + "present_label" + "=?";
			for (int i = 0, len = labelIds.size() - 1; i < len; ++i) {
				query += " OR " + "present_label" + "=?";
				selectionArgs[i + 1] = String.valueOf(labelIds.get(i + 1));
			}
			query += ")";
		} else {
			query = "(" + "present_label" + "=?";
			for (int i = 0, len = labelIds.size() - 1; i < len; ++i) {
				query += " OR " + "present_label" + "=?";
				selectionArgs[i + 1] = String.valueOf(labelIds.get(i + 1));
			}
			query += ") AND " + "image_file_path" + " not like '%dng'";
		}

		// One row per image survives the GROUP BY, taken from the nested-query URI with the
		// two-shot projection.
		groupBy = " GROUP BY " + "image_id";
		query += groupBy;

		return resolver.query(SmartAlbumTable.CONTENT_URI_NESTED_QUERY, SmartAlbumTable.TWO_SHOT_PROJECTION, query,
				selectionArgs, sortOrder);
	}

	public static Cursor queryGroupCover(ContentResolver resolver, int sortWay,
			boolean isDNG, Integer... labels) {
		// Labels are written into the SQL as numbers instead of arguments, and at least one label
		// is required because the last element is read directly. For labels 3 and 7 the text is
		// "present_label=3 OR present_label=7".
		StringBuilder query = new StringBuilder();
		query.append("present_label" + "=");
		for (int i = 0; i < labels.length - 1; ++i) {
			query.append(labels[i] + " " + "OR" + " " + "present_label" + "=");
		}
		query.append(labels[labels.length - 1]);

		// COUNT_TWO_SHOT counts the rows of an image whose present_label is in the set, and
		// COUNT(image_id) counts all of that image's rows; the HAVING clause below keeps only
		// images with more than one of the chosen labels.
		String[] projection = new String[] {
			"COUNT(CASE WHEN " + query + " THEN 1 ELSE NULL END) AS COUNT_TWO_SHOT",
			"COUNT(" + "image_id" + ")",
			"image_id",
			"image_file_path",
			"datetaken"
		};

		// By default images holding the most chosen labels come first, then the newest date, then
		// the highest image_id as a tie-break.
		String sortOrder = "COUNT_TWO_SHOT DESC"
					+ ", "
					+ "datetaken"
					+ " DESC"
					+ ", "
					+ "image_id"
					+ " "
					+ "Desc";

		// With sortWay 31 the two-shot count is ascending instead; with 33 images with fewer faces
		// in total come before busier ones that have the same two-shot count. Any other value
		// keeps the default.
		if (sortWay == 31) {
			sortOrder = "COUNT_TWO_SHOT ASC"
							+ ", "
							+ "datetaken"
							+ " DESC"
							+ ", "
							+ "image_id"
							+ " "
							+ "Desc";
		} else if (sortWay == 33) {
			sortOrder = "COUNT_TWO_SHOT DESC"
							+ ", "
							+ "COUNT("
							+ "image_id"
							+ ")"
							+ " "
							+ "ASC"
							+ ", "
							+ "datetaken"
							+ " DESC"
							+ ", "
							+ "image_id"
							+ " "
							+ "Desc";
		}

		// With isDNG true the filter part is "1", so only the grouping and HAVING clause restrict
		// the rows.
		String selection = (isDNG ? "1" : "image_file_path" + " not like '%dng'")
			+ " GROUP BY "
			+ "image_id"
			+ " having COUNT_TWO_SHOT > 1";

		return resolver.query(SmartAlbumTable.CONTENT_URI_NESTED_QUERY, projection, selection,
				null, sortOrder);
	}

	public static void insert(ContentResolver resolver,
			Collection<ContentValues> valuesCollection) {
		List<ContentValues> valuesList = new ArrayList<>(valuesCollection);
		// sort to reduce deadlock
		valuesList.sort(SmartAlbumTable.sUniqueConstraint.mContentValuesComparator);

		// The map keeps the values still to insert, keyed by "imageId/featureLabel/extractedId";
		// the matrix cursor holds the same keys in sorted order so they can be joined with the
		// table.
		Map<String, ContentValues> notExistedValues = new ArrayMap<>(valuesList.size());
		MatrixCursor matrixCursor = new MatrixCursor(SmartAlbumTable.sUniqueConstraint.mColumnNames,
		valuesList.size());
		Object[] columnValues = new Object[matrixCursor.getColumnCount()];
		
		// Each value must carry image_id, feature_label and extracted_id. The row array is filled
		// by position, so it matches only if the unique-constraint column names list those three
		// in that order.
		for (ContentValues cv : valuesList) {
			int imageId = cv.getAsInteger("image_id");
			int featureLabel = cv.getAsInteger("feature_label");
			int extractedId = cv.getAsInteger("extracted_id");

			// Duplicates inside the input are detected by the key built from (image_id, feature_label,
			// extracted_id). The first occurrence in sorted order is kept and later ones are only
			// logged.
			String key = imageId + "/" + featureLabel + "/" + extractedId;
			if (!notExistedValues.containsKey(key)) {
				notExistedValues.put(key, cv);
				columnValues[0] = imageId;
				columnValues[1] = featureLabel;
				columnValues[2] = extractedId;
				matrixCursor.addRow(columnValues);
			} else {
				Log.w(TAG, "Ignored due to hitting unique constraint on input valuesCollection"
				+ "\nIgnored ContentValues:" + cv
				+ "\nExisting ContentValues:" + notExistedValues.get(key));
			}
		}

		Cursor c = null;
		try {
			// The table is read in the unique constraint's order, which lets the joiner walk both
			// sorted cursors side by side.
			c = resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.sUniqueConstraint.mColumnNames,
			null, null, SmartAlbumTable.sUniqueConstraint.mOrderClause);

			if (c != null && c.getCount() != 0) {
				int imageIdCol = c.getColumnIndex("image_id");
				int featureLabelCol = c.getColumnIndex("feature_label");
				int extractedIdCol = c.getColumnIndex("extracted_id");

				CursorJoiner joiner = new CursorJoiner(matrixCursor, SmartAlbumTable.sUniqueConstraint.mColumnNames,
				c, SmartAlbumTable.sUniqueConstraint.mColumnNames, true);
				joiner.iterator();
				while (joiner.hasNext()) {
					// BOTH means the key is already in the table; that entry is removed from the
					// map and logged, so it is not inserted.
					if (joiner.next() == CursorJoiner.Result.BOTH) {
						ContentValues existed = notExistedValues.remove(
						c.getInt(imageIdCol) + "/" + c.getInt(featureLabelCol) + "/" + c.getInt(extractedIdCol));
						Log.w(TAG, "Ignored due to hitting unique constraint in database"
						+ "\nIgnored ContentValues:" + existed
						+ "\nExisting ContentValues:" + DatabaseUtils.dumpCurrentRowToString(c));
					}
				}
			}
		} finally {
			Utils.closeSilently(c);
		}

		try {
			// A single remaining value goes through insert and several through bulkInsert; when
			// none are left no provider call is made.
			if (notExistedValues.size() == 1) {
				resolver.insert(SmartAlbumTable.CONTENT_URI, notExistedValues.values().iterator().next());
			} else if (notExistedValues.size() != 0) {
				resolver.bulkInsert(SmartAlbumTable.CONTENT_URI,
				notExistedValues.values().toArray(new ContentValues[notExistedValues.size()]));
			}
		} catch (Exception e) {
			// Insert failures are logged at verbose level only and never reach the caller.
			Log.v(TAG, e.getMessage());
		}
	}
	
	public static void updateLabelWithTheSameExtractedId(ContentResolver resolver,
			Collection<ContentValues> valuesCollection) {

		if (valuesCollection.isEmpty()) {
			return;
		}
		// Keyed by extracted_id, so if two values share one, the later one in iteration order
		// replaces the earlier.
		Map<Integer, ContentValues> valuesMap = new ArrayMap<>(valuesCollection.size());
		for (ContentValues cv : valuesCollection) {
			valuesMap.put(cv.getAsInteger("extracted_id"), cv);
		}
		// After the helper call, whatever is still in valuesMap goes to insert and the returned
		// map goes to update, so the helper decides which values count as new and which as
		// existing.
		Map<Integer, ContentValues> notExistedValues = 
				com.teltario.gallery.util.DatabaseUtils.extractExistingValuesWithUniqueInt(resolver,
						SmartAlbumTable.CONTENT_URI, "extracted_id", valuesMap);
		
		if (valuesMap.size() != 0) {
			insert(resolver, valuesMap.values());
		}
		if (notExistedValues.size() != 0) {
			update(resolver, notExistedValues.values());
		}
	}
	
	public static void update(ContentResolver resolver, Collection<ContentValues> valuesCollection) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<>(valuesCollection.size());
		// A row is updated only when image_id, image_file_path and extracted_id all match the
		// values in the ContentValues, and the whole ContentValues, match columns included, is
		// written back.
		final String whereClause = "image_id" + " = ? AND " + "image_file_path" + " = ? AND " + "extracted_id" + " = ?";
		final String[] whereArgs = new String[3];
		for (ContentValues cv : valuesCollection) {
			whereArgs[0] = cv.getAsString("image_id");
			whereArgs[1] = cv.getAsString("image_file_path");
			whereArgs[2] = cv.getAsString("extracted_id");
			
			operations.add(ContentProviderOperation.newUpdate(SmartAlbumTable.CONTENT_URI)
					.withSelection(whereClause, whereArgs)
					.withValues(cv)
					.build());
		}
		try {
			// All updates are sent as one batch to the hard-coded authority; a failure is logged
			// and the method returns normally.
			resolver.applyBatch("com.teltario.gallery.stamp.provider", operations);
		} catch (Exception e) {
			Log.e(TAG, "update: applyBatch failed", e);
		}
	}

	public static void updatePathAndImageId(ContentResolver resolver, ContentValues cv) {
		final String where = "_id" + " = ? ";
		// The ContentValues must contain _id; it selects the row and is also written back with the
		// other columns.
		final String[] whereArgs = { String.valueOf(cv.get("_id")) };
		try {
			resolver.update(SmartAlbumTable.CONTENT_URI, cv, where, whereArgs);
		} catch(Exception e) {
			Log.w( TAG, e.getMessage());
		}
	}

	public static void removeFaceFromLabel(ContentResolver resolver, String imageId, String label) {
		long id;
		String selection = "image_id" + "=?" + " AND ";
		// The returned merged-label array drives both the selection and the cleanup below; a null
		// result aborts before anything is changed.
		String[] previousNext = SmartLabelProviderHelper.queryMergedLabels(resolver, Integer.valueOf(label));

		if (previousNext == null) {
			Log.e(TAG, "invalid label");
			return;
		}

		selection += "( " + "feature_label" + "=?";
		for (int i = 1; i < previousNext.length; i++) {
			selection += " OR " + "feature_label" + "=?";
		}
		selection += ")";
		// For label "5" merged as {"5","8"} and image 12, the selection matches image 12 with
		// feature_label 5 or 8, and those rows get feature_label -5.
		String[] selectionArgs = new String[previousNext.length + 1];
		selectionArgs[0] = String.valueOf(imageId);
		System.arraycopy(previousNext, 0, selectionArgs, 1, previousNext.length);
		ContentValues values = new ContentValues();
		values.put("feature_label", -Integer.valueOf(label));
		// Mark the face in this image as removed by negating its label.
		resolver.update(SmartAlbumTable.CONTENT_URI, values, selection, selectionArgs);

		boolean needToUpdateGroup = false;
		String nextLabel = label;
		// Each merged label left with no faces is deleted. When that label is the removed one and
		// others remain, the present label first moves to index 1, and that replacement and the
		// merge flag stay set for the later labels in the loop.
		for (String id_str : previousNext) {
			int labelCount = SmartAlbumProviderHelper.getLabelCount(resolver, Integer.valueOf(id_str));
			if (labelCount <= 0) {
				if (id_str.equals(label) && previousNext.length > 1) {
					nextLabel = previousNext[1];
					SmartLabelProviderHelper.updatePresentLabel(resolver, previousNext, nextLabel);
					needToUpdateGroup = true;
				}
				SmartGroupProviderHelper.updateGroupLabel(resolver, Integer.valueOf(id_str), Integer.valueOf(nextLabel),
						needToUpdateGroup);
				id = Long.valueOf(id_str);
				SmartLabelProviderHelper.delete(resolver, id);
			}
		}
	}

	public static int delete(ContentResolver resolver, long imageId) {
		// Label counts must be checked while this image's rows still exist; checkLabelCount treats
		// a count of 1 as the last face.
		checkLabelCount(resolver, imageId);
		final String where = "image_id" + "=?";
		final String[] whereArgs = { "" + imageId };		
		return resolver.delete(SmartAlbumTable.CONTENT_URI, where, whereArgs);
	}

	public static int deleteMediaStoreSDcard(ContentResolver resolver, String uri) {
		// For uri "/storage/X" the first 10 characters of each path are compared, so
		// "/storage/X/a.jpg" and also "/storage/XY/b.jpg" are deleted.
		final String where = "substr(" + "image_file_path" + ", 1, length(?)) = ?";
		// The path is a prefix match, taken literally and with its case.
		final String[] whereArgs = { uri, uri };
		return resolver.delete(SmartAlbumTable.CONTENT_URI, where, whereArgs);
	}

	/**
	 * Return the number of rows
	 *
	 * @param resolver The ContentResolver object
	 * @return the number of rows in the SmartAlbumTable.
	 */
	public static int size(ContentResolver resolver) {
		// Counts rows by fetching only the id column and taking the cursor count; a null cursor
		// gives 0.
		Cursor c = null;
		try {
			c = resolver.query(SmartAlbumTable.CONTENT_URI, SmartAlbumTable.PROJECTION_ID_ONLY, null, null, null);
			if (c == null) {
				return 0;
			}
			return c.getCount();
		} finally {
			Utils.closeSilently(c);
		}
	}
	
	public static final AbstractRenameResolver sRenameResolver =
			new AbstractRenameResolver(SmartAlbumTable.CONTENT_URI) {
		@Override
		protected void initOperationBuilder(ContentProviderOperation.Builder builder, AbstractRenameResolver.Info info) {
			// Rows that stored the old path get the new media id and path, and a title that is the
			// base name without extension: "/a/b/IMG_1.jpg" gives "IMG_1".
			builder.withSelection("image_file_path" + "=?",
					new String[] {info.oldAbsPath})
			.withValue("image_id", info.newMediaStoreId)
			.withValue("image_file_path", info.newAbsPath)
			.withValue("title", FilenameUtils.getBaseName(info.newAbsPath));
		}
	};
}
