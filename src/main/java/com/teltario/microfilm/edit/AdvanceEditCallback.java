/*
 * Runs a contextual action mode that edits timed subtitle text over a video preview, using a
 * horizontal timeline strip whose scroll offset maps to a playback time. Touch, fling and scroll
 * callbacks from that strip pause playback and ask the control panel to draw the frame at the
 * scrolled time, with a short delayed re-check so the last position of a fast scroll is still
 * drawn. The mEditMode and mSelectMode fields decide which panels are shown: add or modify button,
 * font grid, color grid or sticker grid. Pending edits live in an AdvEditData instance, which the
 * confirm and cancel buttons write back or discard, and hasModify decides whether cancelling the
 * whole mode asks to save. onCreateActionMode must run initialView, initialAdvEdit and intialMode
 * in that order; the strip itself is built later, once the layout listener reports a real size,
 * and onDestroyActionMode undoes all of it.
 */
package com.teltario.microfilm.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoControlPanel;
import com.teltario.microfilm.preview.VideoEditorActivity;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.MultiWindowUtils;
import com.teltario.microfilm.util.TimeFormat;

import java.util.ArrayList;

/**
 * Serves as the action mode callback, the touch listener for the timeline and the scroll and fling
 * listener for it, so every timeline event comes back to this one object.
 */
