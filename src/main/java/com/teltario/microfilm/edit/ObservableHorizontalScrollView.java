/*
 * A horizontal scroll view that reports position changes and the start and end of a fling to one
 * optional listener. fling cuts the requested velocity to a quarter, tells the listener a fling
 * began, then posts a runnable that reads getScrollX and reposts itself every 100 ms. When two
 * reads match, the listener is told the fling stopped and polling ends.
 */
package com.teltario.microfilm.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private String TAG = "ObservableHorizontalScrollView";


    /**
     * Callbacks for position changes and for a fling starting and stopping.
     */
    public interface ObservableHorizontalScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);

        void onFlingStarted();

        void onFlingStopped();
    }

    private ObservableHorizontalScrollViewListener mObservableHorizontalScrollViewListener;


    public ObservableHorizontalScrollView(Context context) {
        this(context, null, 0);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means touches are never taken away from child views.
        return false;
    }

    @Override
    public void fling(int velocityX) {
        // Example: a velocityX of 4000 px/s becomes 1000 px/s.
        super.fling(velocityX / 4);
        if (mObservableHorizontalScrollViewListener != null) {
            mObservableHorizontalScrollViewListener.onFlingStarted();
            // Polling starts only when a listener is set; the first check runs on a later message
            // loop pass.
            post(mScrollChecker);
        }
    }

    /**
     * Scroll X from the previous poll; it starts at 0 and keeps its value from one fling to the
     * next.
     */
    private int mPreviousPosition;
    // Polls the scroll position every 100 ms until it stops changing
    private Runnable mScrollChecker = new Runnable() {
        public void run() {
            int newPosition = getScrollX();
            // Two reads 100 ms apart that match, such as 240 and 240, count as a stop.
            if (mPreviousPosition - newPosition == 0) {//has stopped
                try {
                    mObservableHorizontalScrollViewListener.onFlingStopped();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Drops any pending copy of the checker, so no further poll runs.
                ObservableHorizontalScrollView.this.removeCallbacks(mScrollChecker);
            } else {
                mPreviousPosition = ObservableHorizontalScrollView.this.getScrollX();
                ObservableHorizontalScrollView.this.postDelayed(mScrollChecker, 100);
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mObservableHorizontalScrollViewListener != null) {
            // Forwards every position change, not only those caused by a fling.
            mObservableHorizontalScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }


    public ObservableHorizontalScrollViewListener getObservableHorizontalScrollViewListener() {
        return mObservableHorizontalScrollViewListener;
    }

    public void setObservableHorizontalScrollViewListener(ObservableHorizontalScrollViewListener observableHorizontalScrollViewListener) {
        mObservableHorizontalScrollViewListener = observableHorizontalScrollViewListener;
    }


}
