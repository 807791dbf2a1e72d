/*
 * Immutable value that returns an audio file's path, title and duration exactly as they were
 * passed to the constructor.
 */
package com.teltario.videoeditor.nvs;

import com.teltario.videoeditor.main.AudioItem;

class NvsAudioItem implements AudioItem {
    private final String mPath;
    private final long mDuration;
    private final String mTitle;

    /**
     * Takes the title before the duration, which differs from the order of the field declarations.
     */
    public NvsAudioItem(String path, String title, long duration) {
        mPath = path;
        mDuration = duration;
        mTitle = title;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }
}
