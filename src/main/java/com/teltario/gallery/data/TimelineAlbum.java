/*
 * Groups the merged image and video timeline into runs of neighbouring items at DAY and MONTH
 * granularity and supplies the layout numbers a grid needs to draw those sections. Each reload
 * hands a ConcurrentUpdater the data-version check; its onUpdate reads every item's timestamp from
 * MediaStore, splits the run into GroupInfo ranges for both granularities and publishes each
 * GroupingResult's per-group item counts as a Cdf. From those counts a GroupingResult derives row
 * counts and heights per column count on demand, and an update to a Cdf clears the caches built on
 * it. TransitionResult lines up two groupings so headers can fade in and out between them, and
 * per-group location text is filled from the items' location group names when a location future
 * completes.
 */
package com.teltario.gallery.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Pair;
import android.util.SparseArray;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.MediaStoreDateTakenUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.util.AsusSystemProperties;
import com.teltario.gallery.util.Cdf;
import com.teltario.gallery.util.ConcurrentUpdater;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.GenericMerger;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.Observation;
import com.teltario.gallery.util.ThreadSafeVal;
import com.teltario.gallery.util.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

public class TimelineAlbum extends ThreadSafeLocalMergeAlbum {

    /**
     * Bucket ids used as a filter for the two sub-albums and for the timestamp query, but only
     * when both platform checks in the constructor and in onUpdate pass; otherwise null is passed
     * in their place.
     */
    private static final Integer[] kCnTargetBucketArray = new Integer[] {
        MediaSetUtils.getCameraBucketId(),
        MediaSetUtils.getScreenshotBucketId(),
        MediaSetUtils.getPicturesScreenshotBucketId(),
        MediaSetUtils.getScreenRecorderBucketId()};

    /**
     * Localized word that GroupInfo.setLocationInfo appends when a group has more than two
     * location names. It is static but rewritten by every constructor call, so all instances share
     * the string read most recently.
     */
    private static String STRING_OTHERS;

    private EPhotoApp mApp = null;
    /**
     * Receives completion of a location lookup future; it recomputes group locations and forwards
     * the outcome to the listener set through setLocationInfoListener.
     */
    private final LocationInfoListener mLocationInfoListener = new LocationInfoListener();

    /**
     * Unit that TimeUnit.findMinCommonUnit returns for the first and last timestamps of the most
     * recent non-empty query. It stays ERA until such a query is seen and keeps its old value when
     * a later query returns no rows; updateGroupNames uses it to decide brief names.
     */
    private TimeUnit mMinCommonUnit = TimeUnit.ERA;
    /**
     * Start of the current day, truncated with TimeUnit.DAY, as of the last regrouping or
     * updateGroupNames call; groupNamesValid compares it with a fresh value to tell whether the
     * day has changed since.
     */
    private long mCachedDayStartTime = 0;

    private final LocationAlbumSet mLocationAlbumSet;
    /**
     * Runs onUpdate to rebuild every grouping; reload passes it a check on the data version
     * together with mPosteriorDirtyChecker.
     */
    private final ConcurrentUpdater mGroupingResultUpdater;
    /**
     * Compares the item total of one grouping with the album's current item count. Any grouping
     * serves, since onUpdate feeds all of them the same timestamp list and their totals match.
     */
    private final ConcurrentUpdater.DirtyChecker mPosteriorDirtyChecker;
    /**
     * One GroupingResult for DAY and one for MONTH. The map is read-only after construction, so
     * callers keep the same GroupingResult objects across reloads and only their contents change.
     */
    private final Map<TimeUnit, GroupingResult> mGroupResultMapping;

