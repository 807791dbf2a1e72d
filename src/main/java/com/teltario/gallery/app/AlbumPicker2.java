package com.teltario.gallery.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltario.gallery.filtershow.editors.EditorAsyncHelper;
import com.teltario.gallery.provider.MediaProviderAsyncHelper;
import com.teltario.gallery.util.AddFolderDialogFragment;
import com.teltario.gallery.util.FileExistDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The album picker that puts the chosen items into a new folder: it opens the new-folder dialog,
 * pastes the items into the folder made, and asks through the file-exists dialog before a file
 * that stands there is overwritten. The items' paths come in the extra KEY_ITEMS_PATH.
 */
public class AlbumPicker2 extends Activity implements EditorAsyncHelper.PasteListener {
    private static final String TAG = "AlbumPicker2";
    public static final String KEY_ITEMS_PATH = "items_path";

    /** The paste's progress, shown again after the file-exists question is answered. */
    public static final int DIALOG_PASTE_PROGRESS = 6;
    /** Paste the items into the folder just made. */
    public static final int DIALOG_PASTE_TO_NEW_FOLDER = 13;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mPasteProgress;

    /** A file that stands in the target folder and the one pasted over it. */
    public static class ExistPair {
        private final File mOldFile;
        private final File mNewFile;

        public ExistPair(File oldFile, File newFile) {
            mOldFile = oldFile;
            mNewFile = newFile;
        }

        public File getOldFile() {
            return mOldFile;
        }

        public File getNewFile() {
            return mNewFile;
        }
    }

    /** A cached thumbnail and the modification time of the file it was made from. */
    public static class Icon {
        public Bitmap b;
        public long last_modified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProviderAsyncHelper.Init(this);
        EditorAsyncHelper.Init(this);
        if (savedInstanceState == null) {
            ArrayList<String> items = getIntent().getStringArrayListExtra(KEY_ITEMS_PATH);
            AddFolderDialogFragment.newInstance(AddFolderDialogFragment.CREATE_FOLDER_PATH, items)
                    .show(getFragmentManager(), "AddFolerDialogFragment");
        }
    }

    public void displayDialog(int id, ArrayList<String> items, String target) {
        switch (id) {
            case DIALOG_PASTE_PROGRESS:
                if (mPasteProgress != null) mPasteProgress.show();
                break;
            case DIALOG_PASTE_TO_NEW_FOLDER:
                if (items == null || items.isEmpty()) {
                    finish();
                    break;
                }
                mPasteProgress = new ProgressDialog(this);
                mPasteProgress.setCancelable(false);
                mPasteProgress.show();
                EditorAsyncHelper.pasteFiles(items, target, this);
                break;
            default:
                Log.w(TAG, "no dialog " + id);
        }
    }

    @Override
    protected void onDestroy() {
        if (mPasteProgress != null) {
            mPasteProgress.dismiss();
            mPasteProgress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFileExist(final File oldFile, final File newFile) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mPasteProgress != null) mPasteProgress.hide();
                FileExistDialogFragment.newInstance(new ExistPair(oldFile, newFile))
                        .show(getFragmentManager(), "FileExistDialogFragment");
            }
        });
    }

    @Override
    public void onPasteDone(final int copied) {
        mHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "pasted " + copied + " files");
                if (mPasteProgress != null) mPasteProgress.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
