/*
 * Shows the audio controls of the editor: a title for the added music track, two volume sliders
 * (the video's own sound and the added track) with mute icons, and a button that opens a music
 * picker. Every change goes straight to the shared VideoContext that the base fragment gets from
 * the host activity. The controls are built in addChildControl, which the base fragment calls
 * while it creates its view. After the picker returns, onActivityResult adds the chosen track and
 * enableAudioUi refreshes the title, the slider and the icon from the context.
 */
package com.teltario.videoeditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.videoeditor.MusicPickerActivity;
import com.teltario.videoeditor.main.AudioItem;

/**
 * Fragment of audio adjust content
 */
public class AudioFragment extends BasicEditorFragment {
    /**
     * Request code that onActivityResult uses to pick out the music picker's result.
     */
    private static final int AUDIO_REQUEST_ID = 1;
    private static final String EXTRA_CURRENT_FILENAME = "EXTRA_CURRENT_FILENAME";

    private View mAddAudioButton;
    private TextView mAudioTitle;
    private SeekBar mVideoVolumeSeekbar;
    private SeekBar mAudioVolumeSeekbar;
    private ImageView mVideoVolumeIcon;
    private ImageView mAudioVolumeIcon;

    @Override
    protected void addChildControl(LayoutInflater inflater, ViewGroup controlHolder) {
        View root = inflater.inflate(R.layout.fragment_audio, controlHolder, true);
        mAudioTitle = (TextView) root.findViewById(R.id.music_title);
        mAudioTitle.setSelected(true);
        mVideoVolumeSeekbar = (SeekBar) root.findViewById(R.id.video_volume_seekBar);
        // The progress is set before the listener is attached, so this first value isn't written
        // back to the context.
        mVideoVolumeSeekbar.setProgress(mVideoContext.getVideoVolume());
        mVideoVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser isn't checked, so setProgress calls made by the mute icon and by
                // enableAudioUi also pass through here to setVideoVolume.
                mVideoContext.setVideoVolume(progress);
                updateVolumeIcon(mVideoVolumeIcon, mVideoVolumeSeekbar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mAudioVolumeSeekbar = (SeekBar) root.findViewById(R.id.audio_volume_seekBar);
        mAudioVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mVideoContext.setAudioVolume(progress);
                updateVolumeIcon(mAudioVolumeIcon, mAudioVolumeSeekbar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mAddAudioButton = root.findViewById(R.id.add_audio);
        mAddAudioButton.setOnClickListener(view -> pickAudio());

        mVideoVolumeIcon = (ImageView) root.findViewById(R.id.video_volume_icon);
        // Tapping the icon toggles between muted and unmuted. For example, at progress 40 the tap
        // mutes and sets 0, and the next tap unmutes and restores the slider from getVideoVolume.
        mVideoVolumeIcon.setOnClickListener(view -> {
            if (mVideoVolumeSeekbar.getProgress() == 0)  {
                mVideoContext.unmuteVideo();
                mVideoVolumeSeekbar.setProgress(mVideoContext.getVideoVolume());
            } else {
                mVideoContext.muteVideo();
                // setProgress notifies the listener above, so the context also gets a volume of 0
                // here.
                mVideoVolumeSeekbar.setProgress(0);
            }
            updateVolumeIcon(mVideoVolumeIcon, mVideoVolumeSeekbar);
        });

        mAudioVolumeIcon = (ImageView) root.findViewById(R.id.audio_volume_icon);
        mAudioVolumeIcon.setOnClickListener(view -> {
            if (mAudioVolumeSeekbar.getProgress() == 0)  {
                mVideoContext.unmuteAudio();
                mAudioVolumeSeekbar.setProgress(mVideoContext.getAudioVolume());
            } else {
                mVideoContext.muteAudio();
                mAudioVolumeSeekbar.setProgress(0);
            }
            updateVolumeIcon(mAudioVolumeIcon, mAudioVolumeSeekbar);
        });

        // Both icons must be assigned before these calls and before enableAudioUi, because the
        // slider listeners use them when the progress changes.
        updateVolumeIcon(mVideoVolumeIcon, mVideoVolumeSeekbar);
        updateVolumeIcon(mAudioVolumeIcon, mAudioVolumeSeekbar);
        enableAudioUi();
    }

    /**
     * A slider at 0 shows the mute icon, and any other value shows the music icon.
     */
    private void updateVolumeIcon(ImageView view, SeekBar seekbar) {
        int iconId = seekbar.getProgress() == 0 ?
                R.drawable.ic_asus_gallery_mute_ic : R.drawable.ic_asus_gallery_music_ic;
        view.setImageResource(iconId);
    }

    private void pickAudio() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        // setClass makes the intent explicit, so it always opens MusicPickerActivity even though
        // it carries a pick action and the audio content URI.
        intent.setClass(getActivity().getApplicationContext(), MusicPickerActivity.class);
        // Passes the current track's path so the picker can tell which file is in use. When there
        // is no track it passes an explicit null.
        if (mVideoContext.getAudioTrack() != null) {
            intent.putExtra(EXTRA_CURRENT_FILENAME, mVideoContext.getAudioTrack().getPath());
        } else {
            intent.putExtra(EXTRA_CURRENT_FILENAME, (String) null);
        }
        startActivityForResult(intent, AUDIO_REQUEST_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, a cancelled picker and a result with no data.
        if (requestCode != AUDIO_REQUEST_ID
                || resultCode != Activity.RESULT_OK
                || data == null) {
            return;
        }

        // If addAudioTrack returns false, the unsupported-format toast is shown. The UI is
        // refreshed either way, so it always matches the track the context holds.
        if (!mVideoContext.addAudioTrack(getContext(), data.getData())) {
            Toast.makeText(getActivity(), R.string.multi_video_unsupported_format,
                    Toast.LENGTH_SHORT).show();
        }
        enableAudioUi();
    }

    /**
     * With no track, the title is blank, the slider sits at 0, and both the slider and the icon
     * are disabled, so the mute toggle can't act on a missing track.
     */
    private void enableAudioUi() {
        AudioItem audioItem = mVideoContext.getAudioTrack();
        mAudioTitle.setText(audioItem == null ? "" : audioItem.getTitle());
        mAudioVolumeSeekbar.setProgress(mVideoContext.hasAudioTrack() ? mVideoContext.getAudioVolume() : 0);
        mAudioVolumeSeekbar.setEnabled(mVideoContext.hasAudioTrack());
        mAudioVolumeIcon.setEnabled(mVideoContext.hasAudioTrack());
    }
}
