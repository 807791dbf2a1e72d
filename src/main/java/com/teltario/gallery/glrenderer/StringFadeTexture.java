/*
 * Draws a StringTexture through a Fadable.State, multiplying the canvas alpha by the state's alpha
 * and drawing nothing while the state is not showing. A label made by newInstance owns its texture
 * and gets a fade that restarts on creation. A label made from a TextSpec takes the caller's state
 * and pooled textures from PooledStringTexture, and setString can change its text. Only the first
 * kind recycles its texture.
 */
package com.teltario.gallery.glrenderer;

import android.text.TextPaint;

/** A text label that fades in, shows for a while and fades out, starting when it is made. */
public class StringFadeTexture implements Texture, Fadable {
    /**
     * This field is not final because setString swaps in another pooled texture.
     */
    private StringTexture mText;
    private final Fadable.State mFadingState;
    /**
     * This is non-null only for pooled labels; setString and recycle both branch on it.
     */
    private PooledStringTexture.TextSpec mSpec;

    private StringFadeTexture(StringTexture text, Fadable.State state) {
        mText = text;
        mFadingState = state;
    }

    /** An empty label drawn in the spec's size and colour; setString gives it its text. */
    public StringFadeTexture(PooledStringTexture.TextSpec spec, Fadable.State state) {
        // Starting with the pooled empty text lets getWidth and draw work before any setString.
        this(PooledStringTexture.get("", spec), state);
        mSpec = spec;
    }

    /** Returns true when the text changed. */
    public boolean setString(String text) {
        // An unpooled label ignores new text and returns false. The same text returns false
        // without a pool lookup. A null text throws here.
        if (mSpec == null || text.equals(mText.getText())) return false;
        mText = PooledStringTexture.get(text, mSpec);
        return true;
    }

    public String getString() {
        return mText.getText();
    }

    public static StringFadeTexture newInstance(String text, float textSize, int color,
            float lengthLimit, boolean isBold) {
        Fadable.State state = new Fadable.State(Duration.BASIC);
        // The fade is restarted here, so its elapsed time counts from when the label is made.
        state.restart();
        return new StringFadeTexture(
                StringTexture.newInstance(text, textSize, color, lengthLimit, isBold), state);
    }

    public static StringFadeTexture newInstance(String text, TextPaint paint) {
        Fadable.State state = new Fadable.State(Duration.BASIC);
        state.restart();
        return new StringFadeTexture(StringTexture.newInstance(text, paint), state);
    }

    @Override
    public Fadable.State getFadingState() {
        return mFadingState;
    }

    /** Milliseconds since the fade began. */
    public long getElapseTime() {
        return mFadingState.getElapseTime();
    }

    public boolean isShowing() {
        return mFadingState.isShowing();
    }

    @Override
    public int getWidth() {
        // The size follows the current text, so it can change after setString.
        return mText.getWidth();
    }

    @Override
    public int getHeight() {
        return mText.getHeight();
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        // The save and restore around the alpha change keep the fade from reaching later draws on
        // the canvas.
        if (!mFadingState.isShowing()) return;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(mFadingState.getAlpha());
        mText.draw(canvas, x, y, w, h);
        canvas.restore();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public void recycle() {
        if (mSpec != null) return; // pooled textures are shared
        mText.recycle();
    }
}