    /**
     * Builds the merged album from an image and a video LocalAllAlbum ordered by
     * DataManager.sDateTakenComparator, wires the grouping updater and its checker, creates the
     * two groupings and then calls updateOnReloadChanged.
     */
    public TimelineAlbum(Path path, final EPhotoApp app) {
        // Sub-albums: images first, then videos
        super(path, DataManager.sDateTakenComparator, new MediaSet[]{
                        new LocalAllAlbum(Path.fromString("/local/allphotos/timeline/image"),
                                app, true, (EPhotoUtils.isZenUISeven() && AsusSystemProperties.isCNSku()) ? new ArrayList(Arrays.asList(kCnTargetBucketArray)) : null),
                        new LocalAllAlbum(Path.fromString("/local/allphotos/timeline/video"),
                                app, false, (EPhotoUtils.isZenUISeven() && AsusSystemProperties.isCNSku()) ? new ArrayList(Arrays.asList(kCnTargetBucketArray)) : null)}, 0, false);
        mApp = app;
        STRING_OTHERS = mApp.getAndroidContext().getString(com.teltario.gallery.R.string.face_other);
        // Looked up through the DataManager by its path and cast; construction throws
        // ClassCastException if that path resolves to another kind of set.
        mLocationAlbumSet = (LocationAlbumSet) mApp.getDataManager().getMediaSet(LocationAlbumSet.PATH);
        mGroupingResultUpdater =
                new ConcurrentUpdater(this) {

                    // Reads every image and video timestamp once, then regroups both granularities
                    // from that single list so their item totals agree.
                    @Override
                    public void onUpdate() {
                        // Filled in query order. The groups depend on this order matching the
                        // merged album's item order, because updateGroupLocations lays group child
                        // counts over item positions.
                        List<Long> dateTakenList = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            ArrayList cnTargetBucketIds = null;
                            // Same bucket filter as the sub-albums, so the query is narrowed in
                            // the same way they are.
                            if (EPhotoUtils.isZenUISeven() && AsusSystemProperties.isCNSku()) {
                                cnTargetBucketIds = new ArrayList(Arrays.asList(kCnTargetBucketArray));
                            }

                            // Only the two date columns are read. The selection keeps media_type 1
                            // and 3, the MediaStore codes for images and videos, and the order
                            // clause comes from EPhotoUtils.getItemOrderClause.
                            cursor = app.getContentResolver().query(
                                    MediaStoreHelper.CONTENT_URI, new String[] {
                                            "datetaken",
                                            "date_modified"
                                    },
                                    LocalAllAlbum.getSelection(app.getAndroidContext(),
                                            "(media_type = 1 or media_type = 3) ", cnTargetBucketIds),
                                    null, EPhotoUtils.getItemOrderClause(21));

                            if (cursor != null) {
                                final int dateTakenIndex = cursor.getColumnIndex("datetaken");
                                final int dateModifiedIndex = cursor.getColumnIndex("date_modified");

                                while (cursor.moveToNext()) {
                                    // Each row yields one timestamp, chosen by
                                    // MediaStoreDateTakenUtils from datetaken and date_modified;
                                    // groups are built on this value.
                                    final long dateTaken = MediaStoreDateTakenUtils.valueDatetakenOrDatemodified(cursor.getLong(dateTakenIndex), cursor.getLong(dateModifiedIndex));
                                    dateTakenList.add(dateTaken);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while querying is printed, and grouping continues with the
                            // rows read so far. If no rows were read, the groupings come out
                            // empty.
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                // Closed in finally so the cursor is released whether the loop
                                // finishes or throws.
                                cursor.close();
                            }
                        }

                        NativeLongIterable dateTakens = new NativeLongIterable(dateTakenList);
                        // The cast is needed because size() is private to DateTakenIterable, and
                        // private members are not members of the NativeLongIterable subclass. With
                        // no rows the unit is left unchanged.
                        if (((DateTakenIterable) dateTakens).size() != 0) {
                            mMinCommonUnit = TimeUnit.findMinCommonUnit(dateTakens.get(0),
                                    dateTakens.get(((DateTakenIterable) dateTakens).size() - 1));
                        }
                        // Cached here so groupNamesValid reports true until the day changes after
                        // this regrouping.
                        mCachedDayStartTime = produceDayStartTime();

                        // Every grouping gets the same timestamps and unit, which keeps their
                        // totals equal for the posterior checker.
                        for (GroupingResult groupingResult : mGroupResultMapping.values()) {
                            groupingResult.performGrouping(dateTakens, mMinCommonUnit);
                        }
                        startLocationScanning();
                    }
                };

        mPosteriorDirtyChecker =
                new ConcurrentUpdater.DirtyChecker() {
                    // Dirty when a grouping result no longer covers every media item.
                    @Override
                    public boolean isDirty() {
                        // HashMap order decides which grouping is taken; the map always holds two
                        // entries, so next() has an element.
                        return mGroupResultMapping.values().iterator().next()
                                .getIndexHelper().getTotalValue() != getMediaItemCount();
                    }
                };
        // Refreshes the TimeUnit formatters before any group name is formatted.
        TimeUnit.updateFormatters();
        Map<TimeUnit, GroupingResult> groupResultMapping = new HashMap<>();

        // Only these two granularities are grouped; callers of getGroupResultMapping look
        // groupings up by these keys.
        for (TimeUnit condition
            : Arrays.asList(TimeUnit.DAY, TimeUnit.MONTH)) {
            groupResultMapping.put(condition, new GroupingResult(condition));
        }

        // Assigned before updateOnReloadChanged, because onUpdate and the posterior checker both
        // read this field.
        mGroupResultMapping = Collections.unmodifiableMap(groupResultMapping);
        updateOnReloadChanged();
    }

    /**
     * Walks the timestamps in order and opens a new group whenever one falls outside the current
     * group's half-open range, counting each timestamp into the group it lands in. Only neighbours
     * merge: with DAY and stamps on days 5, 5, 4, 5 the result is three groups with counts 2, 1
     * and 1, so the input must be sorted to get one group per day. Empty input gives an empty
     * list.
     */
    private static List<GroupInfo> mediaTimeGrouping(DateTakenIterable dateTakens,
            TimeUnit condition) {
        List<GroupInfo> list = new LinkedList<>();
        GroupInfo currentGroup = null;
        for (Long dateTaken : dateTakens) {
            if (currentGroup == null || !currentGroup.contains(dateTaken)) {
                currentGroup = new GroupInfo(condition, dateTaken);
                list.add(currentGroup);
            }
            currentGroup.mChildCount += 1;
        }

        return list;
    }

    /**
     * Counts the location group names of the items in [from, until), then merges names that share
     * one comma-separated part. Returns null as soon as any item's name is null and skips empty
     * names. Every item in the range must be a LocalMediaItem, or the cast throws.
     */
    private static Map<String, Integer> mediaLocationGrouping(List<MediaItem> items, int from,
            int until) {
        Map<String, Integer> locationInfoMap = new LinkedHashMap<>();
        for (int i = from; i < until; i++) {
            LocalMediaItem mediaItem = (LocalMediaItem) items.get(i);
            String locationGroupName = mediaItem.getLocationGroupName();

            if (locationGroupName == null) {
                return null;
            }
            if (!TextUtils.isEmpty(locationGroupName)) {
                // Starts at 1 for this item and adds any count already stored under the same name.
                int previousCount = 1;
                if (locationInfoMap.containsKey(locationGroupName)) {
                    previousCount += locationInfoMap.get(locationGroupName);
                }
                locationInfoMap.put(locationGroupName, previousCount);
            }
        }

        // Entries are copied out so the map can be cleared and refilled under the shortened keys.
        // Iteration then follows the ArraySet's order rather than item order; setLocationInfo
        // later sorts by count anyway.
        Set<Map.Entry<String,Integer>> set = new ArraySet<>();
        set.addAll(locationInfoMap.entrySet());
        locationInfoMap.clear();

        for (Map.Entry<String, Integer> entry : set) {
            String[] locationInfoSplit = entry.getKey().split(",");
            // With three or more parts the second one is kept, otherwise the first. For example,
            // a,b,c seen twice and x,b,y seen once both shorten to b, giving b a count of 3, while
            // p,q shortens to p.
            String locationInfo = locationInfoSplit.length >= 3 ? locationInfoSplit[1] : locationInfoSplit[0];
            Integer count = entry.getValue();
            if (locationInfoMap.containsKey(locationInfo)) {
                count += locationInfoMap.get(locationInfo);
            }
            locationInfoMap.put(locationInfo, count);
        }

        return locationInfoMap;
    }

    public Map<TimeUnit, GroupingResult> getGroupResultMapping() {
        return mGroupResultMapping;
    }

