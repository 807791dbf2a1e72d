package com.teltario.gallery.ui.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place: a long press picks a row up, the row
 * follows the finger and is put down where the finger is lifted. The listener is told where
 * the row came from and where it was dropped; moving the data is up to it.
 */
public class SwipeableListView extends ListView {

    public interface DragListener {
        void onMove(int from, int to);

        void onDragStart(int from);
    }

    private boolean mDragEnabled;
    private DragListener mDragListener;
    private int mDragPosition = INVALID_POSITION;
    private View mDragView;
    private float mDownY;

    public SwipeableListView(Context context) {
        super(context);
        init();
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mDragEnabled) {
                    return false;
                }
                mDragPosition = position;
                mDragView = view;
                if (mDragListener != null) {
                    mDragListener.onDragStart(position);
                }
                return true;
            }
        });
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        setLongClickable(enabled);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION && mDragView != null) {
                    mDragView.setTranslationY(ev.getY() - mDownY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragPosition != INVALID_POSITION) {
                    int from = mDragPosition;
                    // the row is put back first, so that the row under the finger is hit, not it
                    endDrag();
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION
                            && to != from && mDragListener != null) {
                        mDragListener.onMove(from, to);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void endDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
        }
        mDragView = null;
        mDragPosition = INVALID_POSITION;
    }
}
