/*
 * Runs one session of editing user subtitles on a movie timeline, tying a timeline view that draws
 * every subtitle, a draggable bar for the one being edited, and a text sticker over the preview.
 * setOtherData must supply the activity, panel, callback, container, timeline and script before
 * init, which loads the script's subtitles, snapshots them for restoreAdv and builds the timeline
 * view. Edit then opens the bar and sticker for an existing subtitle or for new text, and
 * writeback or cancelEdit closes them. Times are in milliseconds and map to pixels at one scrubber
 * icon width per second.
 */
package com.teltario.microfilm.edit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.preview.VideoControlPanel;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.util.MultiWindowUtils;

import java.util.ArrayList;

public class AdvEditData {
  private int mViewWidth;
  private int mViewHeight;
  /**
   * Live subtitles from the script, keyed as the script keys them; re-read after each commit or
   * delete so the timeline matches the script.
   */
  private SparseArray<SubTitle> mUserSubtitleArray;
  private EditTextStickerView mTextSticker;
  private DrawHorizontalScrollView mDrawHorizontalScrollView;
  private PreviewContext mActivity;
  private VideoControlPanel mControlPanel;
  private ObservableHorizontalScrollView mTimeLine;
  private EditHorizontalScrollView mEditHorizontalScrollView;
  private RelativeLayout RLInObservableHorizontalScrollView;
  private UserSubtitle mUserSubtitle;

  /**
   * True between Edit and cancelEdit; Bound only clamps scrolling while it is set.
   */
  private boolean Editing = false;

  private RelativeLayout mStickerRelativeLayout;
  private RelativeLayout mPlayerShowLayout ;
  private Script mScript;
  /**
   * Snapshot of the subtitles taken when the session starts, which restoreAdv puts back.
   */
  private SparseArray<SubTitle> mBackupOriginSubtitleArray;

  // for DDS
  private boolean isDDSforScroll = false;
  private SubTitle currentSubTitle;
  /**
   * Tells the next init to keep a backup supplied from outside instead of taking a new one; init
   * clears it.
   */
  private boolean mIsDDS = false;

  private boolean mIsPlayerListenLayoutChange = false;
  /**
   * Both bounds end up holding the times of the neighbouring limits, since the pixel values are
   * overwritten right after.
   */
  private float Lbound = 0;
  private float Rbound = 0;

  private AdvanceEditCallback mAdvanceEditCallback;

  /**
   * Stores a subtitle to reopen and arms isDDSforScroll so the next setEditHSVLayout rebuilds its
   * bar.
   */
  public void setDDSData(UserSubtitle usersubtitle, SubTitle current_subtitle) {
    isDDSforScroll = true;
    this.mUserSubtitle = usersubtitle;
    this.currentSubTitle = current_subtitle;
  }

  public void setmBackupOriginSubtitleArray(SparseArray<SubTitle> mBackupOriginSubtitleArray) {
    this.mBackupOriginSubtitleArray = mBackupOriginSubtitleArray;
    this.mIsDDS = true;
  }

  /**
   * Clears every user item and re-adds each backed-up subtitle with flag false and key -1.
   */
  public void restoreAdv() {
    mActivity.clearUserItem(new SubTitle(mActivity));
    for (int index = 0; index < mBackupOriginSubtitleArray.size(); index++) {
      mActivity.setUserItemUpdate(mBackupOriginSubtitleArray.valueAt(index), false, -1);
    }
  }

  /**
   * After this getBackupData returns null, and the next init takes a fresh snapshot because no
   * backup is left.
   */
  public void free() {
    mBackupOriginSubtitleArray.clear();
    mBackupOriginSubtitleArray = null;
    mUserSubtitleArray = null;
    mDrawHorizontalScrollView = null;
  }

  /**
   * Uses mScript, so setOtherData must have run first.
   */
  public void init() {
    mUserSubtitleArray = mScript.getUserSubTitle();

    // Any existing backup is kept, so a snapshot is taken once per session unless free dropped it.
    if (mIsDDS || mBackupOriginSubtitleArray != null) {
      mIsDDS = false;
    } else {
      mBackupOriginSubtitleArray = new SparseArray<>();
      for (int index = 0; index < mUserSubtitleArray.size(); index++) {
        mBackupOriginSubtitleArray.put(mUserSubtitleArray.keyAt(index), mUserSubtitleArray.valueAt(index).clone());
        // The nested user subtitle is replaced by its own clone, so the backup's copy is a
        // different object from the live one.
        mBackupOriginSubtitleArray.valueAt(index).mUserSubtitle = mUserSubtitleArray.valueAt(index).mUserSubtitle.clone();
      }
    }
    initDrawHSV();
  }

