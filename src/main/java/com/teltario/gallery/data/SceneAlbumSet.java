/*
 * Presents scene albums as a media set whose children are fetched from the data manager by scene
 * key, and keeps the scene table in step with the media store on the scene thread pool. Two change
 * notifiers drive reload: a dirty media store submits a background sync through doRequestSync, and
 * a dirty scene table or a new sort type rebuilds the album list. The sync job, requestSync_impl,
 * refreshes scene type names when the language changed or the type table is empty, joins scene
 * rows against media store images to delete rows with no matching image, then runs inferencing
 * unless only removal was asked. A generation counter keeps an older, cancelled job from clearing
 * the loading flag owned by a newer one.
 */
package com.teltario.gallery.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SceneProviderHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTypeTable;
import com.teltario.microfilm.util.Future;
import com.teltario.gallery.util.InferenceTool;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SceneAlbumSet extends MediaSet {
    private static final String TAG = "SceneAlbumSet";

    /**
     * Bound to the main looper; the sync job uses it to post notifyContentChanged off the pool
     * thread.
     */
    private final Handler mHandler;

    private final ChangeNotifier mSceneNotifier;
    private final ChangeNotifier mMediaStoreNotifier;

    /**
     * Replaced as a whole by reload, so indexes given to getSubMediaSet refer to the list from the
     * latest reload.
     */
    private List<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private EPhotoApp mApplication;

    private SceneUtils.RequestTask mRequestTask;
    private Future<Integer> mLoadTask;
    /**
     * Passed to SceneUtils.getSortOrder, where 30 maps to "_group_count DESC".
     */
    private int mSortType = 30;
    /**
     * Forces the next reload to rebuild the list even when the scene table has not changed.
     */
    private boolean mSortNotify = false;
    /**
     * True from each submit until the job of the latest generation finishes, cancelled or not.
     */
    private boolean mIsLoading;
    private int mSyncGeneration;
    /**
     * Called at most once, by the first job that finishes uncancelled, and then cleared.
     */
    private SyncListener mSyncListener;

    public SceneAlbumSet(Path path, EPhotoApp application) {
        super(path, -1L);
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mSceneNotifier = new ChangeNotifier(this, new Uri[]{SceneTable.CONTENT_URI}, application);
        mMediaStoreNotifier = new ChangeNotifier(this, new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI},
                application);
        // Cleared here so the first reload does not submit a sync unless the media store changes
        // after construction.
        mMediaStoreNotifier.clearDirty();
        mIsLoading = false;
        mSyncListener = null;
        mLoadTask = null;
        mRequestTask = new SceneUtils.RequestTask();
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount(boolean filterAlbum) {
        // Counts only selectable albums; with five albums of which three are selectable, the
        // result is 3 rather than 5.
        if (filterAlbum) {
            int count = 0;
            for (MediaSet set : mAlbums) {
                if (set.isSelectable()) {
                    count++;
                }
            }
            return count;
        }

        return mAlbums.size();
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.scenes);
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public long reload() {
        boolean mediaStoreDirty = mMediaStoreNotifier.isDirty();
        boolean sceneDirty = mSceneNotifier.isDirty();
        if (mediaStoreDirty) {
            Log.v(TAG, "doRequestSync: mediaStore is dirty");
            // The sync only runs on the pool, so the albums rebuilt below still reflect the scene
            // table as it was before this sync.
            doRequestSync(false);
        }
        if (sceneDirty || mSortNotify) {
            // The version advances only in this branch, so callers comparing versions see a change
            // only when the list was rebuilt and each child reloaded.
            mAlbums = loadSubMediaSets();
            for (MediaSet set : mAlbums) {
                set.reload();
            }
            mDataVersion = nextVersionNumber();
            mSortNotify = false;
        }
        return mDataVersion;
    }

    @Override
    public void removeNonExistEntry() {
        Log.d(TAG, "removeNonExistEntry");
        // With forRemove true the job deletes scene rows that lost their image but skips
        // inferencing.
        doRequestSync(true);
    }

    @Override
    public void clearMediaStoreDirty() {
        mMediaStoreNotifier.clearDirty();
    }

    private ArrayList<MediaSet> loadSubMediaSets() {
        // Runs content provider queries, so it must not be called on the render thread.
        Utils.assertNotInRenderThread();
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        ArrayList<Integer> entries = SceneUtils.loadEntries(
                mApplication.getAndroidContext(), mSortType);
        DataManager dataManager = mApplication.getDataManager();
        for (int key : entries) {
            // Each key from loadEntries becomes a child path of this set, resolved to an album by
            // the data manager.
            Path pathRegistered = mPath.getChild(key);
            MediaSet set = dataManager.getMediaSet(pathRegistered);
            set.clearMediaStoreDirty();
            albums.add(set);
        }
        return albums;
    }

    /**
     * On a mismatch the current language is stored at once, so only the first call after a
     * language change returns true.
     */
    private static boolean isLocaleChanged(Context context) {
        String sceneNameLanguage = SceneUtils.getSceneNameLanguage(context);
        if (!sceneNameLanguage.equals(Locale.getDefault().getDisplayLanguage())) {
            SceneUtils.resetSceneNameLanguage(context);
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSceneTypeTableEmpty(Context context) {
        Cursor cursor = context.getContentResolver().query(SceneTypeTable.CONTENT_URI, null, null, null, null);
        try {
            // A null cursor counts as empty, so a failed query also leads to a table reset.
            return (cursor == null || cursor.getCount() <= 0);
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Deletes every type row, then inserts one row per map entry with the type id as text and the
     * name from SceneTag.getSceneName.
     */
    private static void resetSceneTypeTable(Context context) {
        context.getContentResolver().delete(SceneTypeTable.CONTENT_URI, null, null);
        ContentValues values;
        Map<Integer, String> typeNameMap = SceneUtils.getSceneTypeMap(context);
        for (Integer id : typeNameMap.keySet()) {
            values = new ContentValues();
            values.put("type", id.toString());
            values.put("name", typeNameMap.get(id));
            context.getContentResolver().insert(SceneTypeTable.CONTENT_URI, values);
        }
    }

    @Override
    public Future<Integer> requestSync(SyncListener listener) {
        Log.d(TAG, "requestSync");
        // Stored under this object's lock, the same lock the job holds while calling and clearing
        // the listener.
        synchronized (this) {
            mSyncListener = listener;
        }
        doRequestSync(false);
        // The shared RequestTask forwards cancel and isCancelled to whichever job is current, so
        // the handle follows later resubmissions.
        return mRequestTask;
    }

    private void doRequestSync(final boolean forRemove) {
        // Cancelling the old job, bumping the generation and swapping the task happen under the
        // lock the job uses for its generation check.
        synchronized (mRequestTask) {
            if (mLoadTask != null) {
                mLoadTask.cancel();
            }
            mIsLoading = true;
            // If job 1 is cancelled and job 2 submitted, the counter is 2; when job 1 finishes it
            // sees 1 != 2 and leaves mIsLoading true for job 2.
            final int generation = ++mSyncGeneration;
            Log.v(TAG, "submit requestSync_impl");
            mLoadTask = mApplication.getSceneThreadPool().submit(new ThreadPool.Job<Integer>() {
                public Integer run(ThreadPool.JobContext jc) {
                    Log.d(TAG, "requestSync_impl ++");
                    requestSync_impl(jc, mApplication.getCurrentActivity().getApplication(), "", forRemove);
                    Log.v(TAG, "onFutureDone isCancelled=" + jc.isCancelled());
                    synchronized (mRequestTask) {
                        if (generation == mSyncGeneration) {
                            mIsLoading = false;
                        }
                    }
                    // A cancelled job neither calls the listener nor posts a content change; the
                    // job that replaced it does.
                    if (!jc.isCancelled()) {
                        synchronized (SceneAlbumSet.this) {
                            if (mSyncListener != null) {
                                mSyncListener.onSyncDone(SceneAlbumSet.this, 0);
                                mSyncListener = null;
                            }
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                Log.v(TAG, "onFutureDone notifyContentChanged");
                                notifyContentChanged();
                            }
                        });
                    }
                    Log.v(TAG, "requestSync_impl --");
                    return 1;
                }
            });
            mRequestTask.setTask(mLoadTask);
        }
    }

    /**
     * jc may be null, in which case no cancellation checkpoint ever fires.
     */
    public static void requestSync_impl(
            final ThreadPool.JobContext jc, Context context, String betweenTimeStr, boolean forRemove) {
        if (context == null) {
            Log.e(TAG, "requestSync failed, null context");
            return;
        }
        if (betweenTimeStr == null) {
            Log.e(TAG, "no new picture recently");
            return;
        }
        ContentResolver contentRsevler = context.getContentResolver();
        int imageID;

        Log.v(TAG, "check isLocaleChanged");
        // isLocaleChanged runs first and records the new language; when it is true the emptiness
        // query is skipped by short-circuit.
        if (isLocaleChanged(context) || isSceneTypeTableEmpty(context)) {
            Log.w(TAG, "locale was changed, clear scene type table and add new scene type for switched language");
            resetSceneTypeTable(context);
        }

        if (jc != null && jc.isCancelled()) {
            Log.w(TAG, "requestSync jc cancel at isLocaleChanged");
            return;
        }

        Log.v(TAG, "query DB Scene / mediaStore");
        // 1. query the scene records and the media store images with the given selection prefix
        List<Long> removeRecordList = new ArrayList<Long>();
        // betweenTimeStr is a selection prefix completed by the constant 1; the GROUP BY rides
        // inside the selection so each image id yields one scene row for the join.
        String timeSql = betweenTimeStr + " 1 GROUP BY _id";

        String[] joinColumns = new String[]{"_id", "_data", "orientation"};
        // Both cursors are sorted ascending by _id as text because CursorJoiner needs both inputs
        // sorted the same way and compares values as strings.
        String leftSortOrder = "cast(_id as text) collate binary asc";

        Cursor cursor_left = null;
        Cursor cursor_right = null;
        try {
            cursor_left = contentRsevler.query(SceneTable.CONTENT_URI, SceneTable.PROJECTION_JOIN, timeSql, null, leftSortOrder);
            String rightSortOrder = "cast(" + MediaStore.Images.ImageColumns._ID + " as text) collate binary asc";

            // The same prefix limits the right side to image rows of the files table.
            String selection = betweenTimeStr + " " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            cursor_right = contentRsevler.query(MediaStoreHelper.CONTENT_URI, MediaStoreHelper.PROJECTION, selection, null, rightSortOrder);

            Log.v(TAG, String.format(Locale.US, "join DB scene (%s) / mediaStore (%s)",
                    (cursor_left == null) ? "null" : ("" + cursor_left.getCount()),
                    (cursor_right == null) ? "null" : ("" + cursor_right.getCount())));

            // Rows match only when _id, _data and orientation all agree, so a scene row whose
            // image changed path or orientation is reported as LEFT.
            CursorJoiner joiner = new CursorJoiner(cursor_left, joinColumns,
                    cursor_right, joinColumns);

            // find the records in scene that not linked media_store
            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    case LEFT:
                        // put unlinked scene remove from sceneList
                        imageID = cursor_left.getInt(cursor_left.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        removeRecordList.add((long) imageID);
                        break;
                    case RIGHT: // new item in media store
                        break;
                    case BOTH: // already has records
                        break;
                }
                // Checked after each joined row; returning here still closes both cursors but
                // deletes nothing collected so far.
                if (jc != null && jc.isCancelled()) {
                    Log.w(TAG, "requestSync jc cancel at join DB");
                    return;
                }
            }
        } finally {
            Utils.closeSilently(cursor_left);
            Utils.closeSilently(cursor_right);
        }

        // Deletion happens in one call after the cursors are closed.
        if (removeRecordList.size() > 0) {
            SceneProviderHelper.delete(contentRsevler, removeRecordList);
            removeRecordList.clear();
        }

        if (forRemove) {
            return;
        }

        // 2. Do inferencing
        Application application = (Application) context;
        InferenceTool.foregroundInferencingProcess(application, jc);
    }

    @Override
    public void setSortType(int sortType) {
        // Takes effect at the next reload, which reloads entries in the new order.
        mSortType = sortType;
        mSortNotify = true;
    }

    @Override
    public int getAlbumType() {
        return 268435460;
    }
}
