/*
 * Wraps a native face-clustering handle as one shared instance and extends it to feature lists
 * larger than one native run can take. faceClusterEx sends small lists straight to faceCluster.
 * Larger lists go through faceClusterSample, which clusters fixed-size windows and carries a
 * sample of each earlier group into the next window so labels stay consistent. When the samples
 * alone fill a window, it falls back to pairwise comparison through a FaceVerify instance. Group
 * ids and quality scores from the sampled path are cached in mGroupResults, and getBestCover,
 * getNoneRepresentative and getClusterQualityScore answer from that cache when it is non-empty and
 * from the native handle otherwise. Groups 0, 1 and 2 get special handling: 0 marks faces still to
 * place, 1 is folded into 0 before sampling, and 2 (low quality) is dropped from samples.
 */
package com.sensetime.faceapi;

import android.os.Build;
import android.util.Log;

import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.ResultCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class FaceClusterProxy extends FaceHandleBase{
    private static final String TAG = "FaceCluster";
    /**
     * True only on eng and userdebug builds; it gates the per-item logging below, which on large
     * inputs writes one log line per face.
     */
    private static final boolean DEBUG = Build.TYPE.equals("eng")|| Build.TYPE.equals("userdebug");
    /**
     * Shared instance; the config passed to getInstance is used only while this is null, and
     * releaseHandle sets it back to null.
     */
    private static FaceClusterProxy sFaceClusterProxy = null;
    /**
     * Set by breakCluster, possibly from another thread, and read by faceClusterSample after each
     * window; volatile so that read sees the write. getInstance, faceClusterSample and
     * releaseHandle clear it.
     */
    private static volatile boolean isBreakCluster = false;
    /**
     * Needed only by runCompareFeatureMode, which returns -1 while this is null; set through
     * setVerifyInstance.
     */
    private FaceVerify mFaceVerify;
    /**
     * Largest number of features handed to one native cluster call. faceClusterEx uses it as the
     * cut-over to sampled clustering, and faceClusterSample uses it as the window size and as the
     * room left for samples.
     */
    private int mDefaultMaxClusterFaceSize = 8000;//最大聚类阈值
    private int mMinSampleCount = 10;//采样中人脸最小身份个数
    private int mMaxSampleCount = 100;//采样中人脸最大身份个数
    /**
     * Cache filled by the sampled path: feature index in the caller's list maps to a one-entry map
     * of group id to quality score. While it is non-null and non-empty, the cover and
     * quality-score queries answer from it instead of the native handle.
     */
    private ConcurrentHashMap<Integer,ConcurrentHashMap<Integer, Float>> mGroupResults = null;
    /**
     * 同一性阈值(0到1之间)
     */
    private float verifyThreshold = 0.9f;

    /**
     * Private, so instances come only from getInstance, which creates one when none is held.
     */
    private FaceClusterProxy(String config) {
        init(config);
    }

    /**
     * Later calls return the existing instance and ignore config. Every call also clears a pending
     * break request, so a break issued before this call does not stop the next run.
     */
    public static FaceClusterProxy getInstance(String config) {
        if (sFaceClusterProxy == null) {
            sFaceClusterProxy = new FaceClusterProxy(config);
        }
        //每次获取识别代理类时，都重置中断聚类标志
        isBreakCluster = false;
        return sFaceClusterProxy;
    }

    private void init(String config) {
        // The handle field comes from FaceHandleBase and is passed to every native call in this
        // class; releaseHandle destroys it.
        mCvFaceHandle = FaceLibrary.cvFaceCreateCluster(config);
        Log.d(TAG, "FaceCreateCluster handle:" + mCvFaceHandle);
    }

    /**
     * 设置同一性阈值（默认0.9）
     * @param compareThreshold
     */
    public void setCompareThreshold(float compareThreshold){
        // Read only by runCompareFeatureMode, where a best pairwise score at or above it joins two
        // faces; no range check is made here.
        verifyThreshold = compareThreshold;
    }

    /**
     * 人脸聚类参数
     * @param defaultMaxClusterFace 最大聚类阈值
     * @param minSampleCount 采样中人脸最小身份个数参数
     * @param maxSampleCount 采样中人脸最大身份个数参数
     */
    public void setFaceClusterParameter(int defaultMaxClusterFace, int minSampleCount, int maxSampleCount){
        // Stored without checks and read on the next faceClusterEx call.
        // mDefaultMaxClusterFaceSize changes both the direct/sampled cut-over and the window size.
        mDefaultMaxClusterFaceSize = defaultMaxClusterFace;
        mMinSampleCount = minSampleCount;
        mMaxSampleCount = maxSampleCount;
        Log.d(TAG, "mDefaultMaxClusterFace: " + mDefaultMaxClusterFaceSize + ", mMinSampleCount: " + mMinSampleCount + ", mMaxSampleCount: " + mMaxSampleCount);
    }

    /**
     * groupId is in-out and must have one slot per feature; on return it holds each feature's
     * group id. Returns -1 for null or mismatched arguments, otherwise the status of the
     * clustering path taken.
     */
    public int faceClusterEx(List<IFaceFeatureInfo>faceFeatureInfos, int[] groupId) {
        if (groupId == null || faceFeatureInfos == null
                || groupId.length != faceFeatureInfos.size()) {
            Log.e(TAG, "group illegal param !!!");
            return -1;
        }
        int ret = -1;
        //加此条件，聚类停止之后，清空中转结果
        if(faceFeatureInfos.size() <= mDefaultMaxClusterFaceSize) {
            if(mGroupResults != null){
                mGroupResults.clear();
                mGroupResults = null;
            }
            ret = faceCluster(faceFeatureInfos, groupId);
        } else {
            Log.d(TAG, "run faceClusterSample count:" + faceFeatureInfos.size());
            // Above the limit, for example 20000 features with the default 8000, the list is
            // clustered in windows, with samples of earlier groups carried along.
            ret = faceClusterSample(faceFeatureInfos, groupId);
        }
        return ret;
    }

    /**
     * Clusters the list in windows of at most mDefaultMaxClusterFaceSize entries. Each round sends
     * a sample of earlier groups plus the next unclustered slice to faceCluster, copies the new
     * labels back into baseGroup, and records them in clusterList and mGroupResults before
     * resampling. It stops after the last slice, on a break request or on a native error. It
     * switches to runCompareFeatureMode when the samples alone fill a window.
     */
    private int faceClusterSample(List<IFaceFeatureInfo> listFaceFeatureInfo, int[] baseGroup){
        int endIndex = mDefaultMaxClusterFaceSize;//单次聚类阈值
        int beginIndex = 0;//本次遍历特征起始索引
        int clusteredSize = 0;//已完成聚类的人脸特征数
        int featureSize = listFaceFeatureInfo.size();//总特征个数
        Log.d(TAG, "FaceCluster featureSize:" + featureSize);
        ConcurrentHashMap<Integer,List<Integer>> clusterSamples = new ConcurrentHashMap<>();//由采样算法得到的每个组中组员下标列表
        ConcurrentHashMap<Integer,List<Integer>> clusterList = new ConcurrentHashMap<>();//所有组与对应组员下标的列表
        // Replaced on every sampled run, so group ids and scores from an earlier run never mix
        // with this one.
        mGroupResults = new ConcurrentHashMap<>();//转存数据
        ConcurrentHashMap<Integer,Integer>sampleFeatureNewIndex = null;//采样结果中特征向量容器中下标和中转数组中下标的对应关系
        float[]qualityScore;
        float[]qualityScoreTemp;
        int ret;
        int[]baseGroupTemp;
        while (true){
            if(DEBUG){
                Log.d(TAG, "faceClusterSample clusteredSize:" + clusteredSize + " endIndex:" + endIndex + " beginIndex:" + beginIndex);
            }
            // Rebuilt every round in a fixed layout: all sampled features first, grouped by sample
            // key, then the slice beginIndex to endIndex.
            List<IFaceFeatureInfo> lists = new ArrayList<>();

            // The first round has no samples yet, so it clusters only the first
            // mDefaultMaxClusterFaceSize features.
            if (beginIndex != 0) {
                sampleFeatureNewIndex = new ConcurrentHashMap<>();
                // This key walk and the one filling baseGroupTemp below must visit keys in the
                // same order over the unchanged map, so entry k of lists and baseGroupTemp[k]
                // describe the same feature.
                for (Integer key : clusterSamples.keySet()) {
                    for (int i = 0; i < clusterSamples.get(key).size(); i++) {
                        lists.add(listFaceFeatureInfo.get(clusterSamples.get(key).get(i)));//获取采样结果
                        if(key == 0){//如果采样组件身份，记录此特征在特征集合中的下标 和 此特征在转存数组中的下标
                            // Only group-0 samples are mapped back; samples of other groups serve
                            // as anchors, and their labels in baseGroup are not rewritten.
                            sampleFeatureNewIndex.put(clusterSamples.get(key).get(i), lists.size()-1);
                        }
                    }
                }
                if(DEBUG){
                    Log.d(TAG, "faceClusterSample insert sample features count:" + lists.size());
                }
            }

            for(int i = beginIndex; i< endIndex; i++){
                lists.add(listFaceFeatureInfo.get(i));//获取非采样结果
            }

            // Example: with 3000 sampled features and a slice of 5000, slots 0-2999 hold each
            // sample's current group key and slots 3000-7999 hold the caller's input labels for
            // the slice.
            baseGroupTemp = new int[lists.size()];
            int index = 0;
            for (Integer key : clusterSamples.keySet()) {
                for (int i = 0; i < clusterSamples.get(key).size(); i++) {
                    baseGroupTemp[index] = key;//填充baseGroupTemp采样部分下标
                    index++;
                }
            }
            for (int i = beginIndex; i < endIndex; i++) {
                baseGroupTemp[index] = baseGroup[i];//填充baseGroupTemp未聚类部分下标
                index++;
            }

            if(DEBUG){
                for (int k = 0; k < baseGroupTemp.length; k++) {
                    Log.d(TAG, "faceClusterSample before cluster baseGroupTemp[" + k + "]:" + baseGroupTemp[k]);
                }
            }
            // One quality value per entry of lists, in the same order, loaded into the handle
            // before clustering.
            qualityScoreTemp = new float[lists.size()];
            for (int k = 0; k < lists.size(); k++) {
                qualityScoreTemp[k] = lists.get(k).getQuality();
            }
            loadQualityThreshold(qualityScoreTemp);

            long start = System.currentTimeMillis();
            // The native call rewrites baseGroupTemp in place with this round's group ids;
            // everything below reads labels from it by position.
            ret = faceCluster(lists, baseGroupTemp);
            if(DEBUG){
                Log.d(TAG, "faceClusterSample cluster count:" + baseGroupTemp.length + " cost time:" + (System.currentTimeMillis() - start) + "ms");
            }
            // Checked before the error test, so an interrupted run returns the interrupted call's
            // status; baseGroup keeps only labels from rounds that completed.
            if (isBreakCluster) {
                isBreakCluster = false;
                Log.e(TAG, "faceClusterSample process break :" + ret);
                return ret;
            }
            if (ret != ResultCode.OK.getValue()) {
                Log.e(TAG, "faceClusterSample process fail code :" + ret);
                return ret;
            }

            //****************************此部分为赋值部分 BEGIN***********************************
            //赋值本次聚类结果的组质量评分
            qualityScore = new float[baseGroupTemp.length];
            // Scores for this round, one per entry of lists, read before any further native call
            // can replace them.
            getBaseClusterQualityScore(qualityScore);
            // Non-null only from the second round on, and only when group 0 had samples.
            if (sampleFeatureNewIndex != null && sampleFeatureNewIndex.size() > 0) {
                // Old group 0 and group 1 membership is dropped because those members were
                // resampled as group 0 and get their new labels just below.
                if (clusterList.containsKey(1)) {
                    clusterList.remove(1);//删除1组
                }
                if (clusterList.containsKey(0)) {
                    clusterList.remove(0);
                }
                for (int key : sampleFeatureNewIndex.keySet()) {
                    // key is the feature's index in the full list; the mapped value is its
                    // position in this round's arrays.
                    baseGroup[key] = baseGroupTemp[sampleFeatureNewIndex.get(key)];//填充采样部分组的身份信息
                    ConcurrentHashMap<Integer, Float> sampleResult = new ConcurrentHashMap<>();
                    sampleResult.put(baseGroup[key], qualityScore[sampleFeatureNewIndex.get(key)]);
                    mGroupResults.put(key, sampleResult);
                    if (clusterList.containsKey(baseGroupTemp[sampleFeatureNewIndex.get(key)])) {
                        clusterList.get(baseGroupTemp[sampleFeatureNewIndex.get(key)]).add(key);
                    } else {
                        List<Integer> sampleIndex = new ArrayList<>();
                        sampleIndex.add(key);
                        clusterList.put(baseGroupTemp[sampleFeatureNewIndex.get(key)], sampleIndex);
                    }
                }
                sampleFeatureNewIndex.clear();
                sampleFeatureNewIndex = null;
            }
            // Number of sampled entries at the front of lists, which is where the slice's labels
            // start in baseGroupTemp. For example, 3000 samples put the label for feature
            // beginIndex at baseGroupTemp[3000].
            int sampleGroupSize = getHashMapDataSize(clusterSamples);
            for (int i = beginIndex; i < endIndex; i++) {
                baseGroup[i] = baseGroupTemp[sampleGroupSize];//填充baseGroup未聚类部分组的身份信息
                ConcurrentHashMap<Integer, Float> groupResult = new ConcurrentHashMap<>();
                groupResult.put(baseGroup[i], qualityScore[sampleGroupSize]);
                mGroupResults.put(i, groupResult);
                sampleGroupSize++;
                if (clusterList.containsKey(baseGroup[i])) {
                    clusterList.get(baseGroup[i]).add(i);
                } else {
                    List<Integer> tempIndex = new ArrayList<>();
                    tempIndex.add(i);
                    clusterList.put(baseGroup[i], tempIndex);
                }
            }
            //****************************此部分为赋值部分 END***********************************

            if(DEBUG){
                for (int i = 0; i<baseGroup.length; i++) {
                    Log.d(TAG, "faceClusterSample baseGroup["+i+"] :"+baseGroup[i]);
                }
                for(Integer key : clusterList.keySet()) {
                    Log.d(TAG, "clusterList.get(key:" + key + "）size:" + clusterList.get(key).size());
                }
            }

            // The last slice reached the end of the list, so every feature has a label.
            if((featureSize == endIndex)){
                clusterSamples.clear();
                clusterList.clear();
                Log.d(TAG, "FaceCluster end");
                return ret;
            }

            clusteredSize = clusteredSize + (endIndex - beginIndex);//更新已完成聚类的人脸特征数
            int unGroupSize = featureSize - clusteredSize;//未聚类人脸特征数
            // Sampling works on a copy, so clusterList keeps every member of every group for the
            // next round's bookkeeping.
            clusterSamples = getClusterSampleMethod(clusterList, unGroupSize);//获取采样结果
            int increasingSize = getIncreClusterLength(clusterSamples);//计算还需聚多少个特征
            // The samples alone use up the whole window and leave no room for new features. Every
            // feature labelled 0 in baseGroup is instead placed through pairwise comparison.
            if(increasingSize <= 0){
                Log.d(TAG, "runCompareFeatureMode");
                ret = runCompareFeatureMode(listFaceFeatureInfo, baseGroup);
                clusterSamples.clear();
                clusterList.clear();
                return ret;
            } else {
                // Example: 20000 features, window 8000, 3000 samples give increasingSize 5000 and
                // unGroupSize 12000, so the next slice is 8000 to 13000. Once unGroupSize is no
                // larger than increasingSize, the slice ends at featureSize.
                if(increasingSize >= unGroupSize){
                    beginIndex = endIndex;//更新采样结果起始索引
                    endIndex += unGroupSize;//更新非采样特征的结束索引
                } else {
                    beginIndex = endIndex;//更新采样结果起始索引
                    endIndex += increasingSize;//更新非采样特征的结束索引
                }
            }
        }
    }

    /**
     * Places every feature labelled 0 by its best FaceVerify match among features outside groups 0
     * and 2. If any pair-cluster quality for the face falls below 0.2, it goes to group 2. A best
     * score at or above verifyThreshold joins the match's group, or opens a new group with the
     * match when the match is in group 1; otherwise the face goes to group 1. Labels change in
     * place, so later faces can match faces placed earlier in the same pass.
     */
    private int runCompareFeatureMode(List<IFaceFeatureInfo> lists, int[] baseGroup) {
        if (mFaceVerify == null) {
            Log.e(TAG, "FaceClusterProxy FaceVerify is null");
            return -1;
        }
        // Highest label in use; new groups are numbered from one above it, so labels up to 57 make
        // the first new group 58.
        int maxGroupId = -1;
        for (int i = 0; i<baseGroup.length; i++) {
            if (maxGroupId <= baseGroup[i]) {
                maxGroupId = baseGroup[i];
            }
        }
        float[] qualityScoreTemp = null;
        for (int index = 0; index < baseGroup.length; index++) {
            if(baseGroup[index] == 0){
                qualityScoreTemp = null;
                int maxIndex = -1;//记录最大相似度对应的特征下标
                float maxScore = 0.0f;//记录最大相似度评分
                for (int i = 0; i < baseGroup.length; i++) {
                    // Candidates are every other face not in group 0 or 2, which means group 1 and
                    // all regular groups.
                    if((index != i) && (baseGroup[i]!= 0) && (baseGroup[i]!= 2)){
                        int[] baseGroupTemp = new int[2];
                        qualityScoreTemp = new float[2];
                        List<IFaceFeatureInfo> listArray = new ArrayList<>();
                        listArray.add(lists.get(index));
                        listArray.add(lists.get(i));
                        // The pair is clustered on the native handle only to read its quality
                        // scores; the pair's labels are discarded.
                        faceCluster(listArray, baseGroupTemp);
                        getBaseClusterQualityScore(qualityScoreTemp);
                        if (qualityScoreTemp[0] < 0.2f) {//质量评分小于0.2，认为脏图
                            baseGroup[index] = 2;
                            ConcurrentHashMap<Integer, Float> groupResult = new ConcurrentHashMap<>();
                            groupResult.put(baseGroup[index], qualityScoreTemp[0]);
                            mGroupResults.put(index, groupResult);
                            Log.i(TAG,"runCompareFeatureMode low quality face，index: " + index + ", group id set 2");
                            break;
                        }
                        if (mFaceVerify == null) {
                            Log.e(TAG, "runCompareFeatureMode mFaceVerify == null");
                            return -1;
                        }
                        float score = mFaceVerify.compareFeature(lists.get(index).getFeature(), lists.get(i).getFeature());
                        // With >= and maxScore starting at 0, a later candidate wins a tie, and
                        // any non-negative score sets maxIndex.
                        if(score >= maxScore){//更新最大相似度对应的特征下标及记录最大相似度评分
                            maxScore = score;
                            maxIndex = i;
                        }
                    }
                }
                if (baseGroup[index] == 2) {
                    continue;
                }
                if(maxScore >= verifyThreshold){//最大相似分大于等于同一性阈值认为是同一人
                    // A match in group 1 gets a fresh label shared with this face, rather than
                    // pulling this face into group 1.
                    if (baseGroup[maxIndex] == 1) {
                        maxGroupId = maxGroupId + 1;
                        baseGroup[index] = maxGroupId;
                        baseGroup[maxIndex] = maxGroupId;
                    } else {
                        baseGroup[index] = baseGroup[maxIndex];
                    }
                } else {//最大相似分小于同一性阈值认为是不是同一人，设置filter组
                    baseGroup[index] = 1;
                }
                // Null only when no candidate was found; such a face gets no cache entry.
                if (qualityScoreTemp == null) {
                    continue;
                }
                // The stored score is the one from the last pair clustered for this face, not
                // necessarily the pair with the best match.
                ConcurrentHashMap<Integer, Float> groupResult = new ConcurrentHashMap<>();
                groupResult.put(baseGroup[index], qualityScoreTemp[0]);
                if(DEBUG && (baseGroup[index] != 1)){
                    Log.d(TAG, "runCompareFeatureMode baseGroup[" + index + "]: " + baseGroup[index] + ", qualityScoreTemp[0]: " + qualityScoreTemp[0] + ", maxScore: " + maxScore);
                }
                mGroupResults.put(index, groupResult);
            }
        }

        return 0;
    }

    /**
     * Must be called before a sampled run that reaches runCompareFeatureMode, or that run returns
     * -1.
     */
    public void setVerifyInstance(FaceVerify mFaceVerify) {
        this.mFaceVerify = mFaceVerify;
    }

    /**
     * false:判断baseGroup中不包含0组
     * true:判断baseGroup中包含0组
     * @param baseGroup
     * @return
     */
    private boolean isNeedToCluster(int[] baseGroup) {
        boolean cluster = false;
        for (int i = 0; i < baseGroup.length; i++) {
            if (baseGroup[i] == 0) {
                cluster = true;
                break;
            }
        }
        return cluster;
    }

    /**
     * 深拷贝：clusterList（原始数据（总组最大人脸数量））
     * @param clusterList
     * @return
     */
    private ConcurrentHashMap<Integer,List<Integer>> cloneHashMapData(ConcurrentHashMap<Integer, List<Integer>> clusterList){
        // ArrayList.clone copies the list but shares its Integer elements, so removals during
        // sampling leave clusterList untouched. Every value must be an ArrayList, as all lists
        // built in this class are.
        ConcurrentHashMap<Integer, List<Integer>> clone = new ConcurrentHashMap<>();
        for(int key : clusterList.keySet()){
            clone.put(key, (List<Integer>)((ArrayList<Integer>)clusterList.get(key)).clone());
        }
        return clone;
    }

    /**
     * 获得总组长度（获得总组最大人脸数量）
     * @param clusterList
     * @return
     */
    private int getHashMapDataSize(ConcurrentHashMap<Integer, List<Integer>> clusterList){
        // Total members across all groups; 0 for an empty map.
        int size = 0;
        for(int key : clusterList.keySet()){
            size = size + clusterList.get(key).size();
        }
        return size;
    }

    /**
     * 获得增量组长度
     * @param clusterList   拷贝数据
     * @return
     */
    private int getIncreClusterLength(ConcurrentHashMap<Integer, List<Integer>> clusterList){
        int size = getHashMapDataSize(clusterList);
        // May be zero or negative when the samples already fill the window, which sends
        // faceClusterSample to pairwise comparison.
        int increasingLength = mDefaultMaxClusterFaceSize - size;//计算还需聚类的人脸数
        Log.d(TAG, "FaceCluster mDefaultMaxClusterFace: " + mDefaultMaxClusterFaceSize + ", size: " + size + ", increasing size: " + increasingLength);
        return increasingLength;
    }
    /**
     * Builds the carried sample for the next window from a copy of clusterList. Group 1 is folded
     * into group 0, and a keep-rate is picked so the sample fits under mDefaultMaxClusterFaceSize.
     * Each regular group is then trimmed, while group 0 is kept whole and group 2 dropped; if no
     * rate fits, regular groups keep two members each.
     */
    private ConcurrentHashMap<Integer,List<Integer>> getClusterSampleMethod(ConcurrentHashMap<Integer, List<Integer>> clusterList, int unGroupSize){
        ConcurrentHashMap<Integer, List<Integer>> clone = cloneHashMapData(clusterList);
        clone = resetGroupId(clone);
        float rate = getBestSampleRate(clone, unGroupSize);
        if(rate != 0){
            useCommonClusterSample(clone, rate);
        } else {
            useExtremeClusterSample(clone, 2);
        }
        if(DEBUG){
            for (int i : clone.keySet()) {
                Log.d(TAG, "getClusterSampleMethod after use sample key: " + i + ", size: " + clone.get(i).size());
            }
            int clonelength = getHashMapDataSize(clone);
            Log.d(TAG, "getClusterSampleMethod after use sample, clone remind length: " + clonelength);
        }
        return clone;
    }

    /**
     * 将1组员工身份入0组员工身份
     * @param clusterList 原始组员工信息
     * @return
     */
    private ConcurrentHashMap<Integer, List<Integer>> resetGroupId(ConcurrentHashMap<Integer, List<Integer>> clusterList){
        List<Integer> list;
        // Removing through the key-set iterator and adding key 0 while iterating are both allowed
        // on a ConcurrentHashMap without a ConcurrentModificationException. Only the copy from
        // getClusterSampleMethod is passed here.
        Iterator ite = clusterList.keySet().iterator();
        while(ite.hasNext()){
            int key = (int)ite.next();
            list = clusterList.get(key);
            if(key == 1){
                Log.d(TAG, "resetGroupId key = 1 size: " + list.size());
                if(clusterList.containsKey(0)){
                    clusterList.get(0).addAll(list);
                } else {
                    clusterList.put(0, list);
                }
                ite.remove();
            }
        }
        return clusterList;
    }

    private float getFormatValue(float value){
        // Rounds to one decimal. The US symbols make format write a dot, which Float.valueOf
        // needs, under any default locale, so repeated subtraction stays on the values 0.6, 0.4,
        // 0.2 and 0.1 that the exact == tests in getBestSampleRate rely on.
        DecimalFormat fnum = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String dd = fnum.format(value);//返回的是String类型
        return Float.valueOf(dd);
    }
    /**
     * 随着遗留身份的增多，应设定最佳的采样方法
     * @param clusterList 采样前的各组数据
     * @param unGroupSize 未参与聚类的人脸数
     * @return 采样超参数
     *      0：无采样策略（使用极端采样：每组仅保留两个采样数据）
     *      0.1-0.8：采样率（每组保留约 rate*100% 的数据）
     */
    private float getBestSampleRate(ConcurrentHashMap<Integer, List<Integer>> clusterList, int unGroupSize){
        // Tried in the order 0.8, 0.6, 0.4, 0.2, 0.1; if even 0.1 leaves no room, 0 is returned
        // and the caller keeps two members per group.
        float rate = 0.8f;
        int hadGroupSize = getHashMapDataSize(clusterList);
        int group2Size = 0;
        int group0Size = 0;
        int sampleCdt1 = 0;
        int overSampleCount = 0;
        while (true) {
            overSampleCount = 0;
            for (int index : clusterList.keySet()) {
                List<Integer> list = clusterList.get(index);
                if(index == 0 || index == 2){
                    if(index == 2){//2组
                        group2Size = list.size();
                    } else if(index == 0){//0组
                        group0Size = list.size();
                    }
                    continue;
                }
                // Estimated members dropped from this group at this rate; when rounding would drop
                // the whole group, it counts 1 instead. Example: a group of 10 at rate 0.8 counts
                // round(2.0) = 2.
                int i = Math.round(list.size() * (1 - rate)) == list.size() ? 1:Math.round(list.size() * (1 - rate));
                overSampleCount = overSampleCount + i;
                if(DEBUG){
                    Log.d(TAG, "getBestSampleRate overSampleCount: " + overSampleCount + ", key: " + index + ", rate: " + rate + ", list.size(): " + list.size() + ", Math.round(list.size() * (1.0f - rate: " + rate + "): " + (Math.round(list.size() * (1 - rate)) == list.size() ? 1:Math.round(list.size() * (1 - rate))));
                }
            }
            // Room left in the next window after sampling; group 0 and the estimated survivors
            // stay, and group 2 goes. Example: max 8000 and 9000 members, of which 1000 are in
            // group 0, 500 in group 2 and 7500 in groups of 10. At rate 0.8 this gives 8000 -
            // (9000 - 1500 - 500) = 1000 > 0, so 0.8 is kept.
            sampleCdt1 = mDefaultMaxClusterFaceSize - (hadGroupSize - overSampleCount - group2Size);
            // Stops on positive room, or at 0.1 with no room, which turns the rate into 0.
            if((sampleCdt1 > 0) || (rate == 0.1f && sampleCdt1 <= 0)){
                if(sampleCdt1 <= 0){
                    rate = 0;
                }
                Log.d(TAG, "getBestClusterSampleMethodIndex hadGroupSize: " + hadGroupSize + ", overSampleCount: " + overSampleCount + ", unGroupSize: " + unGroupSize + ", group2Size: " + group2Size + ", group0Size: " + group0Size + ", rate: " + rate + ", sampleCdt1: " + sampleCdt1);
                break;
            } else if(rate > 0.1f){
                rate = rate - 0.2f;
                if(rate == 0.0f){
                    rate = 0.1f;
                }
                rate = getFormatValue(rate);
            }
        }
        return rate;
    }

    /**
     * 每组仅保留 count 个数据
     * @param clusterList
     */
    private void useExtremeClusterSample(ConcurrentHashMap<Integer, List<Integer>> clusterList, int count){
        // Same group handling as useCommonClusterSample, but each regular group keeps at most
        // count members regardless of its size.
        Iterator ite = clusterList.keySet().iterator();//获取key
        while (ite.hasNext()) {
            int key = (int) ite.next();
            if(key == 0){
                continue;
            } else if(key == 2){
                ite.remove();
                continue;
            }
            Iterator<Integer> listIterator = clusterList.get(key).iterator();
            //组大于count（保留count个数据）
            if(clusterList.get(key).size() > count){
                if(DEBUG){
                    Log.d(TAG, "useExtremeClusterSample clone.get(" + key + ").size(): " + clusterList.get(key).size());
                }
                removeFeatures(listIterator, count);
                if(DEBUG){
                    Log.d(TAG, "After useExtremeClusterSample count: " + count + ", clone.get(" + key + ").size(): " + clusterList.get(key).size() + ", remainLength: " + count);
                }
            }
        }
        if(DEBUG){
            int length = getHashMapDataSize(clusterList);
            Log.d(TAG, "useExtremeClusterSample clusterListTemp size(): " + length);
        }
    }

    /**
     * Trims each regular group to round(size * rate), at least 1, keeping the members added first;
     * group 0 is kept whole and group 2 removed.
     */
    private void useCommonClusterSample(ConcurrentHashMap<Integer, List<Integer>> clusterList, float rate){
        Iterator ite = clusterList.keySet().iterator();//获取key
        int remindLength = 0;
        while (ite.hasNext()) {
            int key = (int) ite.next();
            if(DEBUG){
                Log.d(TAG, "useCommonClusterSample clone.get(" + key + ").size(): " + clusterList.get(key).size());
            }
            if(key == 0){
                continue;
            } else if(key == 2){
                ite.remove();
                continue;
            }
            Iterator<Integer> listIterator = clusterList.get(key).iterator();
            int count = clusterList.get(key).size();//该组目前员工数量
            // Example: 7 members at rate 0.6 keep round(4.2) = 4; 1 member at rate 0.1 rounds to 0
            // and is raised to 1.
            int length = Math.round(count * rate);//保留员工数量
            length = length == 0? 1:length;
            if(DEBUG){
                Log.d(TAG, "useCommonClusterSample key: " + key + ", size: " + count);
            }
            removeFeatures(listIterator, length);
            remindLength += length;
            if(DEBUG){
                Log.d(TAG, "After useCommonClusterSample rate: " + rate + ", clone.get(" + key + ").size(): " + clusterList.get(key).size() + ", remainLength: " + length);
            }
        }
        if(DEBUG){
            int length = getHashMapDataSize(clusterList);
            Log.d(TAG, "useCommonClusterSample clusterListTemp size(): " + length + ", length: " + remindLength);
        }
    }

    /**
     * 保留迭代器中前 count 个数据，删除其余数据
     */
    private void removeFeatures(Iterator<Integer> iterator, int count){
        // Keeps the first count elements in iteration order and removes the rest; a count at or
        // above the size removes nothing.
        int index = 0;
        while (iterator.hasNext()) {
            iterator.next();
            if(index >= count) {
                iterator.remove();
            }
            index++;
        }
    }

    /**
     * Collects each feature's byte array in list order, so feature i lines up with baseGroup[i].
     * faceClusterSample seeds baseGroup with known labels before this call and reads new ids from
     * it afterwards.
     */
    public int faceCluster(List<IFaceFeatureInfo> lists, int[] baseGroup) {
        if (baseGroup == null || lists == null
                || baseGroup.length != lists.size()) {
            Log.e(TAG, "group illegal param !!!");
            return -1;
        }
        int size = lists.size();
        byte[][] features = new byte[size][];
        for (int i = 0; i < size; i++) {
            features[i] = (lists.get(i).getFeature());
        }
        Log.d(TAG, "FaceLibrary.cvFaceCluster start");
        FaceLibrary.cvFaceCluster(mCvFaceHandle, features, baseGroup, mResultCode);
        Log.d(TAG, "FaceLibrary.cvFaceCluster finish");
        // The status is whatever mResultCode[0] holds after the native call; -1 comes only from
        // the argument check above.
        return mResultCode[0];
    }

    /**
     * Same as the list overload, for callers that already hold raw features; it does not log.
     */
    public int faceCluster(byte[][] features, int[] baseGroup) {
        if (baseGroup == null || features == null
                || baseGroup.length != features.length) {
            Log.e(TAG, "group illegal param !!!");
            return -1;
        }

        FaceLibrary.cvFaceCluster(mCvFaceHandle, features, baseGroup, mResultCode);
        return mResultCode[0];
    }
    /**
     * Logs every feature index, group id and score in a map shaped like mGroupResults.
     */
    private void printInfo(ConcurrentHashMap<Integer,ConcurrentHashMap<Integer, Float>> groupInfo){
        for(int key : groupInfo.keySet()){
            for(int key2 : groupInfo.get(key).keySet()){
                Log.d(TAG, "printInfo groupInfo.get(key:" + key + ").get(key2:" + key2 +")" + groupInfo.get(key).get(key2));
            }
        }
    }

    /**
     * Regroups the cached per-face results as group id -> list of {featureIndex: score}. It walks
     * every feature index stored in mGroupResults.
     */
    private ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer,Float>>> resetGroupInfo(){
        // Every inner map built in this class has one entry, so each feature lands in exactly one
        // group list; null or empty inner maps are skipped.
        ConcurrentHashMap<Integer,List<ConcurrentHashMap<Integer,Float>>> result = new ConcurrentHashMap<>();
        List<ConcurrentHashMap<Integer,Float>> list;
        for (Integer i : mGroupResults.keySet()) {
            ConcurrentHashMap<Integer, Float> scoreResult = mGroupResults.get(i);
            if(mGroupResults.get(i) != null && mGroupResults.get(i).size() > 0) {
                for (Integer key : scoreResult.keySet()) {
                    ConcurrentHashMap<Integer, Float> groupResult = new ConcurrentHashMap<>();
                    groupResult.put(i, scoreResult.get(key));
                    if(result.containsKey(key)){
                        result.get(key).add(groupResult);
                    } else {
                        list = new ArrayList<>();
                        list.add(groupResult);
                        result.put(key, list);
                    }
                }
            }
        }
        return result;
    }

    private List<ConcurrentHashMap<Integer,Float>> sortResult(List<ConcurrentHashMap<Integer,Float>> groupInfo){
        // Orders by score, highest first; Collections.sort is stable, so equal scores keep the
        // order resetGroupInfo produced.
        Collections.sort(groupInfo, new Comparator<ConcurrentHashMap<Integer, Float>>() {
            @Override
            public int compare(ConcurrentHashMap<Integer, Float> o1, ConcurrentHashMap<Integer, Float> o2) {
                //将o1，o2两个对象进行比较，需要重写compare方法，将需要进行比较的字段进行比较后返回结果
                float score1 =0.0f;
                float score2 =0.0f;
                // Each map holds one entry, so this walk picks up its score; an empty map counts
                // as 0.0.
                Iterator ite1 = o1.keySet().iterator();
                while (ite1.hasNext()) {
                    int key = (int) ite1.next();
                    score1 = o1.get(key);
                }
                Iterator ite2 = o2.keySet().iterator();
                while (ite2.hasNext()) {
                    int key = (int) ite2.next();
                    score2 = o2.get(key);
                }

                if(score1 == score2){
                    return 0;
                } else if(score1 < score2){
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        return groupInfo;
    }
    private List<ConcurrentHashMap<Integer,Float>> sortResultByDown(List<ConcurrentHashMap<Integer,Float>> groupInfo){
        // The reverse of sortResult: the lowest score comes first.
        Collections.sort(groupInfo, new Comparator<ConcurrentHashMap<Integer, Float>>() {
            @Override
            public int compare(ConcurrentHashMap<Integer, Float> o1, ConcurrentHashMap<Integer, Float> o2) {
                //将o1，o2两个对象进行比较，需要重写compare方法，将需要进行比较的字段进行比较后返回结果
                float score1 =0.0f;
                float score2 =0.0f;
                Iterator ite1 = o1.keySet().iterator();
                while (ite1.hasNext()) {
                    int key = (int) ite1.next();
                    score1 = o1.get(key);
                }
                Iterator ite2 = o2.keySet().iterator();
                while (ite2.hasNext()) {
                    int key = (int) ite2.next();
                    score2 = o2.get(key);
                }

                if(score1 == score2){
                    return 0;
                } else if(score1 > score2){
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        return groupInfo;
    }
    /**
     * Returns the top index, or -1 when the arguments are rejected or no cover is found.
     */
    public int getBestCover(int id) {
        int[] result = getBestCover(id, 1);
        if (result == null) {
            return -1;
        }
        return result[0];
    }

    /**
     * Returns feature indexes ordered best first, null when top or id is not positive, and -1 in
     * slots with no answer. With a non-empty cache the answer comes from cached scores, otherwise
     * from the native handle.
     */
    public int[] getBestCover(int id, int top) {
        if (top <= 0 || id <= 0) {
            Log.e(TAG, "getBestCover illegal param !!!");
            return null;
        }
        int[] coverIndex = new int[top];
        for(int i=0; i<top; i++){
            coverIndex[i] = -1;
        }
        // Example: top 5 for a group of 3 cached members returns those 3 indexes sorted by
        // descending score; an unknown id returns top slots of -1.
        if(mGroupResults != null && mGroupResults.size() > 0){
            ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> groupInfo = resetGroupInfo();
            List<ConcurrentHashMap<Integer, Float>> groupInfoi;
            if(!groupInfo.containsKey(id)){
                Log.e(TAG, "FaceClusterProxy getBestCover clusterId: " + id + " is not exist");
                return coverIndex;
            }
            groupInfoi = groupInfo.get(id);
            if(groupInfoi.size() < top){
                Log.w(TAG, "getBestCover The top is error, actually the max size is: " + groupInfoi.size() + ", reset size");
                coverIndex = new int[groupInfoi.size()];
                for(int i=0; i<groupInfoi.size(); i++){
                    coverIndex[i] = -1;
                }
            }
            groupInfoi  = sortResult(groupInfoi);
            for (int index = 0; index < groupInfoi.size(); index++) {
                if(index < top){
                    for(int key : groupInfoi.get(index).keySet()){
                        // The single key is the feature's index in the list given to
                        // faceClusterEx.
                        coverIndex[index] = key;
                    }
                }
            }
        } else {
            // Used after a direct run, or when no sampled run has filled the cache. A nonzero
            // status is only logged, and coverIndex is returned as the native call left it.
            FaceLibrary.getRepresentative(mCvFaceHandle, id, top, coverIndex, mResultCode);
            if (mResultCode[0] != 0) {
                Log.e(TAG, "getBestCover result code: "+ mResultCode[0]);
            }
        }
        return coverIndex;
    }

    /**
     * Same rules as getBestCover, but the lowest scores come first.
     */
    public int[] getNoneRepresentative(int id, int top) {
        if (top <= 0 || id <= 0) {
            Log.e(TAG, "getNoneRepresentative illegal param !!! clusterId: " + id + ", top: " + top);
            return null;
        }
        int[] coverIndex = new int[top];
        for(int i=0; i<top; i++){
            coverIndex[i] = -1;
        }
        // Same cache rule as getBestCover: cached scores sorted lowest first when present, else
        // the native handle.
        if(mGroupResults != null && mGroupResults.size() > 0){
            ConcurrentHashMap<Integer, List<ConcurrentHashMap<Integer, Float>>> groupInfo = resetGroupInfo();
            List<ConcurrentHashMap<Integer, Float>> groupInfoi;
            if(!groupInfo.containsKey(id)){
                Log.e(TAG, "FaceClusterProxy getNoneRepresentative clusterId:" + id + " is not exist");
                return coverIndex;
            }
            groupInfoi = groupInfo.get(id);
            if(groupInfoi.size() < top){
                Log.w(TAG, "getBestCover The top parameter is error,actually the max size is: " + groupInfoi.size() + ", reset size");
                coverIndex = new int[groupInfoi.size()];
                for(int i=0; i<groupInfoi.size(); i++){
                    coverIndex[i] = -1;
                }
            }
            groupInfoi = sortResultByDown(groupInfoi);
            for (int index = 0; index < groupInfoi.size(); index++) {
                if(index < top){
                    for(int key : groupInfoi.get(index).keySet()){
                        coverIndex[index] = key;
                    }
                }
            }
        } else {
            FaceLibrary.getNoneRepresentative(mCvFaceHandle, id, top, coverIndex, mResultCode);
            if (mResultCode[0] != 0) {
                Log.e(TAG, "getBestCover result code : "+ mResultCode[0]);
            }
        }
        return coverIndex;
    }

    /**
     * 样本质量阈值
     * @param threshold
     */
    public void setClusterQualityThreshold(float threshold){
        // Passes the value straight to the native handle; the status is in mResultCode when
        // checkResultCode runs.
        FaceLibrary.setClusterQualityThreshold(mCvFaceHandle, threshold, mResultCode);
        checkResultCode();
    }

    /**
     * 获取完成聚类任务后的聚类结果
     * @param base_quality_scores
     */
    public void getBaseClusterQualityScore(float[] base_quality_scores) {
        // Always reads from the native handle, which holds the scores of its last cluster call;
        // faceClusterSample sizes the array to that call's feature count.
        FaceLibrary.getClusterQualityScore(mCvFaceHandle, base_quality_scores, mResultCode);
        checkResultCode();
    }
    /**
     * 获取完成聚类任务后的中转聚类结果
     * @param quality_scores
     */
    public void getClusterQualityScore(float[] quality_scores) {
        // Fills scores from the cache when present, otherwise from the native handle; a null or
        // empty array is rejected with only a log.
        if(quality_scores == null || quality_scores.length == 0){
            Log.e(TAG, "FaceCluster getClusterQualityScore quality_scores array is invalid");
            return;
        }
        if(mGroupResults != null && mGroupResults.size() > 0) {
            // Reads cache keys 0 to size - 1 as feature indexes, so quality_scores needs at least
            // that many slots; a missing key leaves its slot unchanged.
            for (int i = 0; i < mGroupResults.size(); i++) {
                if(mGroupResults.get(i) != null && mGroupResults.size() > 0) {
                    for (int index : mGroupResults.get(i).keySet()) {
                        quality_scores[i] = mGroupResults.get(i).get(index);
                    }
                }
            }
        } else {
            FaceLibrary.getClusterQualityScore(mCvFaceHandle, quality_scores, mResultCode);
            checkResultCode();
        }
    }

    /**
     * 聚类的最优搭档阈值
     * @param threshold
     */
    public void setClusterGoodPicThreshold(float threshold) {
        FaceLibrary.setClusterGoodPicThreshold(mCvFaceHandle, threshold, mResultCode);
        checkResultCode();
    }
    /**
     * 流动人口聚类阈值
     * @param count
     */
    public void setClusterPasserByThreshold(int count) {
        FaceLibrary.setClusterPasserByThreshold(mCvFaceHandle, count,
                mResultCode);
        checkResultCode();
    }

    /**
     * 设置聚类的相似度阈值
     *
     * @param threshold
     */
    public void setClusterAffinityThreshold(float threshold) {
        FaceLibrary.setClusterAffinityThreshold(mCvFaceHandle, threshold,
                mResultCode);
        checkResultCode();
    }
    /**
     * 注意：该函数是加在cvFaceCluster调用之前
     * @param quality_scores
     */
    public void loadQualityThreshold(float[] quality_scores) {
        // faceClusterSample calls this before each window, with one quality value per feature in
        // cluster order.
        FaceLibrary.loadQualityThreshold(mCvFaceHandle, quality_scores, mResultCode);
        checkResultCode();
    }
    /**
     * 输出组中图片的聚类评分平均阀值
     * @param threshold
     */
    public void setAverageQualityThreshold(float threshold){
        // Unlike the setters above, no result code is passed or checked.
        FaceLibrary.setAverageQualityThreshold(mCvFaceHandle, threshold);
    }

    /**
     * 加速倍数
     * @param rate
     */
    public void setSpeedupRatior(float rate){
        FaceLibrary.setSpeedupRatior(mCvFaceHandle, rate);
    }

    /**
     * 打开聚类日志
     */
    public void openClusterLog(boolean isOpen) {
        FaceLibrary.OpenClusterLog(mCvFaceHandle, isOpen);
    }
    /**
     * 中止聚类
     */
    public void breakCluster(){
        // The flag is set before the native break, so when the interrupted call returns,
        // faceClusterSample sees the flag and stops without starting another window.
        isBreakCluster = true;
        FaceLibrary.breakCluster(mCvFaceHandle);
    }

    @Override
    protected void releaseHandle() {
        Log.d(TAG, "release cluster handle: " + mCvFaceHandle);
        // Destroys the native handle and clears the cache and the break flag. Clearing the shared
        // instance means the next getInstance builds a new instance and handle.
        FaceLibrary.cvFaceDestroyCluster(mCvFaceHandle);
        if(mGroupResults != null){
            mGroupResults.clear();
            mGroupResults = null;
        }
        isBreakCluster = false;
        sFaceClusterProxy = null;
    }
}
