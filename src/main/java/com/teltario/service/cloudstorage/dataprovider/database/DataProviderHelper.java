/*
 * Keeps a content provider's folder and file tables in step with listings fetched for one cloud
 * account, and removes cached thumbnail files that are no longer needed. Each update path first
 * reads the current rows for the account's user id and cloud type. It then matches them by cloud
 * id against the incoming models and deletes, bulk-inserts or updates rows through a
 * ContentResolver, usually with one applyBatch, before notifying observers. Paged updates stage
 * each page in TEMP_FOLDER or TEMP_FILE and reconcile only on the End page, then remove the staged
 * rows. First-fetch inserts depend on the static mFolderCache, which isFirstTimeFetch must fill
 * first. After file changes, each folder's hasfile column is recomputed as the OR of its files'
 * mime type bits.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderCompareModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Every method is static and works through the ContentResolver it is given; the only state kept
 * between calls is mFolderCache.
 */
public class DataProviderHelper {
	/**
	 * Marks a paged call: Updating only stages the page, while End stages it and then reconciles
	 * everything staged for the account.
	 */
	public enum PageFlag {
		Updating, End
	};

	// Mime type bits: 1 = image, 2 = video, 4 = music, 0 = none
	public static int getMimeType(String a_fileName) {
		// Null and empty names return 0 before any suffix search.
		if (a_fileName == null || a_fileName.length() == 0)
			return 0;

		// Only the text from the last dot on is tested, dot included, so "clip.final.MP4" is
		// compared as ".MP4"; a name without a dot falls through to 0.
		int suffixIndex = a_fileName.lastIndexOf(".");
		if (suffixIndex != -1) {
			String suffix = a_fileName.substring(suffixIndex);
			// Lists are tried in the order image, video, music, and the first case-insensitive
			// match returns, so a suffix present in more than one list gets the lowest bit.
			for (int i = 0; i < DataProviderConstants.CommonConstants.imgSuffixn.length; i++) {
				if (suffix.equalsIgnoreCase(DataProviderConstants.CommonConstants.imgSuffixn[i])) {
					return 1;
				}
			}
			for (int i = 0; i < DataProviderConstants.CommonConstants.videoSuffixn.length; i++) {
				if (suffix.equalsIgnoreCase(DataProviderConstants.CommonConstants.videoSuffixn[i])) {
					return 2;
				}
			}
			for (int i = 0; i < DataProviderConstants.CommonConstants.musicSuffixn.length; i++) {
				if (suffix.equalsIgnoreCase(DataProviderConstants.CommonConstants.musicSuffixn[i])) {
					return 4;
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the OR of getMimeType over regular files directly inside path, so a folder holding
	 * one image and one music file gives 1 | 4 = 5; subfolders are not entered, and a path that is
	 * not a directory gives 0.
	 */
	public static int folderHasImg(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			File file2[] = file.listFiles();
			int mimeType = 0;
			// listFiles can return null, for example for an unreadable directory; the null check
			// then ends the loop and 0 is returned.
			for (int i = 0; file2 != null && i < file2.length; i++) {
				if (file2[i].isFile()) {
					int type = getMimeType(file2[i].getName());
					mimeType |= type;
				}
				// image, video and music all found
				if (mimeType == 7) {
					break;
				}
			}
			return mimeType;
		}

		return 0;
	}

	/**
	 * Reconciles FOLDER_LIST for the account's user id and cloud type with a full folder list.
	 * Rows are matched by cloud id: matches are updated in place, unmatched stored rows whose
	 * hasfile is 0 or equals account.MimeType are deleted together with their files, and the other
	 * incoming folders are bulk-inserted. The count adds the bulk-insert result to the number of
	 * applyBatch results, which is one per operation, not per row.
	 */
	@SuppressLint("UseSparseArrays")
	public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		SparseArray<FolderModel> currentFolders = new SparseArray<FolderModel>();

		int totalSuccessedCount = 0;
		// With nothing incoming, one delete operation removes every folder of this user and cloud
		// type whose hasfile equals account.MimeType; applyBatch returns one result per operation,
		// so this path returns 1 when the batch succeeds.
		if (folders == null || folders.size() == 0) {
			operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FOLDER_LIST).withSelection(
					"user_id = ? AND cloud_type = "
							+ account.CloudType + " AND hasfile = " + account.MimeType, new String[] { account.UserId })
					.build());
			ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
			totalSuccessedCount = (results != null) ? results.length : totalSuccessedCount;
			return totalSuccessedCount;
		}

		Cursor currentFolderCursors = null;
		try {
			// Loads every folder of this user and cloud type whatever its hasfile, keyed by local
			// _id, so that folders holding other mime types are still matched below and not
			// inserted a second time.
			currentFolderCursors = cr.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS,
					"user_id = ? AND cloud_type = "
							+ account.CloudType, new String[] { account.UserId }, null);
			if (currentFolderCursors != null) {
				while (currentFolderCursors.moveToNext()) {
					FolderModel folder = new FolderModel();
					folder.id = currentFolderCursors.getInt(currentFolderCursors.getColumnIndex("_id"));
					folder.cloud_id = currentFolderCursors.getString(currentFolderCursors
							.getColumnIndex("cloud_id"));
					folder.cloud_type = currentFolderCursors.getInt(currentFolderCursors
							.getColumnIndex("cloud_type"));
					folder.name = currentFolderCursors.getString(currentFolderCursors.getColumnIndex("name"));
					folder.hasFile = currentFolderCursors.getInt(currentFolderCursors.getColumnIndex("hasfile"));
					currentFolders.put(folder.id, folder);
				}
			}

		} catch (Exception e) {

		} finally {
			if (currentFolderCursors != null)
				currentFolderCursors.close();
		}

		operationList.clear();
		List<FolderModel> currentFolders2 = new ArrayList<FolderModel>();
		List<FolderModel> updateFolders = new ArrayList<FolderModel>();
		List<FolderModel> deleteFolders = new ArrayList<FolderModel>();

		// Each incoming folder whose cloud id matches a stored row takes that row's _id, which the
		// update operations select on; only the first incoming match per stored row is taken.
		for (int i = 0; i < currentFolders.size(); i++) {
			currentFolders2.add(currentFolders.valueAt(i));
			for (FolderModel folder : folders) {
				if (DataProviderUtils.isStringEqual(currentFolders.valueAt(i).cloud_id, folder.cloud_id)) {
					folder.id = currentFolders.valueAt(i).id;
					updateFolders.add(folder);
					break;
				}
			}
		}

