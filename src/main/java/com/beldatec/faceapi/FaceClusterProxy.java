/*
 * Wraps a native face-clustering handle as a process-wide singleton and adds a sampled, windowed
 * mode for feature lists larger than a configured size. faceClusterEx either clusters the whole
 * list in one native call or hands it to faceClusterSample. That method clusters a window, trims
 * each resulting cluster to a sample, and re-clusters the sample with the next slice of unseen
 * faces until the window reaches the end of the list. Per-face cluster ids and quality scores from
 * the sampled path are cached in mGroupResults; the representative and quality getters read that
 * cache when it is filled and otherwise ask the native handle. When the sample alone fills a
 * window, faces still in group 0 are placed by pairwise comparison through a FaceVerify instance,
 * which must be set with setVerifyInstance or that step returns -1.
 */
package com.beldatec.faceapi;

import android.util.Log;

import com.beldatec.faceapi.model.IFaceFeatureInfo;
import com.beldatec.faceapi.model.ResultCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one native cluster handle in the inherited mCvFaceHandle and reads native status from the
 * inherited mResultCode array, so every call on the instance shares that state.
 */
public class FaceClusterProxy extends FaceHandleBase {

    private static final boolean DEBUG = false;
    /**
     * Singleton slot, filled by getInstance and cleared by releaseHandle.
     */
    private static FaceClusterProxy sFaceClusterProxy = null;
    private static final String TAG = "FaceClusterProxy";

    private FaceVerify mFaceVerify;
    /**
     * Largest list that faceClusterEx clusters in one native call; the sampled path also treats it
     * as the capacity each batch, sample plus new faces, must fit in.
     */
    private int mDefalutMaxClusterFaceSize = 10000;
    private int mMinSampleCount = 20;
    private int mMaxSampleCount = 100;

    /**
     * Per-face cache written only by the sampled and comparison paths: face index maps to a
     * single-entry map of cluster id to quality score. faceClusterEx sets it to null on the direct
     * path, which sends the getters back to the native handle.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Float>> mGroupResults = null;

    /**
     * Minimum FaceVerify.compareFeature score that runCompareFeatureMode needs before it joins a
     * group-0 face to its best match.
     */
    private float verifyThreshold =0.9f;

    /**
     * Creates the native handle at construction; instances come only from getInstance.
     */
    private FaceClusterProxy(String faceClusterInitInfo) {
        init(faceClusterInitInfo);
    }


    /**
     * Copies the map and each list, so the sampling steps can merge and trim groups without
     * changing the caller's lists; the Integer elements are immutable. The cast requires every
     * list to be an ArrayList, which holds for the lists built in faceClusterSample.
     */
    private ConcurrentHashMap<Integer, List<Integer>> cloneHashMapData(ConcurrentHashMap<Integer, List<Integer>> groups) {
        ConcurrentHashMap<Integer, List<Integer>> result = new ConcurrentHashMap<Integer, List<Integer>>();
        for (Integer key : groups.keySet()) {
            result.put(key, (List<Integer>) ((ArrayList<Integer>) groups.get(key)).clone());
        }
        return result;
    }

