/*
 * Turns a drawable resource into the bitmap that UploadedTexture asks for. Encoded images are
 * decoded directly, and any other drawable is rendered at its intrinsic size. With a foreground
 * colour, SRC_IN paints each pixel in that colour while keeping its alpha. The resulting bitmap is
 * recycled when UploadedTexture frees it.
 */
package com.teltario.gallery.glrenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** A texture of a drawable resource, optionally recoloured with a foreground colour. */
public class ResourceTexture extends UploadedTexture {
    protected final Context mContext;
    protected final int mResId;
    /**
     * A null value keeps the resource's own colours.
     */
    protected final Integer kForegroundColor;

    public ResourceTexture(Context context, int resId) {
        this(context, resId, null);
    }

    public ResourceTexture(Context context, int resId, Integer foregroundColor) {
        mContext = context;
        mResId = resId;
        kForegroundColor = foregroundColor;
        // Resources may carry transparency, so this texture is never treated as opaque.
        setOpaque(false);
    }

    @Override
    protected Bitmap onGetBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mResId, options);
        if (bitmap == null) {
            // not a bitmap resource (a shape or vector): draw the drawable at its own size
            Drawable drawable = ContextCompat.getDrawable(mContext, mResId);
            // Shape drawables without a size report -1, which gives a 1×1 bitmap here instead of a
            // failing createBitmap.
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            if (kForegroundColor != null) {
                drawable.setColorFilter(kForegroundColor, PorterDuff.Mode.SRC_IN);
            }
            drawable.draw(new Canvas(bitmap));
        } else if (kForegroundColor != null) {
            // Drawing with a Canvas needs a mutable bitmap, so the decoded one is copied before
            // tinting.
            Bitmap tinted = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // With an opaque colour, a pixel of alpha 128 becomes that colour at alpha 128, and
            // transparent pixels stay transparent.
            new Canvas(tinted).drawColor(kForegroundColor, PorterDuff.Mode.SRC_IN);
            bitmap = tinted;
        }
        return bitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // Each bitmap here was made by onGetBitmap for this texture alone.
        bitmap.recycle();
    }
}
