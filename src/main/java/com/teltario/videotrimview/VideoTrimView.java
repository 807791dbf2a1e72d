/*
 * A compound view that inflates a RangeSeekBar over a VideoTimelineView thumbnail strip and passes
 * each setter and query on to the seek bar. It takes every touch away from its children and sends
 * the events to the seek bar itself. After each layout it sets the seek bar's width from the thumb
 * and timeline sizes. The timeline gets its video through setVideoInfo.
 */
package com.teltario.videotrimview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.videotrimview.R;

public class VideoTrimView extends RelativeLayout {
  /**
   * Adds no members, so any RangeSeekBar change listener contract applies unchanged.
   */
  public interface OnRangeSeekbarChangeListener extends RangeSeekBar.OnRangeSeekBarChangeListener {
  }

  private final RangeSeekBar rangeSeekBar;
  private final VideoTimelineView videoTimeline;
  private final GestureDetector gestureDetector;
  private int initSeekWidth;
  /**
   * The last progress passed to setSeekProgress or reported by the seek bar's change callback.
   */
  private int currentProgress;

  public VideoTrimView(Context context) {
    this(context, null);
  }

  public VideoTrimView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VideoTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public VideoTrimView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.video_trim_view, this);
    rangeSeekBar = findViewById(R.id.video_range_seek_bar);
    // The seek bar is looked up first because the thumbnail size below is read from its thumb
    // height.
    rangeSeekBar.readAttributes(context, attrs);
    videoTimeline = findViewById(R.id.video_timeline);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VideoTrimView);
    try {
      // Without a thumbnail_width attribute, the width falls back to the thumb height, so
      // thumbnails come out square.
      final int width = typedArray.getDimensionPixelSize(
          R.styleable.VideoTrimView_thumbnail_width, (int)rangeSeekBar.getThumbHeight());
      final int height = (int)rangeSeekBar.getThumbHeight();
      videoTimeline.setThumbnailSize(width, height);
    } finally {
      // Recycled in finally so the TypedArray is returned even if reading an attribute throws.
      typedArray.recycle();
    }
    // Horizontal, not reversed, so thumbnails run left to right in one row.
    videoTimeline.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

    gestureDetector = new GestureDetector(context, onGestureListener);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Runs after super.onLayout so the timeline width is current; the cast applies to the thumb
    // width only. With a thumb 20 wide and a timeline 600 wide this gives 640.
    initSeekWidth = (int) rangeSeekBar.getThumbWidth() * 2 + videoTimeline.getTimelineWidth();
    Log.d("test", "initSeekWidth: " + initSeekWidth);

    rangeSeekBar.setSeekWidth(initSeekWidth).apply();
  }

  public void setVideoInfo(VideoItem info) {
    videoTimeline.setVideoInfo(info);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event goes to the seek bar. Returning true keeps this view receiving the rest of the
    // gesture.
    rangeSeekBar.dispatchTouchEvent(event);
    return true;
  }

  public void setOnRangeSeekbarChangeListener(VideoTrimView.OnRangeSeekbarChangeListener listener) {
    rangeSeekBar.setOnRangeSeekbarChangeListener(listener);
  }

  public void setMaxValue(int maxValue) {
    rangeSeekBar.setMaxValue(maxValue);
  }

  /**
   * The wrapper stores progress before forwarding, and calls the given listener without a null
   * check, so it must not be null.
   */
  public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
    rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentProgress = progress;
        seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seekBarChangeListener.onStartTrackingTouch(seekBar);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        seekBarChangeListener.onStopTrackingTouch(seekBar);
      }
    });
  }

  public boolean isSeekThumbEnable() {
    return rangeSeekBar.isSeekThumbEnable();
  }

  public void setSeekProgress(int progress) {
    currentProgress = progress;
    rangeSeekBar.setSeekProgress(progress);
  }

  public void setSeekThumbVisibility(int visibility) {
    rangeSeekBar.setSeekThumbVisibility(visibility);
  }

  public boolean isSeekThumbOutOfRange() {
    return rangeSeekBar.isSeekThumbOutOfRange();
  }

  public boolean isSeekThumbArriveEnd() {
    return rangeSeekBar.isSeekThumbArriveEnd();
  }

  /**
   * Reports the pressed state of the seek bar view itself.
   */
  public boolean isRangeBarPressed() {
    return rangeSeekBar.isPressed();
  }

  public RangeSeekBar getRangeSeekBar() {
    return rangeSeekBar;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Returning true takes every touch from the children, so the seek bar gets events only through
    // onTouchEvent above.
    return true;
  }

  private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public void onLongPress(MotionEvent e) {
      // Long presses are handed to the timeline's own touch handling.
      Log.d("test", "onLongPress: " + e);
      videoTimeline.onTouchEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
      Log.d("test", "onDown");
      return super.onDown(e);
    }
  };

  private OnTouchListener onTouchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

      // Consumes every event it is given.
      return true;
    }
  };
}
