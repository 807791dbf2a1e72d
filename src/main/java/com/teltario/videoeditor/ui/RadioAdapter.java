/*
 * Lists music choices as single-choice radio rows and plays a looping preview of the chosen track
 * through one shared MediaPlayer. Clicks in RadioViewHolder call setSelectedItem, and
 * getSelectedUri later turns the chosen index into a content Uri. setCurrentPath must come before
 * setData for an earlier track to be reselected when the list arrives, and onDestroy releases the
 * player for good.
 */
package com.teltario.videoeditor.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.videoeditor.MusicProvider;

import java.io.File;
import java.util.ArrayList;

public class RadioAdapter extends RecyclerView.Adapter<RadioViewHolder> {
    private Context mContext;
    private int mSelectedItem = -1;
    private ArrayList<MusicInfo> mItems;
    private String mPrevFilePath;
    private MediaPlayer mMediaPlayer;
    private String mUserMusicCacheFolder;

    public RadioAdapter(Context context) {
        mContext = context;
        mUserMusicCacheFolder = mContext.getFilesDir().getAbsolutePath() + "/usermusic/";
        mItems = new ArrayList<MusicInfo>();
        // Index 0 is selected at start, and getSelectedUri treats index 0 as no music file.
        mSelectedItem = 0;
        mMediaPlayer = new MediaPlayer();
    }


    @Override
    public void onBindViewHolder(RadioViewHolder holder, int position) {
        // Only the row at mSelectedItem is checked, so callers must rebind the other rows after
        // the index moves.
        holder.mRadio.setChecked(position == mSelectedItem);
        holder.mRadio.setText(mItems.get(position).mDisplayname);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.recycler_view_item, parent, false);
        return new RadioViewHolder(this, view);
    }


    public void setSelectedItem(int position, boolean isPreview) {
        // Clearing the remembered path stops a later setData from overriding a choice the user
        // made.
        mPrevFilePath = null;
        mSelectedItem = position;
        if(isPreview) {
            playPreview();
        }
    }

    private void playPreview() {
        if(null == mMediaPlayer) {
            Log.d("RadioAdapter", "play preview failed, due to mMediaPlayer is NULL");
            return;
        }
        // stop and reset put the player back in the idle state that setDataSource needs, ending
        // the previous preview first.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
        try {
            mMediaPlayer.setDataSource(mItems.get(mSelectedItem).mFilepath);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("RadioAdapter", "prepareMusic: ", e);
        }
    }

    public void onDestroy() {
        if(mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player was never prepared, for
                // example if no preview was played, so that case is only logged before release.
                mMediaPlayer.stop();
            } catch(IllegalStateException e) {
                Log.d("RadioAdapter", "stop mediaplayer in wrong state");
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public Uri getSelectedUri() {
        // Index 0 means no music and yields null; any other index becomes a Uri for its file
        // through MusicProvider.
        if(mSelectedItem == 0) {
            return null;
        }
        return MusicProvider.getUriForFile(new File(mItems.get(mSelectedItem).mFilepath));
    }

    public void setData(ArrayList<MusicInfo> items) {
        mItems = items;
        // Reselects the first row whose path equals the remembered one, ignoring letter case; with
        // no match the index is left unchanged.
        if(mItems != null && mPrevFilePath != null) {
            for(int i=0; i < mItems.size(); i++){
                if(mItems.get(i).mFilepath.compareToIgnoreCase(mPrevFilePath) == 0) {
                    mSelectedItem = i;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setCurrentPath(String currentMusicPath) {
        mPrevFilePath = currentMusicPath;
    }
}
