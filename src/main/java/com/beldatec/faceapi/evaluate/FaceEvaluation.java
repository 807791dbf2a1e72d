/*
 * Combines the detection score, head pose, face size relative to the image, a frequency term, the
 * extraction score and, in one overload, a liveness score into one weighted quality number. Both
 * overloads use the same formula. The version without liveness moves that weight onto the
 * detection score and pose terms.
 */
package com.beldatec.faceapi.evaluate;

import com.beldatec.faceapi.model.FaceInfo;

/**
 * description:人脸质量评估
 */
public class FaceEvaluation
{
    private static final String TAG = "FaceEvaluation";
    private static final boolean DEBUG = true;

    /**
     * @param face       人脸信息
     * @param featureScore  特征提取得分
     * @param livenessScore 活体检测得分
     */
    public static float getFaceQuality(FaceInfo face, int imageWidth,int imageHeight,int alphaAndRgb,float featureScore,float livenessScore) {
        float scoreWeight = 0.2f;
        float sizeWeight = 0.1f;
        float azimuthWeight = 0.1f;
        float livenessWeight = 0.15f;
        float extractWeight = 0.15f;

        // size score
        float sizeRatio = Math.max( (float)face.faceRect.width()/(float)imageWidth,(float)face.faceRect.height()/(float)imageHeight );
        // Face size is the larger of width and height as a share of the image. Above 0.33 it
        // scores 1, below 0.08 it scores 0, and in between it rises linearly. For example, a ratio
        // of 0.2 gives 0.48.
        float size = (sizeRatio>0.33f) ? 1f: ( ((sizeRatio<0.08f) ? 0f: (sizeRatio-0.08f)*4f) );

        // Face recognition score and azimuth
        double azimuth = 1-Math.abs(Math.sin(face.yaw* Math.PI/180.f));
        double pitchRadio = 1-Math.abs(Math.sin(face.pitch* Math.PI/180.f));
        float score = (float) (face.score * scoreWeight + azimuth * azimuthWeight + pitchRadio * azimuthWeight);

        score += size * sizeWeight;

        // frequency
        score += 0.2f/alphaAndRgb;

        // extract score
        score += featureScore * extractWeight;

        // liveness score
        score += livenessScore / 100.0f * livenessWeight;

        // Liveness is divided by 100, so it is read on a 0 to 100 scale. The frequency term adds
        // 0.2 when alphaAndRgb is 1 and 0.1 when it is 2.
        return score;
    }


    public static float getFaceQuality(FaceInfo face, int imageWidth, int imageHeight, int alphaAndRgb, float featureScore) {
        // The weights are raised from 0.2 and 0.1 to 0.25 and 0.15 to make up for the missing
        // liveness term.
        float scoreWeight = 0.25f;
        float sizeWeight = 0.1f;
        float azimuthWeight = 0.15f;
        float extractWeight = 0.15f;

        // size score
        float sizeRatio = Math.max( (float)face.faceRect.width()/(float)imageWidth,(float)face.faceRect.height()/(float)imageHeight );
        float size = (sizeRatio>0.33f) ? 1f: ( ((sizeRatio<0.08f) ? 0f: (sizeRatio-0.08f)*4f) );

        // Face recognition score and azimuth
        double azimuth = 1-Math.abs(Math.sin(face.yaw* Math.PI/180.f));
        double pitchRadio = 1-Math.abs(Math.sin(face.pitch* Math.PI/180.f));
        float score = (float) (face.score * scoreWeight + azimuth * azimuthWeight + pitchRadio * azimuthWeight);

        score += size * sizeWeight;

        // frequency
        score += 0.2f/alphaAndRgb;

        // extract score
        score += extractWeight * featureScore;

        return score;
    }

}
