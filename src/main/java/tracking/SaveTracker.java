/*
 * Reports one video export as a single analytics event. The category is "VideoEditor", and the
 * action is "SaveTrim" when trimService is set, otherwise "SaveEncode". The label starts from the
 * export's resolution item and gains a tag for each edit the export carries.
 */
package tracking;

import android.content.Context;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.microfilm.transcoder.format.ScaleDownEnum;

import music.MusicParams;
import trim.VideoTrimParams;

/**
 * Reports a video export to analytics: the resolution, and which edits it carries.
 */
public class SaveTracker {

    public static void track(Context context, VideoTrimParams.TrimRange range, MusicParams music,
                             ScaleDownEnum item, boolean trimService, boolean flag) {
        // For a trimmed, muted export without music, the label is the item's string followed by
        // ",trim,mute". A range with startMs 0 and endMs 0 adds no ",trim".
        StringBuilder label = new StringBuilder(String.valueOf(item));
        if (range.hasTrim()) label.append(",trim");
        if (range.volume == 0f) label.append(",mute");
        // An empty music path counts as no music, so only a non-empty path adds ",music".
        if (!music.getPath().isEmpty()) label.append(",music");
        AsusTracker.sendEvents(context, "VideoEditor", trimService ? "SaveTrim" : "SaveEncode",
                label.toString());
    }
}