    /**
     * Clusters in rounds, writing each face's cluster id into groups_out and its id and score into
     * mGroupResults. Example with 25000 faces and a window of 10000: round one clusters faces 0 to
     * 9999; if the trimmed sample then holds 6000 faces, the window grows by 10000 minus 6000 =
     * 4000, so round two clusters those 6000 with faces 10000 to 13999, and so on until the window
     * end reaches the list size.
     */
    private int faceClusterSample(List<IFaceFeatureInfo> features, int[] groups_out) {
        int result = -1;
        // Local window end. Faces before it have been clustered, and it only grows from round to
        // round.
        int mDefalutMaxClusterFace = mDefalutMaxClusterFaceSize;
        int genuineSize = features.size();
        Log.d(TAG, "FaceCluster featureSize:" + genuineSize);
        // lastResult is the sample carried into the next round, cluster id to face indexes;
        // hadGroupedData collects every clustered face index under the id it received.
        ConcurrentHashMap<Integer, List<Integer>> lastResult = new ConcurrentHashMap<Integer, List<Integer>>();
        ConcurrentHashMap<Integer, List<Integer>> hadGroupedData = new ConcurrentHashMap<Integer, List<Integer>>();
        // A fresh cache replaces any earlier run, so the getters see only this run's results.
        mGroupResults = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Float>>();
        int previousPosition = 0;
        ConcurrentHashMap<Integer, Integer> oneMembersSample = null;
        while (true) {
            List<IFaceFeatureInfo> clusterSample = new ArrayList<IFaceFeatureInfo>();
            // Organization last Categorized face features
            if (previousPosition != 0) {
                // From the second round on, the sampled faces go first in the batch, in
                // lastResult's key order. oneMembersSample records where each group-0 face landed,
                // so its new id can be read back after clustering.
                oneMembersSample = new ConcurrentHashMap<Integer, Integer>();
                for (Integer id : lastResult.keySet()) {
                    for (int k = 0; k < lastResult.get(id).size(); k++) {
                        clusterSample.add(features.get(lastResult.get(id).get(k)));
                        if (id == 0) {
                            oneMembersSample.put(lastResult.get(id).get(k), clusterSample.size() - 1); //锁定小散群ID为0 的一个人分类结果，方便转移到散的ID 1里面
                        }
                    }
                }
            }
            // Add Uncategorized data
            for (int j = previousPosition; j < mDefalutMaxClusterFace; j++) {
                // Then the faces not yet seen, from the previous window end up to the new one.
                clusterSample.add(features.get(j));
            }
            int Length = clusterSample.size();
            int[] resultGrouped = new int[Length];
            // Reset group array
            int index = 0;
            // Preset ids walk lastResult in the same way as the batch above, so each position in
            // resultGrouped matches the same face in clusterSample; this relies on the two walks
            // giving the same order.
            for (Integer id : lastResult.keySet()) {
                for (int k = 0; k < lastResult.get(id).size(); k++) {
                    resultGrouped[index] = id;
                    index++;
                }
            }

            // New faces start from whatever id the caller placed in groups_out.
            for (int j = previousPosition; j < mDefalutMaxClusterFace; j++) {
                resultGrouped[index] = groups_out[j];
                index++;
            }

            System.currentTimeMillis();
            // One native call clusters the batch and rewrites resultGrouped in place; a failure
            // ends the whole run with the native code.
            result = faceCluste(clusterSample, resultGrouped);
            if (result != ResultCode.OK.getValue()) {
                Log.e(TAG, "faceClusterSample process fail code :" + result);
                return result;
            }
            // Scores come back in batch order, so quality_scores[i] belongs to clusterSample[i].
            float[] quality_scores = new float[Length];
            getBaseClusterQualityScore(quality_scores);  //获 取聚类结果的相似度分值

            /**
             * 重置标记，把 ID为0的[接近一个人] 照片同步到 散ID为1里面
             */
            if (oneMembersSample != null && oneMembersSample.size() > 0) {
                //清除hadGroupedData中ID为1的记录
                if (hadGroupedData.containsKey(1)) {
                    hadGroupedData.remove(1);
                }
                // Groups 0 and 1 are dropped from hadGroupedData because the sampling keeps every
                // former group-0 or group-1 face whole under id 0, and the loop below re-adds each
                // one under the id this round gave it.
                hadGroupedData.remove(0);
                for (Integer key : oneMembersSample.keySet()) {
                    // Writes each group-0 sample face's new id back to its place in the full list,
                    // together with its score.
                    groups_out[key] = resultGrouped[oneMembersSample.get(key)];
                    ConcurrentHashMap<Integer, Float> quality = new ConcurrentHashMap<Integer, Float>();
                    quality.put(groups_out[key], quality_scores[oneMembersSample.get(key)]);
                    mGroupResults.put(key, quality);
                    if (hadGroupedData.containsKey(resultGrouped[oneMembersSample.get(key)])) {
                        hadGroupedData.get(resultGrouped[oneMembersSample.get(key)]).add(key);
                    } else {
                        List<Integer> list = new ArrayList<Integer>();
                        list.add(key);
                        hadGroupedData.put(resultGrouped[oneMembersSample.get(key)], list);
                    }
                }
                oneMembersSample.clear();
                oneMembersSample = null;
            }
            // New faces sit after the sample in the batch, so their results start at the sample
            // size.
            int resultStart = getHashMapDataSize(lastResult);
            for (int k = previousPosition; k < mDefalutMaxClusterFace; k++) {
                groups_out[k] = resultGrouped[resultStart];
                //记录分值
                ConcurrentHashMap<Integer, Float> quality = new ConcurrentHashMap<Integer, Float>();
                quality.put(groups_out[k], quality_scores[resultStart]);
                mGroupResults.put(k, quality);
                resultStart++;
                if (hadGroupedData.containsKey(groups_out[k])) {
                    hadGroupedData.get(groups_out[k]).add(k);
                } else {
                    List<Integer> list = new ArrayList<Integer>();
                    list.add(k);
                    hadGroupedData.put(groups_out[k], list);
                }
            }


            // Stops once the window end reaches the list size; every face index has then been
            // written at least once.
            if (genuineSize == mDefalutMaxClusterFace) {
                lastResult.clear();
                hadGroupedData.clear();
                Log.d(TAG, "FaceCluster end");
                return result;
            }


            // Moves previousPosition to the end of the window just finished; the sum equals
            // mDefalutMaxClusterFace.
            previousPosition += mDefalutMaxClusterFace - previousPosition;

            int needClusterSize = genuineSize - previousPosition;

                    /**
                     * 计算下一次的预计抽样的分组信息
                     */
            ConcurrentHashMap<Integer, List<Integer>> oneClusterSample = getClusterSampleMethod(hadGroupedData, needClusterSize);
            // The sample is built from a copy of hadGroupedData, and maxSize is the room a window
            // has left after it. With no room, the rest is resolved by pairwise comparison over
            // the whole list instead of another clustering round; otherwise the window grows by
            // that room, capped at the faces left.
            int maxSize = getIncreClusterLength(oneClusterSample);
            if (maxSize <= 0) {
                Log.d(TAG, "runCompareFeatureMode");
                result = runCompareFeatureMode(features, groups_out);
                oneClusterSample.clear();
                hadGroupedData.clear();
                return result;
            } else if (maxSize >= needClusterSize) {
                mDefalutMaxClusterFace += needClusterSize;
            } else {
                mDefalutMaxClusterFace += maxSize;
            }
            // The trimmed sample becomes the head of the next batch.
            lastResult = oneClusterSample;
        }
    }

