package com.teltario.gallery.anim;

import com.teltario.gallery.glrenderer.GLCanvas;

/** An animation that changes how a view is drawn: the view saves the canvas, applies it, draws. */
public abstract class CanvasAnimation extends Animation {

    public abstract int getCanvasSaveFlags();

    public abstract void apply(GLCanvas canvas);
}