  /**
   * A null list means edit the subtitle at the current time; a non-null list starts a new subtitle
   * with that text.
   */
  public void Edit(ArrayList<String> str) {
    Editing = true;
    setEditingForDHSV(Editing);
    DrawHSVinvalidate();

    if (str == null) {
      // Order matters: computOrder must run before currentOrder picks the index, which selects
      // both the subtitle and its key.
      mDrawHorizontalScrollView.computOrder();
      currentSubTitle = mUserSubtitleArray.valueAt(currentOrder());
      mActivity.setUserItemUpdate(currentSubTitle, true, mUserSubtitleArray.keyAt(currentOrder()));
    }

    // Bar first, then sticker, then the frame is redrawn at the current time.
    EditHSV(str, currentSubTitle);
    EditTSV(str, currentSubTitle);

    drawScreenByTime();
  }

  /**
   * Re-reads the subtitles first so the timeline reflects the deletion before editing is closed.
   */
  public void deleteEdit() {
    mUserSubtitleArray = mScript.getUserSubTitle();
    cancelEdit();
  }

  /**
   * Pauses playback and shows the frame at the current time, then scrolls the timeline to time ×
   * icon width / 1000; at 4000 ms with a 50 px icon that is 200 px.
   */
  private void drawScreenByTime() {
    Drawable face_icon = mActivity.getResources().getDrawable(
        R.drawable.zxc_asus_microfilm_scrubber_movie02);
    mControlPanel.RePlayTheme();
    mControlPanel.pauseVideo();
    mControlPanel.drawScreenByTime(mDrawHorizontalScrollView.getCurrentTime());
    mTimeLine.scrollTo((int) (mDrawHorizontalScrollView.getCurrentTime() * face_icon
        .getIntrinsicWidth() / (float) 1000), 0);
  }

  public void cancelEdit() {
    Editing = false;
    setEditingForDHSV(Editing);
    DrawHSVinvalidate();
    cancelEHSV();

    cancelETSV();
  }

  /**
   * Each sticker setter does nothing when no sticker exists, that is, outside an edit or after
   * cancelETSV.
   */
  public void setColor(int color) {
    if (mTextSticker == null) {
      return;
    }
    mTextSticker.setFontColor(color);
    mTextSticker.drawText();
  }

  public void setTextString(ArrayList<String> str) {
    if (mTextSticker == null) {
      return;
    }
    mTextSticker.setText(str);
    mTextSticker.drawText();
  }

  public void setTextFont(long position) {
    if (mTextSticker == null) {
      return;
    }

    mTextSticker.setFontType(position);
    mTextSticker.drawText();
  }

  public ArrayList<String> getTextString() {
    return mUserSubtitle.mUserString;
  }

