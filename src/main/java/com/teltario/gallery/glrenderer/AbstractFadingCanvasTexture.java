package com.teltario.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** A canvas-drawn texture that is drawn with the opacity of its fading state. */
public abstract class AbstractFadingCanvasTexture extends CanvasTexture implements Fadable {
    private final Fadable.State mFadingState;

    public AbstractFadingCanvasTexture(Fadable.State state) {
        super(1, 1);
        mFadingState = state;
    }

    @Override
    public Fadable.State getFadingState() {
        return mFadingState;
    }

    /** Resizes the texture; its content is drawn again at the new size. */
    public void setSizeAndInvalidate(int width, int height) {
        invalidateContent();
        setSize(width, height);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (!mFadingState.isShowing()) return;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(mFadingState.getAlpha());
        super.draw(canvas, x, y, w, h);
        canvas.restore();
    }

    @Override
    protected final void onDraw(Canvas canvas, Bitmap backing) {
        onDraw(canvas, backing.getWidth(), backing.getHeight());
    }

    protected abstract void onDraw(Canvas canvas, int width, int height);
}
