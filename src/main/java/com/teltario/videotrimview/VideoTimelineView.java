/*
 * Shows video frames in a RecyclerView whose items are fixed-size image cells. The column count is
 * the view width minus two seek-thumb widths, divided by the thumb width. setVideoInfo builds a
 * new adapter with empty slots, decodes frames on a background HandlerThread shared by every
 * instance, and posts each frame back to the UI thread. A generation counter lets a newer call
 * stop an older decode loop and drop its late results.
 */
package com.teltario.videotrimview;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class VideoTimelineView extends RecyclerView {

    /**
     * Stays at 7 until onSizeChanged computes it from the real width.
     */
    private int columnCount = 7;

    private int[] locationOnScreen = new int[2];

    private int thumbWidth = 144;
    private int thumbHeight = 144;

    private int seekThumbWidth;

    /**
     * Generation counter: it starts at -1, so the first setVideoInfo call gets 0.
     */
    private int thumbnailIndex = -1;
    private final Handler thumbnailHandler;
    private boolean loadingEnabled = false;

    private static HandlerThread sharedThumbnailThread;

    /**
     * Synchronized, so only one thread is ever created and started, on first use.
     */
    private static synchronized Looper thumbnailLooper() {
        if (sharedThumbnailThread == null) {
            sharedThumbnailThread = new HandlerThread("thumbnailThread");
            sharedThumbnailThread.start();
        }
        return sharedThumbnailThread.getLooper();
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Thumbnail work is posted to a shared background thread, not to the UI thread.
        thumbnailHandler = new Handler(thumbnailLooper());
    }

    private int getCurrentLocation() {
        getLocationOnScreen(locationOnScreen);
        return locationOnScreen[0];
    }

    /**
     * This is the width of all columns together, excluding the seek-thumb margins.
     */
    public int getTimelineWidth() {
        return thumbWidth * columnCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division drops any partial column. For example, w = 1080 with seek 60 and thumb
        // 144 gives (1080 - 120) / 144 = 6.
        columnCount = (w - 2 * seekThumbWidth) / thumbWidth;
    }

    public void setSeekThumbWidth(int width) {
        seekThumbWidth = width;
    }

    public void setThumbnailSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     * Shows columnCount frames spread over the video, each decoded on the thumbnail thread; a new video
     * drops the frames of the one before.
     */
    public void setVideoInfo(final VideoItem info) {
        // Bumping the counter makes any earlier loop and its pending posts see a mismatch and
        // stop.
        final int generation = ++thumbnailIndex;
        loadingEnabled = info != null && info.getPath() != null;
        // At least one slot, even when columnCount is zero or negative. The adapter and the loader
        // share this array.
        final Bitmap[] frames = new Bitmap[Math.max(columnCount, 1)];
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView view = new ImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LayoutParams(thumbWidth, thumbHeight));
                return new ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((ImageView) holder.itemView).setImageBitmap(frames[position]);
            }

            @Override
            public int getItemCount() {
                return frames.length;
            }
        });
        // A null item or path leaves all slots blank, with no decoding.
        if (!loadingEnabled) {
            return;
        }
        thumbnailHandler.post(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(info.getPath());
                // getScaledFrameAtTime takes microseconds, so the duration is multiplied by 1000,
                // treating it as milliseconds.
                long durationUs = info.getDuration() * 1000;
                // The loop stops as soon as a newer call changes the generation.
                for (int i = 0; i < frames.length && generation == thumbnailIndex; i++) {
                    final int index = i;
                    // Frame i is taken at i/n of the duration. For example, 10 s with 5 frames
                    // gives 0, 2, 4, 6 and 8 s, so the last frame is not at the end.
                    final Bitmap frame = retriever.getScaledFrameAtTime(durationUs * i / frames.length,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC, thumbWidth, thumbHeight);
                    // Views are touched only on the UI thread. The generation is checked again
                    // there, because a newer call may have started after this frame was decoded.
                    post(() -> {
                        if (generation == thumbnailIndex && getAdapter() != null) {
                            frames[index] = frame;
                            getAdapter().notifyItemChanged(index);
                        }
                    });
                }
            } catch (RuntimeException e) {
                Log.w("VideoTimelineView", "no frames of " + info.getPath() + ": " + e);
            } finally {
                try {
                    // The retriever is released on every path, and any failure to release is
                    // ignored.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
