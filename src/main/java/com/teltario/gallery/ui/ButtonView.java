/*
 * Draws an OpenGL button in one of four forms: a stretched image pair, a text-only label, an icon
 * above a label, or a solid colour fill. Each constructor fixes the bounds through layout and
 * builds the textures its form needs, and render picks the form from which textures and flags are
 * set. Touches reach onTouch, which feeds a GestureDetector and, while mEnable is true, sets
 * mIsOnDown so render can show the pressed look. MyGestureListener forwards taps and long presses
 * to the Listener only when one is set and both mEnableClick and mEnable are true.
 */
package com.teltario.gallery.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.glrenderer.ColorTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.glrenderer.StringTexture;

public class ButtonView extends GLView {

    /**
     * Callbacks fired from MyGestureListener once its listener and enabled checks pass.
     */
    public interface Listener {
        public void onLongPress();
        public void onSingleTapUp();
    }

    /** The side where a button's touch area reaches past it (its ripple follows). */
    public enum CLICKABLE_PADDING {
        START,
        END
    }

    /**
     * No-op Listener, so a caller can override only the callback it needs.
     */
    public static class SimpleListener implements Listener {
        @Override public void onLongPress() {}
        @Override public void onSingleTapUp() {}
    }

    private Listener mListener;
    private final GestureDetector mGestureDetector;
    private ResourceTexture mButtonNormal;
    private ResourceTexture mButtonDown;
    /**
     * Only the icon-and-label constructors assign this, so every other form has no disabled image.
     */
    private ResourceTexture mButtonDisable;
    private int mWidth;
    private int mHight;
    /**
     * Margins are the absolute top-left corner given to layout; they are kept so changeLeftMargin
     * and updateBackgroundLayout can rebuild the bounds.
     */
    private int mLeftMargin;
    private int mTopMargin;
    /**
     * True from ACTION_DOWN to ACTION_UP while enabled; render uses it to choose the pressed
     * texture and label.
     */
    private boolean mIsOnDown = false;
    private boolean mEnableClick = true;
    /**
     * Set only by the colour constructor; render then draws nothing but mBackground.
     */
    private boolean mIsBackground = false;
    /**
     * Defaults to false; every constructor except the colour one sets it to true.
     */
    private boolean mEnable;
    private ColorTexture mBackground;
    /**
     * A non-null label sends render down the icon-and-label path instead of stretching a
     * whole-button image.
     */
    private StringTexture mName;
    private StringTexture mNamePress;
    private StringTexture mNameDisable;
    /**
     * Side of the square icon; it stays 0 in the text-only constructor, where no icon texture
     * exists.
     */
    private int mIconSize;
    protected EPhotoActivity mActivity;

    /**
     * Image-only button: mName stays null, so render stretches the normal or down texture over the
     * whole bounds.
     */
    public ButtonView(EPhotoActivity activity , int normalres, int downres, int leftMargin, int topMargin,
            int width, int hight) {
        mLeftMargin = leftMargin;
        mTopMargin = topMargin;
        mWidth = width;
        mHight = hight;
        mActivity = activity;
        // Bounds run from the margins by width and height, e.g. left 10, top 20, width 100, hight
        // 50 gives (10, 20, 110, 70).
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
        mButtonNormal = new ResourceTexture(activity.getAndroidContext(), normalres);
        mButtonDown = new ResourceTexture(activity.getAndroidContext(), downres);
        mGestureDetector = new GestureDetector(activity.getAndroidContext(), new MyGestureListener());
        mEnable = true;
    }

    // Text-only button; the label size follows the button height.
    public ButtonView(EPhotoActivity activity , int leftMargin, int topMargin,
            int width, int hight, String name) {
        mLeftMargin = leftMargin;
        mTopMargin = topMargin;
        mWidth = width;
        mHight = hight;
        mActivity = activity;
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
        mGestureDetector = new GestureDetector(activity.getAndroidContext(), new MyGestureListener());
        mEnable = true;
        // The three paints differ only in colour, giving one ready texture per state so render can
        // swap them without building text again.
        TextPaint paint = new TextPaint();
        // Integer division, e.g. a height of 90 gives a 30 px label and 100 gives 33.
        paint.setTextSize(hight / 3);
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mName = StringTexture.newInstance(name, paint);
        TextPaint paintPress = new TextPaint();
        paintPress.setTextSize(hight / 3);
        paintPress.setColor(Color.parseColor("#64add6"));
        paintPress.setFlags(Paint.ANTI_ALIAS_FLAG);
        mNamePress = StringTexture.newInstance(name, paintPress);
        TextPaint paintDisabled = new TextPaint();
        paintDisabled.setTextSize(hight / 3);
        paintDisabled.setColor(Color.parseColor("#616161"));
        paintDisabled.setFlags(Paint.ANTI_ALIAS_FLAG);
        mNameDisable = StringTexture.newInstance(name, paintDisabled);
    }

