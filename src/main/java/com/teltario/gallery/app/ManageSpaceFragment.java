/*
 * A dialog fragment whose two action buttons each run one static helper: the neutral button
 * empties the internal and external cache directories, and the positive button asks the system to
 * wipe all of the app's user data. The helpers take a Context rather than the fragment, so they
 * need nothing from the dialog itself. A button press, cancel or back press all lead to onDismiss,
 * which finishes the host activity, so the dialog is that activity's whole content.
 */
package com.teltario.gallery.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.teltario.gallery.R;

import java.io.File;

/**
 * The "Manage space" dialog: clears the gallery's caches, or all of its data. Closing the dialog
 * closes the activity that shows it.
 */
public class ManageSpaceFragment extends DialogFragment {
    private static final String TAG = "ManageSpace";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.manage_space_title)
                .setMessage(R.string.manage_space_message)
                .setPositiveButton(R.string.manage_space_clear_data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearData(getActivity());
                    }
                })
                .setNeutralButton(R.string.manage_space_clear_cache, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache(getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity() is null once the fragment has been detached, so the activity is finished
        // only while one is still attached.
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The returned counts are only logged: every file and directory removed under both roots. For
     * example, a cache holding a directory a with files x and y gives 3 (x, y, then a).
     * getExternalCacheDir() is null when shared storage is unavailable, and that root is then
     * skipped.
     */
    static void clearCache(Context context) {
        int deleted = deleteContents(context.getCacheDir());
        File externalCache = context.getExternalCacheDir();
        if (externalCache != null) {
            deleted += deleteContents(externalCache);
        }
        Log.d(TAG, "clearCache: " + deleted + " files deleted");
    }

    static void clearData(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The returned flag only says whether the request went through. When it does, the system
        // also stops the app's process, so code after this call can't be relied on to run.
        boolean cleared = am.clearApplicationUserData();
        Log.d(TAG, "clearData: " + cleared);
    }

    /**
     * Works depth first, because File.delete fails on a non-empty directory: a directory's
     * children go before the directory itself. The directory passed in is emptied but kept.
     * listFiles() returns null for a missing or unreadable directory, which counts as 0. Entries
     * that can't be deleted stay and are not counted.
     */
    private static int deleteContents(File dir) {
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleted += deleteContents(file);
            }
            if (file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