    /**
     * Captures the version before the parent reload so the prior checker can tell whether the
     * reload changed it; the updater also receives the posterior checker.
     */
    @Override
    public long reload() {
        final long origDataVersion = mDataVersion;
        final long newDataVersion = super.reload();
        mGroupingResultUpdater.update(new ConcurrentUpdater.DirtyChecker() {
            @Override
            public boolean isDirty() {
                return origDataVersion != newDataVersion;
            }
        }, mPosteriorDirtyChecker);
        return newDataVersion;
    }

    @Override
    public int getAlbumType() {
        // Adds flag bit 0x20000000 to the parent's type value.
        return super.getAlbumType() | 0x20000000;
    }

    /**
     * Truncates the current wall-clock time to the start of its day with TimeUnit.DAY.
     */
    private long produceDayStartTime() {
        final TimeUnit timeUnit = TimeUnit.DAY;
        return timeUnit.truncate(System.currentTimeMillis());
    }

    /**
     * Turns false once the day start differs from the one cached at the last regrouping or
     * updateGroupNames call; callers can then call updateGroupNames.
     */
    public boolean groupNamesValid() {
        return produceDayStartTime() == mCachedDayStartTime;
    }

    /**
     * Re-caches the day start and reformats the names of both groupings with the unit from the
     * last non-empty query, without regrouping.
     */
    public void updateGroupNames() {
        mCachedDayStartTime = produceDayStartTime();
        for (GroupingResult groupingResult : mGroupResultMapping.values()) {
            groupingResult.updateGroupNames(mMinCommonUnit);
        }
    }

    /**
     * Fetches all items once and walks each grouping's groups in order, giving each group the
     * slice of items its child count spans. A count that runs past the item list throws
     * IndexOutOfBoundsException, which LocationInfoListener catches.
     */
    private void updateGroupLocations() {
        List<MediaItem> all = getMediaItem(0, getMediaItemCount());

        for (GroupingResult groupingResult : mGroupResultMapping.values()) {
            // The read lock keeps performGrouping from swapping the group list while its counts
            // are used as offsets.
            groupingResult.mInfoListLock.readLock().lock();
            try {
                int from = 0;
                for (GroupInfo groupInfo : groupingResult.mGroupInfoList) {
                    Map<String, Integer> locationInfo =
                            mediaLocationGrouping(all, from, from + groupInfo.mChildCount);
                    groupInfo.setLocationInfo(locationInfo);
                    from += groupInfo.mChildCount;
                }
            } finally {
                groupingResult.mInfoListLock.readLock().unlock();
            }
        }
    }

