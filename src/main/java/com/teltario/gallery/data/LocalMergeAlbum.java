/*
 * Presents several source media sets as one leaf album. Counts are summed, and items are produced
 * by a k-way merge of each source's own sorted listing. The constructor registers this album as a
 * content listener on every source, and onContentDirty passes any source's change on to this
 * album's listeners. reload reloads every source and takes a new version when any source reports a
 * version newer than this album's. delete, rotate and clearMediaStoreDirty are passed to every
 * source in turn; tag calls reach only the sources that are LocalCategoryAlbum instances.
 */
package com.teltario.gallery.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.gallery.common.Utils;

import java.util.ArrayList;
import java.util.Comparator;

// Merge the media items of several local albums of one bucket (its images and its videos)
// into one, in the order of the comparator.
public class LocalMergeAlbum extends MediaSet implements ContentListener {
    @SuppressWarnings("unused")
    private static final String TAG = "LocalMergeAlbum";

    /**
     * Decides the merge order for every sort type except the two title types. Each source must
     * already list its items in that same order, or the merged result is not in order.
     */
    private final Comparator<MediaItem> mComparator;
    private final MediaSet[] mSources;
    private final int mBucketId;

    public LocalMergeAlbum(
            Path path, Comparator<MediaItem> comparator, MediaSet[] sources, int bucketId) {
        this(path, comparator, sources, bucketId, true);
    }

    /**
     * With reloadNow false, the first reload is left to the caller; the public constructor always
     * passes true.
     */
    protected LocalMergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] sources,
            int bucketId, boolean reloadNow) {
        super(path, INVALID_DATA_VERSION);
        mComparator = comparator;
        mSources = sources;
        mBucketId = bucketId;
        for (MediaSet set : mSources) {
            set.addContentListener(this);
        }
        if (reloadNow) reload();
    }

    public int getBucketId() {
        return mBucketId;
    }

    public MediaSet[] getSources() {
        return mSources;
    }

    @Override
    public boolean isCameraRoll() {
        // An album with no sources is not a camera roll; otherwise every source must be one.
        if (mSources.length == 0) return false;
        for (MediaSet set : mSources) {
            if (!set.isCameraRoll()) return false;
        }
        return true;
    }

    @Override
    public String getName() {
        // Name and album type come from the first source, so the order of mSources matters. With
        // no sources they fall back to the empty string and 0.
        return mSources.length == 0 ? "" : mSources[0].getName();
    }

    @Override
    public int getAlbumType() {
        return mSources.length == 0 ? 0 : mSources[0].getAlbumType();
    }

    @Override
    public int getMediaItemCount() {
        return getTotalMediaItemCount();
    }

    @Override
    public int getTotalMediaItemCount() {
        int count = 0;
        for (MediaSet set : mSources) {
            count += set.getTotalMediaItemCount();
        }
        return count;
    }

    @Override
    public int getSubMediaSetCount(boolean flag) {
        // The merged album has no child sets.
        return 0;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // With no sort type given, 21 is used, which before handles in its default branch
        // (comparator order).
        return getMediaItem(start, count, 21);
    }

    /**
     * Takes the first start + count items of each source, in the sort type, merges them in the
     * comparator's order (its reverse for the oldest-first type 22) and returns the range.
     */
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, int sortType) {
        // Each source is asked for up to start + count items, because every item up to the end of
        // the range could come from a single source. For example, start 10 and count 5 ask each
        // source for 15 items.
        int need = start + count;
        ArrayList<ArrayList<MediaItem>> lists = new ArrayList<ArrayList<MediaItem>>();
        for (MediaSet set : mSources) {
            lists.add(set.getMediaItem(0, need, sortType));
        }
        // index[i] is the position of the next unmerged item in list i.
        int[] index = new int[lists.size()];
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        for (int k = 0; k < need; k++) {
            int pick = -1;
            // Picks the earliest head among the lists not yet exhausted. On a tie the earlier
            // source wins, because before must be strictly true to replace the current pick.
            for (int i = 0; i < lists.size(); i++) {
                if (index[i] >= lists.get(i).size()) continue;
                if (pick == -1 || before(lists.get(i).get(index[i]),
                        lists.get(pick).get(index[pick]), sortType)) {
                    pick = i;
                }
            }
            // Every list is exhausted, so the sources hold fewer than start + count items in
            // total. The result is then shorter than count, or empty when the sources hold start
            // items or fewer.
            if (pick == -1) break;
            MediaItem item = lists.get(pick).get(index[pick]++);
            // Items before start still advance the merge but are not returned. For example, start
            // 1 and count 2 skip the first merged item and return the second and third.
            if (k >= start) result.add(item);
        }
        return result;
    }

    /**
     * Returns whether a should come before b: type 20 orders titles descending, 29 ascending, 22
     * reverses the comparator, and any other type follows the comparator.
     */
    private boolean before(MediaItem a, MediaItem b, int sortType) {
        switch (sortType) {
            case 20:
                return compareTitle(a, b) > 0;
            case 29:
                return compareTitle(a, b) < 0;
            case 22:
                return mComparator.compare(a, b) > 0;
            default:
                return mComparator.compare(a, b) < 0;
        }
    }

    private static int compareTitle(MediaItem a, MediaItem b) {
        // A null name counts as the empty string, so it sorts first in ascending title order.
        String x = a.getName() == null ? "" : a.getName();
        String y = b.getName() == null ? "" : b.getName();
        return x.compareToIgnoreCase(y);
    }

    @Override
    public long reload() {
        boolean changed = false;
        for (int i = 0, n = mSources.length; i < n; ++i) {
            // Every source is reloaded even after one has already shown a change; any source whose
            // version exceeds this album's marks the merge as changed.
            if (mSources[i].reload() > mDataVersion) changed = true;
        }
        if (changed) {
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    /** Shows the items of the given tag in the category album among the sources. */
    public void setCategoryAlbumDisplayTag(String tagName, String tagType) {
        for (MediaSet set : mSources) {
            if (set instanceof LocalCategoryAlbum) {
                ((LocalCategoryAlbum) set).setDisplayTag(tagName, tagType);
            }
        }
    }

    /** The displayed tag changed: the category sources and this album take a new version. */
    public long tagChangeReload() {
        for (MediaSet set : mSources) {
            if (set instanceof LocalCategoryAlbum) {
                ((LocalCategoryAlbum) set).tagChangeReload();
            }
        }
        // The version is raised unconditionally here, without comparing source versions as reload
        // does.
        mDataVersion = nextVersionNumber();
        return mDataVersion;
    }

    @Override
    public void clearMediaStoreDirty() {
        for (MediaSet set : mSources) {
            set.clearMediaStoreDirty();
        }
    }

    @Override
    public void onContentDirty() {
        // Forwards any source's change to this album's own content listeners.
        notifyContentChanged();
    }

    @Override
    public int getSupportedOperations() {
        return 1 | 4 | 0x400;
    }

    @Override
    public void delete() {
        for (MediaSet set : mSources) {
            set.delete();
        }
    }

    @Override
    public void rotate(int degrees) {
        for (MediaSet set : mSources) {
            set.rotate(degrees);
        }
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public Uri getContentUri() {
        // Builds the media-store files URI with a bucketId query parameter.
        // LocalSource.findPathByUri maps such a URI, which has no mediaTypes parameter, back to
        // the /local/all album of this bucket.
        String bucketId = String.valueOf(mBucketId);
        return MediaStore.Files.getContentUri("external").buildUpon()
                .appendQueryParameter("bucketId", bucketId).build();
    }
}
