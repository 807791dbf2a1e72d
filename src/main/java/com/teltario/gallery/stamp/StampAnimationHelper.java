/*
 * Plays one-shot entry animations on the single view given at construction: either a slide from an
 * offset chosen by a position code, or a centred zoom from a given factor up to full size. Both
 * use an overshoot interpolator, so the view briefly passes its resting place before settling
 * back.
 */
package com.teltario.gallery.stamp;

import android.content.Context;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class StampAnimationHelper {
    private View mView;
    private Context mContext;
    public StampAnimationHelper(Context appContext, View view) {
        mContext = appContext;
        mView = view;
    }
    /**
     * Every branch ends at offset zero, so the view finishes where layout placed it and only the
     * starting offset differs by code.
     */
    public void setTranslateAnimation(int position,float Dx, float Dy, float Nx, float Ny){
        TranslateAnimation transAnim = null;
        // position codes select the direction the view slides in from
        switch (position){
            // Codes 10 to 13 start half the height above or below, or half the width left or
            // right; 14 and 15 start a full width to the right or left. For example, code 12 with
            // Nx 400 starts 200 px to the left.
            case 10:
                transAnim = new TranslateAnimation(0.0f, 0.0f, -Ny / 2f, 0.0f);
                break;
            case 11:
                transAnim = new TranslateAnimation(0.0f, 0.0f, Ny / 2f, 0.0f);
                break;
            case 12:
                transAnim = new TranslateAnimation(-Nx / 2f, 0.0f, 0.0f, 0.0f);
                break;
            case 13:
                transAnim = new TranslateAnimation(Nx / 2f, 0.0f, 0.0f, 0.0f);
                break;
            case 14:
                transAnim = new TranslateAnimation(Nx, 0, 0.0f, 0.0f);
                break;
            case 15:
                transAnim = new TranslateAnimation(-Nx, 0, 0.0f, 0.0f);
                break;
            // Any other code builds a zero translation, so the view stays put while the animation
            // still runs for its full 600 ms.
            default:
                transAnim = new TranslateAnimation(0, 0, 0.0f, 0);
        }

        OvershootInterpolator eiInterpolator=new OvershootInterpolator();
        transAnim.setInterpolator(eiInterpolator);
        transAnim.setDuration(600L);
        mView.startAnimation(transAnim);
    }
    public void setScaleAnimation(float scaleFactor) {
        // Pivots at half the width and height relative to the view itself keep the zoom centred; a
        // factor of 0.5 grows from half size to full size in 300 ms.
        ScaleAnimation scale = new ScaleAnimation(scaleFactor, 1.0f, scaleFactor, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300L);
        OvershootInterpolator eiInterpolator=new OvershootInterpolator();
        scale.setInterpolator(eiInterpolator);
        mView.startAnimation(scale);
    }
}
