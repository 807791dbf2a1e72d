/*
 * Abstract base for an undo bar shown at the bottom of an activity. The constructor inflates the
 * undo layout with the message and wraps it in an ActivityToast with slide-and-fade animations and
 * a 5000 ms duration. Tapping the undo area cancels the toast, and only if it was still live does
 * it call the listener's finishUndo. onProceed notifies finishProceed and then shows the bar. Once
 * the bar is cancelled mToast is null, so later show and cancel calls do nothing on this instance.
 */
package com.teltario.gallery.util;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.ui.ActivityToast;

abstract public class GallerySnackBar {

    private static final String TAG = GallerySnackBar.class.getSimpleName() ;
    private ActivityToast mToast = null ;

    protected AbstractEPhotoActivity mActivity = null ;
    protected String mMessage ;
    protected GallerySnackBarListener mListener = null ;

    /**
     * init runs inside the constructor, so the message and listener are assigned first, and
     * subclass fields are not yet set while it runs.
     */
    public GallerySnackBar(AbstractEPhotoActivity activity, GallerySnackBarListener listener, String message) {
        // Set member variable
        mActivity = activity ;
        mListener = listener ;
        mMessage = message;

        init();
    }

    public void show() {
        if (mToast != null) {
            mToast.show();
        }
    }

    /**
     * Returns true only for the first cancel, which keeps a double tap on undo from firing onUndo
     * twice.
     */
    public boolean cancel() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null ;
            return true ;
        }

        return false ;
    }

    private void init() {

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        View mUndoView = inflater.inflate(R.layout.general_undo_dialog, null);

        View undoArea = mUndoView.findViewById(R.id.undo_area);
        TextView tvDoneMessage = (TextView) mUndoView.findViewById(R.id.done_message);
        tvDoneMessage.setText(mMessage);

        // Measured with no constraints so the height is known before layout, because it sets the
        // slide distance: with a height of 120 px, the bar slides in from 120 px below its place
        // and out by the same amount.
        mUndoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int height = mUndoView.getMeasuredHeight();

        ActivityToast customToast = new ActivityToast(mActivity, mUndoView, true);

        TranslateAnimation slideInAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0);
        TranslateAnimation slideOutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, height);
        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.3f, 1);
        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1, 0.3f);

        // Passing false lets each child animation keep its own interpolator, while the slide and
        // fade run together.
        AnimationSet setIn = new AnimationSet(false);
        setIn.addAnimation(slideInAnimation);
        setIn.addAnimation(alphaInAnimation);

        AnimationSet setOut = new AnimationSet(false);
        setOut.addAnimation(slideOutAnimation);
        setOut.addAnimation(alphaOutAnimation);

        customToast.setShowAnimation(setIn);
        customToast.setCancelAnimation(setOut);
        customToast.setDuration(5000, null);
        undoArea.setOnClickListener(mUndoListener);

        mToast = customToast ;
    }
    protected View.OnClickListener mUndoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.w(TAG, "onclick undo");
            if (cancel()) {
                onUndo();
            }
        }
    };

    protected void onUndo() {
        if (mListener != null) {
            mListener.finishUndo();
        }
    }

    protected void onProceed() {
        if (mListener != null) {
            mListener.finishProceed();
        }

        // Calls show after notifying the listener, so the bar appears only if it has not been
        // cancelled.
        show();
    }

    public interface GallerySnackBarListener {
        public void finishUndo() ;
        public void finishProceed() ;
    }
}