		// With account.MimeType 1, for example, a stored row with hasfile 4 is skipped even when
		// no incoming folder matches it, while rows with hasfile 0 or 1 are candidates for
		// deletion.
		for (FolderModel currentFolder : currentFolders2) {
			if (currentFolder.hasFile != 0 && currentFolder.hasFile != account.MimeType)
				continue;
			boolean deleteFlag = true;
			for (FolderModel updateFolder : updateFolders) {
				if (DataProviderUtils.isStringEqual(currentFolder.cloud_id, updateFolder.cloud_id)) {
					deleteFlag = false;
					break;
				}
			}
			if (deleteFlag) {
				deleteFolders.add(currentFolder);
				operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FOLDER_LIST)
						.withSelection("_id = " + currentFolder.id, null).build());
			}
		}

		List<FolderModel> insertFolders = new ArrayList<FolderModel>();
		// Incoming folders that matched no stored row are new; buildContentValuesFromFolderModel
		// gives them hasfile equal to account.MimeType.
		for (FolderModel folder : folders) {
			boolean insertFlag = true;
			for (FolderModel updateFolder : updateFolders) {
				if (DataProviderUtils.isStringEqual(folder.cloud_id, updateFolder.cloud_id)) {
					insertFlag = false;
					break;
				}
			}
			if (insertFlag)
				insertFolders.add(folder);
		}

		int insertSuccessedCount = 0;
		if (insertFolders.size() > 0) {
			ContentValues[] folderValues = new ContentValues[insertFolders.size()];
			for (int i = 0; i < insertFolders.size(); i++) {
				folderValues[i] = buildContentValuesFromFolderModel(insertFolders.get(i), account);
			}
			// These inserts take effect at once, before the queued deletes and updates are applied
			// further down.
			insertSuccessedCount = cr.bulkInsert(DataProviderConstants.ContentUri.FOLDER_LIST, folderValues);
			totalSuccessedCount += insertSuccessedCount;
		}

		// Updates select by the stored _id copied in the matching loop; hasfile and user_id of
		// existing rows are left as they were.
		for (FolderModel folder : updateFolders) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withSelection("_id = " + folder.id, null)
					.withValue("cloud_id", folder.cloud_id)
					.withValue("cloud_type", folder.cloud_type).withValue("name", folder.name)
					.withValue("lastmodifytime", folder.lastmodifytime)
					.withValue("createtime", folder.createtime)
					.withValue("cover_cloud_id", folder.cover_cloud_id).build());
		}

		// File rows of deleted folders are found through INTERNAL_FILES by folderid, in OR-joined
		// selections of up to 200 ids; 450 deleted folders, for instance, give queries at i = 199,
		// 399 and 449.
		String folderIDSelection = "";
		for (int i = 0; i < deleteFolders.size(); i++) {
			if (folderIDSelection.length() == 0)
				folderIDSelection += ("folderid = " + deleteFolders.get(i).id);
			else
				folderIDSelection += (" OR folderid = " + deleteFolders.get(i).id);
			// query in chunks of 200 folders
			if (i % 200 == 199 || i == deleteFolders.size() - 1) {
				Cursor files = cr.query(DataProviderConstants.ContentUri.INTERNAL_FILES, new String[] { "_id",
						"cloud_id", "rawfile", "thumbnail" }, folderIDSelection, null,
						null);
				try {
					if (files != null) {
						while (files.moveToNext()) {
							FileModel file = new FileModel();
							file.id = files.getInt(0);
							file.cloud_id = files.getString(1);
							file.rawFile = files.getString(2);
							file.thumbnail = files.getString(3);
							// Each file row is deleted right away, not through the batch, so
							// checkAndDeleteCache no longer sees it and removes the thumbnail only
							// if no other row with the same cloud id remains.
							cr.delete(DataProviderConstants.ContentUri.FILE_LIST, "_id = " + file.id,
									null);
							checkAndDeleteCache(cr, account, file);
						}
					}

				} catch (Exception e) {
					continue;
				} finally {
					if (files != null)
						files.close();
					files = null;
				}
				folderIDSelection = "";
			}
		}
		// Folder deletes and updates are applied together here, after the file rows of the deleted
		// folders are already gone.
		ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);

		totalSuccessedCount += (results != null) ? results.length : 0;
		Log.v("DataProviderHelper", "updateFolders: successed count - " + totalSuccessedCount);
		return totalSuccessedCount;
	}

	/**
	 * Reconciles FILE_LIST rows of the account's user id, cloud type and mime type with a full
	 * file list, then recomputes hasfile for the account's folders. A stored row is kept when an
	 * incoming file with the same cloud id also has the same lastmodifytime and the same folder
	 * cloud id; other stored rows are deleted along with their cached thumbnail. Incoming files
	 * that found no stored row with equal cloud id and time are bulk-inserted.
	 */
	@SuppressLint("UseSparseArrays")
	public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		List<FileModel> insertFiles = new ArrayList<FileModel>();

		// With nothing incoming, one delete per stored row of this user, cloud type and mime type
		// is queued; cached thumbnails are not touched on this path.
		if (files == null || files.size() == 0) {
			Cursor files2 = null;
			try {
				files2 = cr.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, "user_id = ?"
						+ " AND cloud_type = " + account.CloudType
						+ " AND mimetype = " + account.MimeType, new String[] { account.UserId }, null);
				if (files2 != null) {
					while (files2.moveToNext()) {
						operationList.add(ContentProviderOperation
								.newDelete(DataProviderConstants.ContentUri.FILE_LIST)
								.withSelection(
										"_id = " + files2.getInt(files2.getColumnIndex("_id")),
										null).build());
					}
				}

			} catch (Exception e) {

			} finally {
				if (files2 != null)
					files2.close();
				files2 = null;
			}
		} else {
			List<FileModel> updateFiles = new ArrayList<FileModel>();
			List<FileModel> userFiles = new ArrayList<FileModel>();
			Cursor currentFileCursors = null;
			try {
				currentFileCursors = cr.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, "user_id = ?"
						+ " AND cloud_type = " + account.CloudType
						+ " AND mimetype = " + account.MimeType, new String[] { account.UserId }, null);
				if (currentFileCursors != null) {
					while (currentFileCursors.moveToNext()) {
						FileModel file = new FileModel();
						file.id = currentFileCursors.getInt(currentFileCursors.getColumnIndex("_id"));
						file.cloud_id = currentFileCursors.getString(currentFileCursors
								.getColumnIndex("cloud_id"));
						file.folder_cloud_id = currentFileCursors.getString(currentFileCursors
								.getColumnIndex("folder_cloud_id"));
						file.name = currentFileCursors.getString(currentFileCursors.getColumnIndex("name"));
						file.rawFile = currentFileCursors.getString(currentFileCursors
								.getColumnIndex("rawfile"));
						file.thumbnail = currentFileCursors.getString(currentFileCursors
								.getColumnIndex("thumbnail"));
						file.lastmodifytime = currentFileCursors.getLong(currentFileCursors
								.getColumnIndex("lastmodifytime"));
						userFiles.add(file);
						// Only the first incoming file with the same cloud id is compared. If its
						// lastmodifytime differs, it is not added to updateFiles, so it ends up in
						// the insert list and its stored row in the delete list unless another
						// entry matches them.
						for (FileModel f : files) {
							if (DataProviderUtils.isStringEqual(file.cloud_id, f.cloud_id)) {
								if (file.lastmodifytime == f.lastmodifytime)
									updateFiles.add(f);
								break;
							}
						}
					}
				}

			} catch (Exception e) {

			} finally {
				if (currentFileCursors != null)
					currentFileCursors.close();
				currentFileCursors = null;
			}
			// Keeping needs both cloud id and folder cloud id to match, so a stored row whose
			// cloud id is kept but whose folder cloud id differs is deleted.
			for (FileModel file : userFiles) {
				boolean deleteFlag = true;
				for (FileModel updateFile : updateFiles) {
					if (DataProviderUtils.isStringEqual(file.cloud_id, updateFile.cloud_id)
							&& DataProviderUtils.isStringEqual(file.folder_cloud_id, updateFile.folder_cloud_id)) {
						deleteFlag = false;
						break;
					}
				}
				if (deleteFlag) {
					operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FILE_LIST)
							.withSelection("_id = " + file.id, null).build());
					// Unlike folder removal, the thumbnail is deleted at once without checking for
					// other rows with the same cloud id, and before the delete batch below is
					// applied.
					deleteCache(file);
				}
			}

			for (FileModel file : files) {
				boolean insertFlag = true;
				for (FileModel updateFile : updateFiles) {
					if (DataProviderUtils.isStringEqual(file.cloud_id, updateFile.cloud_id)
							&& DataProviderUtils.isStringEqual(file.folder_cloud_id, updateFile.folder_cloud_id)) {
						insertFlag = false;
						break;
					}
				}
				if (insertFlag)
					insertFiles.add(file);
			}

		}
		int totalSuccessedCount = 0;
		// All queued deletes are applied in one batch before any insert is made.
		ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		totalSuccessedCount += (results == null) ? 0 : results.length;

		// New rows get their local folderid by looking up folder_cloud_id among this account's
		// folders, so FOLDER_LIST must already hold the parent folders, for example after a folder
		// update has run first.
		HashMap<String, Integer> folderCloudIdMap = getFolderCloudIdHashMap(cr, account);
		ContentValues[] fileValues = new ContentValues[insertFiles.size()];
		for (int i = 0; i < insertFiles.size(); i++) {
			insertFiles.get(i).folderId = folderCloudIdMap.get(insertFiles.get(i).folder_cloud_id);
			fileValues[i] = buildContentValuesFromFileModel(insertFiles.get(i));
		}
		// bulkInsert also runs when insertFiles is empty, then with a zero-length array.
		int bulkSuccessedCount = cr.bulkInsert(DataProviderConstants.ContentUri.FILE_LIST, fileValues);
		totalSuccessedCount = bulkSuccessedCount;
		Log.v("DataProviderHelper", "updateFiles: successed count - " + totalSuccessedCount);

		operationList.clear();
		// Each folder that still has file rows gets hasfile set to the OR of its files' mimetype
		// values; folders left with no file rows get no update and keep their old hasfile.
		SparseIntArray imgTypes = getFileMimeTypeHashMap(cr, account);
		for (int i = 0; i < imgTypes.size(); i++) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValue("hasfile", imgTypes.valueAt(i))
					.withSelection("_id = " + imgTypes.keyAt(i), null).build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

		return totalSuccessedCount;
	}

	/**
	 * Maps cloud_id to local _id for all folders of this user and cloud type. Rows with a null or
	 * empty cloud id are skipped, and when two rows share a cloud id the later one in cursor order
	 * wins. A failing query is swallowed and gives a partial or empty map.
	 */
	private static HashMap<String, Integer> getFolderCloudIdHashMap(ContentResolver cr, AccountModel account) {
		Cursor currentFolderCursors = null;
		HashMap<String, Integer> folderCloudIdHashMap = new HashMap<String, Integer>();
		try {
			currentFolderCursors = cr.query(DataProviderConstants.ContentUri.FOLDER_LIST, new String[] { "_id",
					"cloud_id" }, "user_id = ? AND cloud_type = "
					+ account.CloudType, new String[] { account.UserId }, null);
			if (currentFolderCursors != null) {
				while (currentFolderCursors.moveToNext()) {
					int key = currentFolderCursors.getInt(0);
					String value = currentFolderCursors.getString(1);
					if (value == null || value.length() <= 0)
						continue;
					folderCloudIdHashMap.put(value, key);
				}
			}

		} catch (Exception e) {

		} finally {
			if (currentFolderCursors != null)
				currentFolderCursors.close();
			currentFolderCursors = null;
		}
		return folderCloudIdHashMap;
	}

	/**
	 * Maps local folder_id to the OR of mimetype over every file row of this user and cloud type,
	 * of any mime type; files of type 1, 1 and 2 in folder 12, for instance, give 12 -> 3.
	 */
	private static SparseIntArray getFileMimeTypeHashMap(ContentResolver cr, AccountModel account) {
		SparseIntArray imgTypes = new SparseIntArray();
		Cursor currentFileCursors = null;
		try {
			currentFileCursors = cr.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, "user_id = ?"
					+ " AND cloud_type = " + account.CloudType, new String[] { account.UserId },
					null);
			if (currentFileCursors != null) {
				while (currentFileCursors.moveToNext()) {
					int folder_id = currentFileCursors.getInt(currentFileCursors
							.getColumnIndex("folder_id"));
					int type = currentFileCursors.getInt(currentFileCursors.getColumnIndex("mimetype"));

					// put replaces the stored value, so the existing bits are read and merged in
					// first.
					if (imgTypes.indexOfKey(folder_id) != -1) {
						imgTypes.put(folder_id, imgTypes.get(folder_id) | type);
					} else {
						imgTypes.put(folder_id, type);
					}
				}
			}

		} catch (Exception e) {

		} finally {
			if (currentFileCursors != null)
				currentFileCursors.close();
			currentFileCursors = null;
		}
		return imgTypes;
	}

	/**
	 * Each page is staged in TEMP_FOLDER. Only on the page that ends the request (PageFlag.End)
	 * are all staged rows of the account reconciled into FOLDER_LIST and then removed from
	 * staging. The return counts only the rows staged by this call.
	 */
	public static int updateFolders(ContentResolver cr, List<FolderModel> folders, AccountModel account,
			PageFlag pageFlag) throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		int totalSuccessedCount = 0;
		// Staged rows take cloud type, user id and hasfile from the account, and the End pass
		// later filters TEMP_FOLDER by the same user id and cloud type.
		if (folders != null && folders.size() > 0) {
			ContentValues[] folderValues = new ContentValues[folders.size()];
			for (int i = 0; i < folders.size(); i++) {
				folderValues[i] = buildContentValuesFromFolderModel(folders.get(i), account);
			}

			totalSuccessedCount = cr.bulkInsert(DataProviderConstants.ContentUri.TEMP_FOLDER, folderValues);
			for (FolderModel f : folders) {
				f = null;
			}
			// The caller's list is emptied after staging, so its contents are gone once this call
			// returns.
			folders.clear();
			Arrays.fill(folderValues, null);
			System.gc();
		}

		// An End call with a null or empty page still reconciles whatever earlier Updating calls
		// staged.
		if (pageFlag == PageFlag.End) {
			HashSet<FolderCompareModel> folderCompareModelSet = new HashSet<FolderCompareModel>();
			Cursor folderCursors = null;
			try {
				// Only _id and cloud_id are read. This _id is the TEMP_FOLDER row id, which
				// updateFolders2 uses to load the full columns back from staging.
				folderCursors = cr.query(DataProviderConstants.ContentUri.TEMP_FOLDER,
						new String[] { "_id", "cloud_id" },
						"user_id = ? AND cloud_type = "
								+ account.CloudType, new String[] { account.UserId }, null);
				if (folderCursors != null) {
					while (folderCursors.moveToNext()) {
						FolderCompareModel folderModel = new FolderCompareModel();
						folderModel.id = folderCursors.getInt(0);
						folderModel.cloud_id = folderCursors.getString(1);
						folderCompareModelSet.add(folderModel);
					}
				}

			} catch (Exception e) {

			} finally {
				if (folderCursors != null)
					folderCursors.close();
				folderCursors = null;
			}
			// Staged rows are removed only after reconciliation; if updateFolders2 throws, the
			// exception leaves this method before the delete below, and the staged rows stay in
			// TEMP_FOLDER.
			updateFolders2(cr, new ArrayList<FolderCompareModel>(folderCompareModelSet), account);
			for (FolderCompareModel model : folderCompareModelSet) {
				model = null;
			}
			folderCompareModelSet.clear();
			System.gc();

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			// The delete is limited to this user and cloud type, so rows staged for other accounts
			// remain.
			operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.TEMP_FOLDER).withSelection(
					"user_id = ? AND cloud_type = "
							+ account.CloudType, new String[] { account.UserId }).build());
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		}

		long end = Calendar.getInstance().getTimeInMillis();
		return totalSuccessedCount;
	}

	/**
	 * Paged counterpart of the file update: pages go into TEMP_FILE, and the End page reconciles
	 * all rows staged for the account through updateFiles2 and then deletes them. The return
	 * counts only the rows staged by this call.
	 */
	public static int updateFiles(ContentResolver cr, List<FileModel> files, AccountModel account, PageFlag pageFlag)
			throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		int totalSuccessedCount = 0;
		if (files != null && files.size() > 0) {
			ContentValues[] fileValues = new ContentValues[files.size()];
			for (int i = 0; i < files.size(); i++) {
				fileValues[i] = buildContentValuesFromFileModel(files.get(i));
				// The staged row keeps the folder cloud id in ext, replacing the fileExt value the
				// builder put there, the user id in ext1 and the cloud type in ext2; the End query
				// and the cleanup delete select on ext1 and ext2.
				fileValues[i].put("ext", files.get(i).folder_cloud_id);
				fileValues[i].put("ext1", account.UserId);
				fileValues[i].put("ext2", account.CloudType);
			}
			totalSuccessedCount = cr.bulkInsert(DataProviderConstants.ContentUri.TEMP_FILE, fileValues);
			for (FileModel f : files) {
				f = null;
			}
			// As in the folder version, the caller's list is cleared after staging.
			files.clear();
			Arrays.fill(fileValues, null);
			System.gc();
		}

		if (pageFlag == PageFlag.End) {
			HashSet<FileCompareModel> fileCompareModelSet = new HashSet<FileCompareModel>();
			Cursor fileCursors = null;
			try {
				// Besides the staging _id, only cloud id, time and folder cloud id are read for
				// comparing; full columns are loaded again later, and only for rows to insert.
				fileCursors = cr.query(DataProviderConstants.ContentUri.TEMP_FILE, new String[] { "_id",
						"cloud_id", "lastmodifytime", "ext" }, "ext1 = ? AND ext2 = "
						+ account.CloudType, new String[] { account.UserId },
						null);
				if (fileCursors != null) {
					while (fileCursors.moveToNext()) {
						FileCompareModel fileModel = new FileCompareModel();
						fileModel.id = fileCursors.getInt(0);
						fileModel.cloud_id = fileCursors.getString(1);
						fileModel.lastmodifytime = fileCursors.getLong(2);
						fileModel.folder_cloud_id = fileCursors.getString(3);
						fileCompareModelSet.add(fileModel);
					}
				}

			} catch (Exception e) {

			} finally {
				if (fileCursors != null)
					fileCursors.close();
				fileCursors = null;
			}
			// If updateFiles2 throws, the cleanup delete below does not run and the staged rows
			// remain.
			updateFiles2(cr, new ArrayList<FileCompareModel>(fileCompareModelSet), account);
			for (FileCompareModel model : fileCompareModelSet) {
				model = null;
			}
			fileCompareModelSet.clear();
			System.gc();

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.TEMP_FILE).withSelection(
					"ext1 = ? AND ext2 = "
							+ account.CloudType, new String[] { account.UserId }).build());
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		}

		long end = Calendar.getInstance().getTimeInMillis();
		return totalSuccessedCount;
	}

	/**
	 * Reconciles FOLDER_LIST against staged folders whose id fields hold TEMP_FOLDER row ids.
	 * Deletes and inserts go straight through the resolver, not a batch. The result counts deleted
	 * rows plus each inserted or updated folder, where an update counts whenever its staging row
	 * was found, whatever update returns. The list passed in is cleared before returning.
	 */
	@SuppressLint("UseSparseArrays")
	private static int updateFolders2(ContentResolver cr, List<FolderCompareModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		// With nothing staged, every folder of this user and cloud type whose hasfile equals
		// account.MimeType is deleted and the number of deleted rows returned; their file rows are
		// not removed on this path.
		if (folders == null || folders.size() == 0) {
			return cr.delete(DataProviderConstants.ContentUri.FOLDER_LIST, "user_id = ? AND cloud_type = "
					+ account.CloudType + " AND hasfile = " + account.MimeType, new String[] { account.UserId });
		}

		for (int i = 0; i < folders.size(); i++) {
			FolderCompareModel folder = folders.get(i);
		}

		List<FolderCompareModel> currentFolders = new ArrayList<FolderCompareModel>();
		Cursor folderCursor = null;
		try {
			// Stored rows supply local _id, cloud id and hasfile; the _id is used only for
			// deleting.
			folderCursor = cr.query(
					DataProviderConstants.ContentUri.FOLDER_LIST,
					new String[] { "_id", "cloud_id", "hasfile" },
					"user_id = ? AND cloud_type = "
							+ account.CloudType, new String[] { account.UserId }, null);
			if (folderCursor != null) {
				while (folderCursor.moveToNext()) {
					FolderCompareModel folder = new FolderCompareModel();
					folder.id = folderCursor.getInt(0);
					folder.cloud_id = folderCursor.getString(1);
					folder.hasFile = folderCursor.getInt(2);
					currentFolders.add(folder);
				}
			}

		} catch (Exception e) {

		} finally {
			if (folderCursor != null)
				folderCursor.close();
			folderCursor = null;
		}

		List<FolderCompareModel> currentFolders2 = new ArrayList<FolderCompareModel>();
		List<FolderCompareModel> updateFolders = new ArrayList<FolderCompareModel>();

		// updateFolders collects the staged models whose cloud id matches a stored row; their ids
		// are still TEMP_FOLDER ids.
		for (FolderCompareModel currentFolder : currentFolders) {
			currentFolders2.add(currentFolder);
			for (FolderCompareModel folder : folders) {
				if (DataProviderUtils.isStringEqual(currentFolder.cloud_id, folder.cloud_id)) {
					updateFolders.add(folder);
					break;
				}
			}
		}

		int result = 0;
		for (FolderCompareModel currentFolder : currentFolders2) {
			// Same hasfile rule as the full-list folder update: rows with a different nonzero
			// hasfile are never deleted.
			if (currentFolder.hasFile != 0 && currentFolder.hasFile != account.MimeType)
				continue;
			boolean deleteFlag = true;
			for (FolderCompareModel updateFolder : updateFolders) {
				if (DataProviderUtils.isStringEqual(currentFolder.cloud_id, updateFolder.cloud_id)) {
					deleteFlag = false;
					break;
				}
			}
			if (deleteFlag) {
				// The folder row is deleted before its files, and each file row before
				// checkAndDeleteCache, so the reference check does not count the row being
				// removed.
				result += cr.delete(DataProviderConstants.ContentUri.FOLDER_LIST, "_id = " + currentFolder.id, null);

				Cursor files = null;
				try {
					files = cr.query(DataProviderConstants.ContentUri.INTERNAL_FILES, new String[] { "_id",
							"cloud_id", "thumbnail" }, "folderid = "
							+ currentFolder.id, null, null);
					if (files != null) {
						while (files.moveToNext()) {
							FileModel file = new FileModel();
							file.id = files.getInt(0);
							file.cloud_id = files.getString(1);
							file.thumbnail = files.getString(2);
							cr.delete(DataProviderConstants.ContentUri.FILE_LIST, "_id = " + file.id, null);
							checkAndDeleteCache(cr, account, file);
						}
					}

				} catch (Exception e) {

				} finally {
					if (files != null)
						files.close();
					files = null;
				}
			}
		}

		for (FolderCompareModel folder : folders) {
			boolean insertFlag = true;
			for (FolderCompareModel updateFolder : updateFolders) {
				if (DataProviderUtils.isStringEqual(folder.cloud_id, updateFolder.cloud_id)) {
					insertFlag = false;
					break;
				}
			}
			if (insertFlag) {
				Cursor cursor = null;
				try {
					// A new folder is copied from its staging row, with cloud type, user id and
					// hasfile taken from the account; if the staging row is gone it is skipped and
					// not counted.
					cursor = cr.query(DataProviderConstants.ContentUri.TEMP_FOLDER, DataBaseConstants.FolderColumns.ALL_COLUMNS, "_id = "
							+ folder.id, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						ContentValues values = buildContentValuesFromFolderCursor(cursor, account);
						cr.insert(DataProviderConstants.ContentUri.FOLDER_LIST, values);
						values.clear();
						result++;
					}

				} catch (Exception e) {

				} finally {
					if (cursor != null)
						cursor.close();
					cursor = null;
				}
			}
		}

		for (FolderCompareModel folder : updateFolders) {
			Cursor cursor = null;
			try {
				cursor = cr.query(DataProviderConstants.ContentUri.TEMP_FOLDER, DataBaseConstants.FolderColumns.ALL_COLUMNS, "_id = "
						+ folder.id, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						ContentValues values = buildContentValuesFromFolderCursor(cursor, account);
						// Selects by cloud id, user id and cloud type because folder.id is a
						// staging id, not a FOLDER_LIST _id; every stored row with that cloud id
						// for the account is overwritten, including hasfile, which becomes
						// account.MimeType.
						cr.update(DataProviderConstants.ContentUri.FOLDER_LIST, values, "cloud_id = ? AND "
								+ "user_id = ? AND cloud_type"
								+ " = " + account.CloudType, new String[] { String.valueOf(folder.cloud_id), account.UserId });
						values.clear();
						result++;
					}

					cursor.close();
				}

			} catch (Exception e) {

			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		}

		notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);

		Log.v("DataProviderHelper", "updateFolders: successed count - " + result);
		for (FolderCompareModel f : folders) {
			f = null;
		}
		// Empties the list passed in, which here is the copy built from the staged set.
		folders.clear();

		long end = Calendar.getInstance().getTimeInMillis();
		return result;
	}

	/**
	 * Reconciles FILE_LIST with staged files whose id fields hold TEMP_FILE row ids, using the
	 * same keep rule as the full-list file update: same cloud id and lastmodifytime, then same
	 * folder cloud id. Deletes go through one batch, inserts are rebuilt from full staging rows
	 * and bulk-inserted, and hasfile is then recomputed for the account's folders. Returns the
	 * batch result count plus the bulk-insert count and clears the list passed in.
	 */
	@SuppressLint("UseSparseArrays")
	private static int updateFiles2(ContentResolver cr, List<FileCompareModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		List<FileCompareModel> insertFiles = new ArrayList<FileCompareModel>();
		// With nothing staged, every stored row of this user, cloud type and mime type is queued
		// for deletion, and thumbnails are left alone.
		if (files == null || files.size() == 0) {
			Cursor files2 = null;
			try {
				files2 = cr.query(DataProviderConstants.ContentUri.FILE_LIST, new String[] { "_id" }, "user_id = ?"
						+ " AND cloud_type = " + account.CloudType + " AND "
						+ "mimetype = " + account.MimeType, new String[] { account.UserId }, null);
				if (files2 != null) {
					while (files2.moveToNext()) {
						operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FILE_LIST)
								.withSelection("_id = " + files2.getInt(0), null).build());
					}
				}

			} catch (Exception e) {

			} finally {
				if (files2 != null)
					files2.close();
				files2 = null;
			}
		} else {
			List<FileCompareModel> updateFiles = new ArrayList<FileCompareModel>();
			List<FileCompareModel> userFiles = new ArrayList<FileCompareModel>();
			Cursor currentFileCursors = null;
			// cloud type 8 compares files of every mime type
			if (account.CloudType == 8) {
				currentFileCursors = cr.query(
						DataProviderConstants.ContentUri.FILE_LIST,
						new String[] { "_id", "cloud_id", "lastmodifytime",
								"folder_cloud_id" },
						"user_id = ? AND cloud_type = "
								+ account.CloudType, new String[] { account.UserId }, null);
			} else {
				// Other cloud types compare only rows of account.MimeType, so stored rows of other
				// mime types are never put in the delete list here.
				currentFileCursors = cr.query(
						DataProviderConstants.ContentUri.FILE_LIST,
						new String[] { "_id", "cloud_id", "lastmodifytime",
								"folder_cloud_id" },
						"user_id = ? AND cloud_type = "
								+ account.CloudType + " AND mimetype = " + account.MimeType,
						new String[] { account.UserId }, null);
			}
			try {
				if (currentFileCursors != null) {
					while (currentFileCursors.moveToNext()) {
						FileCompareModel file = new FileCompareModel();
						file.id = currentFileCursors.getInt(0);
						file.cloud_id = currentFileCursors.getString(1);
						file.lastmodifytime = currentFileCursors.getLong(2);
						file.folder_cloud_id = currentFileCursors.getString(3);
						userFiles.add(file);
						for (FileCompareModel f : files) {
							if (DataProviderUtils.isStringEqual(file.cloud_id, f.cloud_id)) {
								if (file.lastmodifytime == f.lastmodifytime)
									updateFiles.add(f);
								break;
							}
						}
					}
				}

			} catch (Exception e) {

			} finally {
				if (currentFileCursors != null)
					currentFileCursors.close();
				currentFileCursors = null;
			}
			for (FileCompareModel file : userFiles) {
				boolean deleteFlag = true;
				for (FileCompareModel updateFile : updateFiles) {
					if (DataProviderUtils.isStringEqual(file.cloud_id, updateFile.cloud_id)
							&& DataProviderUtils.isStringEqual(file.folder_cloud_id, updateFile.folder_cloud_id)) {
						deleteFlag = false;
						break;
					}
				}
				if (deleteFlag) {
					operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FILE_LIST)
							.withSelection("_id = " + file.id, null).build());

					Cursor fileCursor = null;
					try {
						// The thumbnail path is read from INTERNAL_FILES by the stored _id before
						// the delete batch runs, since the row is gone afterwards; the cached file
						// is then removed without checking other rows with the same cloud id.
						fileCursor = cr.query(DataProviderConstants.ContentUri.INTERNAL_FILES, new String[] { "thumbnail" }, "_id = "
								+ file.id, null, null);
						if (fileCursor != null) {
							if (fileCursor.moveToFirst()) {
								FileModel f = new FileModel();
								f.thumbnail = fileCursor.getString(0);
								deleteCache(f);
							}

							fileCursor.close();
						}

					} catch (Exception e) {

					} finally {
						if (fileCursor != null)
							fileCursor.close();
						fileCursor = null;
					}
				}
			}

			for (FileCompareModel file : files) {
				boolean insertFlag = true;
				for (FileCompareModel updateFile : updateFiles) {
					if (DataProviderUtils.isStringEqual(file.cloud_id, updateFile.cloud_id)
							&& DataProviderUtils.isStringEqual(file.folder_cloud_id, updateFile.folder_cloud_id)) {
						insertFlag = false;
						break;
					}
				}
				if (insertFlag)
					insertFiles.add(file);
			}
		}

		int totalSuccessedCount = 0;
		// Deletes are applied before inserts, so a file whose time changed is first removed and
		// then inserted again.
		ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		totalSuccessedCount += (results == null) ? 0 : results.length;

		HashMap<String, Integer> folderCloudIdMap = getFolderCloudIdHashMap(cr, account);
		ContentValues[] fileValues = new ContentValues[insertFiles.size()];
		for (int i = 0; i < insertFiles.size(); i++) {
			// Each entry is filled from the TEMP_FILE row found by its staging id; if that row is
			// missing or its ext holds no folder cloud id, the entry stays null.
			int id = insertFiles.size() > 0 ? insertFiles.get(i).id : 0;
			Cursor fileCursor = null;
			try {
				fileCursor = cr.query(DataProviderConstants.ContentUri.TEMP_FILE,
						DataBaseConstants.TempFileColumns.ALL_COLUMNS, "_id = " + id, null, null);
				if (fileCursor != null) {
					if (fileCursor.moveToFirst()) {
						// the temp row keeps the parent folder's cloud id in "ext"
						String folderCloudId = fileCursor.getString(fileCursor
								.getColumnIndex("ext"));
						if (folderCloudId == null || folderCloudId.length() <= 0)
							continue;
						fileValues[i] = buildContentValuesFromFileCursor(fileCursor);
						// The staged folderid is replaced by the local _id of the folder whose
						// cloud id is in ext; when FOLDER_LIST has no such folder, the map lookup
						// gives null and null is put.
						fileValues[i].put("folderid", folderCloudIdMap.get(folderCloudId));
					}
					fileCursor.close();
				}

			} catch (Exception e) {

			} finally {
				if (fileCursor != null)
					fileCursor.close();
				fileCursor = null;
			}
		}
		int bulkSuccessedCount = cr.bulkInsert(DataProviderConstants.ContentUri.FILE_LIST, fileValues);
		totalSuccessedCount += bulkSuccessedCount;
		Log.v("DataProviderHelper", "updateFiles: successed count - " + totalSuccessedCount);

		operationList.clear();
		// Same hasfile recompute as the full-list file update, over all file rows of this user and
		// cloud type.
		SparseIntArray imgTypes = getFileMimeTypeHashMap(cr, account);
		for (int i = 0; i < imgTypes.size(); i++) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FOLDER_LIST)
					.withValue("hasfile", imgTypes.valueAt(i))
					.withSelection("_id = " + imgTypes.keyAt(i), null).build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

		for (FileCompareModel f : files) {
			f = null;
		}
		files.clear();

		return totalSuccessedCount;
	}

	/**
	 * Removes folders and files of each (user id, cloud type) pair found in FOLDER_LIST that
	 * matches no account in the list. Pairs are found only from folder rows, so a pair that has
	 * file rows but no folder row is not found. A null or empty list clears all four tables
	 * instead and returns 0. The return is the number of batch operations applied, or 0 when the
	 * batch throws, since that exception is caught here.
	 */
	public static int updateAccounts(ContentResolver cr, List<AccountModel> accounts) throws RemoteException,
			OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		int totalSuccessedCount = 0;
		if (accounts == null || accounts.size() == 0) {
			clearAllData(cr);
			return totalSuccessedCount;
		}

		for (AccountModel a : accounts) {
			a = null;
		}

		List<AccountModel> deleteAccounts = new ArrayList<AccountModel>();
		Cursor currentFolderCursor = null;
		try {
			// Reads the folders of every account, with no selection, to find the stale pairs.
			currentFolderCursor = cr.query(DataProviderConstants.ContentUri.FOLDER_LIST,
					DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
			if (currentFolderCursor != null) {
				while (currentFolderCursor.moveToNext()) {
					String user_id = currentFolderCursor.getString(currentFolderCursor
							.getColumnIndex("user_id"));
					int cloud_type = currentFolderCursor.getInt(currentFolderCursor
							.getColumnIndex("cloud_type"));
					boolean isFolderLoginDeleted = true;
					for (AccountModel account : accounts) {
						if (account.CloudType == cloud_type
								&& DataProviderUtils.isStringEqual(account.UserId, user_id)) {
							isFolderLoginDeleted = false;
							break;
						}
					}

					if (isFolderLoginDeleted) {
						// deleteAccounts stays distinct by user id and cloud type, so each stale
						// pair gets one folder delete even when it owns many folders.
						boolean isAccountExist = false;
						for (AccountModel delAcc : deleteAccounts) {
							if (delAcc.UserId.compareTo(user_id) == 0 && delAcc.CloudType == cloud_type) {
								isAccountExist = true;
								break;
							}
						}
						if (!isAccountExist) {
							AccountModel newAcc = new AccountModel();
							newAcc.UserId = user_id;
							newAcc.CloudType = cloud_type;
							newAcc.AccountName = user_id;
							deleteAccounts.add(newAcc);
						}
					}
				}
			}

		} catch (Exception e) {

		} finally {
			if (currentFolderCursor != null)
				currentFolderCursor.close();
		}

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// Per stale pair: one delete for all its folders plus one delete per file row, all in a
		// single batch; two pairs with 3 and 0 files, for example, give 1 + 3 + 1 = 5 operations,
		// and the method returns 5.
		for (AccountModel account : deleteAccounts) {
			operationList.add(ContentProviderOperation.newDelete(DataProviderConstants.ContentUri.FOLDER_LIST).withSelection(
					"user_id = ? AND cloud_type = "
							+ account.CloudType, new String[] { account.UserId }).build());
			Cursor files = null;
			try {
				files = cr.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, "user_id = ?"
						+ " AND cloud_type = " + account.CloudType,
						new String[] { account.UserId }, null);
				if (files != null) {
					while (files.moveToNext()) {
						operationList.add(ContentProviderOperation
								.newDelete(DataProviderConstants.ContentUri.FILE_LIST)
								.withSelection(
										"_id = " + files.getInt(files.getColumnIndex("_id")),
										null).build());
					}
				}

			} catch (Exception e) {

			} finally {
				if (files != null)
					files.close();
			}
		}

		try {
			ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
			totalSuccessedCount = (results == null) ? totalSuccessedCount : results.length;
		} catch (Exception e) {

		}

		long end = Calendar.getInstance().getTimeInMillis();

		return totalSuccessedCount;
	}

	/**
	 * Splits the given FILE_LIST ids by thumbnail state. The expected thumbnail path is "/clouds/"
	 * plus the name that DataProviderUtils.getMD5ThumbnailFullName builds from cloud id, user id
	 * and cloud type. A row whose file is missing under DOWNLOAD_FILE_DIR is returned for
	 * download; a row whose file exists but whose thumbnail column differs gets only that column
	 * rewritten. Returned models carry id, cloud id, name and the expected path.
	 */
	public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, List<Integer> ids) {
		long start = Calendar.getInstance().getTimeInMillis();
		List<FileModel> needDownloadFiles = new ArrayList<FileModel>();
		List<FileModel> needUpdateOnlyFiles = new ArrayList<FileModel>();
		Cursor files = null;
		if (ids != null) {
			int count = ids.size();
			String idSelection = "";
			// Ids go into OR-joined selections of up to 200, so 450 ids give three queries, sent
			// at i = 199, 399 and 449; an id without a row simply yields nothing.
			for (int i = 0; i < count; i++) {
				if (idSelection.length() == 0)
					idSelection += ("_id = " + String.valueOf(ids.get(i)));
				else
					idSelection += (" OR _id = " + String.valueOf(ids.get(i)));
				// query in chunks of 200 ids
				if (i % 200 == 199 || i == count - 1) {
					try {
						files = cr.query(DataProviderConstants.ContentUri.FILE_LIST,
								DataBaseConstants.ViewColumns.ALL_COLUMNS, idSelection, null, null);
						if (files != null) {
							while (files.moveToNext()) {
								FileModel file = new FileModel();
								file.id = files.getInt(files.getColumnIndex("_id"));
								file.cloud_id = files.getString(files.getColumnIndex("cloud_id"));
								file.name = files.getString(files.getColumnIndex("name"));
								String user_id = files.getString(files.getColumnIndex("user_id"));
								int cloud_type = files.getInt(files.getColumnIndex("cloud_type"));
								file.thumbnail = "/clouds/"
										+ DataProviderUtils.getMD5ThumbnailFullName(file.cloud_id, user_id, cloud_type);
								File targetCheckDirFile = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR
										+ file.thumbnail);
								// file.thumbnail always starts with "/clouds/" and so is never
								// null; equals then works even when the stored column is null,
								// which counts as different.
								if (!targetCheckDirFile.exists()) {
									needDownloadFiles.add(file);
								} else if (!file.thumbnail.equals(files.getString(files.getColumnIndex("thumbnail")))) {
									needUpdateOnlyFiles.add(file);
								}
							}
						}

					} catch (Exception e) {
						continue;
					} finally {
						if (files != null)
							files.close();
					}
					idSelection = "";
				}
			}
		}
		try {
			// Column rewrites go out in one batch after all chunks. Any failure there is caught,
			// and the download list is returned either way.
			updateThumbnails(cr, needUpdateOnlyFiles);
		} catch (Exception e) {

		}
		for (int i = 0; i < needDownloadFiles.size(); i++) {
			FileModel model = needDownloadFiles.get(i);
		}
		long end = Calendar.getInstance().getTimeInMillis();
		return needDownloadFiles;
	}

	/**
	 * Collects the ids of file rows selected only by folder_id and account.MimeType, then filters
	 * them as above.
	 */
	public static List<FileModel> filterDownloadThumbnails(ContentResolver cr, int folder_id, AccountModel account) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor files = null;
		try {
			files = cr.query(
					DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS,
					"folder_id = " + folder_id + " AND mimetype = "
							+ account.MimeType, null, null);
			if (files != null) {
				while (files.moveToNext()) {
					ids.add(files.getInt(files.getColumnIndex("_id")));
				}
			}

		} catch (Exception e) {
			if (files != null)
				files.close();
		} finally {
			if (files != null)
				files.close();
		}

		return filterDownloadThumbnails(cr, ids);
	}

	/**
	 * Returns id, cloud id and name for each given id that has a FILE_LIST row, queried in the
	 * same 200-id chunks; nothing is filtered out beyond ids without a row.
	 */
	public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, List<Integer> ids) {
		long start = Calendar.getInstance().getTimeInMillis();
		List<FileModel> needDownloadFiles = new ArrayList<FileModel>();
		Cursor files = null;
		if (ids != null) {
			int count = ids.size();
			String idSelection = "";
			for (int i = 0; i < count; i++) {
				if (idSelection.length() == 0)
					idSelection += ("_id = " + String.valueOf(ids.get(i)));
				else
					idSelection += (" OR _id = " + String.valueOf(ids.get(i)));
				// query in chunks of 200 ids
				if (i % 200 == 199 || i == count - 1) {
					try {
						files = cr.query(DataProviderConstants.ContentUri.FILE_LIST, new String[] { "_id",
								"cloud_id", "name" }, idSelection, null, null);
						if (files != null) {
							while (files.moveToNext()) {
								FileModel file = new FileModel();
								file.id = files.getInt(0);
								file.cloud_id = files.getString(1);
								file.name = files.getString(2);
								needDownloadFiles.add(file);
							}
						}

					} catch (Exception e) {
						continue;
					} finally {
						if (files != null)
							files.close();
					}
					idSelection = "";
				}
			}
		}
		for (int i = 0; i < needDownloadFiles.size(); i++) {
			FileModel model = needDownloadFiles.get(i);
		}
		long end = Calendar.getInstance().getTimeInMillis();
		return needDownloadFiles;
	}

	/**
	 * Same id collection by folder_id and mimetype as the thumbnail overload, followed by the
	 * lookup above.
	 */
	public static List<FileModel> getFilesToDownloadSourceUri(ContentResolver cr, int folder_id, AccountModel account) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor files = null;
		try {
			files = cr.query(
					DataProviderConstants.ContentUri.FILE_LIST,
					DataBaseConstants.ViewColumns.ALL_COLUMNS,
					"folder_id = " + folder_id + " AND mimetype = "
							+ account.MimeType, null, null);
			if (files != null) {
				while (files.moveToNext()) {
					ids.add(files.getInt(files.getColumnIndex("_id")));
				}
			}

		} catch (Exception e) {

		} finally {
			if (files != null)
				files.close();
		}

		return getFilesToDownloadSourceUri(cr, ids);
	}

	/**
	 * Writes each model's thumbnail into its FILE_LIST row by _id in one batch, then notifies;
	 * null or empty input returns before any batch or notification, and a failing batch throws
	 * before the notification.
	 */
	public static void updateThumbnails(ContentResolver cr, List<FileModel> files) throws RemoteException,
			OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		if (files == null || files.size() == 0) {
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			FileModel file = files.get(i);
		}
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for (FileModel file : files) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FILE_LIST)
					.withValue("thumbnail", file.thumbnail)
					.withSelection("_id = " + file.id, null).build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		long end = Calendar.getInstance().getTimeInMillis();
		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);
	}

	/**
	 * Same pattern as updateThumbnails, for the size column.
	 */
	public static void updateFileSizes(ContentResolver cr, List<FileModel> files) throws RemoteException,
			OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		if (files == null || files.size() == 0) {
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			FileModel file = files.get(i);
		}
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for (FileModel file : files) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FILE_LIST)
					.withValue("size", file.size).withSelection("_id = " + file.id, null)
					.build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		long end = Calendar.getInstance().getTimeInMillis();
		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);
	}

	/**
	 * Same pattern as updateThumbnails, for the rawfile_uri column.
	 */
	public static void updateSourceUris(ContentResolver cr, List<FileModel> files) throws RemoteException,
			OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		if (files == null || files.size() == 0) {
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			FileModel file = files.get(i);
		}
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for (FileModel file : files) {
			operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FILE_LIST)
					.withValue("rawfile_uri", file.rawfile_uri)
					.withSelection("_id = " + file.id, null).build());
		}
		cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);

		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

		long end = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * A null observer argument means every observer registered for the URI is told of the change.
	 */
	private static void notifyChange(ContentResolver cr, Uri resolveUri) {
		cr.notifyChange(resolveUri, null);
	}

	/**
	 * One query per id, with results in the order of ids; ids without a row are left out. Only id,
	 * cloud id, folder cloud id and name are filled in.
	 */
	public static List<FileModel> getFileCloudInfoList(ContentResolver cr, List<Integer> ids) {
		List<FileModel> result = new ArrayList<FileModel>();
		if (ids != null && ids.size() > 0) {
			Cursor fileCursor = null;
			for (int id : ids) {
				try {
					fileCursor = cr.query(DataProviderConstants.ContentUri.FILE_LIST,
							DataBaseConstants.ViewColumns.ALL_COLUMNS, "_id = " + id, null, null);
					if (fileCursor != null && fileCursor.moveToFirst()) {
						FileModel file = new FileModel();
						file.id = id;
						file.cloud_id = fileCursor.getString(fileCursor.getColumnIndex("cloud_id"));
						file.folder_cloud_id = fileCursor
								.getString(fileCursor.getColumnIndex("folder_cloud_id"));
						file.name = fileCursor.getString(fileCursor.getColumnIndex("name"));
						result.add(file);
					}

				} catch (Exception e) {

				} finally {
					if (fileCursor != null)
						fileCursor.close();
					fileCursor = null;
				}
			}
		}
		return result;
	}

	// Deletes the cached thumbnail only when no other file row still refers to the same cloud file
	private static void checkAndDeleteCache(ContentResolver cr, AccountModel account, FileModel file) {
		Cursor c = null;
		try {
			// The caller must delete the file's own row first, or this query counts that row and
			// the thumbnail is kept; a null cursor also keeps it.
			c = cr.query(
					DataProviderConstants.ContentUri.FILE_LIST,
					new String[] { "_id" },
					"cloud_id = ? AND user_id = ?"
							+ " AND cloud_type = " + account.CloudType,
					new String[] { String.valueOf(file.cloud_id), account.UserId },
					null);
			if (c != null && c.getCount() == 0)
				deleteCache(file);
		} catch (Exception e) {
			if (c != null)
				c.close();
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Deletes the file at DOWNLOAD_FILE_DIR plus file.thumbnail and returns true only when it
	 * existed and was removed; a null model or a missing file gives false.
	 */
	private static boolean deleteCache(FileModel file) {
		if (file != null) {
			File f = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + file.thumbnail);
			if (f.exists()) {
				return f.delete();
			}
		}
		return false;
	}

	/**
	 * Maps a fetched folder to FOLDER_LIST columns. Cloud type, user id and hasfile come from the
	 * account, not the folder, so a new row starts with hasfile equal to account.MimeType. Null
	 * arguments give empty values.
	 */
	private static ContentValues buildContentValuesFromFolderModel(FolderModel folder, AccountModel account) {
		ContentValues values = new ContentValues();
		if (folder != null && account != null) {
			values.put("cloud_id", folder.cloud_id);
			values.put("cloud_type", account.CloudType);
			values.put("name", folder.name);
			values.put("user_id", account.UserId);
			values.put("lastmodifytime", folder.lastmodifytime);
			values.put("createtime", folder.createtime);
			values.put("cover_cloud_id", folder.cover_cloud_id);
			values.put("hasfile", account.MimeType);
		}
		return values;
	}

	/**
	 * Copies a TEMP_FOLDER row into FOLDER_LIST columns; as in the model builder, cloud type, user
	 * id and hasfile come from the account. The cursor must already be on a row.
	 */
	private static ContentValues buildContentValuesFromFolderCursor(Cursor cursor, AccountModel account) {
		ContentValues values = new ContentValues();
		if (cursor != null && account != null) {
			values.put("cloud_id", cursor.getString(cursor.getColumnIndex("cloud_id")));
			values.put("cloud_type", account.CloudType);
			values.put("name", cursor.getString(cursor.getColumnIndex("name")));
			values.put("user_id", account.UserId);
			values.put("lastmodifytime",
					cursor.getLong(cursor.getColumnIndex("lastmodifytime")));
			values.put("createtime", cursor.getLong(cursor.getColumnIndex("createtime")));
			values.put("cover_cloud_id",
					cursor.getLong(cursor.getColumnIndex("cover_cloud_id")));
			values.put("hasfile", account.MimeType);
		}
		return values;
	}

	/**
	 * Maps every file field to the FILE_LIST column of that name; user id and cloud type are not
	 * set here. folderId must be set on the model beforehand, and the paged stager overwrites ext
	 * afterwards.
	 */
	private static ContentValues buildContentValuesFromFileModel(FileModel file) {
		ContentValues values = new ContentValues();
		if (file != null) {
			values.put("cloud_id", file.cloud_id);
			values.put("name", file.name);
			values.put("folderid", file.folderId);
			values.put("mimetype", file.mimetype);
			values.put("mimetype_detail", file.mimetype_detail);
			values.put("url_expired_time", file.url_expired_time);
			values.put("thumbnail", file.thumbnail);
			values.put("thumbnail_uri", file.thumbnail_uri);
			values.put("rawfile", file.rawFile);
			values.put("rawfile_width", file.rawFile_Width);
			values.put("rawfile_height", file.rawFile_Height);
			values.put("rawfile_uri", file.rawfile_uri);
			values.put("linkuri", file.linkuri);
			values.put("duration", file.duration);
			values.put("artist", file.artist);
			values.put("track_name", file.track_name);
			values.put("album", file.album);
			values.put("size", file.size);
			values.put("camera_make", file.camera_make);
			values.put("camera_model", file.camera_model);
			values.put("location_altitude", file.location_altitude);
			values.put("location_latitude", file.location_latitude);
			values.put("location_longitude", file.location_longitude);
			values.put("lastmodifytime", file.lastmodifytime);
			values.put("createtime", file.createtime);
			values.put("verify", file.verify);
			values.put("ext", file.fileExt);
		}
		return values;
	}

	/**
	 * Copies the current TEMP_FILE row column by column for insertion into FILE_LIST; the caller
	 * then replaces folderid with the local folder id.
	 */
	private static ContentValues buildContentValuesFromFileCursor(Cursor cursor) {
		ContentValues values = new ContentValues();
		if (cursor != null) {
			values.put("cloud_id", cursor.getString(cursor.getColumnIndex("cloud_id")));
			values.put("name", cursor.getString(cursor.getColumnIndex("name")));
			values.put("folderid", cursor.getInt(cursor.getColumnIndex("folderid")));
			values.put("mimetype", cursor.getInt(cursor.getColumnIndex("mimetype")));
			values.put("mimetype_detail",
					cursor.getInt(cursor.getColumnIndex("mimetype_detail")));
			values.put("url_expired_time",
					cursor.getInt(cursor.getColumnIndex("url_expired_time")));
			values.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
			values.put("thumbnail_uri", cursor.getString(cursor.getColumnIndex("thumbnail_uri")));
			values.put("rawfile", cursor.getString(cursor.getColumnIndex("rawfile")));
			values.put("rawfile_width", cursor.getInt(cursor.getColumnIndex("rawfile_width")));
			values.put("rawfile_height", cursor.getInt(cursor.getColumnIndex("rawfile_height")));
			values.put("rawfile_uri", cursor.getString(cursor.getColumnIndex("rawfile_uri")));
			values.put("linkuri", cursor.getString(cursor.getColumnIndex("linkuri")));
			values.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
			values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
			values.put("track_name", cursor.getString(cursor.getColumnIndex("track_name")));
			values.put("album", cursor.getString(cursor.getColumnIndex("album")));
			values.put("size", cursor.getDouble(cursor.getColumnIndex("size")));
			values.put("camera_make", cursor.getString(cursor.getColumnIndex("camera_make")));
			values.put("camera_model", cursor.getString(cursor.getColumnIndex("camera_model")));
			values.put("location_altitude",
					cursor.getDouble(cursor.getColumnIndex("location_altitude")));
			values.put("location_latitude",
					cursor.getDouble(cursor.getColumnIndex("location_latitude")));
			values.put("location_longitude",
					cursor.getDouble(cursor.getColumnIndex("location_longitude")));
			values.put("lastmodifytime",
					cursor.getLong(cursor.getColumnIndex("lastmodifytime")));
			values.put("createtime", cursor.getLong(cursor.getColumnIndex("createtime")));
			values.put("verify", cursor.getString(cursor.getColumnIndex("verify")));
			values.put("ext", cursor.getString(cursor.getColumnIndex("ext")));
		}
		return values;
	}

	/**
	 * Cloud id to folder model for the account last passed to isFirstTimeFetch. Being static, one
	 * cache serves all callers. insertFoldersFromFirstFetch adds newly inserted folders, and
	 * insertFilesFromFirstFetch2 reads local folder ids from it. It stays null until
	 * isFirstTimeFetch first runs.
	 */
	private static HashMap<String, FolderModel> mFolderCache = null;

	/**
	 * Refills mFolderCache with the folders of this user and cloud type and reports whether none
	 * of them already holds the account's files. With MimeType 1, for example, hasfile values 2
	 * and 4 give true while 3 gives false; for cloud type 8 any nonzero hasfile gives false. No
	 * folders at all gives true.
	 */
	public static boolean isFirstTimeFetch(ContentResolver cr, AccountModel account) {
		long start = Calendar.getInstance().getTimeInMillis();
		if (mFolderCache != null) {
			mFolderCache.clear();
		} else {
			mFolderCache = new HashMap<String, FolderModel>();
		}
		boolean flag = true;
		Cursor currentFolderCursors = null;
		try {
			currentFolderCursors = cr.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS,
					"user_id = ? AND cloud_type = "
							+ account.CloudType, new String[] { account.UserId }, null);
			if (currentFolderCursors != null) {
				while (currentFolderCursors.moveToNext()) {
					FolderModel folder = new FolderModel();
					folder.id = currentFolderCursors.getInt(currentFolderCursors.getColumnIndex("_id"));
					folder.cloud_id = currentFolderCursors.getString(currentFolderCursors
							.getColumnIndex("cloud_id"));
					folder.cloud_type = currentFolderCursors.getInt(currentFolderCursors
							.getColumnIndex("cloud_type"));
					folder.name = currentFolderCursors.getString(currentFolderCursors.getColumnIndex("name"));
					folder.hasFile = currentFolderCursors.getInt(currentFolderCursors
							.getColumnIndex("hasfile"));
					mFolderCache.put(folder.cloud_id, folder);
				}
			}

		} catch (Exception e) {

		} finally {
			if (currentFolderCursors != null)
				currentFolderCursors.close();
			currentFolderCursors = null;
		}

		// The query filter gives every cached folder the account's cloud type, so one branch
		// applies to all of them; the first folder that fails the test ends the loop with false.
		Collection<FolderModel> folders = mFolderCache.values();
		for (FolderModel folder : folders) {
			if (folder.cloud_type == 8) {
				if (folder.hasFile == 0) {
					flag = true;
				} else {
					flag = false;
					break;
				}
			} else if ((folder.hasFile & account.MimeType) == 0) {
				flag = true;
			} else {
				flag = false;
				break;
			}
		}
		long end = Calendar.getInstance().getTimeInMillis();
		return flag;
	}

	/**
	 * Needs mFolderCache filled by isFirstTimeFetch, which is read without a null check. A cached
	 * folder gets account.MimeType OR-ed into hasfile and its details queued as an update; since
	 * the cached bits change too, a second incoming folder with the same cloud id queues nothing.
	 * An unknown folder is inserted at once so its new _id can be cached for the file inserts.
	 */
	public static int insertFoldersFromFirstFetch(ContentResolver cr, List<FolderModel> folders, AccountModel account)
			throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();

		int successedCount = 0;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		if (folders == null || folders.size() == 0) {
			return successedCount;
		}

		for (FolderModel folder : folders) {
			if (mFolderCache.keySet().contains(folder.cloud_id)) {
				FolderModel mFolder = mFolderCache.get(folder.cloud_id);
				if ((mFolder.hasFile & account.MimeType) == 0) {
					mFolder.hasFile |= account.MimeType;
					operationList.add(ContentProviderOperation.newUpdate(DataProviderConstants.ContentUri.FOLDER_LIST)
							.withSelection("_id = " + mFolder.id, null)
							.withValue("name", folder.name)
							.withValue("lastmodifytime", folder.lastmodifytime)
							.withValue("createtime", folder.createtime)
							.withValue("cover_cloud_id", folder.cover_cloud_id)
							.withValue("hasfile", mFolder.hasFile).build());
				}
			} else {
				ContentValues values = buildContentValuesFromFolderModel(folder, account);
				Uri newRowUri = cr.insert(DataProviderConstants.ContentUri.FOLDER_LIST, values);
				// The last path segment of the returned URI must be the numeric row id, which
				// becomes the cached folder id.
				folder.id = Integer.parseInt(newRowUri.getLastPathSegment());
				mFolderCache.put(folder.cloud_id, folder);
				successedCount++;
			}
		}
		ContentProviderResult[] results = cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		notifyChange(cr, DataProviderConstants.ContentUri.FOLDER_LIST);
		// The count adds the direct inserts to the batch results, one per queued update.
		successedCount += (results != null) ? results.length : 0;
		Log.v("DataProviderHelper", "insertFoldersFromFirstFetch: successed count - " + successedCount);

		long end = Calendar.getInstance().getTimeInMillis();
		return successedCount;
	}

	/**
	 * Inserts in chunks so that no single bulkInsert gets more than 2000 values. The test i % 2000
	 * == 0 also fires at i = 0, so 4500 files go out as 1, 2000, 2000 and 499. A list of at most
	 * 2000 goes in one call, which clears the caller's list.
	 */
	public static int insertFilesFromFirstFetch(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		if (files == null || files.size() == 0) {
			return 0;
		}
		int successedCount = 0;
		if (files.size() > 2000) {
			List<FileModel> insertFiles = new ArrayList<FileModel>();
			for (int i = 0; i < files.size(); i++) {
				insertFiles.add(files.get(i));
				if (i % 2000 == 0 || i == files.size() - 1) {
					successedCount += insertFilesFromFirstFetch2(cr, insertFiles, account);
					insertFiles.clear();
				}
			}
		} else {
			successedCount += insertFilesFromFirstFetch2(cr, files, account);
		}
		long end = Calendar.getInstance().getTimeInMillis();
		return successedCount;
	}

	/**
	 * Sets each file's folderId from mFolderCache by folder cloud id; a file whose folder is not
	 * cached leaves a null entry in the array given to bulkInsert. Clears the list it is given and
	 * notifies FILE_LIST.
	 */
	private static int insertFilesFromFirstFetch2(ContentResolver cr, List<FileModel> files, AccountModel account)
			throws RemoteException, OperationApplicationException {
		long start = Calendar.getInstance().getTimeInMillis();
		if (files == null || files.size() == 0) {
			return 0;
		}

		ContentValues[] fileValues = new ContentValues[files.size()];
		for (int i = 0; i < files.size(); i++) {
			FileModel file = files.get(i);
			FolderModel folder = mFolderCache.get(file.folder_cloud_id);
			if (folder != null) {
				file.folderId = folder.id;
				fileValues[i] = buildContentValuesFromFileModel(file);
			}
		}

		int successedCount = cr.bulkInsert(DataProviderConstants.ContentUri.FILE_LIST, fileValues);
		Log.v("DataProviderHelper", "insertFilesFromFirstFetch2: successed count - " + successedCount);

		for (FileModel f : files) {
			f = null;
		}
		files.clear();
		Arrays.fill(fileValues, null);
		System.gc();

		notifyChange(cr, DataProviderConstants.ContentUri.FILE_LIST);

		long end = Calendar.getInstance().getTimeInMillis();
		return successedCount;
	}

	/**
	 * Empties FILE_LIST, FOLDER_LIST and both staging tables in one batch, with a selection
	 * matching any row whose _id is not -1. Failures are caught and ignored, and no observers are
	 * notified here.
	 */
	public static void clearAllData(ContentResolver cr) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Uri urisToBeCleared[] = new Uri[] { DataProviderConstants.ContentUri.FILE_LIST,
				DataProviderConstants.ContentUri.FOLDER_LIST, DataProviderConstants.ContentUri.TEMP_FILE,
				DataProviderConstants.ContentUri.TEMP_FOLDER };
		for (Uri uriToBeCleared : urisToBeCleared) {
			operationList.add(ContentProviderOperation
					.newDelete(uriToBeCleared)
					.withSelection(
							" _id != -1", null).build());
		}
		try {
			cr.applyBatch("com.teltario.service.cloudstorage.dataprovider", operationList);
		} catch (Exception e) {

		}
	}
}