    /**
     * Icon over a label; all three label paints share one text size read from a dimension
     * resource.
     */
    public ButtonView(EPhotoActivity activity , int normalres, int downres, int disabledres,
            int leftMargin, int topMargin, int width, int hight, String name, int normalColor,
            int pressColor, int disabledColor) {
        mLeftMargin = leftMargin;
        mTopMargin = topMargin;
        mWidth = width;
        mHight = hight;
        mActivity = activity;
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
        mButtonNormal = new ResourceTexture(activity.getAndroidContext(), normalres);
        mButtonDown = new ResourceTexture(activity.getAndroidContext(), downres);
        mButtonDisable = new ResourceTexture(activity.getAndroidContext(), disabledres);
        mGestureDetector = new GestureDetector(activity.getAndroidContext(), new MyGestureListener());
        mEnable = true;
        TextPaint paint = new TextPaint();
        paint.setTextSize(activity.getResources().getDimensionPixelSize(
                2131427526));
        paint.setColor(normalColor);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mName = StringTexture.newInstance(name, paint);
        TextPaint paintPress = new TextPaint();
        paintPress.setTextSize(activity.getResources().getDimensionPixelSize(
                2131427526));
        paintPress.setColor(pressColor);
        paintPress.setFlags(Paint.ANTI_ALIAS_FLAG);
        mNamePress = StringTexture.newInstance(name, paintPress);
        TextPaint paintDisabled = new TextPaint();
        paintDisabled.setTextSize(activity.getResources().getDimensionPixelSize(
                2131427526));
        paintDisabled.setColor(disabledColor);
        paintDisabled.setFlags(Paint.ANTI_ALIAS_FLAG);
        mNameDisable = StringTexture.newInstance(name, paintDisabled);
        // The icon fills the smaller of the width and the height left above the label, e.g. width
        // 120, hight 150, label 30 gives min(120, 120) = 120.
        mIconSize = Math.min(width, hight - mName.getHeight());
    }

