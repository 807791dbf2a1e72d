package com.teltario.gallery.data;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.teltario.DLNA.DMC.DmcSource;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CloudDataFactory;
import com.teltario.gallery.data.MediaSet.ItemConsumer;
import com.teltario.gallery.data.MediaSource.PathId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Maps paths to media objects. Each path prefix ("local", ...) has a MediaSource that makes
 * the objects on first use; objects are then found again through their Path. The DataManager
 * also hands the content-change notifications of the providers to the sets that watch them.
 */
public class DataManager {
    // Any one who would like to access data should require this lock
    // to prevent concurrency issue.
    public static final Object LOCK = new Object();

    private static final String TAG = "DataManager";

    // This is the path for the media set seen by the user at top level.
    private static final String TOP_SET_PATH = "/local/all";

    /** Newer first, by the date taken. */
    public static final Comparator<MediaItem> sDateTakenComparator =
            new DateTakenComparator();

    private static class DateTakenComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            return -Long.compare(item1.getDateInMs(), item2.getDateInMs());
        }
    }

    private final Handler mDefaultMainHandler;

    private EPhotoApp mApplication;
    private int mActiveCount = 0;

    private boolean mEnabled = true;

    private HashMap<Uri, NotifyBroker> mNotifierMap =
            new HashMap<Uri, NotifyBroker>();

    private HashMap<String, MediaSource> mSourceMap =
            new LinkedHashMap<String, MediaSource>();

    // A save in progress waits on this latch until the media store reports the change.
    private CountDownLatch mCountDownLatch;
    private String mCountDownData;

    public DataManager(EPhotoApp application) {
        mApplication = application;
        mDefaultMainHandler = new Handler(application.getMainLooper());
    }

    public synchronized void initializeSourceMap() {
        if (!mSourceMap.isEmpty()) return;

        // the order matters, the UriSource must come last
        addSource(new LocalSource(mApplication));
        addSource(new ClusterSource(mApplication));
        addSource(new SmartSource(mApplication));
        addSource(new PlaceSource(mApplication));
        addSource(new PlayFromSource(mApplication));
        // the clouds and social networks available on the device (CloudDataFactory)
        if (mApplication instanceof EPhotoAppImpl) {
            for (CloudDataFactory.CloudDataBase cloud
                    : ((EPhotoAppImpl) mApplication).getCloudDataFactory().getCloudData()) {
                addSource(cloud.getSource(mApplication));
            }
        }
        addSource(new DmcSource(mApplication));
        // the Omlet app's chats (empty without the app)
        addSource(new com.teltario.gallery.omlet.OmletSource(mApplication));

        if (mActiveCount > 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    public String getTopSetPath() {
        return TOP_SET_PATH;
    }

    // open for debug
    void addSource(MediaSource source) {
        if (source == null) return;
        mSourceMap.put(source.getPrefix(), source);
    }

    /** The clouds and social networks offered since the map was built (their services bind later). */
    public synchronized void addCloudSources() {
        if (mSourceMap.isEmpty() || !(mApplication instanceof EPhotoAppImpl)) return;
        for (CloudDataFactory.CloudDataBase cloud
                : ((EPhotoAppImpl) mApplication).getCloudDataFactory().getCloudData()) {
            MediaSource source = cloud.getSource(mApplication);
            if (source == null || mSourceMap.containsKey(source.getPrefix())) continue;
            synchronized (LOCK) {
                addSource(source);
            }
            if (mActiveCount > 0) source.resume();
        }
    }

    // A common usage of this method is:
    // synchronized (DataManager.LOCK) {
    //     MediaObject object = peekMediaObject(path);
    //     if (object == null) {
    //         object = createMediaObject(...);
    //     }
    // }
    public MediaObject peekMediaObject(Path path) {
        return path.getObject();
    }

    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject obj = path.getObject();
            if (obj != null) return obj;

            MediaSource source = mSourceMap.get(path.getPrefix());
            if (source == null) {
                Log.w(TAG, "cannot find media source for path: " + path);
                return null;
            }

            try {
                MediaObject object = source.createMediaObject(path);
                if (object == null) {
                    Log.w(TAG, "cannot create media object: " + path);
                }
                return object;
            } catch (Throwable t) {
                Log.w(TAG, "exception in creating media object: " + path, t);
                return null;
            }
        }
    }

    public MediaObject getMediaObject(String s) {
        return getMediaObject(Path.fromString(s));
    }

    public MediaSet getMediaSet(Path path) {
        return (MediaSet) getMediaObject(path);
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(s);
    }

    public MediaItem getMediaItem(Path path) {
        return (MediaItem) getMediaObject(path);
    }

    // Maps a list of Paths to MediaItems, and invoke consumer.consume()
    // for each MediaItem (may not be in the same order as the input list).
    // An index number is also passed to consumer.consume() to identify
    // the original position in the input list of the corresponding Path (plus
    // startIndex).
    public void mapMediaItems(ArrayList<Path> list, ItemConsumer consumer,
            int startIndex) {
        HashMap<String, ArrayList<PathId>> map =
                new HashMap<String, ArrayList<PathId>>();

        // Group the path by the prefix.
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Path path = list.get(i);
            String prefix = path.getPrefix();
            ArrayList<PathId> group = map.get(prefix);
            if (group == null) {
                group = new ArrayList<PathId>();
                map.put(prefix, group);
            }
            group.add(new PathId(path, i + startIndex));
        }

        // For each group, ask the corresponding media source to map it.
        for (Entry<String, ArrayList<PathId>> entry : map.entrySet()) {
            String prefix = entry.getKey();
            MediaSource source = mSourceMap.get(prefix);
            if (source != null) {
                source.mapMediaItems(entry.getValue(), consumer);
            }
        }
    }

    // The following methods forward the request to the proper object.
    public int getSupportedOperations(Path path) {
        return getMediaObject(path).getSupportedOperations();
    }

    public void delete(Path path) {
        getMediaObject(path).delete();
    }

    public void rotate(Path path, int angle) {
        getMediaObject(path).rotate(angle);
    }

    public Uri getContentUri(Path path) {
        return getMediaObject(path).getContentUri();
    }

    public int getMediaType(Path path) {
        return getMediaObject(path).getMediaType();
    }

    public MediaDetails getDetails(Path path) {
        return getMediaObject(path).getDetails();
    }

    public Path findPathByUri(Uri uri, String type) {
        if (uri == null) return null;
        for (MediaSource source : mSourceMap.values()) {
            Path path = source.findPathByUri(uri, type);
            if (path != null) return path;
        }
        return null;
    }

    public Path getDefaultSetOf(Path item) {
        MediaSource source = mSourceMap.get(item.getPrefix());
        return source == null ? null : source.getDefaultSetOf(item);
    }

    public void registerChangeNotifier(Uri uri, ChangeNotifier notifier) {
        NotifyBroker broker = null;
        synchronized (mNotifierMap) {
            broker = mNotifierMap.get(uri);
            if (broker == null) {
                broker = new NotifyBroker(mDefaultMainHandler);
                mApplication.getContentResolver()
                        .registerContentObserver(uri, true, broker);
                mNotifierMap.put(uri, broker);
            }
        }
        broker.registerNotifier(notifier);
    }

    /**
     * With a latch, the next content change counts it down (CloseParam waits on it until the
     * media store has taken a saved file); with null, the latch is dropped.
     */
    public synchronized void registerCountDownLatch(CountDownLatch latch, String data) {
        mCountDownLatch = latch;
        mCountDownData = data;
    }

    private synchronized void countDownOnChange() {
        if (mCountDownLatch != null) {
            Log.v(TAG, "content changed, release the wait for " + mCountDownData);
            mCountDownLatch.countDown();
        }
    }

    /**
     * While disabled, the content changes are held back from the sets (a file being scanned
     * twice reports half-made rows); enabling again delivers the ones held.
     */
    public void setEnable(boolean enable) {
        ArrayList<NotifyBroker> pending = new ArrayList<NotifyBroker>();
        synchronized (mNotifierMap) {
            mEnabled = enable;
            if (enable) {
                for (NotifyBroker broker : mNotifierMap.values()) {
                    if (broker.mPending) {
                        broker.mPending = false;
                        pending.add(broker);
                    }
                }
            }
        }
        for (NotifyBroker broker : pending) {
            broker.onChange(false);
        }
    }

    public void resume() {
        if (++mActiveCount == 1) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    public void pause() {
        if (--mActiveCount == 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.pause();
            }
        }
    }

    private class NotifyBroker extends ContentObserver {
        private WeakHashMap<ChangeNotifier, Object> mNotifiers =
                new WeakHashMap<ChangeNotifier, Object>();
        private boolean mPending;

        public NotifyBroker(Handler handler) {
            super(handler);
        }

        public synchronized void registerNotifier(ChangeNotifier notifier) {
            mNotifiers.put(notifier, null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            synchronized (mNotifierMap) {
                if (!mEnabled) {
                    mPending = true;
                    return;
                }
            }
            for (ChangeNotifier notifier : mNotifiers.keySet()) {
                notifier.onChange(selfChange);
            }
            countDownOnChange();
        }
    }
}
