package com.teltario.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that comes in and goes out with a slide: from the right and back to it, or, once
 * set inverse, from the left and back to it.
 */
public class TransitionActivity extends Activity {
    private boolean mInverse = false;

    /**
     * 1 when the screen takes the light material theme, 0 to keep the manifest's.
     */
    protected int themeSupport() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (themeSupport() == 1) {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public void setInverse(boolean inverse) {
        mInverse = inverse;
    }

    @Override
    public void finish() {
        super.finish();
        if (mInverse) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