    /**
     * Clearing the pressed flag stops a button from reappearing pressed after being disabled
     * mid-touch; invalidate redraws the new state.
     */
    public void setEnable(boolean enable) {
        mEnable = enable;
        if (mIsOnDown)
            mIsOnDown = false;
        invalidate();
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Null checks are needed because the text-only and colour forms leave some or all image
     * textures null.
     */
    public void recycle() {
        if (mButtonNormal != null)
            mButtonNormal.recycle();
        if (mButtonDown != null)
            mButtonDown.recycle();
        if (mButtonDisable != null)
            mButtonDisable.recycle();
    }

    /**
     * Same as the full constructor, with the fixed normal, pressed and disabled label colours.
     */
    public ButtonView(EPhotoActivity activity , int normalres, int downres, int disabledres,
            int leftMargin, int topMargin, int width, int hight, String name) {
        this(activity , normalres, downres, disabledres,
            leftMargin,  topMargin,  width,  hight, name,
            Color.parseColor("#ffffff"),  Color.parseColor("#64add6"),  Color.parseColor("#616161"));
    }

    /**
     * The new texture is drawn at the next render. This method does not invalidate, and the
     * previous texture is recycled here.
     */
    public void changeButtonNormal(int normalres){
        if (mButtonNormal != null)
            mButtonNormal.recycle();
        mButtonNormal = new ResourceTexture(mActivity, normalres);
    }
    /**
     * Same contract as changeButtonNormal, for the pressed texture.
     */
    public void changeButtonDown(int downres){
        if (mButtonDown != null)
            mButtonDown.recycle();
        mButtonDown = new ResourceTexture(mActivity , downres);
    }

    /**
     * Solid colour fill. mEnable is never set here and stays false, so no tap reaches a listener,
     * and render ignores the pressed and enabled state for this kind of button.
     */
    public ButtonView(EPhotoActivity activity ,int color , int leftMargin, int topMargin,
            int width, int hight) {
        mLeftMargin = leftMargin;
        mTopMargin = topMargin;
        mWidth = width;
        mHight = hight;
        mActivity = activity;
        mIsBackground = true;
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
        mButtonNormal = null ;
        mButtonDown = null;
        mBackground = new ColorTexture(color);
        mGestureDetector = new GestureDetector(activity.getAndroidContext(), new MyGestureListener());
    }

    /**
     * Only the width changes; the left, top and height stay as built.
     */
    public void updateBackgroundLayout(int width) {
        mWidth = width;
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Moves the button horizontally, keeping its size and top.
     */
    public void changeLeftMargin(int left) {
        mLeftMargin = left;
        layout(mLeftMargin, mTopMargin, mLeftMargin + mWidth, mTopMargin + mHight);
    }

    @Override
    protected void render(GLCanvas canvas) {
        if (mName != null) {
            // Centres the icon horizontally and the icon-plus-label stack vertically, e.g. height
            // 150, label 30, icon 120 gives y = 0.
            int x = (getWidth() - mIconSize) / 2;
            int y = (getHeight() - mName.getHeight() - mIconSize) / 2;
            StringTexture str = mName;
            // Disabled takes priority over pressed, and pressed over normal; each image is drawn
            // only if that texture exists.
            if (!mEnable) {
                if (mButtonDisable != null)
                    mButtonDisable.draw(canvas, x, y, mIconSize, mIconSize);
                str = mNameDisable;
            } else if (mIsOnDown) {
                if (mButtonDown != null)
                    mButtonDown.draw(canvas, x, y, mIconSize, mIconSize);
                str = mNamePress;
            } else {
                if (mButtonNormal != null)
                    mButtonNormal.draw(canvas, x, y, mIconSize, mIconSize);
            }
            // With no normal image (text-only form) the label is centred vertically, e.g. height
            // 60, label 20 gives y = 20; otherwise it sits against the bottom edge below the icon.
            if (mButtonNormal == null)
                str.draw(canvas, (getWidth() - str.getWidth()) / 2, getHeight()/2 - str.getHeight()/2);
            else
                str.draw(canvas, (getWidth() - str.getWidth()) / 2, getHeight() - str.getHeight());
        } else {
            if (mIsBackground) {
                mBackground.draw(canvas, 0, 0, getWidth(), getHeight());
            } else {
                // Without a disabled texture a disabled image-only button falls through to the
                // normal image, since mIsOnDown is cleared by setEnable and never set while
                // disabled.
                if (!mEnable && mButtonDisable != null) {
                    mButtonDisable.draw(canvas, 0, 0, getWidth(), getHeight());
                } else if (mIsOnDown) {
                    mButtonDown.draw(canvas, 0, 0, getWidth(), getHeight());
                } else {
                    mButtonNormal.draw(canvas, 0, 0, getWidth(), getHeight());
                }
            }
        }
        // The superclass render runs after the button's own drawing.
        super.render(canvas);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // The detector sees every event, even when disabled, because MyGestureListener repeats the
        // mEnable check before calling the listener.
        mGestureDetector.onTouchEvent(event);
        // mEnable gates the pressed highlight here, and taps and long presses in
        // MyGestureListener.
        if (mEnable) {
            // Only down and up change the pressed flag; other actions leave it as it is.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsOnDown = true;
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    mIsOnDown = false;
                    invalidate();
                    break;
            }
        }
        // Returns true whether or not the button is enabled, so the touch is always reported as
        // handled.
        return true;
    }

    /**
     * Only single taps and long presses act; the other callbacks return false, and onTouch ignores
     * the detector's result anyway.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press reaches the listener only when one is set and clicks and the button are
            // both enabled.
            if (mListener != null && mEnableClick == true && mEnable) {
                mListener.onLongPress();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (mListener != null && mEnableClick == true && mEnable) {
                mListener.onSingleTapUp();
                // Redraws after the callback so any state the listener changed shows at once.
                invalidate();
            }
            return false;
        }

    }
}
