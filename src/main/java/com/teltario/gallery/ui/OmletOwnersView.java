/*
 * Base GL container for a strip of OmletHeadButtonView heads that scrolls horizontally or
 * vertically. It keeps the head buttons in a SparseArray, a shared default head icon and the round
 * mask's pixel size, which is read once at construction. Drags and flings go through a
 * GestureDetector into a ScrollerHelper bounded by mScrollLimit. dispatchTouchEvent shifts events
 * by the scroll position before children see them, and onTouch removes that shift before the
 * detector sees them. pause frees the head textures but keeps the buttons; clear frees everything.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.microfilm.util.Typefaces;
import com.teltario.gallery.glrenderer.ResourceTexture;

public abstract class OmletOwnersView extends GLView {

    protected Context mContext;
    protected Activity mActivity;

    /**
     * Keyed by int; the loops walk it by index through keyAt.
     */
    protected SparseArray<OmletHeadButtonView> mHeadButtonSparseArray;
    protected GestureDetector mGestureDetector;
    protected ScrollerHelper mScroller;
    /**
     * Upper bound of the scroll position; 0 turns off flinging.
     */
    protected int mScrollLimit = 0;

    /**
     * Only the size is kept, because the decoded bitmap is recycled at once.
     */
    protected int mRoundMaskWidth = 0;
    protected int mRoundMaskHeight = 0;

    protected ResourceTexture mDefaultHeadIcon;
    protected int mVisibleStart = 0;

    protected Handler mHandler;

    protected int mStartPadding = 0;
    protected boolean mIsScrollingHorizontally = true;
    protected int mEndPadding = 0;
    protected int[] mHeadPositions;

    public OmletOwnersView(Activity activity, boolean isScrollingHorizontally, Looper looper) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mHeadButtonSparseArray = new SparseArray<OmletHeadButtonView>();
        mDefaultHeadIcon = new ResourceTexture(activity,
                R.drawable.ic_default_contact_small);

        // Decoded only to read its dimensions, then recycled on the next lines.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_roun_mask);
        mRoundMaskHeight = bitmap.getHeight();
        mRoundMaskWidth = bitmap.getWidth();
        bitmap.recycle();

        mScroller = new ScrollerHelper(activity);
        mGestureDetector = new GestureDetector(activity, new MyGestureListener());

        mIsScrollingHorizontally = isScrollingHorizontally;

        // Subclasses get a handler on the given looper rather than the caller's thread.
        mHandler = new Handler(looper);
    }

    public static TextPaint getDefaultPaint(float textSize, int color) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        return paint;
    }

    public static TextPaint getDefaultPaint(float textSize, int color, Context context) {
        TextPaint paint = getDefaultPaint(textSize, color);
        // Loads the font through Typefaces on each call.
        paint.setTypeface(Typefaces.getFromAsset(context, "fonts/Roboto-Regular.ttf"));
        return paint;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Only the cross axis keeps its current size; the scrolling axis is measured as 0.
        if(mIsScrollingHorizontally) {
            setMeasuredSize(0, getHeight());
        } else {
            setMeasuredSize(getWidth(), 0);
        }
    }

    /**
     * The buttons stay in the array, so they can later receive new textures through setTexture.
     */
    public void pause() {
        if (mHeadButtonSparseArray != null) {
            for (int i = 0; i < mHeadButtonSparseArray.size(); i++) {
                OmletHeadButtonView omletHeadButtonView = mHeadButtonSparseArray
                        .get(mHeadButtonSparseArray.keyAt(i));
                if (omletHeadButtonView != null)
                    omletHeadButtonView.recycle();
            }
            System.gc();
        }
    }

    /**
     * After this the gesture detector is null, so no touch may reach onTouch again.
     */
    public void clear() {
        mContext = null;
        if (mDefaultHeadIcon != null) {
            mDefaultHeadIcon.recycle();
            mDefaultHeadIcon = null;
        }

        mGestureDetector = null;
        if (mHeadButtonSparseArray != null) {
            for (int i = 0; i < mHeadButtonSparseArray.size(); i++) {
                OmletHeadButtonView omletHeadButtonView = mHeadButtonSparseArray
                        .get(mHeadButtonSparseArray.keyAt(i));
                if (omletHeadButtonView != null)
                    omletHeadButtonView.recycle();
            }
            mHeadButtonSparseArray.clear();
            mHeadButtonSparseArray = null;
        }

        mHeadPositions = null;

        System.gc();
    }

    private class MyGestureListener implements
            GestureDetector.OnGestureListener {
        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling, so the content halts under the finger.
            mScroller.forceFinished();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean consumed = false;
            if (mScrollLimit != 0) {
                if (mIsScrollingHorizontally) {
                    // Velocity is negated because the position grows as content moves against the
                    // finger. A leftward flick with velocityX -2000 flings at +2000, between 0 and
                    // mScrollLimit.
                    mScroller.fling((int) -velocityX, 0, mScrollLimit);
                } else {
                    mScroller.fling((int) -velocityY, 0, mScrollLimit);
                }
                invalidate();
                consumed = true;
            }
            return consumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (mIsScrollingHorizontally) {
                // distanceX is the previous position minus the current one, so dragging left gives
                // a positive step and advances the scroll.
                mScroller.startScroll(Math.round(distanceX), 0, mScrollLimit);
            } else {
                mScroller.startScroll(Math.round(distanceY), 0, mScrollLimit);
            }
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are not consumed here, so the head buttons can handle them.
            return false;
        }
    }

    public void setStartPadding(int padding) {
        mStartPadding = padding;
    }

    public void setEndPadding(int padding) {
        mEndPadding = padding;
    }

    public void setScrollingHorizontally(boolean isScrollingHorizontally) {
        mIsScrollingHorizontally = isScrollingHorizontally;
    }
    public boolean getScrollingHorizontally()
    {
        return mIsScrollingHorizontally;
    }

    @Override
    protected boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled;
        if (mIsScrollingHorizontally) {
            // The shift is undone after dispatch, so the caller's event comes back unchanged.
            event.offsetLocation(mScroller.getPosition(), 0);
            handled = super.dispatchTouchEvent(event);
            event.offsetLocation(-mScroller.getPosition(), 0);
        } else {
            event.offsetLocation(0, mScroller.getPosition());
            handled = super.dispatchTouchEvent(event);
            event.offsetLocation(0, -mScroller.getPosition());
        }
        return handled;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        boolean consumed;
        if (mIsScrollingHorizontally) {
            // The subtracted offset is added back afterwards, so the event is unchanged for later
            // handlers.
            event.offsetLocation(-mScroller.getPosition(), 0);
            consumed = mGestureDetector.onTouchEvent(event);
            event.offsetLocation(mScroller.getPosition(), 0);
        } else {
            event.offsetLocation(0, -mScroller.getPosition());
            consumed = mGestureDetector.onTouchEvent(event);
            event.offsetLocation(0, mScroller.getPosition());
        }
        return consumed;
    }
}
