/*
 * Draws a texture supplied by a TextureHolder through the inherited filter path and takes its
 * sizes from the holder.
 */
package com.teltario.microfilm.engine.drawable;

import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

public class TextureGlDrawable extends GlDrawable {

    protected transient TextureHolder mTextureHolder;
    private int mTextureLink;

    public TextureGlDrawable() {
        this(null);
    }

    public TextureGlDrawable(TextureHolder textureHolder) {
        this(textureHolder, null);
    }

    public TextureGlDrawable(TextureHolder textureHolder, GPUImageFilter filter) {
        super(filter);
        setTextureHolder(textureHolder);
    }

    public void setTextureHolder(TextureHolder textureHolder) {
        mTextureHolder = textureHolder;
        // Keeps the holder's link, or -1 when there is no holder.
        mTextureLink = mTextureHolder != null ? mTextureHolder.getLink() : -1;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
    }

    @Override
    public boolean drawGL(boolean toScreen) {
        // Returns false without drawing while the holder's texture is not valid; otherwise it
        // returns the result of onDraw.
        return (mTextureHolder.isTextureValid()) && super.onDraw(mTextureHolder.getTextureId(), toScreen);
    }

    @Override
    public int getSourceWidth() {
        return mTextureHolder.getSourceWidth();
    }

    @Override
    public int getSourceHeight() {
        return mTextureHolder.getSourceHeight();
    }

    @Override
    public int getWidth() {
        // Width and height are 0 when there is no holder, while the source sizes read the holder
        // directly.
        return (mTextureHolder == null) ? 0 : mTextureHolder.getWidth();
    }

    @Override
    public int getHeight() {
        return (mTextureHolder == null) ? 0 : mTextureHolder.getHeight();
    }

}
