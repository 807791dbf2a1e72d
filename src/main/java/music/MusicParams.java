/*
 * Holds one background-music setting as four plain fields that callers set, copy into another
 * instance or clear back to their defaults.
 */
package music;

/**
 * The background music chosen for a video: its file, where it starts, how long it plays and
 * whether it fades in and out.
 */
public class MusicParams {
    /**
     * Never null: it starts empty and setPath turns null into an empty string.
     */
    private String path = "";
    private long offset;
    private int duration;
    private boolean fadeEnabled;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Writes the same field as setOffset, so whichever setter runs last wins.
     */
    public void setStartOffset(long offset) {
        this.offset = offset;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets the flag that isFadeEnabled reads.
     */
    public void setEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public boolean isFadeEnabled() {
        return fadeEnabled;
    }

    /**
     * Overwrites all four fields of other, which must be non-null, and leaves this instance
     * unchanged.
     */
    public void copyTo(MusicParams other) {
        other.path = path;
        other.offset = offset;
        other.duration = duration;
        other.fadeEnabled = fadeEnabled;
    }

    public void clear() {
        path = "";
        offset = 0;
        duration = 0;
        fadeEnabled = false;
    }

    public void reset() {
        clear();
    }
}
