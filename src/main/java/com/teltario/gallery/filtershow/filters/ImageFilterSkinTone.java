/*
 * Applies a skin tone adjustment through the ArcSoft processor, changing the bitmap's pixels in
 * place. The 0 to 10 slider value is multiplied by ten both in updateValues and before the
 * processor call, and apply passes the current parameter value and returns the same bitmap it was
 * given.
 */
package com.teltario.gallery.filtershow.filters;

import android.graphics.Bitmap;

import com.teltario.gallery.R;
import com.teltario.gallery.filtershow.editors.SliderEditor;

import filterbase.ImageFilter;
import filterbase.IntegerParameter;
import filterbase.ParameterizedFilter;

public class ImageFilterSkinTone extends ImageFilter implements ParameterizedFilter {
   public ImageFilterSkinTone() {
      this.name = "SkinTone";
   }

   private int scaleSkinValue(int value) {
      // Maps slider steps to processor strength, e.g. 7 becomes 70, so the slider range 0 to 10
      // becomes 0 to 100.
      return value * 10;
   }

   @Override
   public void updateValues(FilterValues values, FilterParameter parameter) {
      values.skinToneLevel = this.scaleSkinValue(((IntegerParameter)parameter).getValue());
   }

   public void applySkinTone(Bitmap bitmap, int value) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      ArcSoft arcSoft = new ArcSoft();
      // The pixels are read first, but the bitmap is left unchanged when the processor is
      // unavailable or the image is a single pixel.
      if(!arcSoft.isAvailable()) {
         return;
      } else if(height == 1 && width == 1) {
         return;
      } else {
         int[] result = arcSoft.processImage(pixels, width, height, 6, this.scaleSkinValue(value), 0, 0, 0);
         // A null result leaves the bitmap as it was; otherwise the returned array is written back
         // using the width as stride.
         if(result != null) {
            bitmap.setPixels(result, 0, width, 0, 0, width, height);
         }

      }
   }

   @Override
   public Bitmap apply(Bitmap bitmap, float scaleFactor, int quality) {
      // Without a parameter the input bitmap is returned untouched.
      if(this.getParameter() == null) {
         return bitmap;
      } else {
         this.applySkinTone(bitmap, this.getParameter().getValue());
         return bitmap;
      }
   }

   @Override
   public FilterParameter getDefaultParameter() {
      IntegerParameter parameter = (IntegerParameter)super.getDefaultParameter();
      parameter.setName("SkinTone");
      parameter.setSerializationName("SKINTONE");
      parameter.setFilterClass(ImageFilterSkinTone.class);
      parameter.setMaximum(10);
      parameter.setMinimum(0);
      parameter.setFilterType(3);
      parameter.setDefaultValue(0);
      // Ten steps over 0 to 10 give the slider whole-number steps of one.
      parameter.setStepCount(10);
      parameter.setTextId(R.string.eff_skin_tone);
      parameter.setEditorId(SliderEditor.ID);
      parameter.setShowParameterValue(true);
      parameter.setCategory(8);
      parameter.setIconId(R.drawable.gallery_beauty_skin_tone);
      return parameter;
   }
}
