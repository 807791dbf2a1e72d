/*
 * A horizontal, swipeable list of music tracks with cancel and confirm buttons. Picking a track in
 * MusicAdapter calls back into onItemSelected, which reads the track's length and passes path and
 * duration to the registered SelectMusicCallback, while button taps go through onClick. The
 * callback is optional: while none is set, selections and taps still update local state but notify
 * nobody.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

import com.teltario.microfilm.preview.MediaUtils;

/**
 * Acts as the adapter's item callback and as the click listener for itself and both buttons, so
 * every user event arrives in this class.
 */
public class SelectMusicView extends ConstraintLayout
        implements MusicAdapter.Callback, View.OnClickListener {

    public interface SelectMusicCallback {
        public void onCancel();
        public void onConfirm();
        public void onMusicChanged(String musicPath, int duration);
    }

    private MusicAdapter musicAdapter;
    private RecyclerView recyclerView;
    private SelectMusicCallback callback;

    private String defaultMusicPath;
    private String currentMusicPath;
    private int defaultMusicDuration;
    private int currentMusicDuration;

    public SelectMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_select_music, this);
        // The horizontal LinearLayoutManager is set once here; refresh swaps only the adapter, so
        // the layout direction survives.
        recyclerView = findViewById(R.id.rv_sel_music);
        recyclerView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false));
        setupAdapter();
        // Listening on the view itself makes its background clickable, so taps there do not reach
        // views underneath; that id matches no case in onClick, so they are ignored.
        setOnClickListener(this);
        findViewById(R.id.iv_sel_music_cancel_music).setOnClickListener(this);
        findViewById(R.id.iv_sel_music_confirm_music).setOnClickListener(this);

    }

    private void setupAdapter() {
        // A new adapter starts with no default or selected track, so any earlier selection state
        // is dropped.
        musicAdapter = new MusicAdapter(getContext(), this);

        recyclerView.setAdapter(musicAdapter);
    }

    private void updateRecyclerHeight() {
        View recyclerContainer = findViewById(R.id.rl_select_music);
        // The container's params are cast to ConstraintLayout.LayoutParams, so the container must
        // be a direct child of a ConstraintLayout in this layout.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) recyclerContainer.getLayoutParams();

        params.height = (int)(getContext().getResources()
                .getDimension(R.dimen.view_select_music_rv_height));

        recyclerContainer.setLayoutParams(params);
    }

    public void refresh() {
        // Rebuilds the adapter first, then reapplies the height from the dimension resource, so
        // both follow the current resources.
        setupAdapter();
        updateRecyclerHeight();
    }

    @Override
    public void onItemSelected(String musicPath) {
        currentMusicPath = musicPath;
        // The duration is cast to int before being passed to onMusicChanged along with the path.
        currentMusicDuration = (int)MediaUtils.getDuration(currentMusicPath);
        if (callback != null) {
            callback.onMusicChanged(currentMusicPath, currentMusicDuration);
        }
    }

    @Override
    public void onClick(View view) {
        if (callback != null) {
            switch (view.getId()) {
                case R.id.iv_sel_music_cancel_music:
                    callback.onCancel();
                    break;

                case R.id.iv_sel_music_confirm_music:
                    callback.onConfirm();
                    break;
            }
        }
    }

    public void setCallback(SelectMusicCallback callback) {
        this.callback = callback;
    }

    public void setDefaultMusicPath(String path) {
        defaultMusicPath = path;
        defaultMusicDuration = (int)MediaUtils.getDuration(defaultMusicPath);
        // Needs the adapter from the constructor; the list scrolls to whatever index the adapter
        // returns for this path.
        int defaultIdx = musicAdapter.setDefaultMusicPath(defaultMusicPath);
        recyclerView.scrollToPosition(defaultIdx);
    }

    public void setTitleVisibility(int visibility) {
        findViewById(R.id.tv_sel_music_music_title).setVisibility(visibility);
    }

}