    /**
     * Recomputes the location of one group. The start position is the Cdf value of the previous
     * group, the total number of items in all earlier groups: for counts 3, 5, 2 and groupIndex 2
     * it is 8, and 2 items are fetched from there. Returns true only when the location text
     * changed.
     */
    private boolean updateGroupLocations(TimeUnit condition, int groupIndex) {
        GroupingResult groupingResult = mGroupResultMapping.get(condition);
        GroupInfo groupInfo = groupingResult.getGroupInfo(groupIndex);
        if (groupInfo != null) {
            int from = groupingResult.getIndexHelper().getCdfValue(groupIndex - 1);
            try {
                List<MediaItem> items = getMediaItem(from, groupInfo.mChildCount);
                return groupInfo.setLocationInfo(
                        mediaLocationGrouping(items, 0, items.size()));
            } catch (NullPointerException e) {
                // A null pointer raised while fetching or grouping is printed, and the method
                // reports no change.
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Finds which grouping holds this exact object through indexOf. GroupInfo does not override
     * equals, so the match is by identity, and if both groupings held it the one iterated last
     * would win. Returns false when no grouping holds it.
     */
    public boolean updateGroupLocations(GroupInfo groupInfo) {
        TimeUnit conditionFound = null;
        int index = -1;
        for (GroupingResult groupingResult : mGroupResultMapping.values()) {
            final int indexHere;
            groupingResult.mInfoListLock.readLock().lock();
            try {
                indexHere = groupingResult.mGroupInfoList.indexOf(groupInfo);
            } finally {
                groupingResult.mInfoListLock.readLock().unlock();
            }
            if (indexHere != -1) {
                conditionFound = groupingResult.mCondition;
                index = indexHere;
            }
        }

        if (index != -1) {
            return updateGroupLocations(conditionFound, index);
        } else {
            return false;
        }
    }

    /**
     * Stored on the shared LocationInfoListener; passing null stops the notifications.
     */
    public void setLocationInfoListener(MediaSet.SyncListener locationGroupingListener) {
        mLocationInfoListener.mLocationGroupingListener = locationGroupingListener;
    }

    public void startLocationScanning() {
    }

    public void stopLocationScanning() {
    }

    /**
     * Iterable of timestamps over a raw list, giving mediaTimeGrouping a single input type; its
     * private size() is reachable only from code inside TimelineAlbum.
     */
    private abstract static class DateTakenIterable implements Iterable<Long> {

        protected final List mList;

        protected DateTakenIterable(List list) {
            this.mList = list;
        }

        private int size() {
            return this.mList.size();
        }

        /**
         * Delegates hasNext to the wrapped iterator, and subclasses supply next(). remove() keeps
         * Iterator's default, which throws UnsupportedOperationException.
         */
        protected abstract static class DateTakenIterator implements Iterator<Long> {

            protected final Iterator mIterator;

            protected DateTakenIterator(Iterator iterator) {
                this.mIterator = iterator;
            }

            @Override
            public boolean hasNext() {
                return this.mIterator.hasNext();
            }
        }
    }


    /**
     * Timestamp source built from the list collected in onUpdate; get returns the unboxed value at
     * an index and is used for the first and last timestamps.
     */
    private static class NativeLongIterable extends DateTakenIterable {
        private NativeLongIterable(List<Long> list) {
            super(list);
        }

        public Iterator<Long> iterator() {
            return new NativeLongIterator(this.mList.iterator());
        }

        public long get(int index) {
            return ((Long) this.mList.get(index)).longValue();
        }

        private static class NativeLongIterator extends DateTakenIterable.DateTakenIterator {

            private NativeLongIterator(Iterator it) {
                super(it);
            }

            public Long next() {
                return (Long) this.mIterator.next();
            }
        }
    }

    /**
     * A GroupingResult whose group list is lined up with another grouping's, with null
     * placeholders for groups that exist only on the other side, so two groupings with different
     * column counts can be animated into each other. Instances are created in pairs by
     * getBidirectionalTransitionResults.
     */
    public static class TransitionResult extends GroupingResult {

        /**
         * How a group's header height fades during a transition. At progress 0.25, KEEP gives 1,
         * APPEAR gives 0.25 and DISAPPEAR gives 0.75.
         */
        public enum Existence {
            KEEP(new Function<Float, Float>() {
                @Override
                public Float apply(Float input) {
                    return 1f;
                }
            }),
            APPEAR(new Function<Float, Float>() {
                @Override
                public Float apply(Float input) {
                    return input;
                }
            }),
            DISAPPEAR(new Function<Float, Float>() {
                @Override
                public Float apply(Float input) {
                    return 1 - input;
                }
            });

            private final Function<Float, Float> mInterpolator;

            Existence(Function<Float, Float> interpolator) {
                this.mInterpolator = interpolator;
            }

            public float interpolate(float progress) {
                return this.mInterpolator.apply(progress);
            }
        }

        /**
         * Counterpart groups from the other TransitionResult of the pair, index for index. Both
         * lists come from the same merged sequence, so they have equal length.
         */
        private List<GroupInfo> mTargetGroupInfoList = new ArrayList<>();

        /**
         * Builds the aligned group list and one value per entry from the transition list. KEEP and
         * DISAPPEAR entries take the next source group together with its value from the source
         * index helper, while APPEAR entries add a null placeholder. The resulting values
         * initialize this result's index helper.
         */
        private TransitionResult(GroupingResult fromGroupingResult,
                List<Pair<Existence, Integer>> transitionList, int columnCount) {
            super(fromGroupingResult.mCondition);

            final List<Integer> rowCountList = new ArrayList<>();
            Pair<Existence, Integer> lastTransition = null;
            for (int groupIndex = 0, transition = 0;
                 transition < transitionList.size(); transition++) {
                Pair<Existence, Integer> currentTransition = transitionList.get(transition);
                switch (currentTransition.first) {
                    case APPEAR:
                        // An APPEAR entry splits the previous entry's value. With a previous value
                        // of 10, starts 0 and 2 and 3 columns, the previous entry keeps 6 and the
                        // placeholder gets the remaining 4. A leading placeholder gets 0.
                        addGroupInfo(null);
                        if (lastTransition == null) {
                            rowCountList.add(0);
                        } else {
                            int lastRowCount = (currentTransition.second - lastTransition.second)
                                    * columnCount;
                            int remainingRowCount = rowCountList.get(rowCountList.size() - 1) - lastRowCount;
                            rowCountList.set(rowCountList.size() - 1, lastRowCount);
                            rowCountList.add(remainingRowCount);
                        }
                        break;
                    case DISAPPEAR:
                    case KEEP:
                        // Only these branches advance the source group index, so placeholders do
                        // not consume source groups.
                        int groupIndexSnapshot = groupIndex + 1;
                        addGroupInfo(fromGroupingResult.getGroupInfo(groupIndex));
                        rowCountList.add(fromGroupingResult.mIndexHelper.getItemValue(groupIndex));
                        groupIndex = groupIndexSnapshot;
                        break;
                }
                lastTransition = currentTransition;
            }
            getIndexHelper().initWithItemValueList(rowCountList);
        }

        /**
         * Turns cumulative row counts into each group's starting row, relative to the anchor
         * item's row. Counts 2, 3, 4 accumulate to 2, 5, 9; dropping the last and prepending 0
         * gives starts 0, 2, 5, and an anchor value of 3 shifts them to -3, -1, 2. The second
         * array entry is treated as a position within the group, and dividing it by the column
         * count gives the row.
         */
        private static List<Integer> calculateRowOffsets(Cdf rowCountCdf, int columnCount,
                int[] itemIndexAndPosition) {
            List<Integer> accumulatedRowCount = rowCountCdf.getCdfCopy();
            if (!accumulatedRowCount.isEmpty()) {
                accumulatedRowCount.remove(accumulatedRowCount.size() - 1);
                accumulatedRowCount.add(0, 0);
                final int itemIndex = itemIndexAndPosition[0];
                final int rowIndex = itemIndexAndPosition[1] / columnCount;
                final int accumulatedRowCountOfItemIndex =
                        rowCountCdf.findCdfValue(itemIndex, rowIndex);
                for (int i = 0; i < accumulatedRowCount.size(); i++) {
                    accumulatedRowCount.set(i,
                            accumulatedRowCount.get(i) - accumulatedRowCountOfItemIndex);
                }
            }
            return accumulatedRowCount;
        }

        /**
         * Builds a from-side and a to-side TransitionResult around targetItemIndex, so groups stay
         * lined up relative to that item across the change of grouping and column count. Returns
         * null if either grouping cannot locate the item, either side has no rows or the merge
         * yields nothing.
         */
        public static Pair<TransitionResult, TransitionResult> getBidirectionalTransitionResults(
                GroupingResult from, int fromColumnCount,
                GroupingResult to, int toColumnCount,
                int targetItemIndex) {

            final int[] srcItemIndexAndPosition = new int[2];
            final int[] dstItemIndexAndPosition = new int[2];
            // Both lookups must succeed; each fills its array with the group index and a value
            // used as the item's position within that group.
            if (!from.mIndexHelper.findItemIndexAndValue(targetItemIndex, srcItemIndexAndPosition) ||
                    !to.mIndexHelper.findItemIndexAndValue(
                            targetItemIndex, dstItemIndexAndPosition)) {
                return null;
            }

            Cdf fromRowCountCdf = from.getRowCountCdfByColCount(fromColumnCount);
            Cdf toRowCountCdf = to.getRowCountCdfByColCount(toColumnCount);
            if (fromRowCountCdf.getTotalValue() <= 0 || toRowCountCdf.getTotalValue() <= 0) {
                return null;
            }

            List<Integer> fromAccumulated =
                    calculateRowOffsets(fromRowCountCdf, fromColumnCount, srcItemIndexAndPosition);
            List<Integer> toAccumulated =
                    calculateRowOffsets(toRowCountCdf, toColumnCount, dstItemIndexAndPosition);
            if (! fromAccumulated.isEmpty() && !toAccumulated.isEmpty()) {
                GenericMerger<Integer> merger = new GenericMerger<>(fromAccumulated, toAccumulated);
                if (merger.size() == 0) {
                    return null;
                }

                List<Pair<Existence, Integer>> fromExistences = new ArrayList<>();
                List<Pair<Existence, Integer>> toExistences = new ArrayList<>();
                // Starts are made relative to the first merged value, so the first entry starts at
                // 0.
                int offset = merger.iterator().next().first;
                for (Pair<Integer, GenericMerger.Result> pair : merger) {
                    final int start = pair.first - offset;
                    switch (pair.second) {
                        // LEFT entries fade out on the from side and in on the to side, RIGHT
                        // entries do the reverse, and any other result keeps the group on both
                        // sides.
                        case LEFT:
                            fromExistences.add(Pair.create(Existence.DISAPPEAR, start));
                            toExistences.add(Pair.create(Existence.APPEAR, start));
                            break;
                        case RIGHT:
                            fromExistences.add(Pair.create(Existence.APPEAR, start));
                            toExistences.add(Pair.create(Existence.DISAPPEAR, start));
                            break;
                        default:
                            fromExistences.add(Pair.create(Existence.KEEP, start));
                            toExistences.add(Pair.create(Existence.KEEP, start));
                            break;
                    }
                }
                TransitionResult srcTransitionResult =
                        new TransitionResult(from, fromExistences, fromColumnCount);
                TransitionResult dstTransitionResult =
                        new TransitionResult(to, toExistences, toColumnCount);
                // For mapping corresponding GroupInfo of different GroupingResult
                srcTransitionResult.mTargetGroupInfoList = dstTransitionResult.getGroupInfoListCopy();
                // Each side receives a copy of the other's list, so later changes to one result's
                // list leave its partner's targets as they were.
                dstTransitionResult.mTargetGroupInfoList = srcTransitionResult.getGroupInfoListCopy();
                return Pair.create(srcTransitionResult, dstTransitionResult);
            } else {
                return null;
            }
        }

        /**
         * Prefixes the group's existence and appends its counterpart, which prints as null for
         * indices outside the target list.
         */
        @Override
        protected String groupInfoToString(int i) {
            GroupInfo target = i >= 0 && i < mTargetGroupInfoList.size() ? mTargetGroupInfoList.get(i) : null;
            return getGroupExistence(i) + ", " + super.groupInfoToString(i) + " --> " + target;
        }

        /**
         * Scales the default header height by the existence curve, clamped to [0, 1]. With a
         * height of 48 and progress 0.25, an APPEAR header is 12 and a DISAPPEAR header is 36.
         */
        @Override
        public int getHeaderHeight(int defaultHeight, int groupIndex, float transitionProgress) {
            float multiplier = getGroupExistence(groupIndex)
                    .interpolate(transitionProgress);
            multiplier = Utils.clamp(multiplier, 0, 1);
            return (int) (super.getHeaderHeight(defaultHeight, groupIndex, transitionProgress) * multiplier);
        }

        /**
         * Pairs this result's group with the counterpart at the same index; either side is null
         * for a placeholder or for an out-of-range index.
         */
        public Pair<GroupInfo, GroupInfo> getGroupInfoPair(int groupIndex) {
            return Pair.create(getGroupInfo(groupIndex), groupIndex >= 0 && groupIndex < mTargetGroupInfoList.size() ? mTargetGroupInfoList.get(groupIndex) : null);
        }

        /**
         * Derives existence from which side is null: only the own group missing gives APPEAR, only
         * the counterpart missing gives DISAPPEAR, and both present or both null give KEEP.
         */
        private Existence getGroupExistence(int groupIndex) {
            Pair<GroupInfo, GroupInfo> infoPair = getGroupInfoPair(groupIndex);

            Existence existence =
                    infoPair.first == null && infoPair.second != null ? Existence.APPEAR :
                            infoPair.first != null && infoPair.second == null ? Existence.DISAPPEAR : Existence.KEEP;
            return existence;
        }
    }

    /**
     * Groups for one time unit plus layout caches derived from them: the item count per group, row
     * counts per column count and heights per layout param. Each cache is cleared when the data it
     * was built from updates.
     */
    public static class GroupingResult implements Cloneable {
        /**
         * Cdf of item counts per group, in group order. Its update listener resets every cached
         * row-count Cdf, whose own listeners then drop the height caches.
         */
        private final Cdf mIndexHelper;
        /**
         * Groups in display order, guarded by mInfoListLock; TransitionResult may store null
         * entries here.
         */
        private final List<GroupInfo> mGroupInfoList;
        private final ReentrantReadWriteLock mInfoListLock;
        /**
         * Row-count Cdf per column count, built on demand by getRowCountCdfByColCount.
         */
        private final ThreadSafeVal<SparseArray<Cdf>> mColCountToRowCountCdf;
        /**
         * Group-height observation per column count, built on demand by getGroupHeightCdf.
         */
        private final ThreadSafeVal<SparseArray<GroupHeightCdfObservation>> mColCountToGroupHeightCdf;
        /**
         * Top offset of each group's content from the latest height computation, for whichever
         * column count ran last; mInfoListLock does not guard it.
         */
        private final List<Integer> mTopHeightWithinGroup;
        private final TimeUnit mCondition;

        /**
         * Starts with empty caches and groups; performGrouping or copyFrom fills them.
         */
        private GroupingResult(TimeUnit condition) {
            mIndexHelper = new Cdf(new Cdf.OnUpdateListener() {
                @Override
                public void onUpdate(final Cdf cdf) {
                    mColCountToRowCountCdf.read(new Function<SparseArray<Cdf>, Void>() {
                        @Override
                        public Void apply(SparseArray<Cdf> array) {
                            for (int i = 0; i < array.size(); i++) {
                                array.valueAt(i).reset();
                            }
                            return null;
                        }
                    });
                }
            });
            mGroupInfoList = new ArrayList<>();
            mInfoListLock = new ReentrantReadWriteLock();
            mColCountToRowCountCdf = new ThreadSafeVal<>(new SparseArray<Cdf>());
            mColCountToGroupHeightCdf = new ThreadSafeVal<>(new SparseArray<GroupHeightCdfObservation>());
            mTopHeightWithinGroup = new ArrayList<>();
            mCondition = condition;
        }

        /**
         * Builds a fresh instance and copies groups and counts into it with copyDirty true; the
         * clone gets its own empty layout caches rather than sharing these.
         */
        @Override
        public GroupingResult clone() throws CloneNotSupportedException {
            GroupingResult result = new GroupingResult(mCondition);
            result.copyFrom(this, true);
            return result;
        }

        /**
         * Snapshot of the group list taken under the read lock; later changes to this result do
         * not reach it.
         */
        protected List<GroupInfo> getGroupInfoListCopy() {
            mInfoListLock.readLock().lock();
            try {
                return new ArrayList<>(mGroupInfoList);
            } finally {
                mInfoListLock.readLock().unlock();
            }
        }

        /**
         * Copies only between groupings of the same unit, and only if the index helper copy
         * succeeds. It then replaces this group list with clones of the source groups while
         * holding this result's write lock and the source's read lock, and returns whether the
         * copy happened.
         */
        public boolean copyFrom(GroupingResult groupingResult, boolean copyDirty) {
            boolean success = mCondition == groupingResult.mCondition && mIndexHelper.copyFrom(groupingResult.mIndexHelper, copyDirty);
            if (success) {
                this.mInfoListLock.writeLock().lock();
                groupingResult.mInfoListLock.readLock().lock();
                try {
                    this.mGroupInfoList.clear();
                    for (GroupInfo item : groupingResult.mGroupInfoList) {
                        this.mGroupInfoList.add((GroupInfo) item.clone());
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                } finally {
                    groupingResult.mInfoListLock.readLock().unlock();
                    this.mInfoListLock.writeLock().unlock();
                }
            }
            return success;
        }

        /**
         * Returns the row-count Cdf for a column count, creating and caching it on first request.
         * Each group's row count is its item count divided by the column count, rounded up: counts
         * 7 and 3 with 4 columns give 2 and 1. A Cdf left uninitialized, as after an index-helper
         * update resets it, is rebuilt here.
         */
        private Cdf getRowCountCdfByColCount(final int colCount) {
            final Cdf cachedCdf = mColCountToRowCountCdf.readOrWrite(new Function<SparseArray<Cdf>, Cdf>() {
                @Override
                public Cdf apply(SparseArray<Cdf> array) {
                    return array.get(colCount);
                }
            }, new Function<SparseArray<Cdf>, Cdf>() {
                @Override
                public Cdf apply(SparseArray<Cdf> array) {
                    // When this row-count Cdf updates, the height observation for the same column
                    // count is cleared so its heights are recomputed from the new rows.
                    Cdf cachedCdf = new Cdf(new Cdf.OnUpdateListener() {
                        @Override
                        public void onUpdate(Cdf cdf) {
                            GroupHeightCdfObservation groupHeightObserver = mColCountToGroupHeightCdf.read(new Function<SparseArray<GroupHeightCdfObservation>, GroupHeightCdfObservation>() {
                                @Override
                                public GroupHeightCdfObservation apply(SparseArray<GroupHeightCdfObservation> array) {
                                    return array.get(colCount);
                                }
                            });
                            if (groupHeightObserver != null) {
                                groupHeightObserver.setObservable(null);
                            }
                        }
                    });
                    array.put(colCount, cachedCdf);
                    return cachedCdf;
                }
            });
            if (!cachedCdf.isInitialized()) {
                List<Integer> rowCountList = new ArrayList<>();
                for (int i = 0, n = mIndexHelper.getItemCount(); i < n; i++) {
                    final int itemCount = mIndexHelper.getItemValue(i);
                    int rowCount = (int) Math.ceil((double) itemCount / colCount);
                    rowCountList.add(rowCount);
                }
                cachedCdf.initWithItemValueList(rowCountList);
            }
            return cachedCdf;
        }

        /**
         * Returns the height Cdf for the param's column count, creating the observation on first
         * use, and hands the param to it; the observation's onChange then recomputes or resets the
         * heights.
         */
        public Cdf getGroupHeightCdf(final GroupHeightCdfParam param) {
            GroupHeightCdfObservation observer =
                    mColCountToGroupHeightCdf.readOrWrite(new Function<SparseArray<GroupHeightCdfObservation>, GroupHeightCdfObservation>() {
                        @Override
                        public GroupHeightCdfObservation apply(SparseArray<GroupHeightCdfObservation> array) {
                            return array.get(param.columnCount);
                        }
                    }, new Function<SparseArray<GroupHeightCdfObservation>, GroupHeightCdfObservation>() {
                        @Override
                        public GroupHeightCdfObservation apply(SparseArray<GroupHeightCdfObservation> array) {
                            GroupHeightCdfObservation observer =
                                    new GroupHeightCdfObservation(new Cdf(null));
                            array.put(param.columnCount, observer);
                            return observer;
                        }
                    });
            observer.setObservable(param);
            return observer.getObserver();
        }

        /**
         * Returns 0 for a group index the last height computation did not cover.
         */
        public int getTopHeightWithinGroup(int index) {
            return index < mTopHeightWithinGroup.size() ? mTopHeightWithinGroup.get(index) : 0;
        }

        /**
         * A negative column count clears the height observations for all column counts; any other
         * value clears only that one. Observers are gathered inside the read callback and cleared
         * after it returns, so each onChange runs outside that callback.
         */
        public void resetGroupHeightCdf(final int colCount) {
            if (colCount < 0) {
                List<GroupHeightCdfObservation> observers = mColCountToGroupHeightCdf.read(new Function<SparseArray<GroupHeightCdfObservation>, List<GroupHeightCdfObservation>>() {
                    @Override
                    public List<GroupHeightCdfObservation> apply(SparseArray<GroupHeightCdfObservation> array) {
                        List<GroupHeightCdfObservation> observers = new ArrayList<>();
                        for (int i = 0; i < array.size(); i++) {
                            GroupHeightCdfObservation observer = array.valueAt(i);
                            if (observer != null) {
                                observers.add(observer);
                            }
                        }
                        return observers;
                    }
                });
                for (GroupHeightCdfObservation observer : observers) {
                    observer.setObservable(null);
                }
            } else {
                GroupHeightCdfObservation observer = mColCountToGroupHeightCdf.read(new Function<SparseArray<GroupHeightCdfObservation>, GroupHeightCdfObservation>() {
                    @Override
                    public GroupHeightCdfObservation apply(SparseArray<GroupHeightCdfObservation> array) {
                        return array.get(colCount);
                    }
                });
                if (observer != null) {
                    observer.setObservable(null);
                }
            }
        }

        public TimeUnit getCondition() {
            return this.mCondition;
        }

        /**
         * Objects.toString prints null placeholders as null.
         */
        protected String groupInfoToString(int i) {
            return Objects.toString(mGroupInfoList.get(i));
        }

        @Override
        public String toString() {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(super.toString()).append(":{ TimeUnit:").append(this.mCondition)
                    .append(", GroupNameList:[");
            mInfoListLock.readLock().lock();
            try {
                for (int i = 0; i < mGroupInfoList.size(); i++) {
                    sBuilder.append('\n').append(i).append(" -> ").append(groupInfoToString(i));
                    if (i != mGroupInfoList.size() - 1) {
                        sBuilder.append(",");
                    }
                }
            } finally {
                mInfoListLock.readLock().unlock();
            }
            sBuilder.append("],\nIndexHelper:").append(mIndexHelper).append('}');
            return sBuilder.toString();
        }

        /**
         * Replaces the groups under the write lock, formats their names and then publishes the
         * child counts to the index helper, whose listener resets the row-count caches when it
         * updates.
         */
        private void performGrouping(DateTakenIterable dateTakens, TimeUnit minCommonUnit) {
            List<GroupInfo> groupInfoList = mediaTimeGrouping(dateTakens, mCondition);
            mInfoListLock.writeLock().lock();
            try {
                mGroupInfoList.clear();
                mGroupInfoList.addAll(groupInfoList);
            } finally {
                mInfoListLock.writeLock().unlock();
            }
            updateGroupNames(minCommonUnit);

            List<Integer> itemAmountList = new ArrayList<>();
            mInfoListLock.readLock().lock();
            try {
                for (GroupInfo groupInfo : mGroupInfoList) {
                    itemAmountList.add(groupInfo.mChildCount);
                }
            } finally {
                mInfoListLock.readLock().unlock();
            }
            mIndexHelper.initWithItemValueList(itemAmountList);
        }

        /**
         * Updates every group's detailed name. Unless the minimum common unit is DAY or MONTH,
         * brief names are formatted with the TimeUnit preceding it, and only the first group
         * of each such range gets one; otherwise brief names are cleared.
         */
        private void updateGroupNames(TimeUnit minCommonUnit) {
            mInfoListLock.readLock().lock();
            try {
                if (mGroupInfoList.size() == 0) {
                    return;
                }

                for (GroupInfo groupInfo : mGroupInfoList) {
                    groupInfo.updateDetailedName(mCondition);
                }

                final long firstGroupTime = mGroupInfoList.get(0).mStartTime;
                final long lastGroupTime = mGroupInfoList.get(mGroupInfoList.size() - 1).mStartTime;

                final int timeOrder = firstGroupTime < lastGroupTime ? -1 : (firstGroupTime == lastGroupTime ? 0 : 1);
                if (minCommonUnit != TimeUnit.DAY && minCommonUnit != TimeUnit.MONTH) {
                    // The unit just before minCommonUnit in TimeUnit's declaration order sets the
                    // range that each brief name covers.
                    TimeUnit truncateUnit = TimeUnit.values()[minCommonUnit.ordinal() - 1];
                    long rangeStartTime = 0;
                    long rangeEndTime = 0;
                    boolean isFirstGroupInfo = true;

                    for (GroupInfo groupInfo : mGroupInfoList) {
                        if (!isFirstGroupInfo && rangeStartTime <= groupInfo.mStartTime && groupInfo.mStartTime < rangeEndTime) {
                            // Still inside the range of the last named group
                            groupInfo.mBriefName = "";
                        } else {
                            // A group outside the last range opens a new range and is named. With
                            // ranges of length 10 and group starts 0, 5, 12, the first group opens
                            // [0, 10) and is named, the second gets a blank name, and the third
                            // opens [10, 20) and is named.
                            rangeStartTime = truncateUnit.truncate(groupInfo.mStartTime);
                            rangeEndTime = truncateUnit.addOffset(rangeStartTime, 1);
                            groupInfo.mBriefName = truncateUnit.format(groupInfo.mStartTime);
                            isFirstGroupInfo = false;
                        }
                    }
                } else {
                    for (GroupInfo groupInfo : mGroupInfoList) {
                        groupInfo.mBriefName = "";
                    }
                }
            } finally {
                mInfoListLock.readLock().unlock();
            }
        }

        public Cdf getIndexHelper() {
            return this.mIndexHelper;
        }

        /**
         * Returns null for an out-of-range index as well as for a placeholder.
         */
        public GroupInfo getGroupInfo(int groupIndex) {
            mInfoListLock.readLock().lock();
            try {
                return groupIndex >= 0 && groupIndex < mGroupInfoList.size() ? mGroupInfoList.get(groupIndex) : null;
            } finally {
                mInfoListLock.readLock().unlock();
            }
        }

        /**
         * Appends without any check; TransitionResult uses it to add null placeholders.
         */
        protected void addGroupInfo(GroupInfo groupInfo) {
            mInfoListLock.writeLock().lock();
            try {
                mGroupInfoList.add(groupInfo);
            } finally {
                mInfoListLock.writeLock().unlock();
            }
        }

        /**
         * The base height ignores the group and the progress; TransitionResult scales it.
         */
        public int getHeaderHeight(int defaultHeight, int groupIndex, float transitionProgress) {
            return defaultHeight;
        }

        /**
         * Keeps a height Cdf in step with a GroupHeightCdfParam; onChange receives the old and new
         * param and the Cdf to fill.
         */
        private class GroupHeightCdfObservation extends Observation<GroupHeightCdfParam, Cdf> {
            private GroupHeightCdfObservation(Cdf observer) {
                super(observer);
            }

            @Override
            protected boolean onChange(GroupHeightCdfParam before, GroupHeightCdfParam after, final Cdf observer) {
                // A null param, as set by the reset paths, empties the height Cdf.
                if (after == null) {
                    observer.reset();
                    return true;
                } else {
                    Cdf cdf = GroupingResult.this.getRowCountCdfByColCount(after.columnCount);
                    // With no row counts available, the heights are emptied and false is returned.
                    if (!cdf.isInitialized()) {
                        observer.reset();
                        return false;
                    } else {
                        GroupingResult.this.mTopHeightWithinGroup.clear();

                        List<Integer> heightAccList = new ArrayList<>();
                        // Each group's height is its top offset plus its rows times the slot
                        // height plus the gap. With padding 10, header 40, gap 4, slot 100 and 2
                        // rows, group 0 has a top of 54 and a height of 262; later groups get no
                        // padding, so 2 rows give a top of 44 and a height of 252. Per-group
                        // heights, not running sums, go to initWithItemValueList.
                        for (int i = 0, n = cdf.getItemCount(); i < n; i++) {
                            int offset = (i == 0 ? after.paddingTop : 0)
                                    + GroupingResult.this.getHeaderHeight(after.defaultHeaderHeight, i, after.transitionProgress) + after.verticalGap;
                            GroupingResult.this.mTopHeightWithinGroup.add(offset);
                            offset += cdf.getItemValue(i) * (after.currentSlotHeight + after.verticalGap);
                            heightAccList.add(offset);
                        }
                        observer.initWithItemValueList(heightAccList);
                        return true;
                    }
                }
            }
        }
    }

    /**
     * One section of the timeline: the half-open range [mStartTime, mEndTime) of one time unit,
     * its names, its location text and how many items fall in it.
     */
    public static class GroupInfo implements Cloneable {
        private String mDetailedName = "";
        private String mBriefName = "";
        private String mLocationInfo = null;
        /**
         * Number of items mediaTimeGrouping counted into this group; updateGroupLocations uses it
         * as the length of the group's slice.
         */
        private int mChildCount = 0;

        public final long mStartTime;
        public final long mEndTime;

        /**
         * Sorts by descending count; the subtraction is exact for the non-negative counts built
         * here.
         */
        private static final Comparator<Map.Entry<String, Integer>> sLocationCountComparator =
                new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        return o2.getValue() - o1.getValue();
                    }
                };

        /**
         * Truncates the time to the start of its unit and ends the range one unit later.
         */
        private GroupInfo(TimeUnit condition, long time) {
            mStartTime = condition.truncate(time);
            mEndTime = condition.addOffset(mStartTime, 1);
        }

        /**
         * Shallow copy; every field is a string or a primitive.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            return "{ mDetailedName:" + this.mDetailedName
                    + ", mBriefName:" + this.mBriefName
                    + ", mLocationInfo:" + this.mLocationInfo
                    + ", time:[" + mStartTime + ", " + mEndTime + ")"
                    + ", mChildCount:" + this.mChildCount + '}';
        }

        private void updateDetailedName(TimeUnit condition) {
            this.mDetailedName = condition.format(mStartTime);
        }

        private boolean contains(long time) {
            return mStartTime <= time && time < mEndTime;
        }

        /**
         * Joins the names with the two highest counts using " & " and adds STRING_OTHERS when
         * there are more. For counts b 3, x 1, y 1 the text is b & x followed by & and the others
         * word; ties keep map order because the sort is stable. A null map clears the text and
         * returns false, and an empty map gives an empty string. Returns true only when the text
         * changed.
         */
        private boolean setLocationInfo(Map<String, Integer> locationInfoMap) {
            if (locationInfoMap == null) {
                mLocationInfo = null;
                return false;
            }

            List<Map.Entry<String, Integer>> orderedList = new LinkedList<>(locationInfoMap.entrySet());
            Collections.sort(orderedList, sLocationCountComparator);

            StringBuilder sb = new StringBuilder();
            int maxTagsCount = 2;
            for (int i = 0, n = Math.min(maxTagsCount, orderedList.size()); i < n; i++) {
                sb.append(orderedList.get(i).getKey());
                if (i != n - 1) {
                    sb.append(" & ");
                }
            }
            if (orderedList.size() > maxTagsCount) {
                sb.append(" & ").append(STRING_OTHERS);
            }

            String before = this.mLocationInfo;
            mLocationInfo = sb.toString();

            return !mLocationInfo.equals(before);
        }

        public String getLocationInfo() {
            return mLocationInfo;
        }

        public String getDetailedName() {
            return mDetailedName;
        }

        public String getBriefName() {
            return mBriefName;
        }
    }

    /**
     * Layout inputs for one height computation; equals and hashCode cover all six fields.
     */
    public static class GroupHeightCdfParam {
        private final int columnCount;
        private final int paddingTop;
        private final int verticalGap;
        private final int defaultHeaderHeight;
        private final int currentSlotHeight;
        private final float transitionProgress;
        public GroupHeightCdfParam(int columnCount,
                                   int padTop,
                                   int verticalGap,
                                   int defaultHeaderHeight,
                                   int currentSlotHeight,
                                   float transitionProgress) {
            this.columnCount = columnCount;
            this.paddingTop = padTop;
            this.verticalGap = verticalGap;
            this.defaultHeaderHeight = defaultHeaderHeight;
            this.currentSlotHeight = currentSlotHeight;
            this.transitionProgress = transitionProgress;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    columnCount,
                    paddingTop,
                    verticalGap,
                    defaultHeaderHeight,
                    currentSlotHeight,
                    transitionProgress);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GroupHeightCdfParam)) {
                return false;
            }
            GroupHeightCdfParam other = (GroupHeightCdfParam) o;
            return this.columnCount == other.columnCount
                    && this.paddingTop == other.paddingTop
                    && this.verticalGap == other.verticalGap
                    && this.defaultHeaderHeight == other.defaultHeaderHeight
                    && this.currentSlotHeight == other.currentSlotHeight
                    && this.transitionProgress == other.transitionProgress;
        }
    }

    /**
     * Listens for the location future; on completion it refreshes every group's location and
     * notifies the registered listener.
     */
    private class LocationInfoListener implements FutureListener<Boolean> {

        private MediaSet.SyncListener mLocationGroupingListener;

        @Override
        public void onFutureDone(Future<Boolean> future) {
            try {
                updateGroupLocations();
            } catch (IndexOutOfBoundsException e) {
                // Group counts may not match the current media items; ignored.
            }
            // The state passed on is 2 when the future produced null or false and 0 otherwise; the
            // future is read twice.
            if (mLocationGroupingListener != null) {
                int newState = future != null && (future.get() == null || !future.get()) ? 2 : 0;
                mLocationGroupingListener.onSyncDone(TimelineAlbum.this, newState);
            }
        }

    }
}
