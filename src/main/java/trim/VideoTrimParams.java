package trim;

import com.teltario.microfilm.engine.RenderPlayer;

import java.util.ArrayList;
import java.util.List;

import script.ScriptElement;

/**
 * The trim settings of the video editors: which part of which clip is kept, and how loud; built
 * by composer.ScriptBuilder, the preview script that sets a player up for one clip.
 */
public class VideoTrimParams {
    private final List<ScriptElement> mElements;

    public VideoTrimParams(List<ScriptElement> elements) {
        mElements = new ArrayList<>(elements);
    }

    /** Sets the player's renderer to the kept range of the clip. */
    public void prepare(RenderPlayer player, TrimRange range) {
        if (range != null) {
            player.getRenderer().setClip(range.path, range.startMs, range.endMs);
        }
    }

    /** The script is in place: the player can play. */
    public void attach(RenderPlayer player) {
        player.ready();
    }

    /**
     * One clip's range. The single-video editor sets path, startMs, endMs (milliseconds), volume
     * and the HDR flag; the share transcoder sets start and duration.
     */
    public static class TrimRange {
        public String path;
        public long startMs;
        public long endMs;
        public float volume = 1f;
        public int scaleType;
        public boolean needsConvert;
        public long start;
        public long duration;
        public float speed = 1f;

        /**
         * True when the kept range is not the whole clip (duration is the clip's length; an end
         * of 0, as the transcoder leaves it, is the clip's end).
         */
        public boolean hasTrim() {
            return startMs > 0 || (endMs > 0 && endMs < duration);
        }
    }
}
