/*
 * Shows a one-time, full-screen dimmed overlay that demonstrates multiple selection by animating a
 * press icon dragged across gallery slots while "selected" marks appear over the slots it has
 * passed. A single static instance per activity is created through getInstance and attached to the
 * window by showTutorialLayout. The caller then passes the grid geometry to
 * addMultipleSelectTutorialView, which converts the orientation's start and end cells into four
 * keyframes, places the marks and starts the animation. The "got it" button detaches the overlay
 * and records in SharedPreferences that the tutorial is done, which needShowMultipleSelectTutorial
 * reads.
 */
package com.teltario.gallery.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.util.EPhotoUtils;

public class TutorialLayout extends RelativeLayout {

    private static final String TAG = TutorialLayout.class.getSimpleName();

    public static final int[] SHOW_TUTORIAL_ROW_COUNT_LIMIT = {3, 4};

    /**
     * The selection arrays below are indexed by mOrientation (0 portrait, 1 landscape): portrait
     * drags from cell (0,0) to (1,1), landscape from (0,0) to (0,2).
     */
    private static final int[] SELECT_START_ROW = {0, 0};
    private static final int[] SELECT_START_COL = {0, 0};
    private static final int[] SELECT_END_ROW = {1, 0};
    private static final int[] SELECT_END_COL = {1, 2};

    /**
     * The shared instance; removeTutorialLayout and onDetachedFromWindow reset it to null so the
     * next getInstance builds a fresh overlay.
     */
    private static TutorialLayout mTutorialLayout = null;

    private Activity mActivity;
    private int mOrientation;
    private int mSelectStartRow;
    private int mSelectStartCol;
    private int mSelectEndRow;
    private int mSelectEndCol;

    //for calculation while playing the animation
    private int mSelectStartIndex;
    private int mSelectEndIndex;
    private int mSelectCount;
    /**
     * Four keyframes for the press icon: the start cell twice (a held press), the midpoint, then
     * the end cell.
     */
    private float[] mSelectMotionPosX;
    private float[] mSelectMotionPosY;

    private TutorialLayout(Context context) {
        super(context);
        mActivity = (Activity) context;
        int margin = (int) context.getResources().getDimension(R.dimen.tutorial_content_view_margin);
        RelativeLayout.LayoutParams Rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Alpha 0xE6 (230 of 255) gives a black veil that is about 90% opaque.
        setBackgroundColor(0xE6000000);

        setLayoutParams(Rp);
        // A clickable view consumes touches, so the gallery underneath cannot be tapped while the
        // overlay is shown.
        setClickable(true);
        setPadding(margin, margin, margin, margin);
    }

    public static TutorialLayout getInstance(Context context) {
        // An existing instance is reused only while it belongs to the same activity; any other
        // context gets a new overlay.
        if (mTutorialLayout == null || mTutorialLayout.mActivity != context) {
            mTutorialLayout = new TutorialLayout(context);
        }
        return mTutorialLayout;
    }

    public void showTutorialLayout() {
        ViewGroup contentView = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        if (contentView != null) {
            contentView.addView(mTutorialLayout);
        }
    }

