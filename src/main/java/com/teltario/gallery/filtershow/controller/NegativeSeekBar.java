/*
 * Draws a seek bar whose progress fill runs from the position of zero to the thumb, so with a
 * negative minimum, values below zero fill leftward. The constructors chain to the four-argument
 * one, which wraps the style's progress drawable in an inner LayerDrawable. At draw time that
 * wrapper reads the bar's progress, range, width, padding and thumb to clip the progress layer,
 * and draws the other layers unclipped.
 */
package com.teltario.gallery.filtershow.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class NegativeSeekBar extends SeekBar {
   public NegativeSeekBar(Context context, AttributeSet attrs) {
      // android.R.attr.seekBarStyle
      this(context, attrs, 16842875);
   }

   public NegativeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, 0);
   }

   public NegativeSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      // Runs after the superclass constructor so getProgressDrawable returns the drawable the
      // style set up; that original becomes the wrapper's only layer.
      this.setProgressDrawable(new NegativeSeekBar.ProgressDrawable(this.getProgressDrawable()));
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
   }

   @Override
   public synchronized void setProgress(int progress) {
      super.setProgress(progress);
   }

   // Fills the progress layer between the zero position and the current value, so negative values fill to the left.
   private class ProgressDrawable extends LayerDrawable {
      private final Drawable baseDrawable;

      public ProgressDrawable(Drawable drawable) {
         super(new Drawable[]{drawable});
         this.baseDrawable = drawable;
      }

      private Rect computeProgressRect() {
         // Position of progress within the range, e.g. min -100, max 100 and progress 50 give 150
         // / 200 = 0.75.
         float fraction = (float)(NegativeSeekBar.this.getProgress() - NegativeSeekBar.this.getMin()) / (float)(NegativeSeekBar.this.getMax() - NegativeSeekBar.this.getMin());
         // Track width in pixels: view width less both paddings and the thumb width, plus twice
         // the thumb offset.
         int available = NegativeSeekBar.this.getWidth() - NegativeSeekBar.this.getPaddingLeft() - NegativeSeekBar.this.getPaddingRight() - NegativeSeekBar.this.getThumb().getIntrinsicWidth() + NegativeSeekBar.this.getThumbOffset() * 2;
         float availableWidth = (float)available;
         int progressX = (int)(0.5F + (availableWidth * fraction));
         // Pixel position of value zero, rounded half up; with the range above and 200 px
         // available it is 100, while progress 50 maps to 150 and progress -50 to 50.
         int zeroX = (int)(0.5F + (0.0F - (float)NegativeSeekBar.this.getMin()) / (float)(NegativeSeekBar.this.getMax() - NegativeSeekBar.this.getMin()) * availableWidth);
         // The smaller coordinate must be the left edge, so positive values span zero to progress
         // and the rest span progress to zero; progress 0 gives an empty rect.
         return NegativeSeekBar.this.getProgress() > 0 ? new Rect(zeroX, 0, progressX, NegativeSeekBar.this.getHeight()) : new Rect(progressX, 0, zeroX, NegativeSeekBar.this.getHeight());
      }

      @Override
      public void draw(Canvas canvas) {
         Drawable drawable = this.baseDrawable;
         if(drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable)drawable;
            int layerCount = layers.getNumberOfLayers();

            for(int index = 0; index < layerCount; ++index) {
               Drawable layer = layers.getDrawable(index);
               if(layer != null) {
                  // android.R.id.progress
                  if(layers.getId(index) == 16908301 && layer instanceof ScaleDrawable) {
                     // At full level the ScaleDrawable draws its whole extent, and the clip alone
                     // decides how much of it shows.
                     layer.setLevel(10000);
                     int saveCount = canvas.save();
                     canvas.clipRect(this.computeProgressRect());
                     layer.draw(canvas);
                     canvas.restoreToCount(saveCount);
                  } else {
                     // Other layers are drawn at level 0, so any ScaleDrawable besides the
                     // progress layer draws nothing.
                     layer.setLevel(0);
                     layer.draw(canvas);
                  }
               }
            }
         } else {
            // A drawable without layers is drawn as is, without the zero-based clip.
            drawable.draw(canvas);
         }

      }

      @Override
      public int getOpacity() {
         return -3;
      }

      /**
       * Alpha and color filter requests are dropped and not passed on to the wrapped layers.
       */
      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter colorFilter) {
      }
   }
}
