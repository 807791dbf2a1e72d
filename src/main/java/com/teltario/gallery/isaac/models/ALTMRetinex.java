package com.teltario.gallery.isaac.models;

import com.teltario.gallery.isaac.utils.Filters;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive local tone mapping (Retinex-style) for under-exposed photos: a global adaptation of
 * the luminance by its log average, a local one against its guided-filtered surround, and each
 * colour channel scaled by the luminance gain.
 */
public class ALTMRetinex {

    /**
     * @param image an RGB(A) picture, 8 bits a channel (Utils.bitmapToMat); it is converted to float
     * @param r the guided filter's window
     * @param eps the guided filter's regularisation
     * @param eta the contrast gain of the local adaptation
     * @param lambda the weight of the log-average luminance in the local adaptation
     * @param krnlRatio the least window, as a share of the picture's shorter side
     * @return the enhanced picture, float channels in 0..255 (alpha kept)
     */
    public static Mat enhance(Mat image, int r, double eps, double eta, double lambda, double krnlRatio) {
        image.convertTo(image, CvType.CV_32F);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(image, channels);
        Mat rChannel = channels.get(0);
        Mat gChannel = channels.get(1);
        Mat bChannel = channels.get(2);
        int m = rChannel.rows();
        int n = rChannel.cols();

        // Global adaptation: luminance in 0..1 mapped through its log average.
        Mat lw = new Mat();
        Core.addWeighted(rChannel, 0.299, gChannel, 0.587, 0, lw);
        Core.addWeighted(lw, 1.0, bChannel, 0.114, 0, lw);
        Core.divide(lw, new Scalar(255.0), lw);
        double lwMax = Core.minMaxLoc(lw).maxVal;
        Mat logLw = new Mat();
        Core.add(lw, new Scalar(0.001), logLw);
        Core.log(logLw, logLw);
        double lwAver = Math.exp(Core.sumElems(logLw).val[0] / (m * n));
        Mat lg = new Mat();
        Core.divide(lw, new Scalar(lwAver), lg);
        Core.add(lg, new Scalar(1.0), lg);
        Core.log(lg, lg);
        Core.divide(lg, new Scalar(Math.log(lwMax / lwAver + 1.0)), lg);

        // Local adaptation against the guided-filtered surround.
        int window = Math.max(r, (int) (Math.min(m, n) * krnlRatio));
        Mat hg = Filters.GuidedImageFilter(lg.clone(), lg.clone(), window, eps);
        Core.max(hg, new Scalar(1e-6), hg);
        Mat alpha = new Mat();
        Core.divide(lg, new Scalar(Math.max(Core.minMaxLoc(lg).maxVal, 1e-6) / eta), alpha);
        Core.add(alpha, new Scalar(1.0), alpha);
        Mat logLg = new Mat();
        Core.add(lg, new Scalar(1.0 / 255.0), logLg);
        Core.log(logLg, logLg);
        double beta = Math.exp(Core.sumElems(logLg).val[0] / (m * n)) * lambda;
        Mat lout = new Mat();
        Core.divide(lg, hg, lout);
        Core.add(lout, new Scalar(beta), lout);
        Core.log(lout, lout);
        Core.normalize(alpha.mul(lout), lout, 0, 1, Core.NORM_MINMAX);

        // Each channel takes the luminance's gain.
        Mat gain = new Mat();
        Core.max(lw, new Scalar(1e-6), lw);
        Core.divide(lout, lw, gain);
        for (int i = 0; i < 3; i++) {
            Mat channel = channels.get(i);
            Core.multiply(channel, gain, channel);
            Core.min(channel, new Scalar(255.0), channel);
        }
        Mat out = new Mat();
        Core.merge(channels, out);
        lw.release();
        logLw.release();
        lg.release();
        hg.release();
        alpha.release();
        logLg.release();
        lout.release();
        gain.release();
        return out;
    }
}
