/*
 * Records files waiting to be uploaded to an HcFolder, on top of DbHelper. Writes (addTask,
 * cleanAll) are queued on one single-thread executor, so they run one at a time in submission
 * order, off the caller's thread. readHcUploadTasks runs on the calling thread, so it may not yet
 * see a row from an addTask that is still queued. The private helpers catch every exception and
 * return a sentinel (-1, null or 0) for callers to test.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbManager {

	private static final boolean DBG = ConstantValues.DBG;
	private DbHelper mDbHelper;
	private ExecutorService mDbWriteExecutor;

	public DbManager(Context context) {
		mDbHelper = new DbHelper(context);
		mDbWriteExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or throws.
	 */
	private long insert(String table, ContentValues values) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			return db.insert(table, null, values);
		} catch (Exception e) {
			Log.e("DbManager", "insert Exception:" + e.toString());
			return -1;
		}
	}

	/**
	 * Returns null on any exception. Otherwise the caller owns the cursor and must close it.
	 */
	private Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			return db.query(table, columns, selection, selectionArgs, groupBy,
					having, orderBy);
		} catch (Exception e) {
			Log.e("DbManager", "query Exception:" + e.toString());
			return null;
		}
	}

	/**
	 * Returns the number of rows changed, or 0 on any exception.
	 */
	private int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			return db.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			Log.e("DbManager", "update Exception:" + e.toString());
			return 0;
		}
	}

	/**
	 * Rows are matched on owner id, device id and dest_path against the folder id. Each task gets
	 * target "homecloud" and the path at cursor index 3, the fourth entry of
	 * ConstantValues.COLS_HC_UPLOAD. The list is empty, never null, on a null cursor or an
	 * exception.
	 */
	public ArrayList<UploadTask> readHcUploadTasks(HcFolder hcFolder) {
		if (DBG)
			Log.d("DbManager", "....readHcUploadTasks");
		ArrayList<UploadTask> tasks = new ArrayList<UploadTask>();
		try {
			String selection = "(user_id=?) AND (device_id=?) AND (dest_path=?)";
			String[] selectionArgs = new String[] { hcFolder.getOwnerId(),
					hcFolder.getDeviceId(), hcFolder.getFolderId() };
			Cursor cursor = query("hc_upload_table",
					ConstantValues.COLS_HC_UPLOAD, selection, selectionArgs,
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					String path = cursor.getString(3);
					if (DBG)
						Log.d("DbManager", "readHcUploadTasks() add Task, path = " + path);
					tasks.add(new UploadTask(hcFolder, "homecloud", path));
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("DbManager", "readHcUploadTasks Exception:" + e.toString());
		}
		return tasks;
	}

	/**
	 * Keyed on file_path: an existing row for the path is overwritten with the new folder,
	 * otherwise a row is inserted. For example, adding the same path for folder A and then folder
	 * B leaves one row pointing to B. The check and the write are separate steps, and the single
	 * executor keeps two addTask calls from interleaving.
	 */
	public void addTask(final HcFolder hcFolder, final String filePath) {
		mDbWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 1.query table
					boolean shouldUpdate = false;
					// The same argument array serves as the where arguments of the update below.
					String[] selectionArgs = new String[] { filePath };
					Cursor cursor = query("hc_upload_table",
							ConstantValues.COLS_HC_UPLOAD,
							"(file_path = ?)",
							selectionArgs, null, null, null);
					if (cursor != null) {
						if (cursor.moveToNext()) {
							shouldUpdate = true;
						}
						cursor.close();
					}

					// 2.0 prepare data
					ContentValues values = new ContentValues();
					values.put("user_id",
							hcFolder.getOwnerId());
					values.put("device_id",
							hcFolder.getDeviceId());
					values.put("file_path", filePath);
					values.put("dest_path",
							hcFolder.getFolderId());

					// 2.1 do the action depends the cursor result
					if (shouldUpdate) {
						if (DBG) Log.d("DbManager", "addTask(), by update, path = " + filePath);
						if (update("hc_upload_table", values,
								"(file_path = ?)",
								selectionArgs) == 0) {
							if (DBG)
								Log.e("DbManager",
										"addTask(),update db fail");
						}
					} else {
						if (DBG) Log.d("DbManager", "addTask(), by insert, path = " + filePath);
						long uploadTaskId = insert(
								"hc_upload_table", values);
						if (uploadTaskId < 0) {
							if (DBG)
								Log.e("DbManager",
										"addTask(),insert db fail");
						}
					}
				} catch (Exception e) {
					Log.e("DbManager", "addTask Exception:" + e.toString());
				}
			}
		});
	}

	/**
	 * Deletes every row. It runs after any addTask jobs already queued, because it shares their
	 * executor.
	 */
	public void cleanAll() {
		mDbWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (DBG)
					Log.d("DbManager", "cleanAll");
				try {
					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					String sql = "DELETE FROM hc_upload_table";
					db.execSQL(sql);
				} catch (Exception e) {
					Log.e("DbManager", "cleanAll Exception:" + e.toString());
				}
			}
		});
	}

	public void close() {
		// shutdown lets jobs already queued still run but rejects new ones; addTask or cleanAll
		// after close throw RejectedExecutionException.
		mDbWriteExecutor.shutdown();
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.close();
		} catch (Exception e) {
			Log.e("DbManager", "jdoe close db connection!!!");
		}
	}
}