public class AdvanceEditCallback implements
        ActionMode.Callback,
        View.OnTouchListener,
        ObservableHorizontalScrollView.ObservableHorizontalScrollViewListener {
    private final String TAG = "AdvanceEditCallback";

    private PreviewContext mActivity;
    private ActionMode mActionmode;
    private ObservableHorizontalScrollView mTimeLine;
    private RelativeLayout RLInObservableHorizontalScrollView;
    /**
     * Lock object held by the layout listener around setTimeLine so two strip rebuilds never
     * interleave.
     */
    private Object mAttachView = new Object();
    private TextView mElpaseTime, mElpaseTime_total;
    private TextView mAdvElpaseTime, mAdvElpaseTime_total;
    /**
     * Time in milliseconds derived from the latest scroll offset, or -1 before any scroll; touch,
     * fling and the delayed handler draw the frame at this time.
     */
    private int scroll_to_time = -1;
    /**
     * Pixel length of the tiled strip, total seconds times one tile width minus one; a scroll
     * offset at or past it shows the total time as the elapsed time.
     */
    private float timelinelength = 0;
    private VideoControlPanel mControlPanel;

    // Advance edit view
    private GridView mGridView;
    private LinearLayout mCategoryLayout;

    private ImageButton mStickerButton, mTextButton;
    private ImageButton mFontButton, mColorButton;
    private ImageView mTextAddButton, mTextModifyButton;
    private ImageView mStickerAddButton;
    private RelativeLayout mConfirmButton, mCancelButton;
    private ImageView[] mStickerCategoryView;
    private LinearLayout mFontColorLayout, mConfirmLayout;
    private RelativeLayout mTimeline_control;
    private RelativeLayout mSeekBarLayoout;
    private FrameLayout mCategoryScrollView;

    private FontAdapter mFontAdapter;
    private ColorAdapter mColorAdapter;

    /**
     * 0 after a reset, 1 for sticker editing and 2 for text editing, as set by the button handlers
     * and intialMode.
     */
    private int mEditMode = 0;
    /**
     * -1 when no picker is open, 11 for the sticker category grid, 12 for the font grid and 13 for
     * the color grid.
     */
    private int mSelectMode = -1;
    private boolean mIsEditing = false, mTextIsModifyMode = false;
    private int mTextSelectFont = -1, mTextSelectColor = -1;
    /**
     * Index of the sticker category to highlight and scroll to when the sticker grid is restored,
     * or -1 for none.
     */
    private int mStickerSelectCategory = -1;

    private MenuItem mActionOkay, mActionCancel;
    private boolean isInActionMode = false;
    private AdvEditData mAdvEditData;
    private boolean isChange = false;
    private boolean isFling = false;
    private boolean isOnTouch = false;
    /**
     * Last width and height the strip was built for; -1 forces the next layout change to rebuild
     * it.
     */
    private int mTimeLineWidth = -1, mTimeLineHeigth = -1;
    /**
     * Number substituted into the toast shown when the add button is refused by lessBound.
     */
    private final int ADD_ITEM_TIME_BOUND = 3;
    /**
     * Set once a subtitle is confirmed or deleted; makes the Cancel action item open the save
     * dialog instead of closing at once.
     */
    private boolean hasModify = false;
    /**
     * Time drawn on the previous scroll step, compared with scroll_to_time so the same frame is
     * not requested twice in a row.
     */
    private int old_scroll_to_time = -1;
    private Script mScript;
    private int mCurrentProgress;
    private long ShowEditorTime = 0;
    /**
     * When true, onCreateActionMode restores the previous editing state and progress instead of
     * starting fresh; intialMode clears it again.
     */
    private boolean isDDS = false;

    public AdvanceEditCallback(PreviewContext context) {
        mActivity = context;
        mAdvEditData = new AdvEditData();
    }

    public void setIsInActionMode(boolean inactionmode){
        isInActionMode = inactionmode;
    }

    public boolean getIsInActionMode(){
        return isInActionMode;
    }

    public boolean getIsEditing() {
        return mIsEditing;
    }

    public void setIsEditing(boolean isEditing) {
        mIsEditing = isEditing;
    }

    public void setEditMode(int mode) {
        mEditMode = mode;
    }

    public void setTextEditSelectMode(int mode) {
        mSelectMode = mode;
    }

    public int getEditMode() {
        return mEditMode;
    }

    public int getTextEditSelectMode() {
        return mSelectMode;
    }

    /**
     * Leaves the current edit without keeping it: writeback(false) discards the pending change,
     * all pickers are hidden and, in text mode, the add or modify button comes back depending on
     * whether a subtitle already exists at the current time.
     */
    public void exitEditing() {
        setIsEditingStatus(false);
        Log.i(TAG, "Call hide view by BackKey");
        mAdvEditData.writeback(false);
        hideAllAdvEditView();
        mSelectMode = -1;
        if (mEditMode == 2) {
            mTextSelectFont = -1;
            mTextSelectColor = -1;
            if (mTextIsModifyMode) {
                mTextModifyButton.setVisibility(View.VISIBLE);
            } else {
                mTextAddButton.setVisibility(View.VISIBLE);
            }
        } else if (mEditMode == 1) {
            if (mStickerAddButton != null) {
                mStickerAddButton.setVisibility(View.VISIBLE);
            }
        }

        mActionmode.setTitle(R.string.adv_pro_editor);
    }

    /**
     * Builds the scrollable timeline inside the timeline control from the view's current size and
     * the total video length, then aligns it with the current progress.
     */
    private void setTimeLine(View v){
        Log.e(TAG, "setTimeLine, mTimeLineWidth:"+mTimeLineWidth+", width:"+v.getWidth()
                +", mTimeLineHeigth:"+mTimeLineHeigth+",  Height:"+v.getHeight() );

        // Layout can report a zero size before the view is measured; building then would give
        // zero-width spacers.
        if( v.getWidth()  == 0 || v.getHeight() == 0 )
            return ;

        // Skips the rebuild when the size has not changed, since layout callbacks also fire for
        // moves and child changes.
        if( mTimeLineWidth == v.getWidth() && mTimeLineHeigth == v.getHeight())
            return;
        try {
            float Img_height = mActivity.getResources().getDrawable(R.drawable.
                    zxc_asus_microfilm_scrubber_no).getIntrinsicHeight();
            float distence_focus_bottom = mActivity.findViewById(R.id.micromovie_adv_eclipsetime_total).getHeight();
            // Offsets the strip so it sits below the total-time label; for example a label 40 px
            // high and a scrubber image 64 px high give 40 + 4 = 44 here and a top offset of 44 -
            // 16 = 28 below.
            float distence_focus_bottom_fix = distence_focus_bottom + Img_height / 4 / 4;

            int top_height = (int) (distence_focus_bottom_fix - Img_height / 4);
            ((ImageButton)mActivity.findViewById(R.id.iv_vid_editor_play)).setPadding(0, top_height, 0, 0);

            RelativeLayout.LayoutParams rlparms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlparms.addRule(RelativeLayout.CENTER_VERTICAL);

            // Creates the scroll view and its container only the first time or after teardown
            // emptied them; otherwise the existing scroll view is cleared and refilled.
            if( mSeekBarLayoout == null || mSeekBarLayoout.getChildCount() <= 0 || mTimeLine == null) {
                mSeekBarLayoout = new RelativeLayout(mActivity);

                mTimeLine = new ObservableHorizontalScrollView(mActivity);
                mTimeLine.setOnTouchListener(this);
                mTimeLine.setObservableHorizontalScrollViewListener(this);
                mTimeLine.setHorizontalScrollBarEnabled(false);

                mSeekBarLayoout.addView(mTimeLine);
                // Inserted at index 0 so the strip draws beneath the other children of the
                // timeline control.
                mTimeline_control.addView(mSeekBarLayoout, 0);
            } else {
                mTimeLine.removeAllViews();
            }

            RelativeLayout.LayoutParams seekbarLayout_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            seekbarLayout_params.setMargins(0, top_height, 0, 0);
            mSeekBarLayoout.setLayoutParams(seekbarLayout_params);

            LinearLayout linearLayout = new LinearLayout(mActivity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            linearLayout.setBackground(mActivity
                    .getResources()
                    .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_no));

            //head
            LinearLayout l_empty = new LinearLayout(mActivity);
            // Head and tail spacers are each half the view width, so scroll offset 0 puts the
            // start of the video under the centre line and the largest offset puts the end there.
            l_empty.setLayoutParams(new LinearLayout.LayoutParams(
                    v.getWidth() / 2,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(l_empty);
            //middle
            LinearLayout l_middle = new LinearLayout(mActivity);
            l_middle.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // Whole seconds of the video, one tile per second; the fractional part is absorbed
            // into the widened first and last tiles.
            int time_len = mControlPanel.getTotalProgress() / 1000;
            timelinelength = (float) mControlPanel.getTotalProgress() / 1000 *
                    mActivity.getResources().
                            getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie03).getIntrinsicWidth() -1;

            for (int i = 0; i < time_len; i++) {
                ImageView tail = new ImageView(mActivity);

                // First tile uses the start image, last tile the end image, others the middle
                // image; with exactly one second only the start image is used.
                if (i == 0) {
                    tail.setBackground(mActivity
                            .getResources()
                            .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie01));
                } else if (i == time_len - 1) {
                    tail.setBackground(mActivity
                            .getResources()
                            .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie03));
                } else {
                    tail.setBackground(mActivity
                            .getResources()
                            .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02));
                }
                l_middle.addView(tail);
            }

            // Stretches the end tiles by half the leftover fraction of a second each; for a total
            // of 12500 ms there are 12 tiles and p_front is 1 + 0.5 / 2 = 1.25, so both end tiles
            // are 1.25 tile widths wide.
            float p_front = 1 + ((float) (mControlPanel.getTotalProgress() % 1000) / 1000) / 2;
            // With a total below one second no tile was added, so getChildAt(0) returns null and
            // the NullPointerException is handled by the catch block below.
            l_middle.getChildAt(0).getLayoutParams().width =
                    (int) (mActivity
                            .getResources()
                            .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie03)
                            .getIntrinsicWidth() *
                            p_front);
            l_middle.getChildAt(l_middle.getChildCount()-1).getLayoutParams().width =
                    l_middle.getChildAt(0).getLayoutParams().width;

            linearLayout.addView(l_middle);

            //tail
            LinearLayout r_empty = new LinearLayout(mActivity);
            r_empty.setLayoutParams(new LinearLayout.LayoutParams(
                    v.getWidth() / 2,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(r_empty);

            // Reuses the relative layout that AdvEditData draws subtitle blocks into, swapping
            // only its first child so the other children it holds stay in place.
            if( RLInObservableHorizontalScrollView == null ||
                    RLInObservableHorizontalScrollView.getChildCount() == 0 ) {
                RLInObservableHorizontalScrollView = new RelativeLayout(mActivity);
                RLInObservableHorizontalScrollView.addView(linearLayout);
            } else {
                RLInObservableHorizontalScrollView.removeViewAt(0);
                RLInObservableHorizontalScrollView.addView(linearLayout, 0);
            }

            mTimeLine.addView(RLInObservableHorizontalScrollView);

            RelativeLayout r_center = new RelativeLayout(mActivity);
            // Thin 4 px grey marker, 80% of the scrubber height with a 10% top margin, centred
            // horizontally; it marks the time under the strip centre.
            RelativeLayout.LayoutParams r_center_layoutParams =
                    new RelativeLayout.LayoutParams(4, (int) (Img_height * 0.8f));
            r_center.setBackgroundColor(Color.GRAY);
            r_center_layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            r_center_layoutParams.setMargins(0, (int) (Img_height * 0.1f), 0, 0);

            mSeekBarLayoout.addView(r_center, r_center_layoutParams);

            // AdvEditData needs the freshly built views before init, and a text edit still open
            // during a rebuild gets its layouts redrawn on the new strip.
            mAdvEditData.setOtherData( mActivity, mControlPanel, this, RLInObservableHorizontalScrollView, mTimeLine, mScript);
            mAdvEditData.init();
            if (mIsEditing && mEditMode == 2 && mSelectMode > -1) {
                mAdvEditData.setEditHSVLayout();
                mAdvEditData.updateTSVLayout();
            }

            // Posted so the scroll happens after the new children have been laid out; scrollTo on
            // an unmeasured scroll view would clamp to zero.
            mTimeLine.post(new Runnable() {
                @Override
                public void run() {
                    mCurrentProgress = mControlPanel.getProgressTime();
                    setScrollViewProgress( mCurrentProgress );
                }
            });
            // Size is cached only after a successful build, so a failed attempt is retried on the
            // next layout change.
            mTimeLineWidth = v.getWidth();
            mTimeLineHeigth = v.getHeight();
        } catch (NullPointerException e ) {
            Log.w(TAG, "setTimeLine: " + e);
            resetActionMode();
        }
    }

    /**
     * Rebuilds the timeline whenever the timeline control changes size, for example after rotation
     * or a multi-window resize; the same zero and unchanged-size checks are done before taking the
     * lock.
     */
    View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            if( v.getWidth() == 0 || v.getHeight() == 0  )
                return ;
            if( mTimeLineWidth == v.getWidth() && mTimeLineHeigth == v.getHeight() )
                return ;

            synchronized (mAttachView) {
                setTimeLine(v);
            }
        }
    };

    /**
     * Swaps the normal seek bar and time labels for the advance editing layout and registers the
     * layout listener that will build the timeline.
     */
    public void initialView() {
        try {
            mActivity.findViewById(R.id.asus_micromovie_advance_layout).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.tv_vid_editor_cur_time).setVisibility(View.INVISIBLE);
            mActivity.findViewById(R.id.sb_vid_editor).setVisibility(View.INVISIBLE);
            mActivity.findViewById(R.id.tv_vid_editor_total_time).setVisibility(View.INVISIBLE);

            mTimeline_control = (RelativeLayout)mActivity.findViewById(R.id.micromovie_timeline_control);
            mTimeline_control.addOnLayoutChangeListener(mOnLayoutChangeListener);
            mTimeline_control.setVisibility(View.VISIBLE);


            mElpaseTime = (TextView) mActivity.findViewById(R.id.tv_vid_editor_cur_time);
            mElpaseTime_total = (TextView) mActivity.findViewById(R.id.tv_vid_editor_total_time);
            mAdvElpaseTime = (TextView) mActivity.findViewById(R.id.micromovie_adv_eclipsetime);
            mAdvElpaseTime_total = (TextView)mActivity.findViewById(R.id.micromovie_adv_eclipsetime_total);

            // Copies the current and total time text from the normal labels so the advance labels
            // are correct before the first scroll event.
            mAdvElpaseTime.setText(mElpaseTime.getText());
            mAdvElpaseTime_total.setText(mElpaseTime_total.getText());

            // A fresh start records the current playback time; a restored session instead redraws
            // the frame at the progress that was saved through setCurrentProgress.
            if( isDDS == false ) {
                mCurrentProgress = mControlPanel.getProgressTime();
            } else {
                mControlPanel.drawScreenByTime(mCurrentProgress);
            }

        } catch( NullPointerException e ){
            Log.w(TAG, "initialView: " + e);
            resetActionMode();
        }
    }

    /**
     * Scrolls the timeline to a time in milliseconds and returns false when the move is refused.
     * The offset is (t + 100) * tileWidth / 1000; with 100 px tiles, 5000 ms gives 51 * 10 = 510
     * px, which onScrollChanged maps back to 5100 ms.
     */
    public boolean setScrollViewProgress( int current_time ) {
        int scroll_to =
                (int)(((float) current_time+ 100) / 100 *
                        (mActivity
                                .getResources()
                                .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02)
                                .getIntrinsicWidth()/10.0f));

        // While a picker is open, the centre of the view (offset plus half the control width,
        // matching the head spacer) is passed to Bound, and if Bound reports true the timeline
        // stays put and false is returned.
        if( mSelectMode > -1 ) {
            if( mTimeline_control == null ) {
                return false;
            }
            int evaluate_time = scroll_to + mTimeline_control.getWidth() / 2;
            if (!mAdvEditData.Bound(evaluate_time)) {
                mTimeLine.scrollTo(scroll_to, 0);
            } else {
                return false;
            }
        } else {
            // Without an open picker the scroll view is created on demand, so a call before
            // setTimeLine still has a target.
            if( mTimeLine == null ) {
                mTimeLine = new ObservableHorizontalScrollView(mActivity);
                mTimeLine.setOnTouchListener(this);
                mTimeLine.setObservableHorizontalScrollViewListener(this);
                mTimeLine.setHorizontalScrollBarEnabled(false);
            }

            mTimeLine.scrollTo(scroll_to, 0);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onPrepareActionMode");
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    /**
     * Restores the picker that matches mEditMode and mSelectMode, used when a session is resumed
     * with an edit in progress.
     */
    private void setEditingView() {
        if (mEditMode == 1) {
            if (mSelectMode == 11) {
                if (mStickerSelectCategory > -1) {
                    setGridViewLayout();
                    final int category = mStickerSelectCategory;
                    final int cnum = mStickerCategoryView.length;
                    // The array must already hold a view for the saved category index, since it is
                    // indexed directly.
                    mStickerCategoryView[category].setBackgroundColor(Color.LTGRAY);
                    mGridView.setAdapter(new StickerAdapter(mActivity, category));
                    showStickerCategory(true);

                    // Categories run vertically in landscape and horizontally in portrait; the
                    // offset is the category index times an equal share, for example height 600
                    // with 6 categories and index 2 scrolls 200 px.
                    if (mActivity.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE) {
                        if (mCategoryScrollView != null)
                            mCategoryScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int pix = mCategoryScrollView.getHeight() / cnum;
                                    Log.i(TAG, "Shift " + mStickerSelectCategory * pix + " to category:" + mStickerSelectCategory);
                                    mCategoryScrollView.scrollTo(0, pix * mStickerSelectCategory);
                                }
                            });
                    } else {
                        if (mCategoryScrollView != null)
                            mCategoryScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int pix = mCategoryScrollView.getWidth() / cnum;
                                    Log.i(TAG, "Shift " + mStickerSelectCategory * pix + " to category:" + mStickerSelectCategory);
                                    mCategoryScrollView.scrollTo(pix * mStickerSelectCategory, 0);
                                }
                            });
                    }
                }
            } else {
                if (mStickerAddButton != null) {
                    mStickerAddButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (mEditMode == 2) {
            if (mSelectMode == 12) {
                setTextCategoryColor();
                setGridViewLayout();
                mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
                mGridView.setAdapter(mFontAdapter);
            } else if (mSelectMode == 13) {
                setTextCategoryColor();
                setGridViewLayout();
                // The color adapter is reused when one exists so its current selection survives;
                // the font adapter is always rebuilt with the saved font index.
                if (mColorAdapter == null) {
                    mColorAdapter = new ColorAdapter(mActivity, mTextSelectColor);
                    mGridView.setAdapter(mColorAdapter);
                } else {
                    mGridView.setAdapter(mColorAdapter);
                }
                showFontColorCategory(true);
            } else {
                if (mTextIsModifyMode) {
                    mTextModifyButton.setVisibility(View.VISIBLE);
                } else {
                    mTextAddButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Tears down everything onCreateActionMode and setTimeLine set up and restores the normal
     * player layout.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e(TAG, "onDestroyActionMode");
        // A color adapter left open in the grid gets releaseDialog before the views go away.
        if (mEditMode == 2 && mSelectMode == 13 &&
                mGridView.getAdapter() != null) {
            ((ColorAdapter) mGridView.getAdapter()).releaseDialog();
        }

        mTimeLine.fullScroll(View.FOCUS_LEFT);

        mActivity.findViewById(R.id.asus_micromovie_advance_layout).setVisibility(View.INVISIBLE);
        mActivity.findViewById(R.id.tv_vid_editor_cur_time).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.sb_vid_editor).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.tv_vid_editor_total_time).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.micromovie_timeline_control).setVisibility(View.INVISIBLE);

        mActivity.clearEditState();

        isInActionMode = false;
        isChange = false;
        // Resetting the cached size to -1 makes the next session rebuild the strip even if the
        // view size is the same.
        mTimeLineWidth = -1;
        mTimeLineHeigth = -1;

        // Listeners are detached before the scroll view is dropped so late scroll events no longer
        // reach this object.
        mTimeLine.setOnTouchListener(null);
        mTimeLine.setObservableHorizontalScrollViewListener(null);
        mTimeLine.removeAllViews();
        mTimeLine = null;
        mSeekBarLayoout.removeAllViews();

        hideAllAdvEditView();
        resetAdvEditVarible();

        // The layout listener is removed so a later layout pass does not rebuild a timeline for a
        // closed session.
        mTimeline_control.removeView(mSeekBarLayoout);
        mTimeline_control.removeOnLayoutChangeListener(mOnLayoutChangeListener);

        ((ImageButton)mActivity.findViewById(R.id.iv_vid_editor_play)).setPadding(
                0, 0, 0, 0);

        RelativeLayout.LayoutParams rlparms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlparms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlparms.addRule(RelativeLayout.CENTER_VERTICAL);

        RLInObservableHorizontalScrollView.removeAllViews();

        // free is called last, after every view that AdvEditData was given has been emptied.
        mAdvEditData.free();
        hasModify = false;

    }

    /**
     * Inflates the OK and Cancel items and keeps them so setIsEditingStatus can hide them during
     * an edit.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.zxc_advance_edit_options, menu);

        mActionOkay = menu.findItem(R.id.advance_edit_action_ok);
        mActionCancel = menu.findItem(R.id.advance_edit_action_cancel);
        mActionmode = actionMode;

        ShowEditorTime = System.currentTimeMillis();
        // initialView must come first because it looks up the time labels and timeline control;
        // intialMode needs the buttons found by initialAdvEdit.
        initialView();
        initialAdvEdit();
        intialMode();

        return true;
    }

    /**
     * Starts in text editing mode on a fresh start; for a restored session it keeps the saved
     * mode, reopens the saved picker if an edit was in progress and then clears isDDS.
     */
    private void intialMode() {
        mTextAddButton.setVisibility(View.VISIBLE);
        if (isDDS) {
            if (mIsEditing) {
                mTextAddButton.setVisibility(View.GONE);
                mTextModifyButton.setVisibility(View.GONE);
                setIsEditingStatus(true);
                setEditingView();
            }
            isDDS = false;
        } else {
            mEditMode = 2;
        }
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.advance_edit_action_ok:
                mode.finish();
                return true;
            case R.id.advance_edit_action_cancel:
                // Closes at once when nothing was changed; otherwise the activity's save-exit
                // dialog is shown with this mode.
                if( hasModify == true ){
                    mActivity.showSaveExitDialog(mode);
                } else {
                    mode.finish();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Pauses playback when a finger lands on the timeline and draws the scrolled frame when it
     * lifts, unless a fling is still moving the strip.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v == mTimeLine) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    isOnTouch = true;
                    if (mControlPanel != null && mControlPanel != null && mControlPanel.isPlayFin() == false) {
                        if (mControlPanel.isPause() == false) {
                            mControlPanel.pauseVideo();
                        }
                        // drawScreenByTime is called with -1 only when the scroll position moved
                        // since the last drawn frame.
                        if( old_scroll_to_time != scroll_to_time ) {
                            mControlPanel.drawScreenByTime(-1);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    isOnTouch = false;
                    if (mControlPanel != null && mControlPanel.isPlayFin() == false) {
                        // During a fling the frame is drawn by onFlingStopped instead, once the
                        // strip stops moving.
                        if( isFling == false ) {
                            if (mControlPanel.isPause() == false) {
                                mControlPanel.pauseVideo();
                            }
                            if( old_scroll_to_time != scroll_to_time ) {
                                mControlPanel.drawScreenByTime(scroll_to_time);
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Returning false lets the scroll view still receive the event, so dragging keeps working.
        return false;
    }

    /**
     * Delayed re-check sent from onScrollChanged; it draws the frame at scroll_to_time only when
     * the panel's progress does not already match it.
     */
    private Handler Handler_check_Draw_by_time = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( scroll_to_time != mControlPanel.getProgressTime() ) {
                mControlPanel.drawScreenByTime(scroll_to_time);
            }
        }
    };

    /**
     * Converts each scroll offset to a time, updates the elapsed label and AdvEditData, switches
     * between add and modify buttons in text mode and, while the user drives the scroll, redraws
     * the frame.
     */
    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView,
                                int l, int t, int oldl, int oldt) {

        try {
            if (scrollView == mTimeLine && mControlPanel != null) {
                // Once playback has finished, a scroll switches the theme, pauses and, when the
                // scroll did not come from touch or fling, draws at time 1.
                if (mControlPanel.isPlayFin() == true) {
                    mActivity.switchTheme();
                    mControlPanel.pauseVideo();
                    if (isOnTouch == false && isFling == false) {
                        mControlPanel.drawScreenByTime(1);
                    }
                }
                int frame_width = mActivity
                        .getResources()
                        .getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02)
                        .getIntrinsicWidth();

                if (l >= 0) {
                    // One tile width per second: with 100 px tiles an offset of 250 px gives 2500
                    // ms; a negative offset during overscroll is treated as 0.
                    scroll_to_time = (int) ((float) l / frame_width * 1000);
                    mCurrentProgress = scroll_to_time;
                } else {
                    scroll_to_time = 0;
                    mCurrentProgress = 0;
                }

                mAdvElpaseTime.setText(TimeFormat.msecToTimeFormat(scroll_to_time));
                if (timelinelength <= l) {
                    mAdvElpaseTime.setText(mElpaseTime_total.getText());
                }

                mAdvEditData.setCurrentTime(scroll_to_time);
                // The add and modify buttons are only toggled outside an edit; an open picker
                // keeps its own buttons.
                if (mIsEditing == false) {
                    if (mEditMode == 2) {
                        mTextIsModifyMode = mAdvEditData.hasSubtitle( scroll_to_time );
                        changeTextButton(!mTextIsModifyMode);
                    } else if (mEditMode == 1) {
                        if (mStickerAddButton != null) {
                            mStickerAddButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                int evaluate_time = l + mTimeline_control.getWidth() / 2;
                // When Bound reports true for the centre position, no frame is drawn and
                // old_scroll_to_time is left unchanged.
                if (mAdvEditData.Bound(evaluate_time)) {
                    return;
                }

                if( mControlPanel != null && mControlPanel.isPlayFin() == false &&
                        (isOnTouch || isFling ))  {

                    if( mControlPanel.isPause() == false ){
                        mControlPanel.pauseVideo();
                    }

                    if( old_scroll_to_time != scroll_to_time ) {
                        mControlPanel.drawScreenByTime(scroll_to_time);
                    }

                    // Removing the previous message before sending a new one means only the last
                    // scroll in any 99 ms window triggers the re-check.
                    Handler_check_Draw_by_time.removeMessages(1);
                    Handler_check_Draw_by_time.sendEmptyMessageDelayed(1, 99);

                }

                // Recorded after drawing so touch and fling handlers can tell whether the position
                // changed since.
                old_scroll_to_time = scroll_to_time;

            }

        } catch ( NullPointerException e ) {
            Log.w(TAG, "onScrollChanged: ", e);
            resetActionMode();
        }
    }

    @Override
    public void onFlingStarted() {
        if( mControlPanel != null ) {
            Log.e(TAG, "onFlingStarted...");
            isFling = true;

            if (mControlPanel != null &&
                    mControlPanel.isPlayFin() == false) {
                if( mControlPanel.isPause() == false ) {
                    mControlPanel.pauseVideo();
                }
                mControlPanel.drawScreenByTime(-1);
            }
        }
    }

    @Override
    public void onFlingStopped() {
        // When playback has finished the flag is not cleared here.
        if( mControlPanel != null && mControlPanel.isPlayFin() == false ) {
            Log.e(TAG, "onFlingStopped...");
            isFling = false;
            if( mControlPanel.isPause() == false ){
                mControlPanel.pauseVideo();
            }
            if( old_scroll_to_time != scroll_to_time ) {
                mControlPanel.drawScreenByTime(scroll_to_time);
            }
        }
    }

    // initialize sub menu when entering the advanced editor
    private void initialAdvEdit() {

        // Looks up the picker views and buttons and installs their click handlers; each must exist
        // in the activity layout or the later casts and calls fail.
        mGridView = (GridView) mActivity.findViewById(R.id.asus_micromovie_adv_gridview);

        if( MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1 ) {
            if( mActivity instanceof VideoEditorActivity ) {
            }
        }

        mTextAddButton = (ImageView) mActivity.findViewById(R.id.asus_micromovie_adv_text_add_btn);
        mTextModifyButton = (ImageView) mActivity.findViewById(R.id.asus_micromovie_adv_text_modify_btn);
        mConfirmButton = (RelativeLayout)mActivity.findViewById(R.id.asus_micromovie_adv_btn_confirm);
        mCancelButton = (RelativeLayout)mActivity.findViewById(R.id.asus_micromovie_adv_btn_cancel);
        mConfirmLayout = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_adv_confirm_layout);
        mFontColorLayout = (LinearLayout) mActivity.findViewById(R.id.asus_micromovie_adv_font_color);
        mFontButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_font);
        mColorButton = (ImageButton) mActivity.findViewById(R.id.asus_micromovie_adv_btn_color);

        // Ripple backgrounds are set only on API 21 and above, where ripple drawables exist.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            mTextAddButton.setBackground(mActivity
                    .getResources().
                            getDrawable(R.drawable.zxc_asus_micromovie_edit_bg_ripple));
            mTextModifyButton.setBackground(mActivity
                    .getResources().
                            getDrawable(R.drawable.zxc_asus_micromovie_edit_bg_ripple));
            mCancelButton.setBackground(mActivity
                    .getResources().
                            getDrawable(R.drawable.zxc_proeditor_button_ripple_selector));
            mConfirmButton.setBackground(mActivity
                    .getResources().
                            getDrawable(R.drawable.zxc_proeditor_button_ripple_selector));
        }

        if (mStickerButton != null) {
            mStickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAllAdvEditView();
                    mEditMode = 1;
                    if (mStickerAddButton != null) {
                        mStickerAddButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        if (mTextButton != null) {
            mTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAllAdvEditView();
                    mEditMode = 2;
                    mTextAddButton.setVisibility(View.VISIBLE);
                }
            });
        }

        // Accepts the current edit: for text, writeback(true) keeps the change and hasModify is
        // set so closing asks to save; for stickers only the picker state is reset.
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when no picker is open, so a stray tap cannot write back an empty edit.
                if( mSelectMode == -1 )
                    return;
                hideAllAdvEditView();
                setIsEditingStatus(false);

                if (mEditMode == 2) {
                    mSelectMode = -1;
                    mTextSelectFont = -1;
                    mTextSelectColor = -1;
                    mTextModifyButton.setVisibility(View.VISIBLE);
                    mAdvEditData.writeback(true);
                    hasModify = true;
                } else if (mEditMode == 1) {
                    mSelectMode = -1;
                    if (mStickerAddButton != null) {
                        mStickerAddButton.setVisibility(View.VISIBLE);
                    }
                }
                // Set for both modes so the modify button logic treats the current time as having
                // a subtitle.
                mTextIsModifyMode = true;
                mActionmode.setTitle(R.string.adv_pro_editor);
            }
        });

        // Discards the current edit with writeback(false) and shows the add or modify button
        // according to whether the time already had a subtitle.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mSelectMode == -1 )
                    return;
                hideAllAdvEditView();
                setIsEditingStatus(false);

                if (mEditMode == 2) {
                    mSelectMode = -1;
                    mTextSelectFont = -1;
                    mTextSelectColor = -1;
                    if (mTextIsModifyMode) {
                        mTextModifyButton.setVisibility(View.VISIBLE);
                    } else {
                        mTextAddButton.setVisibility(View.VISIBLE);
                    }
                    mAdvEditData.writeback(false);
                } else if (mEditMode == 1) {
                    mSelectMode = -1;
                    if (mStickerAddButton != null) {
                        mStickerAddButton.setVisibility(View.VISIBLE);
                    }
                }

                mActionmode.setTitle(R.string.adv_pro_editor);
            }
        });

        initFontColorCategory();
        initTextAddButton();

    }

    /**
     * Wires the add and modify buttons; both re-check hasSubtitle at scroll_to_time because the
     * visible button may be stale.
     */
    private void initTextAddButton() {
        mTextAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextIsModifyMode = mAdvEditData.hasSubtitle(scroll_to_time);

                if (mTextIsModifyMode)
                    return;

                // lessBound rejects the add with a toast naming ADD_ITEM_TIME_BOUND; otherwise the
                // fling is settled, editing starts and the text dialog opens.
                if (!mAdvEditData.lessBound()) {
                    onFlingStopped();
                    setIsEditingStatus(true);
                    addTextToFilm();
                } else {
                    Toast.makeText(mActivity,
                            String.format(
                                    mActivity.getResources().getString(R.string.adv_time_bound),
                                    ADD_ITEM_TIME_BOUND),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        mTextModifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextIsModifyMode = mAdvEditData.hasSubtitle(scroll_to_time);

                if (!mTextIsModifyMode)
                    return;

                // Opening modify goes straight to the font grid; Edit(null) starts editing the
                // existing subtitle without new text.
                mTextModifyButton.setVisibility(View.GONE);
                setIsEditingStatus(true);
                mSelectMode = 12;
                setTextCategoryColor();
                setGridViewLayout();
                mAdvEditData.Edit(null);
                mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
                mGridView.setAdapter(mFontAdapter);
            }
        });
    }

    /**
     * Font and color tabs switch the shared grid between the two adapters; a tap on the tab
     * already selected does nothing, so its adapter and selection are kept.
     */
    private void initFontColorCategory() {
        mGridView.setOnItemClickListener(gridViewOnClickListener());
        mFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectMode == 12)
                    return;
                mSelectMode = 12;
                setTextCategoryColor();
                setGridViewLayout();
                mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
                mGridView.setAdapter(mFontAdapter);
            }
        });

        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectMode == 13)
                    return;
                mSelectMode = 13;
                setTextCategoryColor();
                setGridViewLayout();
                mColorAdapter = new ColorAdapter(mActivity, mTextSelectColor);
                mGridView.setAdapter(mColorAdapter);
            }
        });
    }

    /**
     * Shows the selected tab with the pressed image and the normal background and the other tab
     * with the white background; any other select mode resets both.
     */
    private void setTextCategoryColor() {
        if (mSelectMode == 12) {
            mFontButton.setImageResource(R.drawable.zxc_asus_minimovie_text_font_p);
            mColorButton.setImageResource(R.drawable.zxc_asus_minimovie_text_color_n);
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                mFontButton.setBackground(mActivity
                        .getResources()
                        .getDrawable(R.drawable.zxc_asus_micromovie_edit_bg_ripple));
                mColorButton.setBackgroundResource(
                        R.drawable.zxc_asus_micromovie_edit_btn_white_bg_ripple);
            } else {
                mFontButton.setBackgroundResource(R.drawable.zxc_asus_micromovie_edit_btn_normal_bg);
                mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
            }
        } else if (mSelectMode == 13) {
            mFontButton.setImageResource(R.drawable.zxc_asus_minimovie_text_font_n);
            mColorButton.setImageResource(R.drawable.zxc_asus_minimovie_text_color_p);
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                mFontButton.setBackgroundResource(
                        R.drawable.zxc_asus_micromovie_edit_btn_white_bg_ripple);
                mColorButton.setBackground(mActivity
                        .getResources()
                        .getDrawable(R.drawable.zxc_asus_micromovie_edit_bg_ripple));
            } else {
                mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
                mColorButton.setBackgroundResource(R.drawable.zxc_asus_micromovie_edit_btn_normal_bg);
            }
        } else {
            mFontButton.setImageResource(R.drawable.zxc_asus_minimovie_text_font_n);
            mFontButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
            mColorButton.setImageResource(R.drawable.zxc_asus_minimovie_text_color_n);
            mColorButton.setBackgroundResource(R.drawable.asus_micromovie_edit_btn_white_bg);
        }
    }

    /**
     * Hides OK and Cancel while editing so the action mode cannot be closed with an edit still
     * open.
     */
    private void setIsEditingStatus(boolean isEditing) {
        mIsEditing = isEditing;
        mActionCancel.setVisible(!isEditing);
        mActionOkay.setVisible(!isEditing);
    }

    private void showFontColorCategory(boolean isVisible) {
        if (isVisible) {
            mFontColorLayout.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.VISIBLE);
            mConfirmLayout.setVisibility(View.VISIBLE);
        } else {
            mFontColorLayout.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mConfirmLayout.setVisibility(View.GONE);
        }
    }

    private void showStickerCategory(boolean isVisible) {
        if (isVisible) {
            if (mCategoryScrollView != null) {
                mCategoryScrollView.setVisibility(View.VISIBLE);
            }
            mGridView.setVisibility(View.VISIBLE);
            mConfirmLayout.setVisibility(View.VISIBLE);
        } else {
            if (mCategoryScrollView != null) {
                mCategoryScrollView.setVisibility(View.GONE);
            }
            mGridView.setVisibility(View.GONE);
            mConfirmLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of add and modify is shown: add when no subtitle exists at the current time,
     * modify otherwise.
     */
    private void changeTextButton(boolean isAddText) {
        if (isAddText) {
            mTextAddButton.setVisibility(View.VISIBLE);
            mTextModifyButton.setVisibility(View.GONE);
        } else {
            mTextAddButton.setVisibility(View.GONE);
            mTextModifyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every picker and action button; callers then show only the one they need.
     */
    private void hideAllAdvEditView() {
        Log.i(TAG, "Clean all adv edit views");
        if (mStickerAddButton != null) {
            mStickerAddButton.setVisibility(View.GONE);
        }

        mTextAddButton.setVisibility(View.GONE);
        mTextModifyButton.setVisibility(View.GONE);

        if (mCategoryScrollView != null) {
            mCategoryScrollView.setVisibility(View.GONE);
        }

        mGridView.setVisibility(View.GONE);
        mFontColorLayout.setVisibility(View.GONE);
        mConfirmLayout.setVisibility(View.GONE);
    }


    private void resetActionMode(){
    }

    /**
     * Returns all mode, selection and adapter state to its defaults so the next session starts in
     * a clean state.
     */
    private void resetAdvEditVarible() {
        Log.i(TAG, "Reset all adv edit varibles");
        if (mCategoryLayout != null) {
            mCategoryLayout.removeAllViews();
        }

        mEditMode = 0;
        mSelectMode = -1;
        mTextSelectFont = -1;
        mTextSelectColor = -1;
        mTextIsModifyMode = false;
        mStickerCategoryView = null;
        mStickerSelectCategory = -1;
        mGridView.setAdapter(null);
        mFontAdapter = null;
        mColorAdapter = null;
    }

    // Ask for a new subtitle text and start editing it
    private void addTextToFilm() {

        AlertDialog.Builder alert_add = new AlertDialog.Builder(mActivity, 0);
        alert_add.setTitle(R.string.adv_add_text);
        final EditText input = new EditText(mActivity);
        input.setTextColor(Color.BLACK);
        input.setSingleLine();
        alert_add.setView(input);

        alert_add.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mActionmode.setTitle(R.string.adv_edit_title);
                mTextAddButton.setVisibility(View.GONE);
                // Set before the dialog dismisses so the dismiss listener sees 12 and keeps the
                // editing state.
                mSelectMode = 12;

                Handler mDelayHandler = new Handler();
                // The grid and Edit call run 200 ms later, after the dialog and keyboard have
                // gone.
                mDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setGridViewLayout();
                        ArrayList<String> inputS = new ArrayList<String>();
                        // Lines are split on newline, so a single-line entry becomes a list of one
                        // string.
                        String[] texts = input.getText().toString().split("\n");
                        for (int i = 0; i < texts.length; i++) {
                            inputS.add(texts[i]);
                        }
                        mAdvEditData.Edit(inputS);
                        mFontAdapter = new FontAdapter(mActivity, mTextSelectFont);
                        mGridView.setAdapter(mFontAdapter);
                    }
                }, 200);
            }
        });
        alert_add.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setIsEditingStatus(false);
                mSelectMode = -1;
            }
        });

        alert_add.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Any dismissal that did not come through OK, such as Cancel, Back or a tap
                // outside, leaves editing here.
                if(mSelectMode != 12) {
                    setIsEditingStatus(false);
                    Log.i(TAG, "Text dialog is dimiss unexpectedly");
                }
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

            }
        });

        final AlertDialog dialog_add = alert_add.create();

        input.addTextChangedListener(textWatcher(dialog_add));

        dialog_add.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });
        dialog_add.show();
        // getButton returns the button only after show(); BUTTON1 is the positive button, disabled
        // until text is typed.
        dialog_add.getButton(AlertDialog.BUTTON1).setEnabled(false);

    }

    /**
     * Opens the change-text dialog prefilled with the lines joined by newlines, for example ["Hi",
     * "there"] becomes "Hi\nthere"; OK sends the split text to setTextString.
     */
    private void setTextToFilm(final ArrayList<String> text) {
        String ori = "";
        for (int i = 0; i < text.size(); i++) {
            if (i != 0) {
                ori += "\n";
            }
            ori += text.get(i);
        }

        AlertDialog.Builder alert_edit = new AlertDialog.Builder(mActivity);
        alert_edit.setTitle(R.string.adv_edit_text);
        final EditText input = new EditText(mActivity);
        input.setText(ori);
        input.setTextColor(Color.BLACK);
        input.setSingleLine();
        alert_edit.setView(input);

        alert_edit.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ArrayList<String> inputS = new ArrayList<String>();
                        String[] texts = input.getText().toString().split("\n");
                        for (int i = 0; i < texts.length; i++) {
                            inputS.add(texts[i]);
                        }
                        mFontAdapter.notifyDataSetChanged();
                        mAdvEditData.setTextString(inputS);
                    }
                });
        alert_edit.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alert_edit.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog_edit = alert_edit.create();

        input.addTextChangedListener(textWatcher(dialog_edit));

        dialog_edit.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });
        dialog_edit.show();
        // OK starts enabled because the field already holds the existing text; the watcher
        // disables it if the text is cleared.
        dialog_edit.getButton(AlertDialog.BUTTON1).setEnabled(true);
    }

    /**
     * Grid taps record the selection, redraw the adapter and pass the item to AdvEditData; font
     * items are cast to Long and color items to Integer, so the adapters must supply those types.
     */
    private AdapterView.OnItemClickListener gridViewOnClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Log.d(TAG, "You got item : " + parent.getItemAtPosition(position));
                if (mEditMode == 2) {
                    if (mSelectMode == 12) {
                        mTextSelectFont = position;
                        mFontAdapter.setCurrentSelect(mTextSelectFont);
                        mFontAdapter.notifyDataSetChanged();
                        mAdvEditData.setTextFont((Long) parent.getItemAtPosition(position));
                    } else if (mSelectMode == 13) {
                        mTextSelectColor = position;
                        mColorAdapter.setCurrentSelect(mTextSelectColor, mAdvEditData);
                        mColorAdapter.notifyDataSetChanged();
                        mAdvEditData.setColor((Integer) parent.getItemAtPosition(position));
                    }

                }
            }

        };
    }

    /**
     * Enables the dialog's positive button only when the text has at least one non-whitespace
     * character.
     */
    private TextWatcher textWatcher(final AlertDialog dialog) {
        return new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {

                if (s.toString().length() == 0
                        || "".equals(s.toString().trim())) {
                    dialog.getButton(AlertDialog.BUTTON1).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON1).setEnabled(true);
                }
            }
        };
    }

    /**
     * Sizes the shared grid for the current picker and orientation; when calculateMultiWindowRatio
     * returns 1, the font and color grids drop to a single column.
     */
    private void setGridViewLayout() {
        int theme_width = mActivity.getResources()
                .getDrawable(R.drawable.zxc_asus_micromovie_theme_select).getIntrinsicWidth();
        int numCol;
        DisplayMetrics dm;

        int theme_col_num = mActivity.getResources().getInteger(R.integer.micromovie_theme_columns);

        dm = new DisplayMetrics();

        if (mEditMode == 1) {
            Log.d(TAG, "Sticker grid view is set");
            if (mActivity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Portrait sticker columns are how many theme tiles fit in the screen width, for
                // example 1080 / 200 = 5, with grid height 40% of width, 432 px.
                numCol = dm.widthPixels / theme_width;
                mGridView.setNumColumns(numCol);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        (int)(dm.widthPixels * 0.4f));
                mGridView.setLayoutParams(params);
            } else {
                int padding =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.micromovie_marginside_landscape);
                // Landscape shows one column as wide as one tile plus the side margin on both
                // sides.
                int fview_width = theme_width + (padding + padding);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        fview_width,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                mGridView.setLayoutParams(params);
                mGridView.setNumColumns(1);
            }

        } else if (mEditMode == 2) {
            if (mSelectMode == 12) {
                Log.d(TAG, "Font grid view is set");
                if (mActivity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    mGridView.setNumColumns(2);
                } else {
                    mGridView.setNumColumns(2);
                }

                if( MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1 ) {
                    mGridView.setNumColumns(1);
                }

            } else if (mSelectMode == 13) {
                Log.d(TAG, "Color grid view is set");
                if (mActivity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    mGridView.setNumColumns(5);
                } else {
                    mGridView.setNumColumns(2);
                }

                if( MultiWindowUtils.calculateMultiWindowRatio(mActivity) == 1 ) {
                    mGridView.setNumColumns(1);
                }
            }
        }

    }

    /**
     * Deletes the subtitle under edit, marks the session modified and returns to the add button
     * since no subtitle remains there.
     */
    public void delete() {
        mAdvEditData.deleteEdit();
        hasModify = true;
        mTextIsModifyMode = false;
        setIsEditingStatus(false);
        showFontColorCategory(false);
        mSelectMode = -1;
        mTextAddButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the change-text dialog on the lines of the subtitle being edited.
     */
    public void modifyTextString(){
        setTextToFilm(mAdvEditData.getTextString());
    }

    public void restoreAdv() {
        mAdvEditData.restoreAdv();
    }

    public UserSubtitle getUserSubtitle() {
        return mAdvEditData.getUserSubtitle();
    }

    public UserSubtitle getBackupSubtitle() {
        return mAdvEditData.getBackupSubtitle();
    }

    public SparseArray<SubTitle> getBackupSparseArraySubTitle() {
        return mAdvEditData.getBackupData();
    }

    public int getCurrentProgress(){
        return mCurrentProgress;
    }

    public void setCurrentProgress(int mCurrentProgress) {
        this.mCurrentProgress = mCurrentProgress;
    }

    /**
     * Marks the next onCreateActionMode as a restore rather than a fresh start.
     */
    public void setisDDS() {
        isDDS = true;
    }

    public void setDDSData(UserSubtitle mUserSubtitle ,SubTitle add_title )
    {
        mAdvEditData.setDDSData(mUserSubtitle, add_title);
    }

    public void setBackupSubtitle(SparseArray<SubTitle> mSubtitle) {
        mAdvEditData.setmBackupOriginSubtitleArray(mSubtitle);
    }

    public boolean getHasModify() {
        return hasModify;
    }

    public void setHasModify(boolean mhasModify) {
        hasModify = mhasModify;
    }

    /**
     * Builds a SubTitle that shows the user text as a three-phase fade; with null input or null
     * text the new SubTitle is returned with no fields set here.
     */
    public SubTitle UserSubtitle2SubTitle(UserSubtitle mUserSubtitle){
        boolean IsUserDefine = true;
        SubTitle add_title = new SubTitle(mActivity);

        if (mUserSubtitle != null && mUserSubtitle.mUserString != null) {

            add_title.mString = mUserSubtitle.mUserString;
            add_title.mTypeface = mUserSubtitle.mTypeface;
            add_title.mFontSize = mUserSubtitle.mFontSize;
            add_title.mAlign = 4;
            add_title.mCanEdit = true;

            // The colour is split into red, green and blue; the alpha channel of mFontColor is not
            // carried over.
            int divide_pos[] = {
                    Color.red(mUserSubtitle.mFontColor),
                    Color.green(mUserSubtitle.mFontColor),
                    Color.blue(mUserSubtitle.mFontColor)
            };
            add_title.mStringColorA = divide_pos;


            add_title.mTimeShow = mUserSubtitle.mStartTime;
            // Phases are 100 ms fade in, hold, 100 ms fade out, for example mDuration 3000 gives
            // {100, 2800, 100}; the hold entry is negative when mDuration is under 200.
            int duration = mUserSubtitle.mDuration - 200;
            add_title.mDuration = new int[] {100, duration, 100};
            add_title.mStartPosX = new float[] {
                    mUserSubtitle.mPosX,
                    mUserSubtitle.mPosX,
                    mUserSubtitle.mPosX};
            // Start and end X share one array, so the text does not move; Y below works the same
            // way.
            add_title.mEndPosX = add_title.mStartPosX;
            add_title.mStartPosY = new float[] {
                    mUserSubtitle.mPosY,
                    mUserSubtitle.mPosY,
                    mUserSubtitle.mPosY};
            add_title.mEndPosY = add_title.mStartPosY;
            add_title.mStartAngle = new float[] {0f,    0f,   0f};
            add_title.mEndAngle   = new float[] {0f,    0f,   0f};
            add_title.mStartScale = new float[] {1f,    1f,   1f};
            add_title.mEndScale   = new float[] {1f,    1f,   1f};
            // Alpha runs 0 to 1 in the first phase, stays 1 in the second and goes 1 to 0 in the
            // third, matching the fade timings above.
            add_title.mStartAlpha = new float[] {0f,    1f,   1f};
            add_title.mEndAlpha   = new float[] {1f,    1f,   0f};
            add_title.mSType = new int[]      {101,  101, 101};
            add_title.mUtil = new int[]       {0,    0,   0};
            add_title.mRType = new int[]      {0,    0,   0};

            add_title.mIsUserDefine = IsUserDefine;
            add_title.mUserSubtitle = mUserSubtitle;
        }

        return add_title;

    }

}
