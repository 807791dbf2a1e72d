/*
 * Exposes file, folder, temporary-file and temporary-folder tables, plus several read-only views,
 * through a content provider that picks a table by URI pattern. onCreate gets the database helper
 * and starts a background HandlerThread, then posts two messages whose handling opens read and
 * write access by releasing two one-shot latches. Each query and getType call, and each write on a
 * supported URI, first blocks on the matching latch, so a caller arriving before the background
 * thread runs waits instead of touching the database early. Writes accept only the four collection
 * URIs; queries also accept single-item, per-folder and media URIs.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataBaseProvider extends ContentProvider {

	/**
	 * Maps each path under the provider authority to one of the codes below; a "#" segment matches
	 * only a number, and an unmatched URI yields NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Match codes from sUriMatcher; query uses them to pick a table or view, and getType uses them
	 * to pick a MIME type.
	 */
	public static final int ALL_FILE = 1001;
	public static final int SINGLE_FILE = 1002;
	public static final int ALL_FOLDER = 1003;
	public static final int SINGLE_FOLDER = 1004;
	public static final int FILE_UNDER_FOLDER = 1005;

	/**
	 * Reads the base file table directly, whereas ALL_FILE reads the view_file view.
	 */
	public static final int FILE_INTERNAL = 1006;

	public static final int TMP_FILE = 1007;
	public static final int TMP_FOLDER = 1008;

	public static final int IMAGE_FILE = 1009;
	public static final int VIDEO_FILE = 1010;
	public static final int MUSIC_FILE = 1011;

	static {
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file", ALL_FILE);
		sUriMatcher
				.addURI("com.teltario.service.cloudstorage.dataprovider", "file_image", IMAGE_FILE);
		sUriMatcher
				.addURI("com.teltario.service.cloudstorage.dataprovider", "file_video", VIDEO_FILE);
		sUriMatcher
				.addURI("com.teltario.service.cloudstorage.dataprovider", "file_music", MUSIC_FILE);
		// For example file/42 yields SINGLE_FILE, and query binds 42 as the _id argument.
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "file/#", SINGLE_FILE);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "folder", ALL_FOLDER);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "folder/#",
				SINGLE_FOLDER);
		// The number here is a folder id, used by query as the folder_id filter on view_file.
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
				"filesunderfolder/#", FILE_UNDER_FOLDER);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "fileinternal",
				FILE_INTERNAL);

		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "tmpfile", TMP_FILE);
		sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider", "tmpfolder",
				TMP_FOLDER);
	}

	private static final int BACKGROUND_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;

	private static final String BACKGROUND_THREAD_NAME = "DataProvider";

	/**
	 * Message codes for the background handler; onCreate posts each one once, and handling it
	 * opens one latch.
	 */
	private static final int ACTION_ALLOW_READ = 0;

	private static final int ACTION_ALLOW_WRITE = 1;

	private DataBaseHelper mDbHelper;
	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;

	/**
	 * One-shot gates, volatile because the background thread sets them to null after release while
	 * request threads read them; null means access is already open.
	 */
	private volatile CountDownLatch mReadAccessLatch;
	private volatile CountDownLatch mWriteAccessLatch;

	/**
	 * A runtime failure during setup is logged and reported as false, so the provider is marked as
	 * not started.
	 */
	@Override
	public boolean onCreate() {
		try {
			return initialize();
		} catch (RuntimeException e) {
			Log.e("DataBaseProvider", "Cannot start provider", e);
		}
		return false;
	}

	@SuppressLint("HandlerLeak")
	private boolean initialize() {
		mDbHelper = getDatabaseHelper(getContext());
		// Both latches must exist before the messages at the end are posted, because the handler
		// counts them down.
		mReadAccessLatch = new CountDownLatch(1);
		mWriteAccessLatch = new CountDownLatch(1);

		mBackgroundThread = new HandlerThread(BACKGROUND_THREAD_NAME,
				BACKGROUND_THREAD_PRIORITY);
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				performBackgroundTask(msg.what, msg.obj);
			}
		};

		// Read and write access is granted once the background thread
		// handles these actions.
		scheduleBackgroundTask(ACTION_ALLOW_READ);
		scheduleBackgroundTask(ACTION_ALLOW_WRITE);
		return true;
	}

	/**
	 * Returns the {@link DataBaseHelper} instance used by this provider.
	 */
	protected DataBaseHelper getDatabaseHelper(final Context context) {
		return DataBaseHelper.getInstance(context);
	}

	/**
	 * Posts the given action to the background thread.
	 */
	protected void scheduleBackgroundTask(final int action) {
		mBackgroundHandler.sendEmptyMessage(action);
	}

	/**
	 * Runs on the background thread and releases read or write access for
	 * the given action.
	 */
	protected void performBackgroundTask(final int action, Object arg) {

		// countDown wakes every waiter, then the field is cleared so later calls skip awaiting;
		// each action may be handled only once, since the field is null afterward.
		switch (action) {
		case ACTION_ALLOW_READ: {
			mReadAccessLatch.countDown();
			mReadAccessLatch = null;

			break;
		}
		case ACTION_ALLOW_WRITE: {
			mWriteAccessLatch.countDown();
			mWriteAccessLatch = null;

			break;
		}
		}
	}

	/**
	 * Callers pass the field value read once; if the latch is released right after that read,
	 * await returns at once, so the outcome is the same.
	 */
	private void waitForAccess(CountDownLatch latch) {

		if (latch == null) {
			return;
		}

		boolean interrupted = false;
		try {
			while (true) {
				try {
					latch.await();
					return;
				} catch (InterruptedException e) {
					// Keep waiting; the thread's interrupted flag is restored
					// before returning to the caller.
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		waitForAccess(mReadAccessLatch);
		String base = "";
		// Collection URIs get a dir type and single-id URIs an item type, e.g. folder/7 gives
		// vnd.android.cursor.item/vnd.dataprovider.folder.
		switch (sUriMatcher.match(uri)) {
		case ALL_FILE:
		case TMP_FILE:
		case FILE_UNDER_FOLDER:
		case FILE_INTERNAL:
			base = "file";
			return "vnd.android.cursor.dir/vnd.dataprovider." + base;
		case SINGLE_FILE:
			base = "file";
			return "vnd.android.cursor.item/vnd.dataprovider." + base;
		case ALL_FOLDER:
		case TMP_FOLDER:
			base = "folder";
			return "vnd.android.cursor.dir/vnd.dataprovider." + base;
		case SINGLE_FOLDER:
			base = "folder";
			return "vnd.android.cursor.item/vnd.dataprovider." + base;
		}

		// Any unmatched URI ends here, and so do the three media codes, which have no case above.
		throw new IllegalArgumentException("UnSupported Uri " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Waits for write access before checking the URI, so even an unsupported URI blocks until
		// the gate opens.
		waitForAccess(mWriteAccessLatch);
		// Only the four collection URIs are accepted, so the selection alone decides which rows
		// are removed.
		int match = sUriMatcher.match(uri);
		String table;
		if (match == ALL_FILE) {
			table = "file";
		} else if (match == ALL_FOLDER) {
			table = "folder";
		} else if (match == TMP_FILE) {
			table = "tmp_file";
		} else if (match == TMP_FOLDER) {
			table = "tmp_folder";
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Database errors are passed on to the caller, so 0 means no matching rows.
		int deleteCount = db.delete(table, selection, selectionArgs);

		return deleteCount;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		String table;
		long _Id = 0, result = 0;
		if (match == ALL_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "file";
		} else if (match == ALL_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "folder";
		} else if (match == TMP_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_file";
		} else if (match == TMP_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_folder";
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		// Works on a copy of the caller's values, or on an empty set when none are given.
		values = (values != null) ? new ContentValues(values)
				: new ContentValues();

		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			// A positive row id is appended to the request URI, e.g. a file URI with new id 15
			// returns file/15.
			_Id = db.insert(table, null, values);

			if (_Id > 0) {
				result = _Id;

				return ContentUris.withAppendedId(uri, result);
			}
		} catch (Exception e) {

		}

		// Reached when insert returns -1 or zero, or when it throws.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = sUriMatcher.match(uri);
		String table;
		if (match == ALL_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "file";
		} else if (match == ALL_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "folder";
		} else if (match == TMP_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_file";
		} else if (match == TMP_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_folder";
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int insertCount = 0;
		// One transaction wraps all rows, so they are committed together when endTransaction runs
		// after setTransactionSuccessful.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (value == null) {
					continue;
				}
				// insert returns -1 for a row that fails; that row is left out of the count while
				// the loop continues with the rest.
				if (db.insert(table, null, value) != -1) {
					insertCount++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Counts inserted rows, e.g. three entries with one null return 2.
		return insertCount;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		waitForAccess(mReadAccessLatch);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case FILE_INTERNAL:
			queryBuilder.setTables("file");
			break;
		case ALL_FILE:
			queryBuilder.setTables("view_file");
			break;

		// appendWhere adds _id=? ahead of the caller's selection, and the id goes first in
		// selectionArgs so it binds to that placeholder, e.g. file/42 with args [x] becomes [42,
		// x].
		case SINGLE_FILE:
			queryBuilder.setTables("view_file");
			// limit query to single file
			queryBuilder.appendWhere("_id" + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;

		case ALL_FOLDER:
			queryBuilder.setTables("folder");
			break;
		case TMP_FILE:
			queryBuilder.setTables("tmp_file");
			break;
		case TMP_FOLDER:
			queryBuilder.setTables("tmp_folder");
			break;
		case SINGLE_FOLDER:
			queryBuilder.setTables("folder");
			// limit query to single folder
			queryBuilder.appendWhere("_id" + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;

		// Same pattern as the single-item cases, but the number filters folder_id and may match
		// many files.
		case FILE_UNDER_FOLDER:
			queryBuilder.setTables("view_file");
			queryBuilder.appendWhere("folder_id"
					+ "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(
					new String[] { uri.getLastPathSegment() }, selectionArgs);
			break;
		case IMAGE_FILE:
			queryBuilder.setTables("view_files_image");
			break;
		case VIDEO_FILE:
			queryBuilder.setTables("view_files_video");
			break;
		case MUSIC_FILE:
			queryBuilder.setTables("view_files_music");
			break;
		// Unmatched URIs return null here, while getType throws for them.
		default:
			return null;
		}

		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor resultCursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Lets an observer of the returned cursor hear change notifications sent for this URI.
		resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Accepts the same four tables as insert; the selection decides which rows change.
		int match = sUriMatcher.match(uri);
		String table;
		if (match == ALL_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "file";
		} else if (match == ALL_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "folder";
		} else if (match == TMP_FILE) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_file";
		} else if (match == TMP_FOLDER) {
			waitForAccess(mWriteAccessLatch);
			table = "tmp_folder";
		} else {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		values = (values != null) ? new ContentValues(values)
				: new ContentValues();

		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int updateCount = 0;

		// Errors are passed on to the caller, so 0 means no matching rows.
		updateCount = db.update(table, values, selection, selectionArgs);

		return updateCount;
	}

}
