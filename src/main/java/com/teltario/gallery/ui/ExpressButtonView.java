package com.teltario.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.gallery.R;

/**
 * The photo wall's express bar: the floating menu picks the function it offers for the selected
 * photos (0 MicroFilm, 1 Collage, 2 ZenCircle), and show() brings the bar up while the wall picks
 * photos. Its button (R.id.express_button, named for the function) hands them to the function.
 */
public class ExpressButtonView extends FrameLayout {
    private static final int[] FUNCTION_NAMES = new int[] {
            R.string.microfilm, R.string.photo_collage, R.string.zen_circle
    };

    /** The photo wall, which picks the photos and runs the function on them. */
    public interface OnExpressListener {
        void onExpressShow(int function);

        void onExpressDone(int function);
    }

    private int mFunction;
    private OnExpressListener mListener;

    public ExpressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.express_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (mListener != null) mListener.onExpressDone(mFunction);
            }
        });
    }

    public void setOnExpressListener(OnExpressListener listener) {
        mListener = listener;
    }

    public void setFunction(int function) {
        mFunction = function;
    }

    public void show() {
        ((TextView) findViewById(R.id.express_button)).setText(FUNCTION_NAMES[mFunction]);
        setVisibility(VISIBLE);
        if (mListener != null) mListener.onExpressShow(mFunction);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
