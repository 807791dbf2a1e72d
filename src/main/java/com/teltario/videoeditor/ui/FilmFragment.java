/*
 * Builds the multi-clip editing screen: a horizontal drag-and-drop clip timeline, a transition
 * picker panel and a per-clip edit/delete toolbar, all acting on the mVideoContext inherited from
 * BasicEditorFragment. Scrolling the timeline seeks the video and refreshes the time label, while
 * positions passed to updateProgress scroll the timeline back to the playing point. Tapping a
 * transition slot stores its index in mSelectedTransition and shows the transition panel. Tapping
 * a clip stores its index in mSelectedFilm, hides that panel and shows the toolbar. A change to
 * the video list reloads the adapter on a later message and resyncs the scroll position.
 */
package com.teltario.videoeditor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.videoeditor.BasicVideoEditorActivity;
import com.teltario.videoeditor.SingleVideoArgsChooserActivity;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;
import com.teltario.videoeditor.utils.Utils;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;

import java.util.List;

public class FilmFragment extends BasicEditorFragment {
    /**
     * Static, so every FilmFragment shares these two items; the second item's enable flag is
     * rewritten each time a clip is selected.
     */
    private static final ToolbarAdapter.ToolbarItem[] CLIP_TOOLBAR_LIST = {
            new ToolbarAdapter.ToolbarItem(R.drawable.ic_edit),
            new ToolbarAdapter.ToolbarItem(R.drawable.ic_delete)
    };
    private View mTransitionLayout;
    private TextView mCurrentTimeTextView;
    private MultiVideoTimelineView mVideoList;
    private MultiVideoTimelineAdapter mVideoListAdapter;
    private ImageView mAddButton;
    private CheckBox mApplyAllCheckBox;
    /**
     * Index of the transition slot last tapped, or NO_POSITION before any tap; it is the first
     * argument given to applyVideoTransition.
     */
    private int mSelectedTransition = RecyclerView.NO_POSITION;
    /**
     * Index of the clip whose toolbar is showing; it is reset to NO_POSITION after the edit screen
     * is launched, but not after a delete.
     */
    private int mSelectedFilm = RecyclerView.NO_POSITION;

