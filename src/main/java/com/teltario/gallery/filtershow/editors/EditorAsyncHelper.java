package com.teltario.gallery.filtershow.editors;

import android.content.Context;
import android.util.Log;

import com.teltario.gallery.provider.MediaProviderAsyncHelper;
import com.teltario.gallery.util.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The file helper that the rename dialog starts with its activity, as it does
 * MediaProviderAsyncHelper: it keeps the application context for the file work.
 * It also pastes (copies) files into a folder for the album picker: a file that stands there
 * already is asked about through the listener, and the paste waits on the Mutex for the answer
 * that the file-exists dialog gives with setPasteFileOverWrite or setPasteFileTerminate.
 */
public class EditorAsyncHelper {
    private static final String TAG = "EditorAsyncHelper";
    private static Context sContext;

    private static volatile boolean sOverWrite = false;
    private static volatile boolean sApplyToAll = false;
    private static volatile boolean sTerminate = false;

    /** What the paste tells its host, from the paste thread. */
    public interface PasteListener {
        void onFileExist(File oldFile, File newFile);
        void onPasteDone(int copied);
    }

    public static void Init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setPasteFileOverWrite(boolean overWrite, boolean applyToAll) {
        sOverWrite = overWrite;
        sApplyToAll = applyToAll;
    }

    public static void setPasteFileTerminate() {
        sTerminate = true;
    }

    /** Copies the files into the folder on a thread of its own. */
    public static void pasteFiles(final ArrayList<String> files, final String folder,
            final PasteListener listener) {
        sOverWrite = false;
        sApplyToAll = false;
        sTerminate = false;
        new Thread(new Runnable() {
            public void run() {
                int copied = 0;
                for (String path : files) {
                    if (sTerminate) break;
                    File src = new File(path);
                    VFile dst = new VFile(folder, src.getName());
                    if (dst.getAbsolutePath().equals(src.getAbsolutePath())) continue;
                    if (dst.exists()) {
                        if (!sApplyToAll) {
                            listener.onFileExist(dst, src);
                            Mutex.Lock();
                        }
                        if (sTerminate) break;
                        if (!sOverWrite) continue;
                    }
                    if (copy(src, dst)) {
                        MediaProviderAsyncHelper.addFile(dst);
                        copied++;
                    }
                }
                listener.onPasteDone(copied);
            }
        }, "paste").start();
    }

    private static boolean copy(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "paste failed: " + src + " -> " + dst, e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }
}