    public void removeTutorialLayout() {
        ViewGroup contentView = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        if (contentView != null) {
            contentView.removeView(mTutorialLayout);
            mTutorialLayout = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only this view clears the static, so a newer instance made for another activity is not
        // dropped when an old one detaches.
        if (mTutorialLayout == this) {
            mTutorialLayout = null;
        }
    }

    private void initializeData(int topLeftX, int topLeftY, int slotSize, int padding, int slotRowCount) {
        mOrientation = EPhotoUtils.isLandscape() ? 1 : 0;
        mSelectStartRow = SELECT_START_ROW[mOrientation];
        mSelectStartCol = SELECT_START_COL[mOrientation];
        mSelectEndRow = SELECT_END_ROW[mOrientation];
        mSelectEndCol = SELECT_END_COL[mOrientation];

        // slotRowCount is used as the number of slots per row. With 3, portrait gives start index
        // 0 and end index 1*3+1 = 4, so 5 slots; landscape gives 0 to 2, so 3 slots.
        mSelectStartIndex = mSelectStartRow * slotRowCount + mSelectStartCol;
        mSelectEndIndex = mSelectEndRow * slotRowCount + mSelectEndCol;
        mSelectCount = mSelectEndIndex - mSelectStartIndex + 1;

        mSelectMotionPosX = new float[4];
        mSelectMotionPosY = new float[4];
        mSelectMotionPosX[0] = mSelectMotionPosX[1] = getSlotPosX(mSelectStartCol, topLeftX, slotSize, padding);
        mSelectMotionPosY[0] = mSelectMotionPosY[1] = getSlotPosY(mSelectStartRow, topLeftY, slotSize, padding);
        mSelectMotionPosX[3] = getSlotPosX(mSelectEndCol, topLeftX, slotSize, padding);
        mSelectMotionPosY[3] = getSlotPosY(mSelectEndRow, topLeftY, slotSize, padding);
        // The midpoint keyframe splits the drag, so a mark can turn visible partway through.
        mSelectMotionPosX[2] = (mSelectMotionPosX[1] + mSelectMotionPosX[3]) / 2;
        mSelectMotionPosY[2] = (mSelectMotionPosY[1] + mSelectMotionPosY[3]) / 2;
    }

    public void addMultipleSelectTutorialView(int topLeftX, int topLeftY, int slotSize, int padding, int slotRowCount) {
        // Padding is dropped so that the children's x and y line up with the slot coordinates that
        // the caller passes in.
        setPadding(0, 0, 0, 0);

        initializeData(topLeftX, topLeftY, slotSize, padding, slotRowCount);

        int margin = (int) mActivity.getResources().getDimension(R.dimen.tutorial_content_view_margin);

        ImageView press = genImageView(R.drawable.ic_press,
                slotSize,
                slotSize,
                ImageView.ScaleType.CENTER_INSIDE,
                topLeftX,
                topLeftY,
                0,
                0);

        ImageView[] selected = new ImageView[mSelectCount];
        for (int position = mSelectStartIndex; position <= mSelectEndIndex; position++) {
            // Each linear index maps back to a (row, column) cell, so the marks cover consecutive
            // slots in reading order. With 3 per row, indexes 0..4 give
            // (0,0),(0,1),(0,2),(1,0),(1,1).
            int r = position / slotRowCount;
            int c = position % slotRowCount;
            selected[position - mSelectStartIndex] = genImageView(R.drawable.ic_selected,
                    slotSize, slotSize,
                    ImageView.ScaleType.CENTER_CROP,
                    getSlotPosX(c, topLeftX, slotSize, padding),
                    getSlotPosY(r, topLeftY, slotSize, padding),
                    0, 0);
            selected[position - mSelectStartIndex].setVisibility(View.INVISIBLE);
        }

        // The text and button sit just below the last row of the drag; this offset counts slotSize
        // only, without the padding.
        View contentView = genCustomView(R.layout.tutorial_content_view,
                topLeftX,
                topLeftY + (mSelectEndRow + 1) * slotSize,
                0, 0);
        contentView.setPadding(margin, 0, margin, margin);
        startMultipleSelectTutorialAnimation(press, selected, slotSize + padding, mSelectMotionPosX, mSelectMotionPosY);
        addView(press);
        for (int i = 0; i < selected.length; i++) {
            addView(selected[i]);
        }
        addView(contentView);
        Button gotIt = (Button) contentView.findViewById(R.id.multiple_select_tutorial_button);
        gotIt.setOnClickListener(mButtonClickListener);
    }

    private OnClickListener mButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.multiple_select_tutorial_button:
                    removeTutorialLayout();
                    // The preference is written so that needShowMultipleSelectTutorial returns
                    // false from then on.
                    cancelMultipleSelectTutorial(mActivity);
                    break;
            }
        }
    };

    private void startMultipleSelectTutorialAnimation(ImageView press,
                                                      ImageView[] selected, int offset, float[] x, float[] y) {
        // The press drawable must be an animation-list, or this cast fails.
        AnimationDrawable pressFrames = (AnimationDrawable) press.getDrawable();
        pressFrames.start();
        // Rows are marks and columns are keyframes. Keyframe 0 hides every mark; for each later
        // keyframe, a mark shows when the point at the centre of the icon is a full step below the
        // slot, or is at or past the slot's left edge and below its top.
        int[][] visibility = new int[mSelectCount][x.length];
        for (int s = 0; s < mSelectCount; s++) {
            for (int idx = 0; idx < x.length; idx++) {
                if (idx != 0) {
                    float slotPosX = selected[s].getX();
                    float slotPosY = selected[s].getY();
                    // Example: slotSize 200, padding 10, top-left at (0,0), portrait. The midpoint
                    // keyframe (105,115) becomes (210,220), which shows slot (0,1) at (210,10). It
                    // does not show (1,0) at (0,220), because 220 is not greater than 220. The end
                    // keyframe becomes (315,325), which shows (1,0) and (1,1).
                    float motionX = x[idx] + offset / 2;
                    float motionY = y[idx] + offset / 2;
                    if (motionY > slotPosY + offset) {
                        visibility[s][idx] = View.VISIBLE;
                    } else if (motionX >= slotPosX && motionY > slotPosY) {
                        visibility[s][idx] = View.VISIBLE;
                    } else {
                        visibility[s][idx] = View.INVISIBLE;
                    }
                } else {
                    visibility[s][idx] = View.INVISIBLE;
                }
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animX = ObjectAnimator.ofFloat(press, "translationX", x);
        ObjectAnimator animY = ObjectAnimator.ofFloat(press, "translationY", y);
        ObjectAnimator[] animSelected = new ObjectAnimator[mSelectCount];
        for (int i = 0; i < mSelectCount; i++) {
            // Each mark's visibility is driven through its four keyframe values together with the
            // icon's movement.
            animSelected[i] = ObjectAnimator.ofInt(selected[i], "visibility", visibility[i]);
            animSelected[i].setRepeatCount(1);
        }
        animX.setRepeatCount(1);
        animY.setRepeatCount(1);
        // Both playTogether calls start their animators at the same moment, so the movement and
        // the mark changes share one timeline.
        animatorSet.playTogether(animX, animY);
        animatorSet.playTogether(animSelected);
        // One second per keyframe, so 4000 ms per pass, and each animator repeats once.
        animatorSet.setDuration(x.length * 1000);
        animatorSet.start();
    }

    private float getSlotPosX(int coloumn, int topLeftX, int slotSize, int padding) {
        return topLeftX + (slotSize + padding) * coloumn;
    }

    private float getSlotPosY(int row, int topLeftY, int slotSize, int padding) {
        // Unlike X, Y adds one padding before the first row, e.g. topLeftY 100, slotSize 200,
        // padding 10, row 1 gives 100+10+210 = 320.
        return topLeftY + padding + (slotSize + padding) * row;
    }

    private ImageView genImageView(int drawable, int w, int h, ImageView.ScaleType scaleType,
                                   float x, float y, int marginStart, int marginTop) {
        ImageView view = new ImageView(mActivity);
        RelativeLayout.LayoutParams Rp = new RelativeLayout.LayoutParams(w, h);
        Rp.setMargins(marginStart, marginTop, 0, 0);
        view.setLayoutParams(Rp);
        view.setImageResource(drawable);
        view.setScaleType(scaleType);
        view.setX(x);
        view.setY(y);
        return view;
    }

    private View genCustomView(int resource, float x, float y, int marginStart, int marginTop) {
        LayoutInflater li = LayoutInflater.from(mActivity);
        View view = li.inflate(resource, null);
        RelativeLayout.LayoutParams Rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        Rp.setMargins(marginStart, marginTop, 0, 0);
        view.setLayoutParams(Rp);
        view.setX(x);
        view.setY(y);
        return view;
    }

    public static boolean needShowMultipleSelectTutorial(Context context) {
        // The preferences file is named after the class, and the flag defaults to true, so the
        // tutorial is shown until it has been dismissed.
        SharedPreferences sp = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        return sp.getBoolean("show multiple select tutorial", true);
    }

    public static void cancelMultipleSelectTutorial(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the method returns.
        sp.edit().putBoolean("show multiple select tutorial", false).commit();
    }

}
