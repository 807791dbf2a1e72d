package cleanup;

import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * Closes and releases without throwing.
 */
public class CloseUtils {
    private static final String TAG = "CloseUtils";

    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "close", e);
        }
    }

    public static void release(MediaMetadataRetriever retriever) {
        close(retriever);
    }
}
