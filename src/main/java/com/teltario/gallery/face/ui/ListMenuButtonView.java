/*
 * Draws one menu row on the GL canvas and turns taps on it into a Listener callback. The
 * constructor places the row through relayout. render stretches the background over the row's
 * whole size and centres the label on it. onTouch feeds events to a GestureDetector, whose single
 * tap up calls the listener.
 */
package com.teltario.gallery.face.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.ui.GLView;

/**
 * One row of the face menus: a background stretched over the row with a label on it, placed at a
 * top offset inside the menu. A tap calls the row's listener; a row without one (a divider) lets
 * taps through.
 */
public class ListMenuButtonView extends GLView {

    public interface Listener {
        public void onSingleTapUp();
    }

    private final Texture mBackground;
    private StringTexture mString;
    private final Listener mListener;
    private final GestureDetector mGestureDetector;

    public ListMenuButtonView(EPhotoActivity activity, Texture background, StringTexture string,
            int top, int width, int height, Listener listener) {
        mBackground = background;
        mString = string;
        mListener = listener;
        mGestureDetector = new GestureDetector(activity.getAndroidContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        mListener.onSingleTapUp();
                        return true;
                    }
                });
        relayout(top, width, height);
    }

    public void setString(StringTexture string) {
        mString = string;
        // Requests a redraw so the new label appears on the next frame.
        invalidate();
    }

    public void relayout(int top, int width, int height) {
        // The row spans the full width, from top to top + height; for example, top 96 and height
        // 48 give the rows 96 to 144.
        layout(0, top, width, top + height);
    }

    @Override
    protected void render(GLCanvas canvas) {
        mBackground.draw(canvas, 0, 0, getWidth(), getHeight());
        if (mString != null) {
            // Centres the label in the row: a 300-wide row with a 100-wide label draws it at x =
            // 100.
            mString.draw(canvas, (getWidth() - mString.getWidth()) / 2,
                    (getHeight() - mString.getHeight()) / 2);
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // Returning false passes the event on to views beneath the row, and keeps the detector
        // from calling a null listener.
        if (mListener == null) return false;
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
