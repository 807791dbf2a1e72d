package com.teltario.gallery.cloud.SNS;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The comment field: tells its listener when back is pressed while the keyboard is up, so the
 * dialog can leave the field instead of closing.
 */
public class CommentEditText extends EditText {

    public interface BackListener {
        void onBackPressed();
    }

    private BackListener mBackListener;

    public CommentEditText(Context context) {
        super(context);
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mBackListener != null) {
            mBackListener.onBackPressed();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
