/*
 * Applies a guided filter that smooths P while following the edges of guide image I, using r-by-r
 * box windows regularized by eps. Local means, covariance and variance give per-pixel linear
 * coefficients a and b, so that P is approximated by a*I + b in each window. Those coefficients
 * are averaged over the windows, and the result q = mean_a*I + mean_b is returned as a new
 * CV_32FC1 Mat. Intermediates are released once they are last used, and on failure every non-null
 * one is released before the throwable is rethrown.
 */
package com.teltario.gallery.isaac.utils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Filters {
    public static Mat GuidedImageFilter(Mat I,Mat P,int r, double eps){
        //I 引导图像
        //P 待滤波图像
        //r 方框滤波窗口大小
        //eps 正则化参数
        Mat mean_I, mean_Ip, mean_II, cov, var_I, b, mean_a, mean_b, ones, mean_p, mean_ones, q;
        // Each buffer starts null so the catch block can tell which ones were allocated before a
        // failure.
        mean_I = null;
        mean_p = null;
        mean_Ip = null;
        mean_II = null;
        cov = null;
        var_I = null;
        b = null;
        mean_a = null;
        mean_b = null;
        ones = null;
        mean_ones = null;
        q = null;
        try {
            I.convertTo(I, CvType.CV_32FC1);
            P.convertTo(P, CvType.CV_32FC1);

            mean_p = new Mat();

            // A ddepth of -1 keeps the float depth, and boxFilter normalizes by default, so each
            // output pixel is the mean of its r-by-r neighbourhood.
            Imgproc.boxFilter(P,  mean_p, -1, new Size(r, r));

            mean_Ip = I.mul(P);
            Imgproc.boxFilter(mean_Ip, mean_Ip, -1, new Size(r, r));
            // P is freed as soon as mean_p and the I*P product exist, since nothing later reads
            // it.
            P.release();

            mean_I = new Mat();
            Imgproc.boxFilter(I,  mean_I, -1, new Size(r, r));

            cov = mean_I.mul(mean_p);

            // cov = mean(I*P) - mean(I)*mean(P), the local covariance of guide and input.
            Core.subtract(mean_Ip,cov,cov);

            mean_Ip.release();

            mean_II = I.mul(I);

            Imgproc.boxFilter(mean_II, mean_II, -1, new Size(r, r));

            var_I = mean_I.mul(mean_I);

            // var_I = mean(I*I) - mean(I)^2. Adding eps next keeps the divisor above zero in flat
            // areas; with var 0, cov 0 and eps 0.01, a is 0 and b equals mean(P), so flat areas
            // take their box mean.
            Core.subtract(mean_II,var_I,var_I);

            mean_II.release();

            // var_I 此后存放系数 a = cov / (var_I + eps)
            Core.add(var_I,new Scalar(eps),var_I);

            Core.divide(cov,var_I,var_I);
            cov.release();

            // b = mean(P) - a*mean(I), the offset that makes a*I + b reproduce P's local mean.
            b = var_I.mul(mean_I);

            Core.subtract(mean_p, b, b);

            mean_I.release();

            mean_p.release();

            mean_a = new Mat();

            // Each pixel lies in many windows, so its a and b are averaged over every window that
            // covers it.
            Imgproc.boxFilter(var_I,  mean_a, -1, new Size(r, r));

            var_I.release();

            mean_ones = new Mat();

            ones = Mat.ones(I.rows(),I.cols(),I.type());

            Imgproc.boxFilter(ones, mean_ones, -1, new Size(r, r));

            ones.release();

            Core.divide(mean_a,mean_ones,mean_a);

            mean_b = new Mat();

            Imgproc.boxFilter(b,  mean_b, -1, new Size(r, r));

            b.release();


            Core.divide(mean_b,mean_ones,mean_b);

            mean_ones.release();

            q = mean_a.mul(I);

            I.release();

            mean_a.release();

            Core.add(q,mean_b,q);

            mean_b.release();

            q.convertTo(q,CvType.CV_32FC1);

            return q;
        } catch (Throwable e) {
            if(mean_p!=null){
                mean_p.release();
            }
            if(mean_Ip!=null){
                mean_Ip.release();
            }
            if(mean_I!=null){
                mean_I.release();
            }
            if(cov!=null){
                cov.release();
            }
            if(mean_II!=null){
                mean_II.release();
            }
            if(var_I!=null){
                var_I.release();
            }
            if(b!=null){
                b.release();
            }
            if(mean_a!=null){
                mean_a.release();
            }
            if(mean_ones!=null){
                mean_ones.release();
            }
            if(ones!=null){
                ones.release();
            }
            if(mean_b!=null){
                mean_b.release();
            }
            if(q!=null){
                q.release();
            }
            if(I!=null){
                I.release();
            }
            if(P!=null){
            P.release();
            }
            // Rethrowing after the cleanup passes the original error to the caller once the native
            // memory has been freed.
            throw e;
        }
    }
}
