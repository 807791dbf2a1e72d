/*
 * Abstract editing session shared by the editor screens: an observable list of videos with trim,
 * transition and filter settings, plus theme, audio track, volumes, playback and export.
 * createContext and releaseContext reference-count a single NvsVideoContext so several activities
 * share one session. mEditingVideoIndex marks which video, if any, is in single-video edit mode.
 * Static helpers check whether a file's extension and MIME type are supported and give the default
 * save folder.
 */
package com.teltario.videoeditor.main;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;

import com.teltario.videoeditor.nvs.NvsVideoContext;
import com.teltario.videoeditor.ui.BasicRecyclerViewAdapter;
import com.teltario.videoeditor.utils.ObservableList;

import java.util.List;

public abstract class VideoContext {

    /**
     * The extension and MIME arrays are parallel: entry i of one pairs with entry i of the other,
     * and isSupportedFormat matches only such pairs.
     */
    public static final String[] SUPPORTED_VIDEO_EXTNAME = {".mp4"};
    public static final String[] SUPPORTED_VIDEO_MIMETYPE = {"video/mp4"};

    public static final String[] SUPPORTED_IMAGE_EXTNAMES = {".jpg", ".png"};
    public static final String[] SUPPORTED_IMAGE_MIMETYPES = {"image/jpeg", "image/png"};

    /**
     * Outcome callbacks for addVideo; a failure reports only a numeric uid, not the item.
     */
    public interface AddVideoListener {
        void onAddSuccess(VideoItem videoItem);

        void onAddFailed(long uid);
    }

    public abstract void addVideo(Context context, Uri uri, AddVideoListener videoListener);

    public abstract void addVideo(Context context, List<String> filePaths, AddVideoListener videoListener);

    public abstract List<Theme> getSupportThemes();

    public abstract void applyTheme(Theme theme);

    public abstract View getPlayerView(Context context);

    public abstract void playVideo();

    public abstract void pauseVideo();

    public abstract boolean isPlaying();

    public abstract void seekVideo(long timeMs);

    public interface PlaybackListener {
        void onStateChanged(int state);

        void onPositionChanged(long timeMs);
    }

    public static int STATE_PLAYING = 1;
    public static int STATE_STOP = 0;

    public abstract ObservableList<VideoItem> getVideos();

    public abstract void removeVideo(int pos);

    public abstract void moveVideo(VideoItem item, int fromPos, int toPos);

    public abstract void applyVideoTransition(int position, Transition transition, boolean saveToPrefs);

    public abstract List<Transition> getSupportTransitions();

    public abstract void trim(int pos, long start, long end);

    public abstract long getStartTimeMs(int pos);

    public abstract long getEndTimeMs(int pos);

    public abstract long getDurationMs();

    public abstract void applyVideoFilter(Filter filter, boolean saveToPrefs);

    public abstract List<Filter> getSupportFilters();

    /**
     * mProgress is maintained by the subclass; this base class only reads it.
     */
    public long getPosition() {
        return mProgress;
    }

    public abstract boolean addAudioTrack(Context context, Uri uri);

    public abstract boolean hasAudioTrack();

    public abstract AudioItem getAudioTrack();

    public abstract void setVideoVolume(int volume);

    public abstract int getVideoVolume();

    public abstract void setAudioVolume(int volume);

    public abstract int getAudioVolume();

    public abstract void setThemeTitle(String themeTitle);

    public abstract String getThemeTitle();

    public abstract boolean hasThemeTitle();

    public abstract void saveVideo(Context context, String path, int resolutionSize, OnVideoSaveStatedListener listener);

    public abstract void cancelSaveVideo();

    public abstract boolean isSaving();

    public abstract void changeResolutionRatio(AspectRatio ratio);

    public AspectRatio getAspectRatio() {
        return mResolutionRatio;
    }

    public interface OnVideoSaveStatedListener {
        void onUpdateProgress(int progress);

        void onVideoSaved(String videoPath);

        void onVideoSaveCancelled();

        void onVideoSaveFailed();
    }

    /**
     * Calls onEnterEditMode only when the index actually changes, so entering the same index twice
     * does nothing.
     */
    public void enterEditMode(int pos) {
        if (mEditingVideoIndex != pos) {
            mEditingVideoIndex = pos;
            onEnterEditMode();
        }
    }

    public abstract void leaveEditMode(boolean apply);

    /**
     * Computed once and cached in a static field: a "My creation" folder under the public Movies
     * directory.
     */
    public static String getVideoSavedPath() {
        if (SAVED_PATH == null) {
            SAVED_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/My creation";
        }
        return SAVED_PATH;
    }

    private static String SAVED_PATH = null;

    public interface Theme extends BasicRecyclerViewAdapter.BasicUiItem {
    }