    //计算最佳抽样率， 注意: 最小间隔0.2， 最后集合为0不抽样，
    private float getBestSampleRate(ConcurrentHashMap<Integer, List<Integer>> lastResult, int needClusterSize) {
        // Finds the keep rate for ordinary groups so the kept faces leave room in a window. Groups
        // 0 and 2 are kept out of the trimming count, and group 2 is subtracted from the total
        // because the sampling steps remove it. The rate steps 0.8, 0.6, 0.4, 0.2, then 0.1, and
        // becomes 0 when even 0.1 leaves no room.
        int hadGroupSize = getHashMapDataSize(lastResult);
        //默认从 0.8比例加载起
        float rate = 0.8f;
        int overSampleCount = 0, group2Size = 0, group0Size = 0;
        int sampleCdt1;
        while (true) {
            overSampleCount = 0;
            for (Integer id : lastResult.keySet()) {
                List<Integer> oldGroup = lastResult.get(id);

                if ((id != 0 && id != 2) //小散群和粗品t_0不处理
                        ) {
                    // Faces dropped from this group at this rate; a rounding that would drop the
                    // whole group counts as 1. Example: 9000 faces at 0.8 drop round(9000 times
                    // 0.2) = 1800.
                    int overSampleSize = Math.round(oldGroup.size() * (1 - rate)) == oldGroup.size() ? 1
                            : Math.round(oldGroup.size() * (1 - rate));
                    overSampleCount += overSampleSize;
                } else {
                    if (id == 2) {
                        group2Size = oldGroup.size();
                    } else {
                        if (id == 0) {
                            group0Size = oldGroup.size();
                        }
                    }
                }
            }


            //满足抽样条件
            sampleCdt1 = mDefalutMaxClusterFaceSize - (hadGroupSize - overSampleCount - group2Size);
            // sampleCdt1 is the room left after keeping. Example: 10000 grouped faces, 1800
            // dropped and 500 in group 2, window 10000: 10000 minus 7700 = 2300, so 0.8 is used.
            // Zero or less steps the rate down.
            if (sampleCdt1 <= 0 && rate> 0.1f) {
               float temp = rate -0.2f;
                // 0.2 minus 0.2 gives exactly 0, which is replaced by 0.1 as the last try;
                // getFormatValue rounds away float drift such as 0.6000000x so the equality tests
                // against 0 and 0.1f keep matching.
                rate = temp ==0?0.1f:temp;
                rate = getFormatValue(rate);
            } else if (sampleCdt1 <= 0 && rate == 0.1f) {
                // Even 0.1 leaves no room, so 0 tells getClusterSampleMethod to keep at most two
                // faces per group.
                rate = 0f;
                break;
            } else if (sampleCdt1 > 0) {
                break;
            }

        }
        Log.d(TAG, "getBestClusterSampleMothodIndex hadGroupSize:" + hadGroupSize +
                " overSampleCount:" + overSampleCount + " unGroupSize:" + needClusterSize + " group2Size:" + group2Size + " group0Size:" + group0Size + " rate:" + rate + " sampleCdt1:" + (sampleCdt1) + " ");

        return rate;
    }


    private ConcurrentHashMap<Integer, List<Integer>> getClusterSampleMethod(ConcurrentHashMap<Integer, List<Integer>> lastResult
            , int needClusterSize) {
        // Works on a copy so hadGroupedData keeps its full lists for the write-back in the next
        // round; merging id 1 into 0 before rating makes former group-1 faces stay whole like
        // group 0.
        ConcurrentHashMap<Integer, List<Integer>> result = cloneHashMapData(lastResult);
        resetGroupId(result);
        float sampleRate = getBestSampleRate(result, needClusterSize);
        if (sampleRate != 0f) {
            useCommonClusterSample(result, sampleRate);
        } else {
            useExtremeClusterSample(result, 2);
        }
        return result;

    }


