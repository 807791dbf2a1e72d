/*
 * Computes per-frame values for a photo moving and scaling from a start rectangle to an end
 * rectangle, driven by the progress of the base Animation. Callers set the bitmap, rotation and
 * both rectangles through chained setters, then read getCurrentCenter and getCurrentScale after
 * each onCalculate. Both outputs are relative to the end rectangle: the center is an offset from
 * its center and the scale is a factor of its width.
 */
package com.teltario.gallery.anim;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public class PhotoTransitionInfo extends Animation {

        private Bitmap bitmap;
        private int rotation;

        private RectF startRect;
        private RectF endRect;
        /**
         * Reused every frame, and getCurrentCenter returns this same object, so a holder sees each
         * update.
         */
        private PointF currentCenter = new PointF();
        private float currentScale;

        public PhotoTransitionInfo() {
        setDuration(230);
                }

        public Bitmap getBitmap() {
        return bitmap;
                }

        public PhotoTransitionInfo setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
                }

        public int getRotation() {
        return rotation;
                }

        public PhotoTransitionInfo setRotation(int rotation) {
        this.rotation = rotation;
        return this;
                }

        public RectF getStartRect() {
        return startRect;
                }

        public PhotoTransitionInfo setStartRect(RectF rect) {
        startRect = rect;
        return this;
                }

        public PhotoTransitionInfo setEndRect(RectF rect) {
        endRect = rect;
        return this;
                }

        public PointF getCurrentCenter() {
        return currentCenter;
                }

        public float getCurrentScale() {
        return currentScale;
                }

        @Override
protected void onCalculate(float progress) {
        // Both rectangles must be set first. Example: start width 100, end width 400, progress 0
        // gives scale 100/400 = 0.25 and the full center offset; progress 1 gives scale 1 and
        // offset 0.
        float oneMinusProgress = 1 - progress;
        currentCenter.x = (startRect.centerX() - endRect.centerX()) * oneMinusProgress;
        currentCenter.y = (startRect.centerY() - endRect.centerY()) * oneMinusProgress;
        currentScale = (endRect.width() + (startRect.width() - endRect.width()) * oneMinusProgress) / endRect.width();
                }
                }