    public interface Transition extends BasicRecyclerViewAdapter.BasicUiItem {
    }

    public interface Filter extends BasicRecyclerViewAdapter.BasicUiItem {
    }

    /**
     * Value of mEditingVideoIndex when no single video is being edited.
     */
    public static int NONE_SELECTED = -1;
    public static long TRANSITION_DURATION_MS = 1000;

    protected PlaybackListener mListener;

    protected int mEditingVideoIndex = NONE_SELECTED;

    /**
     * The one shared session and the number of createContext calls not yet matched by
     * releaseContext.
     */
    private static VideoContext sContext;
    private static int sReference;

    protected long mProgress;

    /**
     * Stays null until a subclass assigns it; getAspectRatio returns it unchanged.
     */
    protected AspectRatio mResolutionRatio = null;

    protected int mDefaultWidth = Resolution.Resolution_1080.getSize();

    /**
     * The first call builds and initialises the instance; later calls reuse it, and their
     * muteAudio argument has no effect. Every call rewinds playback to 0 and increments the
     * reference count.
     */
    public static VideoContext createContext(Context context, boolean muteAudio) {
        if (sContext == null) {
            if (sReference == 0) {
                sContext = new NvsVideoContext();
                sContext.init(context, muteAudio);
            }
        }
        sContext.seekVideo(0);
        sReference++;
        return sContext;
    }

    /**
     * The session is released only when the count drops to 0. For example, after two createContext
     * calls, the first release keeps it alive and the second passes the save flag to release.
     */
    public static void releaseContext(boolean save) {
        sReference--;
        if (sContext != null && sReference == 0) {
            sContext.release(save);
            sContext = null;
        }
    }

    public static boolean isSupportedVideo(String filePath, String mimeType) {
        return isSupportedFormat(filePath, mimeType, SUPPORTED_VIDEO_EXTNAME, SUPPORTED_VIDEO_MIMETYPE);
    }

    public static boolean isSupportedImage(String filePath, String mimeType) {
        return isSupportedFormat(filePath, mimeType, SUPPORTED_IMAGE_EXTNAMES, SUPPORTED_IMAGE_MIMETYPES);
    }

    /**
     * Arrays that are null or of unequal length give a count of 0 and so false. Otherwise the
     * path's lowercase suffix and the MIME type (ignoring case) must match the same pair.
     * "clip.MP4" with "video/mp4" passes; "clip.mp4" with "video/3gpp" does not. A null path or
     * MIME type never matches.
     */
    public static boolean isSupportedFormat(String filePath, String mimeType, String[] extnames, String[] mimeTypes) {
        int len = (extnames != null && mimeTypes != null && extnames.length == mimeTypes.length) ? extnames.length : 0;
        for (int i = 0; i < len; i++) {
            String ext = extnames[i];
            String mime = mimeTypes[i];
            if (filePath != null && filePath.toLowerCase().endsWith(ext) && mimeType != null && mimeType.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column sets for media queries made by subclasses.
     */
    protected static String[] VIDEO_PROJECTION = new String[]{
            MediaColumns.DATA, MediaStore.Video.Media.RESOLUTION,
    };

    protected static String[] AUDIO_PROJECTION = new String[]{
            MediaColumns.DATA, MediaStore.Video.Media.DURATION,
    };

    protected static String[] IMAGE_PROJECTION = new String[]{
            MediaColumns.DATA, MediaColumns.WIDTH, MediaColumns.HEIGHT, MediaColumns.ORIENTATION, MediaColumns.MIME_TYPE
    };

    /**
     * Muting sets the level to 0; the matching unmute is left to the subclass, which must restore
     * a non-zero level.
     */
    public void muteVideo() {
        setVideoVolume(0);
    }

    public abstract void unmuteVideo();

    public void muteAudio() {
        setAudioVolume(0);
    }

    public abstract void unmuteAudio();

    protected abstract void init(final Context context, final boolean muteAudio);

    protected abstract void release(boolean save);

    protected abstract void onEnterEditMode();

    public void setPlaybackListener(PlaybackListener listener) {
        mListener = listener;
    }

    /**
     * Returns false while a single video is in edit mode, and true with more than one video.
     * Otherwise it checks the only video for an audio track, theme, filter or trim, where the end
     * time differing from the duration counts as a trim. It reads the first video, so it assumes
     * the list is not empty.
     */
    public boolean hasModifications() {
        if (mEditingVideoIndex != NONE_SELECTED) {
            return false;
        } else if (getVideos().size() > 1) {
            return true;
        } else {
            return getAudioTrack() != null || getTheme() != null || getVideos().get(0).getFilter() != null ||
                    getVideos().get(0).getStartTime() != 0 || getVideos().get(0).getEndTime() != getVideos().get(0).getDurationMs();
        }
    }

    public abstract Theme getTheme();

}
