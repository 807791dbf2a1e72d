package com.teltario.gallery.glrenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * A stretchable background (a nine-patch or shape drawable) drawn at any size, fading on the
 * same schedule as the label it sits behind.
 */
public class NinePatchFadeTexture {
    private final Drawable mDrawable;
    private BitmapTexture mTexture;
    private int mWidth = -1;
    private int mHeight = -1;

    public NinePatchFadeTexture(Context context, int resId) {
        mDrawable = ContextCompat.getDrawable(context, resId);
    }

    /** Draws it with the opacity the fade has after elapseTime milliseconds. */
    public void draw(GLCanvas canvas, int x, int y, int w, int h, long elapseTime) {
        if (w <= 0 || h <= 0) return;
        if (mTexture == null || w != mWidth || h != mHeight) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mDrawable.setBounds(0, 0, w, h);
            mDrawable.draw(new Canvas(bitmap));
            mTexture = new BitmapTexture(bitmap);
            mWidth = w;
            mHeight = h;
        }
        float alpha = alphaAt(elapseTime);
        if (alpha <= 0f) return;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(alpha);
        mTexture.draw(canvas, x, y, w, h);
        canvas.restore();
    }

    private static float alphaAt(long t) {
        Fadable.Duration d = Fadable.Duration.BASIC;
        if (t < d.fadeIn) return (float) t / d.fadeIn;
        t -= d.fadeIn;
        if (t < d.showing) return 1f;
        t -= d.showing;
        if (t < d.fadeOut) return 1f - (float) t / d.fadeOut;
        return 0f;
    }
}
