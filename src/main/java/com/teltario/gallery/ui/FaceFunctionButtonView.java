/*
 * A GL-drawn button that paints a background texture, then a text label, then any child views, and
 * reports single taps to one registered Listener. Every touch event goes first to a
 * GestureDetector, whose listener calls the Listener on a single tap and requests a redraw.
 * onTouch then picks a background for the current BUTTON_TYPE, a pressed variant while the finger
 * is down or moving and a normal variant otherwise, and invalidates. The label starts empty and is
 * replaced through setString, which also sets where render places it.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.glrenderer.StringTexture;

public class FaceFunctionButtonView extends GLView {
    private final int BITMAPMODE = 0;
    private final int RESOURCETEXTUREMODE = 1;
    /**
     * Chooses which pressed/normal drawable pair onTouch loads; -1 selects a solid one-pixel
     * highlight bitmap instead of a drawable.
     */
    private int BUTTON_TYPE = -1;
    /**
     * Decides whether render paints mBitmapTexture or mResourceTexture as the background.
     */
    private int DRAWMODE = BITMAPMODE;
    private Listener mListener;
    private final GestureDetector mGestureDetector;
    private int mHeight;
    private int mWidth;
    private EPhotoActivity mActivity;

    private BitmapTexture mBitmapTexture;
    private ResourceTexture mResourceTexture;
    private StringTexture mStringTexture;
    private int mStringTopMargin = 0;
    private int mStringLeftMargin = 0;

    /**
     * Lays the view out with left AR and top AT, so the right and bottom edges are AR+AW and
     * AT+AH; for example AR=10, AW=100 gives a span from 10 to 110.
     */
    public FaceFunctionButtonView(EPhotoActivity activity,
            Bitmap texture, int AR, int AT, int AW, int AH) {
        mWidth = AW;
        mHeight = AH;
        this.layout(AR, AT, AW + AR, AH + AT);
        mActivity = activity;
        mGestureDetector = new GestureDetector(mActivity.getAndroidContext(), new MyGestureListener());
        mBitmapTexture = new BitmapTexture(texture);
        // Placeholder label: an empty white 30-unit string, shown until setString replaces it.
        mStringTexture = StringTexture.newInstance("", 30f, 0xFFFFFFFF);
    }

    /**
     * Queries the TelephonyManager on every call and reports true when the SIM state value is
     * above zero.
     */
    private boolean haveSIMSlot() {
        TelephonyManager tm = (TelephonyManager)mActivity.getAndroidContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm.getSimState() > 0);
    }

    @Override
    protected boolean onTouch(MotionEvent mv) {
        // The detector sees each event before the texture swap, so tap detection runs whichever
        // branch follows; the method returns true every time, taking the whole event stream.
        mGestureDetector.onTouchEvent(mv);
        // Down and move show the pressed look; up, cancel and every other action fall to the
        // normal look.
        if (mv.getAction() == MotionEvent.ACTION_DOWN || mv.getAction() == MotionEvent.ACTION_MOVE) {
            if (BUTTON_TYPE == 0) {
                mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                        R.drawable.bt_photo_chevron_pressed);
            } else if (BUTTON_TYPE == 1) {
                mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                        R.drawable.bt_photo_back_pressed);
            } else if (BUTTON_TYPE == 2) {
                // For types 2 and 3 the drawable also depends on the SIM state, read again on each
                // touch event.
                if (haveSIMSlot()) {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.bt_photo_check_pressed);
                }
                else {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.ep_orange_btn);
                }
            } else if (BUTTON_TYPE == 3) {
                if (haveSIMSlot()) {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.bt_photo_up_pressed);
                } else {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.ep_red_btn);
                }
            } else if (BUTTON_TYPE == -1) {
                // A 1x1 bitmap of the highlight colour; drawTexture stretches it over the full
                // mWidth by mHeight.
                int[] menuColor = new int[] {
                    mActivity.getResources().getColor(
                            R.color.face_select_button_backgroud_highlight)
                };
                Bitmap bitmap = Bitmap.createBitmap(menuColor, 1, 1, Bitmap.Config.ARGB_8888);
                mBitmapTexture = new BitmapTexture(bitmap);
            }
            // Redraw so the newly loaded pressed texture is shown.
            this.invalidate();
        } else {
            if (BUTTON_TYPE == 0) {
                mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                        R.drawable.bt_photo_chevron);
            } else if (BUTTON_TYPE == 1) {
                mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                        R.drawable.bt_photo_back_normal);
            } else if (BUTTON_TYPE == 2) {
                if (haveSIMSlot()) {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.bt_photo_check_normal);
                }
                else {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.ep_orange_btn_tight);
                }
            } else if (BUTTON_TYPE == 3) {
                if (haveSIMSlot()) {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.bt_photo_up_normal);
                } else {
                    mResourceTexture = new ResourceTexture(mActivity.getAndroidContext(),
                            R.drawable.ep_red_btn_tight);
                }
            } else if (BUTTON_TYPE == -1) {
                int[] menuColor = new int[] {
                    mActivity.getResources().getColor(
                            R.color.face_select_button_backgroud_highlight)
                };
                Bitmap bitmap = Bitmap.createBitmap(menuColor, 1, 1, Bitmap.Config.ARGB_8888);
                mBitmapTexture = new BitmapTexture(bitmap);
            }
            // Redraw so the restored normal texture is shown.
            this.invalidate();
        }
        return true;
    }

    @Override
    protected void render(GLCanvas canvas) {
        // Background fills the view from the local origin; the label is then drawn at its own
        // measured size, offset by the margins, and super.render paints children last, on top.
        if (DRAWMODE == BITMAPMODE)
            canvas.drawTexture(mBitmapTexture, 0, 0,
                    mWidth, mHeight);
        else if (DRAWMODE == RESOURCETEXTUREMODE)
            mResourceTexture.draw(canvas, 0, 0, mWidth, mHeight);
        canvas.drawTexture(mStringTexture, mStringLeftMargin, mStringTopMargin,
                mStringTexture.getWidth(), mStringTexture.getHeight());
        super.render(canvas);
    }

    /**
     * Margins are view-local pixels; TopMargin becomes the y offset and LeftMargin the x offset in
     * render, despite the parameter order. Each call builds a fresh anti-aliased TextPaint and
     * string texture.
     */
    public void setString(String str, int TopMargin, int LeftMargin, float textSize, int textColor) {
        mStringLeftMargin = LeftMargin;
        mStringTopMargin = TopMargin;
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        mStringTexture = StringTexture.newInstance(str, textPaint);
    }

    /**
     * Holds one listener; a later call replaces it, and null stops tap callbacks.
     */
    public void setListenser(Listener listener) {
        mListener = listener;
    }

    public static interface Listener {
        public void onSingleTapUp();
    }

    /**
     * No-op base so callers can override only the method they need.
     */
    public static class SimpleListener implements Listener {
        public void onSingleTapUp() {
        }
    }

    /**
     * Only single-tap-up does anything; the other callbacks report the event as not handled.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The redraw is requested only when a listener ran, since only then can the tap have
            // changed anything.
            if (mListener != null) {
                mListener.onSingleTapUp();
                FaceFunctionButtonView.this.invalidate();
            }
            return false;
        }

    }

}
