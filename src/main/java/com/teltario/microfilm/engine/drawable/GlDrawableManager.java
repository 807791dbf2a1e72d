/*
 * Owns the root group of the drawable tree and drives each frame: it updates visibility and
 * matrices for the given time, clears the screen to opaque black, and has the root draw. A resize
 * sets the viewport on the next draw and passes the new size down the tree.
 */
package com.teltario.microfilm.engine.drawable;

import android.opengl.GLES20;

import java.util.List;

public class GlDrawableManager {

    private transient GlDrawableGroup mRoot;
    private List<GlDrawable> mGlDrawableList;

    public GlDrawableManager() {
        mRoot = new GlDrawableGroup();
        // The root clears its buffer to opaque black.
        mRoot.setBgOpacity(1f);
        mGlDrawableList = mRoot.getDrawableList();
    }

    public GlDrawableGroup getRoot() {
        return mRoot;
    }

    public boolean drawGL(long timeInUs) {
        mRoot.updateVisibility(timeInUs);
        mRoot.updateMatrix(timeInUs, mRoot.getSizeRatio());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        return mRoot.drawGL(false);
    }

    public void destroyGL() {
        mRoot.releaseGL();
        GlDrawable.destroyPlainFilter();
    }

    public void onSizeChanged(final int width, final int height) {
        mRoot.preOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glViewport(0, 0, width, height);
            }
        });
        mRoot.onSizeChanged(width, height);
    }
}