    @Override
    protected void addChildControl(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot set to true, inflate returns the container itself, so the findViewById
        // calls below search the whole container.
        View v = inflater.inflate(R.layout.fragment_film, container, true);

        mTransitionLayout = v.findViewById(R.id.transition_layout);

        mCurrentTimeTextView = v.findViewById(R.id.current_time);
        // Shows zero until a seek or playback reports a real time.
        mCurrentTimeTextView.setText(Utils.getStringForTime(0));

        RecyclerView transitionList = v.findViewById(R.id.transition_list);
        // The lambda reads mApplyAllCheckBox and mVideoListAdapter only when a transition is
        // tapped, so it is fine that both are assigned further down in this method. It passes the
        // check box state as the third argument, then redraws every timeline item.
        TransitionAdapter transitionAdapter = new TransitionAdapter(mVideoContext.getSupportTransitions(),
                item -> {
                    mVideoContext.applyVideoTransition(mSelectedTransition, item, mApplyAllCheckBox.isChecked());
                    mVideoListAdapter.notifyDataSetChanged();
                });
        transitionList.setAdapter(transitionAdapter);

        mApplyAllCheckBox = v.findViewById(R.id.apply_all_checkbox);

        ConstraintLayout playControl = v.findViewById(R.id.play_control);
        playControl.setOnClickListener(view -> onPlayButtonClick());

        mVideoList = v.findViewById(R.id.video_list);
        // Dragging starts only on a long press, so a plain swipe scrolls the timeline, which
        // becomes a seek.
        mVideoList.setLongPressToStartDragging(true);
        mVideoList.setVideoSeekListener(new MultiVideoTimelineView.OnVideoSeekListener() {
            // Remembers whether playback was running when the touch began.
            private boolean mIsPlaying;
            @Override
            public void onVideoSeekTo(long time) {
                mVideoContext.seekVideo(time);
                setTime(time, mVideoContext.getDurationMs());
            }

            @Override
            public void onTouchStateChange(boolean isTracking) {
                // Example: if the video is playing when the finger goes down, mIsPlaying is true.
                // On release, playback restarts only if it has stopped in the meantime, and a
                // video that was paused stays paused.
                if (isTracking) {
                    mIsPlaying = mVideoContext.isPlaying();
                } else if (mIsPlaying && !mVideoContext.isPlaying()) {
                    mVideoContext.playVideo();
                }
            }
        });
        mVideoListAdapter = new MultiVideoTimelineAdapter(getContext(), mVideoContext);
        mVideoListAdapter.setOnItemSelectedListener(new MultiVideoTimelineAdapter.Listener() {
            @Override
            public void onVideoMoved(VideoItem item, int selectedPosition, int currentPosition) {
                // The context is reordered first, then the list scrolls so the clip stays visible
                // at its new index.
                mVideoContext.moveVideo(item, selectedPosition, currentPosition);
                mVideoList.smoothScrollToPosition(currentPosition);
            }

            @Override
            public void onTransitionSelected(VideoItem item, int position) {
                mSelectedTransition = position;
                mTransitionLayout.setVisibility(View.VISIBLE);
                showToolbar(false);
                mVideoContext.pauseVideo();
                TransitionAdapter adapter = (TransitionAdapter) transitionList.getAdapter();
                // Highlights the transition already stored on the clip at position, so position
                // must be a valid index into getVideos().
                adapter.setSelected(mVideoContext.getVideos().get(position).getTransition());
            }

            @Override
            public void onVideoSelected(VideoItem item, int position) {
                mSelectedFilm = position;
                mTransitionLayout.setVisibility(View.GONE);
                // Delete is enabled only while there are at least two clips; with a single clip, 1
                // > 1 is false, so the last clip cannot be removed from here.
                CLIP_TOOLBAR_LIST[1].setEnable(mVideoContext.getVideos().size() > 1);
                initToolBar(CLIP_TOOLBAR_LIST, id -> {
                    // Id 0 launches SingleVideoArgsChooserActivity with the clip index under
                    // "KEY_SELECTED_VIDEO" and request code 2. The selection is then cleared and
                    // the toolbar hidden.
                    if (id == 0) {
                        Intent intent = new Intent();
                        intent.setClassName(getContext(), SingleVideoArgsChooserActivity.class.getName());
                        intent.putExtra("KEY_SELECTED_VIDEO", mSelectedFilm);
                        startActivityForResult(intent, 2);
                        mSelectedFilm = RecyclerView.NO_POSITION;
                        showToolbar(false);
                    } else if (id == 1) {
                        // Removes the clip at the stored index and hides the toolbar.
                        mVideoContext.removeVideo(mSelectedFilm);
                        showToolbar(false);
                    }
                }, false);
                showToolbar(true);
                mVideoContext.pauseVideo();
            }
        });
        mVideoList.setAdapter(mVideoListAdapter);
        // The same adapter object also receives the view's drag events.
        mVideoList.setDragListener(mVideoListAdapter);
        mVideoList.setOrientation(DragDropSwipeRecyclerView.ListOrientation.HORIZONTAL_LIST_WITH_HORIZONTAL_DRAGGING);

        mAddButton = v.findViewById(R.id.add_video);
        // The cast requires the fragment to be hosted by a BasicVideoEditorActivity; any other
        // host throws ClassCastException.
        mAddButton.setOnClickListener(view -> ((BasicVideoEditorActivity) getActivity()).pickVideo());
    }

    @Override
    protected void onVideoListChanged() {
        super.onVideoListChanged();
        // post defers the dataset swap to a later UI-thread message, so the progress sync below
        // runs before the new list is set.
        mVideoList.post(() -> mVideoListAdapter.setDataSet(mVideoContext.getVideos()));
        // The sync is skipped while the total duration is 0, since there is no position to map.
        if (mVideoContext.getDurationMs() > 0) {
            mVideoList.updateProgress(mVideoContext.getPosition());
        }
    }

    @Override
    protected void updateProgress(long currentPosition) {
        mVideoList.updateProgress(currentPosition);
    }

    @Override
    public void setTime(long currentTime, long duration) {
        super.setTime(currentTime, duration);
        // setTime is public and can run before addChildControl has created the label.
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(Utils.getStringForTime(currentTime));
        }
    }

    @Override
    protected boolean isBasicPlayControl() {
        // Returns false; this layout wires its own play_control view to onPlayButtonClick.
        return false;
    }

    /**
     * Shows transitions using the icon row layout and hands taps to the listener given by
     * FilmFragment.
     */
    private static class TransitionAdapter extends BasicRecyclerViewAdapter<VideoContext.Transition> {
        public TransitionAdapter(List<VideoContext.Transition> items, OnItemSelectedListener<VideoContext.Transition> listener) {
            super(R.layout.basic_icon_list_item_layout, items, listener);
        }
    }
}