    /**
     * 保留小数点后面一位小数
     */
    private float getFormatValue(float num) {
        // The root locale fixes the decimal separator to a dot, which Float.valueOf needs to parse
        // the string; DecimalFormat rounds half-even by default.
        DecimalFormat decimalFormat = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));//格式化小数，不足的补零
        String format = decimalFormat.format(num);//返回的是String类型 ，或是是肯定是这种样式
        return Float.valueOf(format);
    }

    /**
     * Total faces across all groups; 0 for an empty map.
     */
    private int getHashMapDataSize(ConcurrentHashMap<Integer, List<Integer>> map) {
        int total = 0;

        for (Integer id : map.keySet()) {
            total += map.get(id).size();
        }

        return total;
    }


    /**
     * Room left in a window after the sample; zero or negative means the sample alone fills or
     * exceeds it.
     */
    private int getIncreClusterLength(ConcurrentHashMap<Integer, List<Integer>> unGrouping) {
        int size = getHashMapDataSize(unGrouping);
        int maxSize = mDefalutMaxClusterFaceSize - size;
        Log.d(TAG, "FaceCluster mDefalutMaxClusterFace:" + mDefalutMaxClusterFaceSize + " size:" + size + " incre size:" + maxSize);
        return maxSize;
    }

    /**
     * Lazily creates the single instance. faceClusterInitInfo is used only when no instance
     * exists, so later calls get the existing handle whatever they pass, until releaseHandle
     * clears it.
     */
    public static FaceClusterProxy getInstance(String faceClusterInitInfo) {
        if (sFaceClusterProxy == null) {
            sFaceClusterProxy = new FaceClusterProxy(faceClusterInitInfo);
        }
        return sFaceClusterProxy;
    }

    private void init(String faceClusterInitInfo) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateCluster(faceClusterInitInfo);
        Log.v(TAG, "FaceCreateCluster handle:" + mCvFaceHandle);
    }

    /**
     * True when any entry is 0; false for an empty array.
     */
    private boolean isNeedToCluster(int[] groups_out) {
        for (int i = 0; i < groups_out.length; i++) {
            if (groups_out[i] == 0) {
                return true;
            }
        }

        return false;
    }

    private void printInfo(ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Float>> groupInfo) {
        for (Integer key : groupInfo.keySet()) {
            for (Integer key2 : groupInfo.get(key).keySet()) {
                Log.d(TAG, "printInfo groupInfo.get(key:" + key + "+).get(key2:" + key2 + ")" + groupInfo.get(key).get(key2));
            }
        }
    }

    /**
     * Keeps the first maxCount elements and removes the rest through the iterator, trimming the
     * list in place; a maxCount of 0 or less empties it.
     */
    private void removeFeatures(Iterator<Integer> it, int maxCount) {
        int index = 0;
        while (it.hasNext()) {
            it.next();
            if (index >= maxCount) {
                it.remove();
            }
            index++;
        }
    }

    /**
     * Reset 分类信息， 把ID 为 1 的人脸分类，并入0里面
     */
    private ConcurrentHashMap<Integer, List<Integer>> resetGroupId(ConcurrentHashMap<Integer, List<Integer>> lastResult) {
        // Moves every face listed under id 1 into id 0, then drops key 1. ConcurrentHashMap
        // iterators tolerate the put of key 0 during the walk, so no
        // ConcurrentModificationException is raised.
        Iterator<Integer> iterator = lastResult.keySet().iterator();
        while (iterator.hasNext()) { //也可以使用for循环遍历吧
            Integer key = iterator.next();
            List<Integer> old = lastResult.get(key);
            if (key == 1) {
                Log.d(TAG, "resetGroupId key=1 size:" + old.size());
                if (lastResult.containsKey(0)) {
                    lastResult.get(0).addAll(old);
                } else {
                    lastResult.put(0, old);
                }
                iterator.remove();
            }
        }
        return lastResult;
    }

    /**
     * 把group 2形式，按cluster id 分类成groups[3] = [{1,1},{3,1}],    groups[2]=[{2,2}]
     */
    private ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> resetGroupInfo() {
        // Maps cluster id to a list of single-entry {face index: score} maps. It reads every
        // face index stored in mGroupResults.
        ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> groups = new ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>>();
        // Faces whose entry is null or empty are skipped; with the single-entry maps built in this
        // class each face lands in exactly one cluster list.
        for (Integer j : mGroupResults.keySet()) { //j face index
            ConcurrentHashMap<Integer, Float> quality = mGroupResults.get(j);
            if (mGroupResults.get(j) != null && mGroupResults.get(j).size() > 0) {
                for (Integer key : quality.keySet()) {  //cluster id
                    ConcurrentHashMap<Integer, Float> temp = new ConcurrentHashMap<Integer, Float>();
                    temp.put(j, quality.get(key));
                    if (groups.containsKey(key)) {
                        groups.get(key).add(temp);
                    } else {
                        List<ConcurrentHashMap<Integer, Float>> data = new ArrayList<ConcurrentHashMap<Integer, Float>>();
                        data.add(temp);
                        groups.put(key, data);
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Places each face in group 0 by comparing it with faces outside groups 0 and 2, writing
     * results into groupsInfo and mGroupResults. Returns -1 when no FaceVerify is set or when a
     * group-0 face is reached before any pair has been scored, and 0 otherwise.
     */
    private int runCompareFeatureMode(List<IFaceFeatureInfo> featureInfoList, int[] groupsInfo) {
        int result = -1;
        if(mFaceVerify != null) {
            // Highest id in use, so a cluster created below gets the next unused number.
            int maxClusterId = -1;
            for (int i = 0; i < groupsInfo.length; i++) {
                int id = groupsInfo[i];
                if (maxClusterId <= id) {
                    maxClusterId = id;
                }
            }
            float[] cluster_quality_scores = null;
            int maxValueIndex = -1;
            float maxScore = 0f;
            for (int j = 0; j < groupsInfo.length; j++) {
                if (groupsInfo[j] == 0) {
                    maxScore = 0f;
                    maxValueIndex = -1;
                    for (int k = 0; k < groupsInfo.length; k++) {
                        if (j != k && (groupsInfo[k] != 0 && groupsInfo[k] != 2)) {
                            // Clusters just the pair j, k on the shared native handle so face j's
                            // quality score can be read back at index 0.
                            int[] groupsInfo_out = new int[2];
                            cluster_quality_scores = new float[2];
                            ArrayList<IFaceFeatureInfo> aa = new ArrayList<IFaceFeatureInfo>();
                            aa.add(featureInfoList.get(j));
                            aa.add(featureInfoList.get(k));
                            faceCluste(aa, groupsInfo_out);
                            getBaseClusterQualityScore(cluster_quality_scores); //如果低于质量分,设置ID 为2,不参与，做为粗品必聚类

                            // A score under 0.2 for face j sets it to 2, records that score and
                            // stops checking further candidates for this face.
                            if (cluster_quality_scores[0] < 0.2f) {
                                groupsInfo[j] = 2;
                                ConcurrentHashMap<Integer, Float> quality = new ConcurrentHashMap<Integer, Float>();
                                quality.put(groupsInfo[j], cluster_quality_scores[0]);
                                mGroupResults.put(j, quality);
                                Log.i(TAG, "runCompareFeatureMode low quality face，index:" + j + ",group id set 2");
                                break;
                            }
                            if(mFaceVerify == null){
                                Log.e(TAG, "runCompareFeatureMode mFaceVerify == null");
                                return result;
                            }
                            // Ties go to the later candidate because of the >= test.
                            float compare = mFaceVerify.compareFeature(featureInfoList.get(j).getFeature(), featureInfoList.get(k).getFeature());
                            if (compare >= maxScore) {
                                maxScore = compare;
                                maxValueIndex = k;
                            }
                        }
                    }

                    // Example: maxClusterId 7 and a best match scoring 0.95 against a threshold of
                    // 0.9. If the match is in group 1, both faces move to new cluster 8 and the
                    // next new cluster would be 9; otherwise face j takes the match's id. Below
                    // the threshold face j goes to 1.
                    if (maxScore >= verifyThreshold) {
                        if (groupsInfo[maxValueIndex] == 1) {
                            maxClusterId = maxClusterId + 1;
                            groupsInfo[j] = maxClusterId;
                            groupsInfo[maxValueIndex] = maxClusterId;
                        } else {
                            groupsInfo[j] = groupsInfo[maxValueIndex];
                        }
                    } else {
                        groupsInfo[j] = 1;
                    }
                    // Records face j's new id with the score from the last pair scored.
                    if (cluster_quality_scores != null) {
                        ConcurrentHashMap<Integer, Float> quality = new ConcurrentHashMap<Integer, Float>();
                        quality.put(groupsInfo[j], cluster_quality_scores[0]);
                        mGroupResults.put(j, quality);
                    } else {
                        return result;
                    }
                }
            }
        }else {
            Log.e(TAG, "FaceClusterProxy FaceVerify is null");
            return result;
        }
    return 0;
}


    /**
     * Sorts in place by each map's score, highest first; with the single-entry maps from
     * resetGroupInfo the loops just read that one value.
     */
    private List<ConcurrentHashMap<Integer, Float>> sortResult(List<ConcurrentHashMap<Integer, Float>> list) {
        Collections.sort(list, new Comparator<ConcurrentHashMap<Integer, Float>>() {
            @Override
            public int compare(ConcurrentHashMap<Integer, Float> o1, ConcurrentHashMap<Integer, Float> o2) {
                float value1 = 0, value2 = 0;
                for (Integer id : o1.keySet()) {
                    value1 = o1.get(id);
                }
                for (Integer id : o2.keySet()) {
                    value2 = o2.get(id);
                }
                return value1 == value2 ? 0 : value1 < value2 ? 1 : -1;
            }
        });
        return list;
    }


    /**
     * Same as sortResult, but lowest score first.
     */
    private List<ConcurrentHashMap<Integer, Float>> sortResultByDown(List<ConcurrentHashMap<Integer, Float>> list) {
        Collections.sort(list, new Comparator<ConcurrentHashMap<Integer, Float>>() {
            @Override
            public int compare(ConcurrentHashMap<Integer, Float> o1, ConcurrentHashMap<Integer, Float> o2) {
                float value1 = 0, value2 = 0;
                for (Integer id : o1.keySet()) {
                    value1 = o1.get(id);
                }
                for (Integer id : o2.keySet()) {
                    value2 = o2.get(id);
                }
                return value1 == value2 ? 0 : value1 > value2 ? 1 : -1;
            }
        });
        return list;
    }


    /**
     * Keeps group 0 whole, removes group 2, and trims every other group to its first round(size
     * times rate) faces, at least one. Example: 9000 faces at 0.8 keep 7200, matching the 1800
     * dropped in getBestSampleRate.
     */
    private void useCommonClusterSample(ConcurrentHashMap<Integer, List<Integer>> lastResult, float rate) {
        Iterator<Integer> iterator = lastResult.keySet().iterator();
        while (iterator.hasNext()) {//也可以使用for循环遍历吧
            Integer id = iterator.next();
            if (id == 0) {
                continue;
            } else {
                if (id == 2) {
                    iterator.remove();
                    continue;
                }
            }

            List<Integer> sameGroup = lastResult.get(id);
            Iterator<Integer> it = sameGroup.iterator();
            int targetLength = Math.round(sameGroup.size() * rate);
            if (targetLength == 0) {
                targetLength = 1; //最小抽样时，群体留下至少1人
            }
            removeFeatures(it, targetLength);
        }
    }

    /**
     * Used when the rate is 0: group 0 stays whole, group 2 is removed and every other group keeps
     * its first groupMax faces.
     */
    private void useExtremeClusterSample(ConcurrentHashMap<Integer, List<Integer>> lastResult, int groupMax) {
        Iterator<Integer> iterator = lastResult.keySet().iterator();
        while (iterator.hasNext()) {//也可以使用for循环遍历吧
            Integer id = iterator.next();
            if (id == 0) {
                continue;
            } else {
                if (id == 2) {
                    iterator.remove();
                    continue;
                }
            }

            List<Integer> sameGroup = lastResult.get(id);
            Iterator<Integer> it = sameGroup.iterator();
            int targetLength = groupMax;
            if (sameGroup.size() > targetLength) {
                removeFeatures(it, targetLength);
            }
        }
    }

    /**
     * clear cluster data in jni
     */
    public void breakCluster() {
        FaceLibrary.breakCluster(mCvFaceHandle);
    }

    /**
     * Cluster face data; for large amounts of faces please use faceClusterEx();
     *
     * @param features      the features used for cluster
     * @param groups_in_out group init value on input, which should be correspond with features.
     *                      The algorithm will calculate out topic index for each face feature.
     * @return ResultCode value
     */
    public int faceCluste(List<IFaceFeatureInfo> features, int[] groups_in_out) {
        // Null input or mismatched lengths return -1 before any native work. Otherwise each
        // feature's bytes go into one array, and the native call writes ids into groups_in_out in
        // place and its status into mResultCode[0].
        if (groups_in_out == null || features == null || groups_in_out.length != features.size()) {
            Log.e(TAG, "group  Illegal param !!!");
            return -1;
        }
        byte[][] featureArray = new byte[features.size()][];
        for (int i = 0; i < features.size(); i++) {
            featureArray[i] = features.get(i).getFeature();
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle, featureArray, groups_in_out, mResultCode);
        return mResultCode[0];
    }

    /**
     * Cluster face data; for large amounts of faces please use faceClusterEx();
     *
     * @param features      the features used for cluster
     * @param groups_in_out group init value on input, which should be correspond with features.
     *                      The algorithm will calculate out topic index for each face feature.
     * @return ResultCode value
     */
    public int faceCluste(byte[][] features, int[] groups_in_out) {
        // Same contract as the list overload without the copy; the caller's arrays go straight to
        // native code.
        if (groups_in_out == null || features == null || groups_in_out.length != features.length) {
            Log.e(TAG, "group  Illegal param !!!");
            return -1;
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle, features, groups_in_out, mResultCode);
        return mResultCode[0];
    }

    /**
     * Cluster features; data larger than the max cluster size is clustered by sampling,
     * otherwise faceCluste() is called.
     *
     * @param features      the features used for cluster
     * @param groups_in_out group init value on input, which should be correspond with features.
     *                      The algorithm will calculate out topic index for each face feature.
     */
    public int faceClusterEx(List<IFaceFeatureInfo> features, int[] groups_in_out) {
        if (groups_in_out == null || features == null || groups_in_out.length != features.size()) {
            Log.e(TAG, "group  Illegal param !!!");
            return -1;
        }
        int result = -1;
        // At or under the window size one native call covers the list; the cache is dropped first
        // so the getters read native results, not those of an earlier sampled run.
        if (features.size() <= mDefalutMaxClusterFaceSize) {
            if (mGroupResults != null) {
                mGroupResults.clear();
                mGroupResults = null;
            }
            result = faceCluste(features, groups_in_out);
        } else {
            Log.d(TAG, "run faceClusterSample count:" + features.size());
            result = faceClusterSample(features, groups_in_out);
        }

        return result;
    }

    /**
     * Get clusters' quality scores from the native library
     *
     * @param quality_scores score array
     */
    public void getBaseClusterQualityScore(float[] quality_scores) {
        FaceLibrary.getClusterQualityScore(mCvFaceHandle, quality_scores, mResultCode);
        checkResultCode();
    }

    /**
     * Get the best face of one cluster
     *
     * @param clusterId cluster's id
     * @return the face index of the total face array
     */
    public int getBestCover(int clusterId) {
        // Delegates with top 1 and returns the single slot.
        int[] result = getBestCover(clusterId, 1);
        return result[0];
    }

    /**
     * Get the top best face of one cluster
     *
     * @param clusterId cluster's id
     * @param top       the number of best face the cluster
     * @return the array of face indexes which corespond to the total face array
     */
    public int[] getBestCover(int clusterId, int top) {
        // clusterId and top must be positive or null is returned; slots that find no face stay -1.
        if (top <= 0 || clusterId <= 0) {
            Log.e(TAG, "getBestCover  Illegal param !!!");
            return null;
        }
        int[] result = new int[top];
        for (int i = 0; i < result.length; i++) {
            result[i] = -1;
        }
        // After a sampled run the answer comes from the cached scores, otherwise from the native
        // handle.
        if (mGroupResults != null && mGroupResults.size() > 0) {
            ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> groups = resetGroupInfo();
            if (!groups.containsKey(clusterId)) {
                Log.e(TAG, "FaceCluserProxy getBestCover clusterId:" + clusterId + " is not exist");
                return result;
            }
            List<ConcurrentHashMap<Integer, Float>> listGroup = groups.get(clusterId);
            // Shrinks the result to the cluster size when it has fewer than top faces, so every
            // returned slot gets filled.
            if (listGroup.size() < top) {
                Log.w(TAG, "getBestCover The top parm is error,actually the max size is:" + listGroup.size() + ",reset size");
                result = new int[listGroup.size()];
                for (int j = 0; j < listGroup.size(); j++) {
                    result[j] = -1;
                }
            }
            // Highest score first, so slot 0 is the best face. Example: scores 0.7, 0.9, 0.8 for
            // faces 4, 5, 6 with top 2 give {5, 6}.
            sortResult(listGroup);
            for (int k = 0; k < listGroup.size(); k++) {
                if (k < top) {
                    for (Integer id : listGroup.get(k).keySet()) {
                        result[k] = id;
                    }
                }
            }
        } else {
            FaceLibrary.getRepresentative(mCvFaceHandle, clusterId, top, result, mResultCode);
            if (mResultCode[0] != 0) {
                Log.e(TAG, "getBestCover result code : " + mResultCode[0]);
            }
        }
        return result;
    }

    /**
     * Get clusters' quality scores
     *
     * @param quality_scores score array
     */
    public void getClusterQualityScore(float[] quality_scores) {
        if (quality_scores == null || quality_scores.length == 0) {
            Log.e(TAG, "FaceCluster getClusterQualityScore quality_scores array is invail");
            return;
        }
        if (mGroupResults != null && mGroupResults.size() > 0) {
            // Cache keys are face indexes, so position i of quality_scores receives face i's
            // score; the array must hold at least mGroupResults.size() entries.
            for (int i = 0; i < mGroupResults.size(); i++) {
                if (mGroupResults.get(i) != null && mGroupResults.size() > 0) {
                    for (Integer key : mGroupResults.get(i).keySet()) {
                        quality_scores[i] = mGroupResults.get(i).get(key);
                    }
                }
            }
        } else {
            FaceLibrary.getClusterQualityScore(mCvFaceHandle, quality_scores, mResultCode);
            checkResultCode();


        }
    }

    /**
     * Get the low quality of one cluster
     *
     * @param clusterId cluster's id
     * @param top       the number of worst face the cluster
     * @return the array of face indexes which corespond to the total face array
     */
    public int[] getNoneRepresentative(int clusterId, int top) {
        if (top <= 0 || clusterId <= 0) {
            Log.e(TAG, "getBestCover  Illegal param !!! clusterId:" + clusterId + " top:" + top);
            return null;
        }
        int[] result = new int[top];
        for (int i = 0; i < result.length; i++) {
            result[i] = -1;
        }
        // Same lookup as getBestCover, but with the lowest scores first so the weakest faces come
        // back.
        if (mGroupResults != null && mGroupResults.size() > 0) {
            ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> groups = resetGroupInfo();
            if (!groups.containsKey(clusterId)) {
                Log.e(TAG, "FaceCluserProxy getBestCover clusterId:" + clusterId + " is not exist");
                return result;
            }
            List<ConcurrentHashMap<Integer, Float>> listGroup = groups.get(clusterId);
            if (listGroup.size() < top) {
                Log.w(TAG, "getBestCover The top parm is error,actually the max size is:" + listGroup.size() + ",reset size");
                result = new int[listGroup.size()];
                for (int j = 0; j < listGroup.size(); j++) {
                    result[j] = -1;
                }
            }
            // Example: scores 0.7, 0.9, 0.8 for faces 4, 5, 6 with top 2 give {4, 6}.
            sortResultByDown(listGroup);
            for (int k = 0; k < listGroup.size(); k++) {
                if (k < top) {
                    for (Integer id : listGroup.get(k).keySet()) {
                        result[k] = id;
                    }
                }
            }
        } else {
            FaceLibrary.getNoneRepresentative(mCvFaceHandle, clusterId, top, result, mResultCode);
            if (mResultCode[0] != 0) {
                Log.e(TAG, "getBestCover result code : " + mResultCode[0]);
            }
        }
        return result;
    }

    @Override
    protected void releaseHandle() {
        // Destroys the native handle, drops the cache and clears the singleton, so the next
        // getInstance builds a new handle from its own init info.
        FaceLibrary.cvFaceDestroyCluster(mCvFaceHandle);
        if (mGroupResults != null) {
            mGroupResults.clear();
            mGroupResults = null;
        }
        sFaceClusterProxy = null;
    }

    /**
     * Set cluster affinity threshold
     *
     * @param affinity affinity threshold
     */
    public void setClusterAffinityThreshold(float affinity) {
        FaceLibrary.setClusterAffinityThreshold(mCvFaceHandle, affinity, mResultCode);
        checkResultCode();
    }

    /**
     * Set cluster good pic threshold
     *
     * @param good_pic good pic threshold
     */
    public void setClusterGoodPicThreshold(float good_pic) {
        FaceLibrary.setClusterGoodPicThreshold(mCvFaceHandle, good_pic, mResultCode);
        checkResultCode();
    }

    /**
     * Small group less than min_group_size, will be treated as passerby
     *
     * @param min_group_size min group size
     */
    public void setClusterPasserByThreshold(int min_group_size) {
        FaceLibrary.setClusterPasserByThreshold(mCvFaceHandle, min_group_size, mResultCode);
        checkResultCode();
    }

    /**
     * Set cluster quality threshold
     *
     * @param quality quality threshold
     */
    public void setClusterQualityThreshold(float quality) {
        FaceLibrary.setClusterQualityThreshold(mCvFaceHandle, quality, mResultCode);
        checkResultCode();
    }

    /**
     * Read only by runCompareFeatureMode, so it affects the next sampled run that reaches pairwise
     * comparison.
     */
    public void setCompareThreshold(float threshold) {
        verifyThreshold = threshold;
    }

    /**
     * Changes the window size used by faceClusterEx and the sampling rounds from the next call on.
     */
    public void setFaceClusterParameter(int defalutMaxClusterFace, int minSampleCount, int maxSampleCount) {
        mDefalutMaxClusterFaceSize = defalutMaxClusterFace;
        mMinSampleCount = minSampleCount;
        mMaxSampleCount = maxSampleCount;
        Log.d(TAG, "mDefalutMaxClusterFace:" + mDefalutMaxClusterFaceSize + " mMinSampleCount:" + mMinSampleCount + " mMaxSampleCount:" + mMaxSampleCount);
    }

    /**
     * Needed by runCompareFeatureMode; without it that step returns -1.
     */
    public void setVerifyInstance(FaceVerify faceVerify) {
        mFaceVerify = faceVerify;
    }

    /**
     * Load face age thresholds
     *
     * @param face_age_threshold ages use for quality scores
     */
    public void loadFaceAgesThreshold(int[] face_age_threshold) {
        FaceLibrary.loadFaceAgeThreshold(mCvFaceHandle, face_age_threshold, mResultCode);
        checkResultCode();
    }

    public void loadQualityThreshold(float[] quality_threshold) {
        FaceLibrary.loadQualityThreshold(mCvFaceHandle, quality_threshold, mResultCode);
        checkResultCode();
    }
}
