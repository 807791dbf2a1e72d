/*
 * Builds the album list for one category, either the system group or the other albums, by joining
 * physical media-store bucket albums with virtual albums such as all photos, people, scene,
 * location, video, edited, panorama, cloud, trash and merged albums, filtered by the edit-albums
 * preference. reload() gathers dirty signals from the change notifiers, the album settings, cloud
 * status, the preference version and the sort type. When any signal is set, it runs an
 * AlbumsLoader, either inline or on the IO thread pool. A finished result waits in mLoadBuffer
 * until a reload swaps it into mAlbums, reloads each child and bumps the data version. The loader
 * also caches bucket entries and virtual albums and notifies the set at "/local/all/preferences".
 */
package com.teltario.gallery.data;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.EditAlbumsPreference;
import com.teltario.gallery.app.FilterUtils;
import com.teltario.gallery.cloud.CloudSource;
import com.teltario.gallery.provider.AlbumCover;
import com.teltario.gallery.provider.FaceImageMap;
import com.teltario.gallery.provider.FavoritesTable;
import com.teltario.gallery.provider.LocationTable;
import com.teltario.gallery.provider.PanoramaTable;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

public class LocalVirtualAlbumSet extends MediaSet implements ContentListener, FutureListener<ArrayList<MediaSet>> {
    static private final String TAG = LocalVirtualAlbumSet.class.getSimpleName();

    /**
     * Each category carries the name resource for getName, the type returned by getAlbumType, and
     * whether reload runs its loader on the IO pool or inline on the calling thread.
     */
    protected enum AlbumsCategory {
        ALBUMS_CATEGORY_SYSTEM(R.string.albums, 0x40000001, false),
        ALBUMS_CATEGORY_OTHERS(R.string.category_other_albums, 0x80000001, true);

        private final int albumNameResourceId;
        private final int albumType;
        private final boolean albumLoadAsynchronously;

        AlbumsCategory(int albumNameResourceId, int albumType, boolean albumLoadAsynchronously) {
            this.albumNameResourceId = albumNameResourceId;
            this.albumType = albumType;
            this.albumLoadAsynchronously = albumLoadAsynchronously;
        }
    }

