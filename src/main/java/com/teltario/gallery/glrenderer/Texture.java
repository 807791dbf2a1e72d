package com.teltario.gallery.glrenderer;

import android.graphics.Point;

/** Something that can be drawn on a GLCanvas at a position and size. */
public interface Texture {

    /** Where a label is pinned relative to the point it is drawn at. */
    enum AnchorType {
        CENTER_LEFT,
        CENTER_RIGHT;

        /** The upper-left corner of a w x h texture whose anchor point is at anchor. */
        public Point asUpperLeft(Point anchor, int w, int h, Point out) {
            out.set(this == CENTER_LEFT ? anchor.x : anchor.x - w, anchor.y - h / 2);
            return out;
        }
    }

    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y);

    void draw(GLCanvas canvas, int x, int y, int w, int h);

    boolean isOpaque();
}
