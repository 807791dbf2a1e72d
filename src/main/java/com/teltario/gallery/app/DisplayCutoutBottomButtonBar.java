/*
 * A bottom button bar that records the system window insets and, after each layout, shifts itself
 * up by the bottom inset. Insets are stored both when the view receives them directly and when an
 * outside insets listener is set, because that listener is wrapped to store them before
 * delegating. The background depends on whether the action menu has items and is applied through a
 * main-looper handler. Visibility changes of the bar itself are reported to an optional listener.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.widget.ActionMenuView;

import com.teltario.gallery.R;

import common.CloseUtils;
import utils.ThemeUtils;

public class DisplayCutoutBottomButtonBar extends widget.BaseBottomButtonBar {
    /**
     * Last system window insets seen; onLayout reads the bottom value for the upward offset.
     */
    private final Rect systemInsets = new Rect();
    private final Drawable solidBackground;
    private final Drawable defaultBackground;
    private VisibilityListener visibilityListener;

    private final Handler backgroundHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Handling one message removes all other pending background messages, so the first to
            // be delivered wins. For example, a layout with an empty menu queues the solid
            // background with a 100 ms delay. If a layout with items follows within that time, its
            // zero-delay default background is handled first and the solid one is dropped.
            if (msg.what == 0 && msg.obj instanceof Drawable) {
                removeMessages(0);
                DisplayCutoutBottomButtonBar.this.setBackground((Drawable) msg.obj);
            }
        }
    };

    public DisplayCutoutBottomButtonBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayCutoutBottomButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        solidBackground = new ColorDrawable(ThemeUtils.getSolidBackgroundColor(context));
        defaultBackground = ThemeUtils.resolveDrawable(context, R.attr.asusresxBottomNavigationBackground);
    }

    private WindowInsets applyInsetsAndDispatch(View.OnApplyWindowInsetsListener listener, View v,
                                                WindowInsets insets) {
        storeSystemInsets(insets);
        return listener.onApplyWindowInsets(v, insets);
    }

    private void storeSystemInsets(WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        int top = insets.getSystemWindowInsetTop();
        int bottom = insets.getSystemWindowInsetBottom();
        systemInsets.set(left, top, right, bottom);
    }

    private ActionMenuView getActionMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionMenuView) return ((ActionMenuView) child);
        }
        return null;
    }

    private void setBackground(ActionMenuView actionMenuView) {
        // A missing action menu child, or one with no children, counts as empty and gets the solid
        // background after the delay.
        boolean isEmpty = actionMenuView == null || actionMenuView.getChildCount() == 0;
        Drawable background = isEmpty ? solidBackground : defaultBackground;
        long delay = isEmpty ? 100 : 0;
        backgroundHandler.sendMessageDelayed(Message.obtain(backgroundHandler, 0, background), delay);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        storeSystemInsets(insets);
        return insets;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Moves the bar up by the bottom inset after the parent has placed it. For example, a 48
        // px bottom inset draws the bar 48 px above its laid-out position.
        offsetTopAndBottom(-systemInsets.bottom);
        setBackground(getActionMenuView());
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        Log.d("DisplayCutoutBottomButtonBar", "onVisibilityChanged: " + CloseUtils.getIdName(getContext(), view.getId()) + ", visibility=" + visibility);
        // onVisibilityChanged is also called for ancestors, so only changes to the bar itself
        // reach the listener.
        if (this == view) {
            if (visibilityListener != null) visibilityListener.onVisibility(visibility);
        }
        if (this == view && visibility == View.GONE) {
            // Uses the Drawable overload directly rather than the handler.
            setBackground(defaultBackground);
        }
    }

    @Override
    public void setOnApplyWindowInsetsListener(View.OnApplyWindowInsetsListener listener) {
        // Android calls a set listener instead of onApplyWindowInsets, so the listener is wrapped
        // to keep storing insets. A null listener is passed through unwrapped and clears it.
        View.OnApplyWindowInsetsListener l = listener != null
                ? (OnApplyWindowInsetsListener) (v, insets) -> applyInsetsAndDispatch(listener, v, insets)
                : null;
        super.setOnApplyWindowInsetsListener(l);
    }

    public void setOnVisibilityChangeListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    interface VisibilityListener {
        void onVisibility(int visibility);
    }
}
