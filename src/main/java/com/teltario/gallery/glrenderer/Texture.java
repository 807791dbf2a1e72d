package com.teltario.gallery.glrenderer;

/** Something that can be drawn on a GLCanvas at a position and size. */
public interface Texture {

    /** Where a label is pinned relative to the point it is drawn at. */
    enum AnchorType {
        CENTER_LEFT,
        CENTER_RIGHT
    }

    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y);

    void draw(GLCanvas canvas, int x, int y, int w, int h);

    boolean isOpaque();
}
