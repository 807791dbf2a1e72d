/*
 * Paints mosaic, gray-dot or erase brush strokes into an image kept as raw RGBA byte buffers, then
 * copies the result back into a bitmap. initialize turns the two input bitmaps into OpenCV mats,
 * copies their pixels into byte arrays, and builds a gray copy and a one-byte-per-pixel record of
 * painted pixels. Each startDynamicPixelization call runs a task on the calling thread that walks
 * the grid cells under the stroke and rewrites the second buffer inside a circle around the touch
 * point. drawDynamicPixelizationBitmap pushes that buffer back into a bitmap. initialize must run
 * before any stroke, and destroy frees the mats and buffers.
 */
package com.teltario.gallery.filtershow.fx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FxDynamicPixelizationManager {

    private static final String LOG_TAG = "FxDynamicPixelizationManager";

    /**
     * The brush circle's radius is strokeSize * sqrt(2) / 2, half the diagonal of a strokeSize
     * square; for strokeSize 20 that is about 14.14 pixels.
     */
    private final static double SQUARED2 = Math.sqrt(2.0);

    private int CORE_POOL_SIZE = 5;
    private int MAXIMUM_POOL_SIZE = 5;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private BlockingQueue<Runnable> mDynamicPixelizationQueue = null;
    private ThreadPoolExecutor mDynamicPixelizationThreadPool = null;

    /**
     * Kept false while initialize rebuilds the buffers, so drawDynamicPixelizationBitmap skips its
     * copy until they are complete.
     */
    private boolean mIsInitialized = false;

    private Mat mPixelizationOriginMat = null;
    private Mat mPixelizationSecondMat = null;
    private Mat mPixelizationGrayMat = null;
    private Size mMatSize = null;
    private int mPixelizationImageChannels = 0;
    /**
     * Byte length of every full-image RGBA buffer, for example 100 x 50 pixels x 4 channels =
     * 20000.
     */
    private int mPixelizationImagesize = 0;
    private byte[] mPixelizationOriginBuffer = null;
    private byte[] mPixelizationSecondBuffer = null;
    private byte[] mPixelizationGrayBuffer = null;
    /**
     * Cell-sized RGBA alpha mask for GRAY_DOT, indexed by the pixel's offset inside its cell.
     */
    private byte[] mPixelizationMaskBuffer = null;
    private Paint mDotPaint = null;

    /**
     * mRecordMat stays all zero, so reading it into mRecordBuffer clears the record; a record byte
     * of 1 marks a pixel already painted by MOSAIC or GRAY_DOT, and 0 marks one that is untouched.
     */
    private Mat mRecordMat = null;
    private byte[] mRecordBuffer = null;

    /**
     * Cell size of the last stroke, already doubled in GRAY_DOT; 0 means no stroke since
     * initialize or destroy.
     */
    private int mPixelizationSize = 0;

    private Mode mMode = Mode.MOSAIC;

    public enum Mode {
        MOSAIC,
        GRAY_DOT,
        ERASE
    }

    public void initialize(Context context, Bitmap bitmap, Bitmap imageHDBitmap) {
        // Cleared first so that a draw call made while the buffers are being rebuilt leaves its
        // bitmap unchanged.
        mIsInitialized = false;
        this.init(context);

        // Pixelization default setting
        mMode = Mode.MOSAIC;

        // Releases the native memory of any earlier mat before replacing it, so repeated
        // initialize calls do not keep old images alive.
        if(mPixelizationOriginMat != null) {
            mPixelizationOriginMat.release();
            mPixelizationOriginMat = null;
        }
        mPixelizationOriginMat = new Mat();

        if(mPixelizationSecondMat != null) {
            mPixelizationSecondMat.release();
            mPixelizationSecondMat = null;
        }
        mPixelizationSecondMat = new Mat();

        if(mPixelizationGrayMat != null) {
            mPixelizationGrayMat.release();
            mPixelizationGrayMat = null;
        }
        mPixelizationGrayMat = new Mat();

        // Every buffer and index below is sized from the first bitmap, so the second bitmap is
        // expected to have the same width, height and channel count.
        Utils.bitmapToMat(bitmap, mPixelizationOriginMat);
        Utils.bitmapToMat(imageHDBitmap, mPixelizationSecondMat);

        // Gray is taken from the first image; it is turned back into RGBA below so its buffer has
        // the same layout and length as the other two.
        Imgproc.cvtColor(mPixelizationOriginMat, mPixelizationGrayMat, Imgproc.COLOR_RGBA2GRAY);

        mMatSize = mPixelizationOriginMat.size();

        mPixelizationImageChannels = mPixelizationOriginMat.channels();
        mPixelizationImagesize = (int) mPixelizationOriginMat.total()
                * mPixelizationImageChannels;

        mPixelizationOriginBuffer = new byte[mPixelizationImagesize];
        mPixelizationSecondBuffer = new byte[mPixelizationImagesize];
        mPixelizationGrayBuffer = new byte[mPixelizationImagesize];

        mPixelizationOriginMat.get(0, 0, mPixelizationOriginBuffer);
        mPixelizationSecondMat.get(0, 0, mPixelizationSecondBuffer);

        Imgproc.cvtColor(mPixelizationGrayMat, mPixelizationGrayMat, Imgproc.COLOR_GRAY2RGBA,
                mPixelizationImageChannels);
        mPixelizationGrayMat.get(0, 0, mPixelizationGrayBuffer);

        // With CLEAR transfer mode and a blur mask filter, drawing a circle with this paint erases
        // a soft-edged disc instead of filling one.
        mDotPaint = new Paint();
        mDotPaint.setAntiAlias(true);
        mDotPaint.setDither(true);
        mDotPaint.setColor(0xFF000000);
        mDotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mDotPaint.setMaskFilter(new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL));
        
        if (mRecordMat != null) {
            mRecordMat.release();
            mRecordMat = null;
        }
        // Zero-filled single-channel mat with one byte per pixel; it is read again whenever the
        // cell size changes, to reset the record.
        mRecordMat = new Mat((int) mMatSize.height, (int) mMatSize.width,
                CvType.CV_8UC1, new Scalar(0));

        mRecordBuffer = new byte[(int) mPixelizationOriginMat.total()];
        mRecordMat.get(0, 0, mRecordBuffer);

        // Forces the first stroke after initialize to reset the record and, in GRAY_DOT, to build
        // the mask.
        mPixelizationSize = 0;

        mIsInitialized = true;
    }

    public void startDynamicPixelization(int pointX, int pointY, int pixelizationSize,
            int strokeSize) {
        if (mMode == Mode.MOSAIC) {
            // When the cell size changes, the record is reset so that pixels painted at the old
            // size can be painted again at the new size.
            if (mPixelizationSize == 0 || mPixelizationSize != pixelizationSize) {
                Log.d(LOG_TAG, "pixelization size has been changed, reset mRecordMat");
                mRecordMat.get(0, 0, mRecordBuffer);
                mPixelizationSize = pixelizationSize;
            }
        } else if (mMode == Mode.GRAY_DOT) {
            // Gray dot cells are twice the requested size, for example 10 becomes 20-pixel cells,
            // and the comparison below uses the doubled value.
            pixelizationSize = pixelizationSize * 2;
            if (mPixelizationSize == 0 || mPixelizationSize != pixelizationSize) {
                Log.d(LOG_TAG, "pixelization size has been changed, reset mRecordMat");
                mRecordMat.get(0, 0, mRecordBuffer);

                mPixelizationSize = pixelizationSize;

                // Build the blurred dot mask used for gray dot blending
                Mat circleMat = null;
                Bitmap circleBitmap = null;
                try {
                    // Starts from an opaque black square; the CLEAR circle then punches a
                    // transparent disc with a blurred rim, leaving opaque black corners.
                    circleMat = new Mat(mPixelizationSize, mPixelizationSize,
                            CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
                    circleBitmap = Bitmap.createBitmap(mPixelizationSize,
                            mPixelizationSize, Bitmap.Config.ARGB_8888);

                    Utils.matToBitmap(circleMat, circleBitmap);
                    Canvas circleBitmapCanvas = new Canvas(circleBitmap);
                    circleBitmapCanvas.drawBitmap(circleBitmap, new Matrix(), null);
                    circleBitmapCanvas.drawCircle(circleBitmapCanvas.getWidth() / 2.0f,
                            circleBitmapCanvas.getHeight() / 2.0f,
                            mPixelizationSize / 2.0f, mDotPaint);

                    // Pixels are read back as RGBA, giving a mask of mPixelizationSize x
                    // mPixelizationSize x 4 bytes.
                    Utils.bitmapToMat(circleBitmap, circleMat);

                    if (mPixelizationMaskBuffer != null) {
                        mPixelizationMaskBuffer = null;
                    }
                    mPixelizationMaskBuffer = new byte[(int) circleMat.total() * circleMat.channels()];
                    circleMat.get(0, 0, mPixelizationMaskBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The temporary mat and bitmap are freed in every case; the mask lives on only
                    // as its byte copy.
                    if (circleMat != null) {
                        circleMat.release();
                    }
                    if (circleBitmap != null) {
                        circleBitmap.recycle();
                    }
                }
            }
        }
        // ERASE uses the caller's size directly, while the other modes use the stored size, which
        // is doubled in GRAY_DOT; run is called on the current thread, so the buffers are updated
        // before this method returns.
        DynamicPixelizationTask dynamicPixelizationTask = new DynamicPixelizationTask(pointX, pointY,
                mMode == Mode.ERASE ? pixelizationSize : mPixelizationSize, strokeSize);
        dynamicPixelizationTask.run();
    }

    private class DynamicPixelizationTask implements Runnable {

        int pointX = 0;
        int pointY = 0;
        int pixelizationSize = 0;
        int strokeSize = 0;

        public DynamicPixelizationTask(int pointX, int pointY, int pixelizationSize, int strokeSize) {
            this.pointX = pointX;
            this.pointY = pointY;
            this.pixelizationSize = pixelizationSize;
            this.strokeSize = strokeSize;
        }

        @Override
        public void run() {
            try {
                // Returns early before initialize or after destroy, and for negative coordinates
                // or stroke size.
                if (mPixelizationOriginMat == null || mPixelizationSecondMat == null
                        || mPixelizationOriginBuffer == null || mPixelizationSecondBuffer == null
                        || pointX < 0 || pointY < 0 || strokeSize < 0) {
                    Log.d("DynamicPixelizationTask", "DynamicPixelizationTask: some parameters error, return");
                    Log.d("DynamicPixelizationTask", "DynamicPixelizationTask: pointX = " + pointX + ", pointY = "
                            + pointY + ", pixelizationSize = " + pixelizationSize
                            + ", strokeSize = " + strokeSize);
                    return;
                }

                if (mMode == Mode.GRAY_DOT && (mPixelizationGrayMat == null
                        || mPixelizationGrayBuffer == null || mPixelizationMaskBuffer == null)) {
                    Log.d("DynamicPixelizationTask", "DynamicPixelizationTask: some parameters error in GRAY_DOT mode, return");
                    return;
                }

                // Snaps the stroke's top-left corner down to the cell grid; with pointX 57,
                // strokeSize 20 and cell size 10 this gives (57 - 10) / 10 = 4, so x = 40, and a
                // cell size of 0 throws here and is caught and logged below.
                int startX = (pointX - (strokeSize / 2)) / pixelizationSize;
                int startY = (pointY - (strokeSize / 2)) / pixelizationSize;
                // Java division truncates toward zero, so a corner left of or above the image,
                // such as (3 - 10) / 10 = 0, lands at 0, and the clamp keeps it from going
                // negative.
                startX = (startX * pixelizationSize) <= 0 ? 0 : (startX * pixelizationSize);
                startY = (startY * pixelizationSize) <= 0 ? 0 : (startY * pixelizationSize);

                int tmpEndX = 0;
                int tmpEndY = 0;
                // The scan covers the stroke plus one extra cell, clipped to the image; in the
                // example above the end is 40 + 20 + 10 = 70.
                tmpEndX = startX + strokeSize + pixelizationSize >= (int) mMatSize.width ? (int) mMatSize.width
                        : (startX + strokeSize + pixelizationSize);
                tmpEndY = startY + strokeSize + pixelizationSize >= (int) mMatSize.height ? (int) mMatSize.height
                        : (startY + strokeSize + pixelizationSize);

                // startX itself is advanced as the column cursor, while the row cursor restarts
                // from startY for each column.
                for (; startX < tmpEndX; startX = startX + pixelizationSize) {
                    for (int tmpY = startY; tmpY < tmpEndY; tmpY = tmpY + pixelizationSize) {
                        circularPixelization(startX, tmpY);
                    }
                }

            } catch (Exception e) {
                Log.d("DynamicPixelizationTask", "DynamicPixelizationTask error");
                e.printStackTrace();
            }

        }

        /**
         * Paints one cell whose top-left corner is (startX, startY), limited to the pixels that
         * lie inside the brush circle.
         */
        private void circularPixelization(int startX, int startY) {
            // Cells on the right or bottom edge are clipped to the image, so they can be smaller
            // than pixelizationSize.
            int endX = startX + pixelizationSize >= (int) mMatSize.width ? (int) mMatSize.width
                    : startX + pixelizationSize;
            int endY = startY + pixelizationSize >= (int) mMatSize.height ? (int) mMatSize.height
                    : startY + pixelizationSize;
            int deltaX = (endX - startX) / 2;
            int deltaY = (endY - startY) / 2;
            // Centre pixel of the clipped cell; every MOSAIC pixel in the cell takes this pixel's
            // colour.
            int midPointX = startX + deltaX;
            int midPointY = startY + deltaY;

            int firstAreaRow = midPointX;
            int firstAreaCol = midPointY * (int) mMatSize.width;
            // Byte offset of that centre pixel in the row-major RGBA buffer; for centre (45, 35)
            // in a 100-pixel-wide image it is (35 * 100 + 45) * 4 = 14180.
            int position = (firstAreaCol + firstAreaRow) * mPixelizationImageChannels;

            for (int tempX = startX; tempX < endX; tempX++) {
                for (int tempY = startY; tempY < endY; tempY++) {
                    int tmpIndex = (tempY * (int) mMatSize.width + tempX);

                    // Only unpainted pixels are changed, so a pixel painted once stays fixed for
                    // later strokes until the record is reset.
                    if (mRecordBuffer[tmpIndex] == 0) {
                        if (mMode == Mode.MOSAIC) {
                            // pointX and pointY here are the task's touch point, so the test keeps
                            // only pixels within the brush circle around it.
                            if (Math.sqrt(Math.pow((tempX - pointX), 2)
                                    + Math.pow((tempY - pointY), 2)) <= ((strokeSize * SQUARED2) / 2d)) {
                                for (int i = 0; i < mPixelizationImageChannels; i++) {
                                    // Copies the centre colour from the first image into the
                                    // second image's buffer, which is the one shown by
                                    // drawDynamicPixelizationBitmap.
                                    mPixelizationSecondBuffer[(mPixelizationImageChannels * tmpIndex) + i] = mPixelizationOriginBuffer[position + i];
                                }
                                mRecordBuffer[tmpIndex] = 1;
                            }
                        } else if (mMode == Mode.GRAY_DOT) {
                            if (Math.sqrt(Math.pow((tempX - pointX), 2)
                                    + Math.pow((tempY - pointY), 2)) <= ((strokeSize * SQUARED2) / 2d)) {
                                // The mask row stride is pixelizationSize, which equals the mask's
                                // width because the task gets the stored size in GRAY_DOT; clipped
                                // edge cells read only the top-left part of the mask.
                                int MaskIndex =
                                        (((tempY - startY) * pixelizationSize
                                                + (tempX - startX))) * mPixelizationImageChannels;
                                int DestIndex = (mPixelizationImageChannels * tmpIndex);

                                float r1 = (float) (mPixelizationMaskBuffer[MaskIndex] & 0xff);
                                float g1 = (float) (mPixelizationMaskBuffer[MaskIndex + 1] & 0xff);
                                float b1 = (float) (mPixelizationMaskBuffer[MaskIndex + 2] & 0xff);
                                float a1 = (float) (mPixelizationMaskBuffer[MaskIndex + 3] & 0xff);
                                a1 = a1 / 255;

                                float r2 = (float) (mPixelizationGrayBuffer[DestIndex] & 0xff);
                                float g2 = (float) (mPixelizationGrayBuffer[DestIndex + 1] & 0xff);
                                float b2 = (float) (mPixelizationGrayBuffer[DestIndex + 2] & 0xff);
                                float a2 = (float) (mPixelizationGrayBuffer[DestIndex + 3] & 0xff);
                                a2 = a2 / 255;

                                // Alpha of the gray pixel after the mask is laid over it.
                                a2 = (1 - a1) * a2;

                                // Source-over blend with the mask on top; the mask's colour
                                // channels are black, so with mask alpha 128 (a1 about 0.502) a
                                // gray value of 200 becomes about 99.6 and is stored as 99.
                                mPixelizationSecondBuffer[DestIndex] = (byte) (r1 + r2 * (1 - a1));
                                mPixelizationSecondBuffer[DestIndex + 1] = (byte) (g1 + g2 * (1 - a1));
                                mPixelizationSecondBuffer[DestIndex + 2] = (byte) (b1 + b2 * (1 - a1));
                                mPixelizationSecondBuffer[DestIndex + 3] = (byte) (255 * (a1 + a2));

                                mRecordBuffer[tmpIndex] = 1;
                            }
                        }
                    } else {
                        // ERASE acts only on painted pixels: it zeroes all four bytes, leaving
                        // transparent black, and clears the mark so the pixel can be painted
                        // again.
                        if (mMode == Mode.ERASE) {
                            if (Math.sqrt(Math.pow((tempX - pointX), 2)
                                    + Math.pow((tempY - pointY), 2)) <= ((strokeSize * SQUARED2) / 2d)) {
                                mPixelizationSecondBuffer[mPixelizationImageChannels * tmpIndex] = 0;
                                mPixelizationSecondBuffer[(mPixelizationImageChannels * tmpIndex) + 1] = 0;
                                mPixelizationSecondBuffer[(mPixelizationImageChannels * tmpIndex) + 2] = 0;
                                mPixelizationSecondBuffer[(mPixelizationImageChannels * tmpIndex) + 3] = 0;

                                mRecordBuffer[tmpIndex] = 0;
                            }
                        }
                    }
                }
            }
        }

    }

    private void init(Context context) {
    }

    /**
     * Writes the edited buffer into the mat and converts it into the caller's bitmap, which must
     * match the image size; the same bitmap is returned, unchanged when not initialized or when
     * the copy fails.
     */
    public Bitmap drawDynamicPixelizationBitmap(Bitmap bitmap) {
        if (mIsInitialized) {
            try {
                mPixelizationSecondMat.put(0, 0, mPixelizationSecondBuffer);
                Utils.matToBitmap(mPixelizationSecondMat, bitmap);
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
    
    /**
     * The mode is read again on every stroke and in every pixel test, so a change takes effect
     * from the next startDynamicPixelization call.
     */
    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Frees the native mats and drops the buffers; a later stroke is then rejected by run's null
     * checks until initialize runs again.
     */
    public void destroy() {

        Log.d(LOG_TAG, "stop threadpool and clear queue");

        if (mPixelizationOriginMat != null) {
            mPixelizationOriginMat.release();
            mPixelizationOriginMat = null;
        }

        if (mPixelizationSecondMat != null) {
            mPixelizationSecondMat.release();
            mPixelizationSecondMat = null;
        }

        if (mPixelizationGrayMat != null) {
            mPixelizationGrayMat.release();
            mPixelizationGrayMat = null;
        }

        if (mRecordMat != null) {
            mRecordMat.release();
            mRecordMat = null;
        }

        mPixelizationOriginBuffer = null;
        mPixelizationSecondBuffer = null;
        mPixelizationGrayBuffer = null;
        mPixelizationMaskBuffer = null;
        mRecordBuffer = null;

        mPixelizationSize = 0;

        if (mDynamicPixelizationQueue != null) {
            mDynamicPixelizationQueue.clear();
            mDynamicPixelizationQueue = null;
        }

        if (mDynamicPixelizationThreadPool != null) {
            mDynamicPixelizationThreadPool.shutdown();
            try {
                // Waits in 10-second rounds until the pool's threads finish, logging each round;
                // an interrupt ends the wait early.
                while (!mDynamicPixelizationThreadPool.awaitTermination(10,
                        TimeUnit.SECONDS)) {
                    Log.d(LOG_TAG, "awaiting completion of threads");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDynamicPixelizationThreadPool = null;
        }
    }
}
