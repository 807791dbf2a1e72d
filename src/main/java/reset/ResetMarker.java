package reset;

import android.content.Context;

/**
 * The tag the video editor hands its player when the user resets every edit.
 */
public class ResetMarker {
    public final Context context;

    public ResetMarker(Context context) {
        this.context = context;
    }
}
