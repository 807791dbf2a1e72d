/*
 * Shows a pointer dialog whose pointer targets the top centre of a view obtained from a supplier.
 * The constructor waits for that view's next pre-draw. It then loads the "PointerDialog"
 * preferences through the activity's cache and inflates the dialog into the decor view's
 * fits_system_windows_parent. After that, each global layout pass of the view repositions the
 * dialog and hides it while the view is not fully visible. The chain stops once the dialog reports
 * dismissal, which sets mPointerDialog to null.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.util.SharedPreferencesCache;
import com.teltario.gallery.util.ViewGlobalVisibility;

import java.util.function.Supplier;

public class ViewPointerDialog {
    /**
     * Null until the preferences finish loading, and null again after onDismiss. Every method
     * checks it before use.
     */
    private PointerDialog mPointerDialog = null;
    private PointerDialog.Listener mDialogDismissListener = null;
    private final PointerDialogDrawable.Gravity mDialogGravity = PointerDialogDrawable.Gravity.TOP;

    /**
     * Queried again at each step, so listeners and positioning use whatever view the supplier
     * currently returns.
     */
    private final Supplier<View> mPointedViewSupplier;
    private final Rect mPointedViewGlobalRect = new Rect();

    public ViewPointerDialog(AbstractEPhotoActivity activity, Supplier<View> pointedViewSupplier, PointerDialog.Content content) {
        mPointedViewSupplier = pointedViewSupplier;
        // If the supplier gives no view here, no listener is registered and the dialog is never
        // inflated.
        final View pointedView = mPointedViewSupplier.get();
        if (pointedView != null) {
            final ViewTreeObserver observer = pointedView.getViewTreeObserver();
            final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removes itself on its first call, so loading the preferences and inflating
                    // the dialog start at most once per instance.
                    pointedView.getViewTreeObserver().removeOnPreDrawListener(this);

                    activity.getSharedPrefereneCache(new SharedPreferencesCache.SharedPreferencesCacheSupportCallback() {
                        @Override
                        public String getPreferenceName() {
                            return "PointerDialog";
                        }

                        @Override
                        public void preload() {
                            // Reads content.mPreferenceKey, defaulting to false, from the same
                            // file that getPreferenceName names.
                            activity.getSharedPreferences("PointerDialog", Context.MODE_PRIVATE).getBoolean(content.mPreferenceKey, false);
                        }

                        @Override
                        public void loadFinished(SharedPreferencesCache prefsCache) {
                            mPointerDialog = PointerDialog.inflate(activity, (ViewGroup) activity.getWindow().getDecorView().findViewById(R.id.fits_system_windows_parent), content);
                            registerViewListener();
                        }
                    });
                    return true;
                }
            };
            observer.addOnPreDrawListener(listener);
        }
    }

    private void registerViewListener() {
        final View pointedView = mPointedViewSupplier.get();
        // Nothing is registered before inflation or after dismissal, which is what ends the chain
        // of layout listeners.
        if (pointedView != null && mPointerDialog != null) {
            final ViewTreeObserver currentObserver = pointedView.getViewTreeObserver();
            currentObserver.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Each listener fires once, and updatePointerPosition registers the
                            // next one, so the dialog follows every later layout pass.
                            currentObserver.removeOnGlobalLayoutListener(this);
                            updatePointerPosition();
                        }
                    }
            );
        }
    }

    /**
     * Asks the dialog to leave its tips page. Before inflation or after dismissal this does
     * nothing.
     */
    public void cancel() {
        if (mPointerDialog != null) {
            mPointerDialog.leaveTipsPage();
        }
    }

    private void updatePointerPosition() {
        registerViewListener();
        if (mPointerDialog != null) {
            final View pointedView = mPointedViewSupplier.get();
            if (pointedView != null) {
                // Created on first use and reused for every later update.
                if (mDialogDismissListener == null) {
                    mDialogDismissListener = new PointerDialog.Listener() {
                        @Override
                        public void onDismiss() {
                            mPointerDialog = null;
                        }
                    };
                }
                // Any result other than FULLY_VISIBLE hides the dialog, and its position is then
                // left unchanged.
                final int visibility = ViewGlobalVisibility.checkView(pointedView, mPointedViewGlobalRect) == ViewGlobalVisibility.FULLY_VISIBLE ? View.VISIBLE : View.INVISIBLE;
                mPointerDialog.setVisibility(visibility);

                if (visibility == View.VISIBLE) {
                    final WindowInsets insets = mPointerDialog.getRootWindowInsets();
                    // Subtracts the left and top system window insets from the window location,
                    // using 0 when no insets are available. Example: a view at (200, 500), 100 px
                    // wide, with insets left 0 and top 80, gives the point (250, 420).
                    final int offsetStartX = insets != null ? insets.getSystemWindowInsetLeft() : 0;
                    final int offsetTopY = insets != null ? insets.getSystemWindowInsetTop() : 0;
                    int[] xy = new int[2];
                    pointedView.getLocationInWindow(xy);
                    // Point at the horizontal center of the view's top edge.
                    mPointerDialog.update(new Point(xy[0] - offsetStartX + pointedView.getWidth() / 2, xy[1] - offsetTopY),
                            mDialogGravity, mDialogDismissListener);
                }
            }
        }
    }
}