  /**
   * Scales by densityDpi/160; 24 dp at 480 dpi gives 24 × 3 = 72 px.
   */
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float px = dp * (metrics.densityDpi / 160f);
    return px;
  }

  /**
   * true commits the bar's start and duration with the edited text, converted by the callback;
   * false re-sends the subtitle chosen at Edit unchanged.
   */
  public void writeback(boolean type) {
    if (type == true) {
      mUserSubtitle.mStartTime = getStartTime();
      mUserSubtitle.mDuration = getDurationTime();
      mActivity.setUserItemUpdate(mAdvanceEditCallback.UserSubtitle2SubTitle(mUserSubtitle), false, -1);
    } else {
      mActivity.setUserItemUpdate(currentSubTitle, false, -1);
    }

    currentSubTitle = null;
    // Re-read before cancelEdit and the redraw so the timeline shows the committed state.
    mUserSubtitleArray = mScript.getUserSubTitle();
    cancelEdit();
    drawScreenByTime();
  }

  /**
   * Returns true when a scroll position falls outside the bar while editing and snaps the timeline
   * back so that bar edge sits at the centre of the timeline control.
   */
  public boolean Bound(int deltatime) {
    boolean isbound = false;
    if (Editing == true) {
      if (getLeftBarbound() > deltatime) {
        isbound = true;
        mTimeLine.scrollTo((int) (getLeftBarbound()
            - mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2 + 1), 0);
      } else if (getRightBarbound() < deltatime) {
        isbound = true;
        mTimeLine.scrollTo(
            (int) (getRightBarbound() - mActivity.findViewById(R.id.micromovie_timeline_control)
                .getWidth() / 2), 0);

        // Only hitting the right edge during playback asks the callback to stop the fling.
        if (!mControlPanel.isPause()) {
          // To Reset Fling
          mAdvanceEditCallback.onFlingStopped();
        }
      }
    }
    return isbound;
  }

  private void initDrawHSV() {
    // When the ratio is not 3 the timeline view is always rebuilt with the current subtitle array;
    // when it is 3 an existing view is only re-measured and redrawn, keeping the array it was
    // built with.
    int ratio = MultiWindowUtils.calculateMultiWindowRatio(mActivity);

    if (ratio != 3) {
      if (mDrawHorizontalScrollView == null) {
        mDrawHorizontalScrollView =
            new DrawHorizontalScrollView(mActivity, mUserSubtitleArray, mControlPanel,
                RLInObservableHorizontalScrollView);
        RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
      } else {
        RLInObservableHorizontalScrollView.removeView(mDrawHorizontalScrollView);
        mDrawHorizontalScrollView = null;
        mDrawHorizontalScrollView =
            new DrawHorizontalScrollView(mActivity, mUserSubtitleArray, mControlPanel,
                RLInObservableHorizontalScrollView);
        RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
      }
    } else {
      if (mDrawHorizontalScrollView == null) {
        mDrawHorizontalScrollView =
            new DrawHorizontalScrollView(mActivity, mUserSubtitleArray, mControlPanel,
                RLInObservableHorizontalScrollView);
        RLInObservableHorizontalScrollView.addView(mDrawHorizontalScrollView);
      } else {
        DrawHSVinvalidate();
      }
    }
  }

  private void DrawHSVinvalidate() {
    mDrawHorizontalScrollView.UpdataWidth();
    mDrawHorizontalScrollView.invalidate();
  }

  private void setEditingForDHSV(boolean editing) {
    mDrawHorizontalScrollView.setEditing(editing);
  }

  public boolean hasSubtitle(int time) {
    return mDrawHorizontalScrollView.hasSubtitle(time);
  }

  public void setCurrentTime(int currenttime) {
    mDrawHorizontalScrollView.setCurrentTime(currenttime);
  }

  /**
   * Index into mUserSubtitleArray, as used by Edit with valueAt and keyAt.
   */
  private int currentOrder() {
    return mDrawHorizontalScrollView.currentOrder();
  }

  /**
   * True when fewer than three icon widths, the default three-second length of a new subtitle,
   * remain between the current position and the next right bound. With a 50 px icon, a bound at
   * 900 and a position of 780 leave 120 < 150, so it returns true.
   */
  public boolean lessBound() {
    mDrawHorizontalScrollView.computbound();

    float lastbound = mDrawHorizontalScrollView.getcurrentRightbound();
    Drawable face_icon = mActivity.getResources().getDrawable(
        R.drawable.zxc_asus_microfilm_scrubber_movie02);
    float pos =
        (mDrawHorizontalScrollView.getCurrentTime() * face_icon.getIntrinsicWidth() / (float) 1000)
            + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;

    boolean isless;
    if ((lastbound - pos) < (face_icon.getIntrinsicWidth() * 3)) {
      isless = true;
    } else {
      isless = false;
    }
    return isless;
  }

  public void setOtherData(PreviewContext activity, VideoControlPanel controlPanel,
      AdvanceEditCallback cb, RelativeLayout RLInObservableHorizontalScrollView,
      ObservableHorizontalScrollView TimeLine, Script Script) {
    this.mActivity = activity;
    this.mAdvanceEditCallback = cb;
    this.RLInObservableHorizontalScrollView = RLInObservableHorizontalScrollView;
    this.mControlPanel = controlPanel;

    mTimeLine = TimeLine;
    mScript = Script;
  }

  /**
   * Builds the bar limited to the gap between the neighbouring subtitles' bounds around the
   * current one.
   */
  private void EditHSV(ArrayList<String> str, SubTitle subtitle) {

    mDrawHorizontalScrollView.computbound();
    float leftBound = mDrawHorizontalScrollView.getcurrentLeftbound();
    Lbound = leftBound;
    float rightBound = mDrawHorizontalScrollView.getcurrentRightbound();
    Rbound = rightBound;

    float leftTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
    Lbound = leftTime;
    float rightTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
    Rbound = rightTime;

    Drawable face_icon = mActivity.getResources().getDrawable(
        R.drawable.zxc_asus_microfilm_scrubber_movie02);
    // An existing subtitle keeps its own start and length in pixels; new text starts at the
    // current time with a length of three icon widths, three seconds.
    if (str == null) {
      float StartPos =
          ((float) subtitle.mUserSubtitle.mStartTime * face_icon.getIntrinsicWidth() / 1000)
              + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
      float mDuration = ((float) subtitle.mUserSubtitle.mDuration / 1000)
          * face_icon.getIntrinsicWidth();

      mEditHorizontalScrollView =
          new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel, StartPos, mDuration,
              leftBound, rightBound, leftTime, rightTime);
      RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);
    } else {
      float StartPos =
          (mDrawHorizontalScrollView.getCurrentTime() * face_icon.getIntrinsicWidth() / (float) 1000)
              + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
      int mDuration = face_icon.getIntrinsicWidth() * 3;

      mEditHorizontalScrollView =
          new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel, StartPos, mDuration,
              leftBound, rightBound, leftTime, rightTime);

      RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);
    }
  }

  /**
   * Rebuilds the bar after a layout change so its pixels match the new sizes.
   */
  public void setEditHSVLayout() {
    mDrawHorizontalScrollView.computbound();

    if (isDDSforScroll && mUserSubtitle != null) {
      Editing = true;

      // Called to select the subtitle at that start time before the bounds are computed; its
      // result is not needed.
      mDrawHorizontalScrollView.hasSubtitle(mUserSubtitle.mStartTime);
      mDrawHorizontalScrollView.computbound();
      float leftBound = mDrawHorizontalScrollView.getcurrentLeftbound();
      Lbound = leftBound;
      float rightBound = mDrawHorizontalScrollView.getcurrentRightbound();
      Rbound = rightBound;

      float leftTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
      Lbound = leftTime;
      float rightTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
      Rbound = rightTime;

      Drawable face_icon = mActivity.getResources().getDrawable(
          R.drawable.zxc_asus_microfilm_scrubber_movie02);

      float StartPos =
          ((float) mUserSubtitle.mStartTime * face_icon.getIntrinsicWidth() / 1000)
              + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
      float mDuration = ((float) mUserSubtitle.mDuration / 1000) * face_icon.getIntrinsicWidth();

      mEditHorizontalScrollView =
          new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel, StartPos, mDuration,
              leftBound, rightBound, leftTime, rightTime);
      RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);

      // Cleared so later calls take the normal path below.
      isDDSforScroll = false;
      return;
    }

    float leftBound = mDrawHorizontalScrollView.getcurrentLeftbound();
    Lbound = leftBound;
    float rightBound = mDrawHorizontalScrollView.getcurrentRightbound();
    Rbound = rightBound;

    float leftTime = mDrawHorizontalScrollView.getCurrentLeftboundTime();
    Lbound = leftTime;
    float rightTime = mDrawHorizontalScrollView.getcurrentRightboundTime();
    Rbound = rightTime;

    Drawable face_icon = mActivity.getResources().getDrawable(
        R.drawable.zxc_asus_microfilm_scrubber_movie02);
    // Start and duration are read from the old bar before it is removed and freed, so the rebuilt
    // bar keeps the user's current choice.
    float StartPos =
        ((float) mEditHorizontalScrollView.getStartTime() * face_icon.getIntrinsicWidth() / 1000)
            + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;

    float mDuration =
        ((float) mEditHorizontalScrollView.getDurationTime() / 1000) * face_icon.getIntrinsicWidth();

    RLInObservableHorizontalScrollView.removeView(mEditHorizontalScrollView);
    mEditHorizontalScrollView.free();
    mEditHorizontalScrollView =
        new EditHorizontalScrollView(mActivity, mTimeLine, mControlPanel, StartPos, mDuration,
            leftBound, rightBound, leftTime, rightTime);

    RLInObservableHorizontalScrollView.addView(mEditHorizontalScrollView);
  }

  /**
   * Also forgets the subtitle chosen at Edit, so getBackupSubtitle returns null afterwards.
   */
  private void cancelEHSV() {
    if (mEditHorizontalScrollView == null) {
      return;
    }
    mEditHorizontalScrollView.free();
    RLInObservableHorizontalScrollView.removeView(mEditHorizontalScrollView);
    mEditHorizontalScrollView = null;

    currentSubTitle = null;
  }

  private float getLeftBarbound() {
    return mEditHorizontalScrollView.getStartPos();
  }

  private float getRightBarbound() {
    return mEditHorizontalScrollView.getEndPos();
  }

  public int getStartTime() {
    return mEditHorizontalScrollView.getStartTime();
  }

  public int getDurationTime() {
    return mEditHorizontalScrollView.getDurationTime();
  }

  /**
   * Ignores zero-sized layouts and rebuilds the sticker view only when the width or height differs
   * from the stored size.
   */
  private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
        int oldTop, int oldRight, int oldBottom) {
      if (view.getWidth() == 0 || view.getHeight() == 0) {
        return;
      }

      if (mViewWidth != view.getWidth() || mViewHeight != view.getHeight()) {
        setUpView();
      }
    }
  };

  /**
   * For an existing subtitle a clone is edited, keeping only its first text line when it has any;
   * new text uses the given list itself, not a copy.
   */
  private void EditTSV(ArrayList<String> str, SubTitle subtitle) {
    if (str == null) {
      mUserSubtitle = subtitle.mUserSubtitle.clone();
      if (subtitle.mUserString != null && subtitle.mUserString.size() != 0) {
        mUserSubtitle.mUserString.clear();
        mUserSubtitle.mUserString.add(subtitle.mUserString.get(0));
      }
    } else {
      mUserSubtitle = new UserSubtitle();
      mUserSubtitle.mUserString = str;
    }

    setUpView();
  }

  /**
   * Detaches the container and sticker so setUpView builds a new container; the sticker object is
   * kept and re-added.
   */
  public void updateTSVLayout() {
    if (mStickerRelativeLayout != null) {
      mStickerRelativeLayout.removeView(mPlayerShowLayout);
      if (mPlayerShowLayout != null) {
        mPlayerShowLayout.removeView(mTextSticker);
        mPlayerShowLayout = null;
      }
    }
    setUpView();
  }

  /**
   * Sizes the sticker container to the preview point and centres it; the sticker and container are
   * created only once and later only resized.
   */
  private void setUpView() {
    Point point = mActivity.getPreviewPoint();

    RelativeLayout.LayoutParams lpri =
        new RelativeLayout.LayoutParams(point.x, point.y);
    lpri.addRule(RelativeLayout.CENTER_IN_PARENT);

    if (mTextSticker == null) {
      mTextSticker = new EditTextStickerView(mActivity, mAdvanceEditCallback, mUserSubtitle, point.x, point.y);
    }

    if (mPlayerShowLayout == null) {
      mPlayerShowLayout = new RelativeLayout(mActivity);
      mPlayerShowLayout.setLayoutParams(lpri);

      mPlayerShowLayout.addView(mTextSticker);

      mStickerRelativeLayout.addView(mPlayerShowLayout);

      mTextSticker.updateView(point.x, point.y);
    } else {
      mPlayerShowLayout.setLayoutParams(lpri);
      mTextSticker.updateView(point.x, point.y);
    }
  }

  /**
   * While the bar exists, its start and duration are copied in first, so the result matches what
   * the user dragged.
   */
  public UserSubtitle getUserSubtitle() {
    if (mEditHorizontalScrollView != null) {
      mUserSubtitle.mStartTime = getStartTime();
      mUserSubtitle.mDuration = getDurationTime();
    }
    return mUserSubtitle;
  }

  /**
   * Returns the user subtitle of the one selected by Edit.
   */
  public UserSubtitle getBackupSubtitle() {
    if (currentSubTitle == null) {
      return null;
    } else {
      return currentSubTitle.mUserSubtitle;
    }
  }

  public SparseArray<SubTitle> getBackupData() {
    return mBackupOriginSubtitleArray;
  }

  /**
   * The sticker container is detached only when the sticker layout has children; the reference to
   * that layout is dropped in that case.
   */
  public void cancelETSV() {
    if (mTextSticker != null) {
      mTextSticker.free();
    }
    if (mStickerRelativeLayout != null && mStickerRelativeLayout.getChildCount() > 0) {
      mStickerRelativeLayout.removeView(mPlayerShowLayout);
      if (mPlayerShowLayout != null) {
        mPlayerShowLayout.removeAllViews();
        mPlayerShowLayout = null;
      }
      mStickerRelativeLayout = null;
    }
    mTextSticker = null;
  }
}
