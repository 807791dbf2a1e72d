package com.teltario.gallery.ui;

/** The host of the page tree: draws it, and lets other threads change it under a lock. */
public interface GLRoot {

    void addOnGLIdleListener(OnGLIdleListener listener);

    void setContentPane(GLView content);

    void requestRender();

    void requestLayoutContentPane();

    void lockRenderThread();

    void unlockRenderThread();

    boolean hasStencil();

    /** Runs once when the page tree has nothing left to draw. */
    interface OnGLIdleListener {
        boolean onGLIdle(boolean renderRequested);
    }
}
