package com.sensetime.faceapi;

import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.ResultCode;

import java.util.List;

/**
 * Every call goes to a FaceClusterProxy obtained from getInstance(modelPath). After release the
 * field is null, so any later call, a second release included, throws NullPointerException.
 */
public class FaceCluster {
    private FaceClusterProxy mFaceClusterProxy = null;

    public FaceCluster(String modelPath) {
        if(mFaceClusterProxy == null) {
            mFaceClusterProxy = FaceClusterProxy.getInstance(modelPath);
        }
    }

    /**
     * 设置对比阈值
     * @param threshold 阈值
     */
    public void setCompareThreshold(float threshold) {
        mFaceClusterProxy.setCompareThreshold(threshold);
    }

    /**
     * 设置聚类参数
     * @param minFaceCount 人脸图片数目范围参数，最小值
     * @param maxFaceCount 人脸图片数目范围参数，最大值
     * @param GuaranteeFaceCount 人脸图片数目范围参数，保证值
     */
    public void setFaceClusterParameter(int minFaceCount, int maxFaceCount, int GuaranteeFaceCount) {
        mFaceClusterProxy.setFaceClusterParameter(minFaceCount, maxFaceCount, GuaranteeFaceCount);
    }

    /**
     * 设置参与聚类的当前活体
     * @param verifyInstance 活体实例
     */
    public void setVerifyInstance(FaceVerify verifyInstance) {
        mFaceClusterProxy.setVerifyInstance(verifyInstance);
    }

    /**
     * 执行扩展聚类，句柄未初始化时返回E_FAIL
     * @param infoList 人脸列表
     * @param labels 聚类组编号，若result成功，那么这个数组中每个元素对应infoList中一个元素的聚类结果
     * @return 聚类结果
     */
    public int faceClusterEx(List<IFaceFeatureInfo> infoList, int[] labels) {
        // Only this method checks the handle first. It returns E_FAIL's value when the handle is
        // uninitialized and leaves labels untouched. The other clustering calls reach the proxy
        // whether or not the handle is ready.
        if (mFaceClusterProxy.isHandleInitialized()) {
            return mFaceClusterProxy.faceClusterEx(infoList, labels);
        }
        return ResultCode.E_FAIL.getValue();
    }

    /**
     * 执行聚类
     * @param infoList 人脸列表
     * @param labels 聚类组编号，若result成功，那么这个数组中每个元素对应infoList中一个元素的聚类结果
     * @return 聚类结果
     */
    public int faceCluster(List<IFaceFeatureInfo> infoList,int[] labels) {
        // labels must have room for one entry per element of infoList, because each result is
        // written at the matching index.
        return mFaceClusterProxy.faceCluster(infoList,labels);
    }

    /**
     * 执行聚类
     * @param features 人脸特征值
     * @param labels 聚类组编号，若result成功，那么这个数组中每个元素对应features中一个元素的聚类结果
     * @return 聚类结果
     */
    public int faceCluster(byte[][] features, int[] labels) {
        return mFaceClusterProxy.faceCluster(features,labels);
    }
    /**
     * 获取相似度最大的封面人脸图
     * @param clusterLabel 聚类组编号
     * @return 表示对应的某一张人脸
     */
    public int getBestCover(int clusterLabel) {
        return mFaceClusterProxy.getBestCover(clusterLabel);
    }
    /**
     * 获取前count个相似度最大的封面人脸图
     * @param clusterLabel 聚类组编号
     * @param faceNum 获取纹理人脸数目
     * @return 一个数组，表示指定数目最好的纹理人脸数目在原来聚类之间的索引
     */
    public int[] getBestCover(int clusterLabel, int faceNum) {
        return mFaceClusterProxy.getBestCover(clusterLabel,faceNum);
    }

    /**
     * 获取非聚类代表组
     * @return 索引数组
     */
    public int[] getNoneRepresentative(int clusterLabel, int maxCount){
        return mFaceClusterProxy.getNoneRepresentative(clusterLabel, maxCount);
    }

    /**
     * 加载质量阈值
     * @param qualityThresholds 质量阈值数组
     */
    public void loadQualityThreshold(float[] qualityThresholds) {
        mFaceClusterProxy.loadQualityThreshold(qualityThresholds);
    }

    /**
     * 设置挑选优质图片的阈值
     * @param threshold 阈值
     */
    public void setClusterQualityThreshold(float threshold) {
        mFaceClusterProxy.setClusterQualityThreshold(threshold);
    }

    /**
     * 获取质量分数
     * @param thresholds 质量分数数组
     */
    public void getClusterQualityScore(float [] thresholds) {
        mFaceClusterProxy.getClusterQualityScore(thresholds);
    }

    /**
     * 设置合格图片数阈值
     * @param isOpened 阈值
     */
    public void setClusterGoodPicThreshold(float isOpened) {
        mFaceClusterProxy.setClusterGoodPicThreshold(isOpened);
    }

    /**
     * 设置打开过客开关
     * @param flag 标识
     */
    public void setClusterPasserByThreshold(int flag) {
        mFaceClusterProxy.setClusterPasserByThreshold(flag);
    }

    /**
     * 设置聚类时候相似度计算的阈值
     * @param threshold 阈值
     */
    public void setClusterAffinityThreshold(float threshold) {
        mFaceClusterProxy.setClusterAffinityThreshold(threshold);
    }

    /**
     * 设置平均质量阀值
     * @param aver_LowBoundary 平均质量阀值
     */
    public void setAverageQualityThreshold(float aver_LowBoundary) {
        mFaceClusterProxy.setAverageQualityThreshold(aver_LowBoundary);
    }

    /**
     * 设置加速比例
     * @param threshold 设置阈值
     */
    public void setSpeedupRatior(float threshold) {
        mFaceClusterProxy.setSpeedupRatior(threshold);
    }

    /**
     * 是否打开聚类日志
     * @param isOpened 是否打开
     */
    public void openClusterLog(boolean isOpened) {
        mFaceClusterProxy.openClusterLog(isOpened);
    }

    /**
     * 取消正在执行的聚类操作
     */
    public void breakCluster() {
        mFaceClusterProxy.breakCluster();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Clearing the field makes this object unusable afterwards; create a new FaceCluster to
        // cluster again.
        mFaceClusterProxy.release();
        mFaceClusterProxy = null;
    }
}
