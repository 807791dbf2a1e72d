/*
 * A top bar for a face-selection page: a highlight-coloured strip with a "done" button at its left
 * edge and a right-aligned button that toggles between "select all" and "deselect all" labels.
 * Taps on either button are forwarded to the activity state, which must implement
 * FaceSelectPageInterface. The toggle button is sized once for the wider of its two labels, and
 * chandeMode swaps the label and re-centres it inside that fixed width. The bar starts hidden;
 * show places it and makes it visible.
 */
package com.teltario.gallery.ui;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;

public class FaceSelectPageFakeActionBar extends GLView {
    private int mWidth;
    private int mHeight;
    private int mMode = 0; // 0 = select all , 1 = deselect all
    private int mTextSize = 0;
    private EPhotoActivity mActivity;
    private BitmapTexture mMenuBackground;
    private FaceSelectPageInterface mPhotoPageFunc;

    private FaceFunctionButtonView mFacePickDoneButtom;
    private FaceFunctionButtonView mSelectAllButtom;

    /**
     * Padding that centres the text vertically in the bar, reused as horizontal padding on both
     * sides of each label.
     */
    private int STRING_MARGIN;
    /**
     * Measured pixel widths of the two toggle labels, kept so chandeMode can centre whichever is
     * narrower.
     */
    private int selectAllWidth;
    private int deselectAllWidth;

    public interface FaceSelectPageInterface {
        public void _onFacePickDoneClick();

        public void _onSelectAllClick();

    }

    public FaceSelectPageFakeActionBar(EPhotoActivity activity,
            ActivityState activityState, int AR, int AT, int AW, int AH) {
        mTextSize = activity.getResources().getDimensionPixelSize(R.dimen.facepage_ui_text_size);

        mActivity = activity;
        // The cast throws ClassCastException when activityState does not implement
        // FaceSelectPageInterface.
        mPhotoPageFunc = (FaceSelectPageInterface) activityState;
        mWidth = AW;
        mHeight = AH;

        int[] menuColor = new int[] {
            activity.getResources().getColor(
                    R.color.face_select_button_backgroud_highlight)
        };
        // One 1x1 bitmap serves as the bar background and as the background of both buttons.
        Bitmap bitmap = Bitmap.createBitmap(menuColor, 1, 1, Bitmap.Config.ARGB_8888);
        mMenuBackground = new BitmapTexture(bitmap);
        String str = activity.getAndroidContext().getString(R.string.faces_done);

        StringTexture textTexture = StringTexture.newInstance(str,
                mTextSize, 0xFF000000);
        // Example: a bar 60 high with 24-high text gives a margin of 18, so the done button is the
        // text width plus 36.
        STRING_MARGIN = (AH - textTexture.getHeight()) / 2;
        mFacePickDoneButtom = new FaceFunctionButtonView(mActivity, bitmap, 0, 0,
                (textTexture.getWidth() + 2 * STRING_MARGIN), AH);
        mFacePickDoneButtom.setString(str, STRING_MARGIN, STRING_MARGIN, mTextSize, 0xFF000000);
        mFacePickDoneButtom.setListenser(mFacePickDoneButtomListener);
        addComponent(mFacePickDoneButtom);

        // Both labels are measured; str ends up holding "select all", the label for the starting
        // mode 0.
        str = activity.getAndroidContext().getString(R.string.faces_deselect_all);
        textTexture = StringTexture.newInstance(str, mTextSize, 0xFF000000);
        deselectAllWidth = textTexture.getWidth();
        str = activity.getAndroidContext().getString(R.string.faces_select_all);
        textTexture = StringTexture.newInstance(str, mTextSize, 0xFF000000);
        selectAllWidth = textTexture.getWidth();
        // The button is sized for the wider of the two labels; the narrower one is centered
        int width = selectAllWidth > deselectAllWidth ? selectAllWidth : deselectAllWidth;
        // Example: select-all 80 wide and deselect-all 100 wide give width 100 and offset 10.
        int offset = selectAllWidth < deselectAllWidth ? (deselectAllWidth - selectAllWidth) / 2
                : 0;
        // Right-aligned: with AW=720, width 100 and margin 18, the button starts at 720-100-36=584
        // and ends at 720.
        mSelectAllButtom = new FaceFunctionButtonView(mActivity, bitmap, AW - width - (2
                * STRING_MARGIN), 0, width + 2 * STRING_MARGIN, AH);
        mSelectAllButtom.setString(str, STRING_MARGIN, STRING_MARGIN + offset, mTextSize,
                0xFF000000);
        mSelectAllButtom.setListenser(mSelectAllButtomListener);
        addComponent(mSelectAllButtom);
        this.setVisibility(8);
    }

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * the constructor passes them to the buttons.
     */
    private FaceFunctionButtonView.Listener mFacePickDoneButtomListener = new FaceFunctionButtonView.SimpleListener() {
        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onFacePickDoneClick();
        }
    };
    private FaceFunctionButtonView.Listener mSelectAllButtomListener = new FaceFunctionButtonView.SimpleListener() {
        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onSelectAllClick();
        }
    };

    @Override
    protected boolean onTouch(MotionEvent mv) {
        // Every touch on the bar is reported as handled.
        return true;
    }

    @Override
    protected void render(GLCanvas canvas) {
        canvas.drawTexture(mMenuBackground, 0, 0, mWidth, mHeight);
        super.render(canvas);
    }

    /**
     * Lays out only while hidden, so a repeated call while shown does not move the bar; right is
     * used as the left x coordinate.
     */
    public void show(int right, int top) {
        if (this.getVisibility() != GLView.VISIBLE) {
            this.layout(right, top, mWidth + right, mHeight + top);
            this.setVisibility(GLView.VISIBLE);
        }
    }

    /**
     * Mode 0 shows "select all" and mode 1 "deselect all"; any other value sets an empty label
     * with no offset. Only the narrower label gets half the width gap: with 80 and 100, mode 0
     * shifts by 10 and mode 1 by 0.
     */
    public void chandeMode(int mode) {
        mMode = mode;
        String str = "";
        int selectedOffset = 0;
        int deselectedOffset = 0;
        if (mMode == 0) {
            str = mActivity.getAndroidContext().getString(R.string.faces_select_all);
            selectedOffset = selectAllWidth < deselectAllWidth ? (deselectAllWidth - selectAllWidth)
                    / 2 : 0;
        } else if (mMode == 1) {
            str = mActivity.getAndroidContext().getString(R.string.faces_deselect_all);
            deselectedOffset = selectAllWidth > deselectAllWidth ? (selectAllWidth - deselectAllWidth)
                    / 2 : 0;
        }

        mSelectAllButtom.setString(str, STRING_MARGIN, STRING_MARGIN + (selectedOffset
                + deselectedOffset), mTextSize, 0xFF000000);
    }

    public int getMode() {
        return mMode;
    }
}
