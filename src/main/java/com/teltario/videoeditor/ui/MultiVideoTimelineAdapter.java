package com.teltario.videoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;

import java.util.List;

/**
 * The clips of the multi-clip timeline, one equally wide cell each, tagged with its position. A scroll offset maps to
 * a time inside the clip under it and back. Tapping a clip selects it, tapping the mark at its end selects the
 * transition after it; a dragged clip is moved in the project when it is dropped.
 */
class MultiVideoTimelineAdapter extends DragDropSwipeAdapter<VideoItem, MultiVideoTimelineAdapter.ViewHolder>
        implements OnItemDragListener<VideoItem> {
    private static final String TAG = "MultiVideoTimelineAdapter";

    interface Listener {
        void onVideoMoved(VideoItem item, int selectedPosition, int currentPosition);

        void onTransitionSelected(VideoItem item, int position);

        void onVideoSelected(VideoItem item, int position);
    }

    private final Context mContext;
    private final VideoContext mVideoContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private RecyclerView mRecyclerView;
    private int mPadding;
    private int mItemWidth;
    private boolean mDragging;

    MultiVideoTimelineAdapter(Context context, VideoContext videoContext) {
        mContext = context;
        mVideoContext = videoContext;
        mItemWidth = context.getResources().getDimensionPixelSize(R.dimen.multi_video_timeline_item_width);
    }

    void setOnItemSelectedListener(Listener listener) {
        mListener = listener;
    }

    boolean isDragging() {
        return mDragging;
    }

    int getPadding() {
        return mPadding;
    }

    /** Pads the list on both sides so that the first and the last clip can reach the centre. */
    void setPadding(int padding) {
        mPadding = padding;
        if (mRecyclerView != null) {
            mRecyclerView.setPadding(padding, mRecyclerView.getPaddingTop(), padding,
                    mRecyclerView.getPaddingBottom());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /** The time (ms) shown at a scroll offset: the clip under it, and the share of the clip passed. */
    long findPositionByScrollX(int scrollX) {
        int count = getItemCount();
        if (count == 0 || mItemWidth <= 0) {
            return 0;
        }
        int index = Math.max(0, Math.min(count - 1, scrollX / mItemWidth));
        float fraction = Math.max(0f, Math.min(1f, (scrollX - index * mItemWidth) / (float) mItemWidth));
        long start = mVideoContext.getStartTimeMs(index);
        long end = mVideoContext.getEndTimeMs(index);
        return start + (long) ((end - start) * fraction);
    }

    /** The scroll offset that shows a time (ms). */
    int findScrollXByPosition(long position) {
        int count = getItemCount();
        for (int index = 0; index < count; index++) {
            long start = mVideoContext.getStartTimeMs(index);
            long end = mVideoContext.getEndTimeMs(index);
            if (position <= end || index == count - 1) {
                float fraction = end > start ? Math.max(0f, Math.min(1f, (position - start) / (float) (end - start))) : 0f;
                return index * mItemWidth + (int) (mItemWidth * fraction);
            }
        }
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_video_timeline_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem item = getDataSet().get(position);
        holder.itemView.setTag(position);
        holder.itemView.getLayoutParams().width = mItemWidth;
        holder.thumbnail.setImageBitmap(null);
        loadThumbnail(holder.thumbnail, item);
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                int pos = (Integer) v.getTag();
                mListener.onVideoSelected(getDataSet().get(pos), pos);
            }
        });
        // The last clip has no transition after it.
        boolean last = position == getItemCount() - 1;
        holder.transition.setVisibility(last ? View.GONE : View.VISIBLE);
        holder.transition.setSelected(item.getTransition() != null && !item.getTransition().isNone());
        holder.transition.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onTransitionSelected(item, holder.getAdapterPosition());
            }
        });
    }

    private void loadThumbnail(ImageView view, VideoItem item) {
        view.setTag(item.getPath());
        new Thread("TimelineThumbnail") {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (item.isVideo()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(item.getPath());
                        bitmap = retriever.getFrameAtTime(item.getStartTime() * 1000);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "no frame of " + item.getPath() + ": " + e);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(item.getPath());
                }
                final Bitmap frame = bitmap;
                mHandler.post(() -> {
                    if (frame != null && item.getPath().equals(view.getTag())) {
                        view.setImageBitmap(frame);
                    }
                });
            }
        }.start();
    }

    @Override
    public void setDataSet(List<VideoItem> dataSet) {
        super.setDataSet(dataSet);
    }

    @Override
    public void onItemDragged(int previousPosition, int newPosition, VideoItem item) {
        mDragging = true;
    }

    @Override
    public void onItemDropped(int initialPosition, int finalPosition, VideoItem item) {
        mDragging = false;
        if (initialPosition != finalPosition && mListener != null) {
            mListener.onVideoMoved(item, initialPosition, finalPosition);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView transition;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            transition = itemView.findViewById(R.id.transition);
        }
    }
}
