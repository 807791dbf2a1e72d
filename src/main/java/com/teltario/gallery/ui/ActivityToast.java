package com.teltario.gallery.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A toast shown inside an activity's window, over its content at the bottom (or the top), so that
 * it takes clicks, as the snack bars need: it comes in with its show animation, stays for its
 * duration, then tells its timeout listener (or just goes) and leaves with its cancel animation.
 */
public class ActivityToast {
    private static final String TAG = "ActivityToast";

    private final Activity mActivity;
    private final View mView;
    private final boolean mAtBottom;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Animation mShowAnimation;
    private Animation mCancelAnimation;
    private long mDuration = 2000;
    private View.OnClickListener mTimeoutListener;
    private boolean mShowing;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mTimeoutListener != null) {
                mTimeoutListener.onClick(mView);
            } else {
                cancel();
            }
        }
    };

    public ActivityToast(Activity activity, View view, boolean atBottom) {
        mActivity = activity;
        mView = view;
        mAtBottom = atBottom;
    }

    public void setShowAnimation(Animation animation) {
        mShowAnimation = animation;
    }

    public void setCancelAnimation(Animation animation) {
        mCancelAnimation = animation;
    }

    /** How long it stays; then the listener is told (it decides when the toast goes), null: it goes. */
    public void setDuration(long durationMs, View.OnClickListener timeoutListener) {
        mDuration = durationMs;
        mTimeoutListener = timeoutListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        if (mShowing || mActivity.isFinishing()) return;
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (content == null) return;
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, mAtBottom ? Gravity.BOTTOM : Gravity.TOP));
        mShowing = true;
        if (mShowAnimation != null) {
            mView.startAnimation(mShowAnimation);
        }
        mHandler.postDelayed(mTimeout, mDuration);
    }

    public void cancel() {
        mHandler.removeCallbacks(mTimeout);
        if (!mShowing) return;
        mShowing = false;
        if (mCancelAnimation == null) {
            remove();
            return;
        }
        mCancelAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                remove();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mView.startAnimation(mCancelAnimation);
    }

    private void remove() {
        mView.clearAnimation();
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }
}
