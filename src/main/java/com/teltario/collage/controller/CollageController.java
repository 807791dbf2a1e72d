/*
 * Base for collage layouts that draw photos and react to touch. It holds the shared photo list,
 * border width and listeners. onDraw captures the canvas clip bounds before calling the subclass's
 * drawContent, so drawing and later touch handling both work in that rectangle.
 */
package com.teltario.collage.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.teltario.collage.model.CollagePhoto;
import com.teltario.gallery.util.AsusThemeUtility;

import java.util.ArrayList;

public abstract class CollageController implements View.OnTouchListener {
    /**
     * Static, so every instance uses the accent colour of the context most recently passed to a
     * constructor.
     */
    protected static int sSelectedBorderColor;
    protected ArrayList<CollagePhoto> mCollagePhotos = new ArrayList<>();
    protected float mBorderWidth = 0;
    protected Rect mClipBounds = new Rect();
    protected ControllerListener mControllerListener;
    protected DrawPhotoListener mDrawPhotoListener;
    protected TouchingListener mTouchingListener;
    /**
     * Set while rendering for export; FreeController then reports progress and leaves out
     * selection outlines.
     */
    public boolean mIsExporting = false;
    private Context mContext;

    public interface ControllerListener {
        void onChanged();
    }

    public interface DrawPhotoListener {
        boolean onDrawingAndGetIsCanceled(int current, int maxValue);
    }

    public interface TouchingListener {
        void onTouching(boolean isTouching);
    }

    public void setControllerListener(ControllerListener l) {
        mControllerListener = l;
    }

    public void setDrawPhotoListener(DrawPhotoListener l) {
        mDrawPhotoListener = l;
    }

    public void setTouchingListener(TouchingListener l) {
        mTouchingListener = l;
    }

    public CollageController(Context context) {
        mContext = context;
        sSelectedBorderColor = AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.colorAccent);
    }

    public void onDraw(Canvas canvas) {
        canvas.getClipBounds(mClipBounds);
        drawContent(canvas);
    }

    protected abstract void drawContent(Canvas canvas);

    public void setCollagePhotos(ArrayList<CollagePhoto> photos) {
        if (photos == null) {
            mCollagePhotos.clear();
        } else {
            // Keeps the caller's list itself, so reorders made during touch handling show in that
            // list, and a later null clears it.
            mCollagePhotos = photos;
        }
    }

    public void setBorderWidth(float width) {
        // Negative widths clamp to 0.
        if (width < 0) {
            mBorderWidth = 0;
        } else {
            mBorderWidth = width;
        }
    }
}