    /**
     * Changes to image or video content mark the media-store notifier dirty, and reload then tells
     * the loader to query the buckets again.
     */
    private static final Uri[] mWatchMediaStoreUris = new Uri[] {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    private final EPhotoApp mApplication;
    private final AlbumsCategory mAlbumsCategory;

    private MediaSet mTrashSet;

    /**
     * The URIs are split into separate notifiers so reload can count each dynamic group as dirty
     * only while its album setting is enabled.
     */
    private final ChangeNotifier mNotifierMediaStore;
    private final ChangeNotifier mNotifierStaticVirtual;
    private final ChangeNotifier mNotifierPeopleDynamicVirtual;
    private final ChangeNotifier mNotifierSceneDynamicVirtual;
    private final ChangeNotifier mNotifierLocationDynamicVirtual;
    private final ChangeNotifier mNotifierPanoramaDynamicVirtual;
    private final ChangeNotifier mNotifierAlbumCover;
    /**
     * This is the latest asynchronous job; onFutureDone compares against it, so a cancelled or
     * superseded job's result is dropped.
     */
    private Future<ArrayList<MediaSet>> mLoadTask;
    /**
     * Holds a finished load result until the next reload moves it into mAlbums and sets this back
     * to null.
     */
    private ArrayList<MediaSet> mLoadBuffer;
    /**
     * Passed to BucketHelper when buckets are loaded; setSortType raises mSortNofity when the
     * value changes.
     */
    private int mSortType = 21;
    private boolean mSortNofity = false;
    /**
     * The published list behind getSubMediaSet and the counts; reload replaces it as a whole
     * rather than editing it.
     */
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private final int mType;
    private final Handler mHandler;
    private boolean mIsContentDirty;
    private boolean mIsLoading;
    /**
     * These last-seen setting values are compared and refreshed by isShowSystemAlbumsDirty, and
     * they also gate the dynamic notifiers and the virtual albums built by the loader.
     */
    private boolean mEnablePeopleAlbum;
    private boolean mEnableSceneAlbum;
    private boolean mEnableLocationAlbum;
    private boolean mEnableVideoAlbum;
    private boolean mEnablePanoramaAlbum;
    /**
     * Preference data version as of the last check, used by isAlbumsPreferenceDirty.
     */
    private int mAlbumsPreferenceVersion;
    /**
     * Nothing is loaded here, so the album list stays empty until a reload finds a dirty signal
     * and its result is swapped in. Reading the settings and preference version now means later
     * checks report only changes made after construction.
     */
    public LocalVirtualAlbumSet(Path path, EPhotoApp app, AlbumsCategory albumsCategory) {
        super(path, nextVersionNumber());
        mApplication = app;
        // Bound to the main looper so onFutureDone, which runs when the pool job ends, can post
        // notifyContentChanged to the main thread.
        mHandler = new Handler(mApplication.getMainLooper());
        mAlbumsCategory = albumsCategory;

        mNotifierMediaStore = new ChangeNotifier(this, mWatchMediaStoreUris, app);
        mNotifierStaticVirtual = new ChangeNotifier(this,
                new Uri[] {FavoritesTable.CONTENT_URI, TaggedItemTable.CONTENT_URI,
                        TagTypeTable.CONTENT_URI}, app);
        mNotifierPeopleDynamicVirtual = new ChangeNotifier(this,
                new Uri[] {SmartAlbumTable.CONTENT_URI, SmartLabelTable.CONTENT_URI,
                        FaceImageMap.CONTENT_URI}, app);
        mNotifierSceneDynamicVirtual = new ChangeNotifier(this,
                new Uri[] {SceneTable.CONTENT_URI}, app);
        mNotifierLocationDynamicVirtual = new ChangeNotifier(this,
                new Uri[] {LocationTable.CONTENT_URI}, app);
        mNotifierPanoramaDynamicVirtual = new ChangeNotifier(this,
                new Uri[] {PanoramaTable.CONTENT_URI}, app);
        mNotifierAlbumCover = new ChangeNotifier(this,
                AlbumCover.CONTENT_URI, app);
        // Chooses between merged, image-only or video-only local albums; it is passed to bucket
        // loading and to getLocalAlbum.
        mType = LocalAlbumSet.getTypeFromPath(path);
        mEnablePeopleAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_people_album");
        mEnableSceneAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_scene_album");
        mEnableLocationAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_location_album");
        mEnableVideoAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_video_album");
        mEnablePanoramaAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_panorama_album");
        mAlbumsPreferenceVersion = EditAlbumsPreference.getDataVersion();
    }

    @Override
    public int getAlbumType() {
        return mAlbumsCategory.albumType;
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(mAlbumsCategory.albumNameResourceId);
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    /**
     * With selectable set, only albums that report isSelectable are counted. For example, three
     * albums of which one is not selectable give 2, while passing false gives 3.
     */
    @Override
    public int getSubMediaSetCount(boolean selectable) {
        if(selectable) {
            int selectableCount = 0;
            for(int i = 0;i < mAlbums.size(); i++) {
                MediaSet album = mAlbums.get(i);
                if(album.isSelectable()) {
                    selectableCount++;
                }
            }
            return selectableCount;
        }
        return mAlbums.size();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Runs under DataManager.LOCK and returns any object already registered for the child path, so
     * repeated loads share one album instance. For type 6 it recurses twice to build the image and
     * video albums under their own parent paths with the same bucket id, then merges them by date
     * taken. The nested calls take the same lock again, which Java monitors allow. Any other type
     * throws IllegalArgumentException.
     */
    private MediaSet getLocalAlbum(
            DataManager manager, int type, Path parent, int id,
            String name, Set<String> path) {
        synchronized (DataManager.LOCK) {
            Path childPath = parent.getChild(id);
            MediaObject object = manager.peekMediaObject(childPath);
            if (object != null) return (MediaSet) object;
            // type 6: images and videos merged, 2: images, 4: videos
            switch (type) {
                case 6:
                    Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                    return new LocalMergeAlbum(childPath, comp, new MediaSet[] {
                            getLocalAlbum(manager, 2, LocalAlbumSet.getPathImage(), id, name, path),
                            getLocalAlbum(manager, 4, LocalAlbumSet.getPathVideo(), id, name, path),
                    }, id);
                case 2:
                    return new LocalAlbum(childPath, mApplication, id, true, name, path);
                case 4:
                    return new LocalAlbum(childPath, mApplication, id, false, name, path);
                default:
                    throw new IllegalArgumentException(String.valueOf(type));
            }
        }
    }

    /**
     * Invoked as the ContentListener registered on the notifiers and on the people and trash sets.
     * The flag forces the next reload to rebuild even when no other signal is set.
     */
    @Override
    public void onContentDirty() {
        mIsContentDirty = true;
        notifyContentChanged();
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Synchronized with onFutureDone, so starting a job and handing off mLoadBuffer never overlap.
     * The first half starts a load when anything is dirty; the second half publishes whatever
     * result is waiting.
     */
    @Override
    public synchronized long reload() {
        boolean mediaStoreDirty = mNotifierMediaStore.isDirty();
        boolean staticVisualDirty = mNotifierStaticVirtual.isDirty();
        // Changes to a dynamic table count only while its album is enabled, so edits behind a
        // hidden album do not trigger a rebuild.
        boolean peopledDynamicVirtualDirty = mNotifierPeopleDynamicVirtual.isDirty() && mEnablePeopleAlbum;
        boolean sceneDynamicVirtualDirty = mNotifierSceneDynamicVirtual.isDirty() && mEnableSceneAlbum;
        boolean locationDynamicVirtualDirty = mNotifierLocationDynamicVirtual.isDirty() && mEnableLocationAlbum;
        boolean panoramaDynamicVirtualDirty = mNotifierPanoramaDynamicVirtual.isDirty() && mEnablePanoramaAlbum;
        boolean visualAlbumDirty = peopledDynamicVirtualDirty | sceneDynamicVirtualDirty |
                locationDynamicVirtualDirty | panoramaDynamicVirtualDirty;
        // These three helpers update their stored state as they run, so they are evaluated once
        // here, before the combined test, where short-circuiting could otherwise skip them.
        boolean isCloudDirty = isCloudDirty();
        boolean isShowSystemAlbumsDirty = isShowSystemAlbumsDirty();
        boolean albumsPreferenceDirty = isAlbumsPreferenceDirty();
        boolean albumCoverDirty = mNotifierAlbumCover.isDirty();
        if (mediaStoreDirty || mSortNofity || staticVisualDirty || visualAlbumDirty ||
                isCloudDirty || isShowSystemAlbumsDirty || mIsContentDirty || albumsPreferenceDirty || albumCoverDirty) {
            Log.v(TAG, "LocalVirtualAlbumSet (dirty-reload): " + getName() + ", mediaStore="
                    + mediaStoreDirty + ", sort=" + mSortNofity + ", contentDirty=" + mIsContentDirty
                    + ", static-virtual=" + staticVisualDirty
                    + ", dynamic-virtual=" + visualAlbumDirty + ", cloud=" + isCloudDirty
                    + ", showSystemAlbumsSetting=" + isShowSystemAlbumsDirty + ", albumsPreferenceList=" + albumsPreferenceDirty
                    + ", isCoverDirty:" + albumCoverDirty);
            // The loader queries buckets again only when the media store or the sort order
            // changed; for the asynchronous category it queries them every time anyway.
            ThreadPool.Job<ArrayList<MediaSet>> job = new AlbumsLoader(mediaStoreDirty || mSortNofity);
            if (mAlbumsCategory.albumLoadAsynchronously) {
                // The replaced task is cancelled, and if it still completes later, onFutureDone
                // drops its result through the identity check.
                if (mLoadTask != null) {
                    mLoadTask.cancel();
                }
                mIsLoading = true;
                mLoadTask = mApplication.getIOThreadPool().submit(job, this);
            } else {
                // run the job synchronously on this thread
                mLoadBuffer = job.run(ThreadPool.JOB_CONTEXT_STUB);
            }
            // The flags are cleared once the job starts. For the asynchronous path the result
            // arrives later, and onFutureDone posts notifyContentChanged so a later reload
            // performs the swap.
            mIsContentDirty = false;
            mSortNofity = false;
        }
        // The buffer is present either from the inline job just above or from an asynchronous job
        // finished since the last call.
        if (mLoadBuffer != null) {
            mAlbums = mLoadBuffer;
            mLoadBuffer = null;
            for(MediaSet media : mAlbums) {
                // album type 4: local set, 33554432: virtual
                if(!media.isAlbumType(4)) {
                    // for non local album, reload directly
                } else if(media.isAlbumType(33554432)) {
                    // virtual local album is skipped
                    continue;
                } else {
                    // for physical local album, clear the media store dirty flag before reloading
                    media.clearMediaStoreDirty();
                }
                // Timings are taken around reload and removeNonExistEntry for each child, but they
                // are logged only for local-type albums.
                long reloadStartTime = System.currentTimeMillis();
                media.reload();
                long removeNonExistStartTime = System.currentTimeMillis();
                media.removeNonExistEntry();
                long removeNonExistEndTime = System.currentTimeMillis();
                if (media.isAlbumType(4)) {
                    Log.v(TAG, "SubSet/" + AsusGalleryTracker.getNonLocalizedAlbumName(media) +
                            ": reload=" + (removeNonExistStartTime - reloadStartTime) + " ms" +
                            ", removeNonExist=" + (removeNonExistEndTime - removeNonExistStartTime) + " ms");
                }
            }
            // A fresh version is issued only when a new list is published; otherwise callers get
            // the same value back and can skip refreshing.
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    /**
     * Builds candidates in a fixed order and checks for cancellation between steps, so a cancelled
     * job returns only what it has built so far. Each candidate goes through addNonEmptyAlbum,
     * which reloads it and keeps it only if it is non-empty. The people album is the exception: it
     * is added even when empty.
     */
    private ArrayList<MediaSet> loadVirtualMediaSet(ThreadPool.JobContext jc, EditAlbumsPreference editAlbumsPreference) {
        ArrayList<MediaSet> mediaSetVirtual = new ArrayList<MediaSet>();
        if(jc.isCancelled()) return mediaSetVirtual;

        // all photos
        addNonEmptyAlbum(mediaSetVirtual, mApplication.getDataManager().
                getMediaSet(FilterUtils.newClusterPath("/combo/{/local/all}",
                        1024)), editAlbumsPreference);
        if(jc.isCancelled()) return mediaSetVirtual;

        // people album
        if (mEnablePeopleAlbum && EPhotoUtils.isSupportSmartGallery()) {
            final MediaSet display = mApplication.getDataManager().getMediaSet(FilterUtils.newClusterPath(
                    "/combo/{/local/all}", 8192));
            // Registers this set so changes in the people set reach onContentDirty and mark this
            // set for rebuild.
            display.addContentListener(this);
            mediaSetVirtual.add(display);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // scene
        if (mEnableSceneAlbum) {
            final MediaSet display = mApplication.getDataManager().getMediaSet(FilterUtils.newClusterPath(
                    "/combo/{/local/all}", 16384));
            display.clearMediaStoreDirty();
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // locations
        if (mEnableLocationAlbum) {
            final MediaSet display = mApplication.getDataManager().getMediaSet(FilterUtils.newClusterPath(
                    "/combo/{/local/all}", 4));
            display.clearMediaStoreDirty();
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // videos
        if (mEnableVideoAlbum) {
            final MediaSet display = mApplication.getDataManager().getMediaSet("/local/allphotos/video");
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // The edited album is built only below Android 10 (API level Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // edited
            final MediaSet display = mApplication.getDataManager().getMediaSet(FilterUtils.newClusterPath(
                    "/combo/{/local/all}", 4096));
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // panorama album
        if (mEnablePanoramaAlbum) {
            final MediaSet display = mApplication.getDataManager().getMediaSet(FilterUtils.newClusterPath(
                    "/combo/{/local/all}", 2048));
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // cloud, ZenFive
        if (!EPhotoUtils.isHideCloudFeature() && SettingUtils.isZenUIFiveFeatureAndAbove(
                mApplication.getAndroidContext())) {
            final MediaSet display = mApplication.getDataManager().getMediaSet(CloudSource.ALL_CLOUD_ALBUM_SETS_PATH);
            addNonEmptyAlbum(mediaSetVirtual, display, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // recycle bin. ZenFive
        if (SettingUtils.isZenUIFiveFeatureAndAbove(mApplication.getAndroidContext())) {
            // The trash set is looked up once and kept, while the listener is added again on every
            // load.
            if (mTrashSet == null) {
                mTrashSet = mApplication.getDataManager().getMediaSet("/local/trash");
            }
            mTrashSet.addContentListener(this);
            addNonEmptyAlbum(mediaSetVirtual, mTrashSet, editAlbumsPreference);
        }
        if (jc.isCancelled()) return mediaSetVirtual;

        // merged Album
        MediaSet path;
        // The bucket ids of merged albums are skipped in the physical list, so those buckets
        // appear only through these virtual paths.
        for (String pathId : MediaSetUtils.getMergedAlbums().getVirtualAlbumPaths()) {
            path = mApplication.getDataManager().getMediaSet(pathId);
            addNonEmptyAlbum(mediaSetVirtual, path, editAlbumsPreference);
        }
        return mediaSetVirtual;
    }

    /**
     * Null candidates are ignored. The album is reloaded first so isEmpty reflects its current
     * content. The "getItemCount" time in the log measures the isEmpty check.
     */
    private void addNonEmptyAlbum(ArrayList<MediaSet> albums, MediaSet album, EditAlbumsPreference editAlbumsPreference) {
        if (album == null) return;
        long reloadStartTime = System.currentTimeMillis();
        album.reload();
        long reloadEndTime = System.currentTimeMillis();
        if (!album.isEmpty()) {
            albums.add(album);
        }
        long getItemCountEndTime = System.currentTimeMillis();
        Log.v(TAG, "SubSet/" + AsusGalleryTracker.getNonLocalizedAlbumName(album) +
                ": reload=" + (reloadEndTime - reloadStartTime) + " ms" +
                ", getItemCount=" + (getItemCountEndTime - reloadEndTime) + " ms");
    }

    /**
     * Runs when the pool job ends. A null result is replaced by an empty list, so the next reload
     * still swaps it in and clears mAlbums. Change listeners are then notified on the main thread
     * through mHandler.
     */
    @Override
    public synchronized void onFutureDone(Future<ArrayList<MediaSet>> future) {
        if (mLoadTask != future) return;
        mLoadBuffer = future.get();
        mIsLoading = false;
        if (mLoadBuffer == null)
            mLoadBuffer = new ArrayList<MediaSet>();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyContentChanged();
            }
        });
    }

    /**
     * Produces the category's list in three stages: physical bucket albums in bucket order, then
     * the virtual albums that belong to this category, then, for the system category, reordering.
     */
    private class AlbumsLoader implements ThreadPool.Job<ArrayList<MediaSet>> {

        private boolean mPhysicalBucketsDirty;

        public AlbumsLoader(boolean dirty) {
            mPhysicalBucketsDirty = dirty;
        }

        @Override
        public ArrayList<MediaSet> run(ThreadPool.JobContext jc) {
            ArrayList<MediaSet> results = new ArrayList<MediaSet>();
            EditAlbumsPreference editAlbumsPreference = new EditAlbumsPreference(mApplication.getAndroidContext());
            // get physical local albums
            long startTime = System.currentTimeMillis();
            // An inline load that is not dirty reuses the bucket entries cached by an earlier run
            // instead of querying again.
            if (mPhysicalBucketsDirty || mAlbumsCategory.albumLoadAsynchronously) {
                BucketHelper.BucketEntry[] bucketEntry = BucketHelper.loadBucketEntries(jc,
                        mApplication.getAndroidContext(), mType, mSortType);
                cacheBucketEntry(bucketEntry);
                Log.v(TAG, "AlbumsLoader.loadBuckets: " + (System.currentTimeMillis() - startTime) + " ms");
            }
            // If the job is cancelled or no buckets have ever been cached, the empty result
            // becomes mLoadBuffer and empties the published list on the next swap.
            if (jc.isCancelled() || mCacheBucketEntry == null) {
                Log.w(TAG, "Duplicate initializeViews in AlbumSetPage");
                return results;
            }
            startTime = System.currentTimeMillis();
            for (BucketHelper.BucketEntry entry : mCacheBucketEntry) {
                if (MediaSetUtils.getMergedAlbums().hasVirtualAlbumBucketId(entry.bucketId)) {
                    continue;
                }
                // Despite its name, the flag means the bucket belongs to this category. The system
                // category takes buckets in the system set; the other category takes buckets in
                // neither the system set nor the user preference. A bucket in the preference but
                // outside the system set lands in neither category.
                boolean bucketInSystemGroup;
                if (mAlbumsCategory == AlbumsCategory.ALBUMS_CATEGORY_SYSTEM
                        && EditAlbumsPreference.isInAlbumsSystem(entry.bucketId)) {
                    bucketInSystemGroup = true;
                } else if (mAlbumsCategory == AlbumsCategory.ALBUMS_CATEGORY_OTHERS
                        && !EditAlbumsPreference.isInAlbumsSystem(entry.bucketId)
                        && !editAlbumsPreference.isInAlbumsPreference(entry.bucketId)) {
                    bucketInSystemGroup = true;
                } else {
                    bucketInSystemGroup = false;
                }
                if (bucketInSystemGroup) {
                    // The bucket id becomes the child id under the all-media path, and mType
                    // decides whether the album is merged, image-only or video-only.
                    MediaSet album = getLocalAlbum(mApplication.getDataManager(),
                            mType, LocalAlbumSet.getPathAll(),
                            entry.bucketId, entry.bucketName, entry.bucketFullPaths);
                    results.add(album);
                }
            }
            Log.v(TAG, "AlbumsLoader.loadLocalAlbums(" + mCacheBucketEntry.length + "): " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            ArrayList<MediaSet> medias = loadVirtualMediaSet(jc, editAlbumsPreference);
            // The full virtual list is cached before the category filter below, so the cache holds
            // the virtual albums of both categories.
            cacheVirtualAlbums(medias);
            for (MediaSet media : medias) {
                // Entries with a null path are dropped, and each remaining album goes through the
                // same system or preference test used for buckets.
                if (media != null && media.getPath() != null) {
                    if (AlbumsCategory.ALBUMS_CATEGORY_SYSTEM == mAlbumsCategory && EditAlbumsPreference.isInAlbumsSystem(media)) {
                        results.add(media);
                    } else if (AlbumsCategory.ALBUMS_CATEGORY_OTHERS == mAlbumsCategory &&
                            !EditAlbumsPreference.isInAlbumsSystem(media) &&
                            !editAlbumsPreference.isInAlbumsPreference(media)) {
                        results.add(media);
                    }
                }
            }
            Log.v(TAG, "AlbumsLoader.loadVirtualAlbums(" + medias.size() + "): " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = System.currentTimeMillis();
            // Only the system category is reordered; the other category keeps the
            // bucket-then-virtual order built above.
            if (mAlbumsCategory == AlbumsCategory.ALBUMS_CATEGORY_SYSTEM) {
                // put the ordered system albums at the front
                results.addAll(0, EditAlbumsPreference.extractAndOrderSystem(results));
            }
            Log.v(TAG, "AlbumsLoader.reorderAlbums(" + results.size() + "): " + (System.currentTimeMillis() - startTime) + " ms");
            return results;
        }
    }

    /**
     * Returns false when the cloud feature is hidden or the feature level is not met, which
     * matches the cases where loadVirtualMediaSet adds no cloud album. Otherwise it peeks the
     * login status manager, and the cast requires the application to be an EPhotoAppImpl.
     */
    private boolean isCloudDirty() {
        if (EPhotoUtils.isHideCloudFeature()) return false;
        if (!SettingUtils.isZenUIFiveFeatureAndAbove(mApplication.getAndroidContext())) return false;
        return ((EPhotoAppImpl)mApplication).getLoginStatusManager().peekCloudDirty();
    }

    /**
     * Reads the five album settings, compares them with the stored values and then stores them.
     * For example, turning the scene album off makes the next call return true and the one after
     * it return false.
     */
    private boolean isShowSystemAlbumsDirty() {
        boolean enablePeopleAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_people_album");
        boolean enableSceneAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_scene_album");
        boolean enableLocationAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_location_album");
        boolean enableVideoAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_video_album");
        boolean enablePanoramaAlbum = SettingUtils.isEnabledSystemAlbum(mApplication.getAndroidContext(),
                "key_panorama_album");
        boolean isDirty =
                mEnablePeopleAlbum != enablePeopleAlbum
                        || mEnableSceneAlbum != enableSceneAlbum
                        || mEnableLocationAlbum != enableLocationAlbum
                        || mEnableVideoAlbum != enableVideoAlbum
                        || mEnablePanoramaAlbum != enablePanoramaAlbum;
        mEnablePeopleAlbum = enablePeopleAlbum;
        mEnableSceneAlbum = enableSceneAlbum;
        mEnableLocationAlbum = enableLocationAlbum;
        mEnableVideoAlbum = enableVideoAlbum;
        mEnablePanoramaAlbum = enablePanoramaAlbum;
        return isDirty;
    }

    /**
     * Reports a change in the preference data version once and then records the new version, so
     * each edit triggers at most one rebuild.
     */
    private boolean isAlbumsPreferenceDirty() {
        int version = EditAlbumsPreference.getDataVersion();
        boolean isDirty =  mAlbumsPreferenceVersion != version;
        mAlbumsPreferenceVersion = version;
        return isDirty;
    }

    /**
     * The flag becomes true only when the new type differs from the current one, and reload clears
     * it once a load starts.
     */
    @Override
    public void setSortType(int type) {
        mSortNofity = mSortType != type;
        mSortType = type;
    }

    /**
     * The loader writes these caches on whichever thread runs it, and the public getters return
     * them directly. The bucket cache stays null until the first bucket load.
     */
    private BucketHelper.BucketEntry[] mCacheBucketEntry = null;
    private ArrayList<MediaSet> mCacheVirtualAlbums = new ArrayList<MediaSet>();

    public BucketHelper.BucketEntry[] getCacheBucketEntry() {
        return mCacheBucketEntry;
    }

    public ArrayList<MediaSet> getCacheVirtualAlbums() {
        return mCacheVirtualAlbums;
    }

    /**
     * After storing the entries, this notifies the set at "/local/all/preferences" only if it
     * exists and is a LocalTabAlbumsCacheSet; instanceof is already false when the lookup returns
     * null.
     */
    private void cacheBucketEntry(BucketHelper.BucketEntry[] bucketEntry) {
        mCacheBucketEntry = bucketEntry;
        MediaObject cacheSet = Path.fromString("/local/all/preferences").getObject();
        Log.d(TAG, "cacheBucketEntry and notify=" + (cacheSet instanceof LocalTabAlbumsCacheSet));
        if (cacheSet != null && cacheSet instanceof LocalTabAlbumsCacheSet) {
            ((LocalTabAlbumsCacheSet)cacheSet).setBucketsLoadedNotify();
        }
    }

    /**
     * Mirrors cacheBucketEntry for virtual albums, using the virtual-albums-loaded notification
     * instead.
     */
    private void cacheVirtualAlbums(ArrayList<MediaSet> virtualAlbums) {
        mCacheVirtualAlbums = virtualAlbums;
        MediaObject cacheSet = Path.fromString("/local/all/preferences").getObject();
        Log.d(TAG, "cacheVirtualAlbums and notify=" + (cacheSet instanceof LocalTabAlbumsCacheSet));
        if (cacheSet != null && cacheSet instanceof LocalTabAlbumsCacheSet) {
            ((LocalTabAlbumsCacheSet)cacheSet).setVirtualAlbumsLoadedNotify();
        }
    }
}
