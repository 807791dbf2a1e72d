/*
 * Tracks pending downloads in the static mCount across broadcasts. A start broadcast adds its
 * download_count, and each successful, failed or paused DownloadManager completion subtracts one,
 * as does each load-finish action. When the count reaches zero, a toast shows that last outcome
 * and the registered listener is called once and cleared. A separate finish broadcast shows its
 * own result and has the media scanner rescan the Download folder recursively, without touching
 * the count.
 */
package com.teltario.gallery.cloud;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Static, so the count survives across receiver instances for the life of the process. Nothing
     * in this class resets it; it returns to zero only through decrements.
     */
    private static int mCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("asus.intent.action.DOWNLOAD_START".equals(action)) {
            // A missing extra adds 0. For example, starts of 3 and then 2 leave 5 pending, so the
            // fifth completion shows the toast and notifies.
            mCount += intent.getIntExtra("download_count", 0);
            Log.d("DownloadReceiver", "Add Download : COUNT = " + mCount);
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing id reads as 0, and the query then filters on that id.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = null;
            try {
                DownloadManager dm = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                c = dm.query(query);
                // When there is no row for the id, or the status is not one of the three handled
                // below, the count stays unchanged.
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            mCount--;
                            Log.i("DownloadReceiver",
                                    "Download STATUS_SUCCESSFUL : COUNT = "
                                            + mCount);
                            // The toast and listener fire only on the completion that brings the
                            // count to exactly 0; earlier completions only log.
                            if (mCount == 0) {
                                String res = context
                                        .getString(R.string.cloud_download_done);
                                Toast.makeText(context, res,
                                        Toast.LENGTH_SHORT).show();
                                if (mListener != null) {
                                    mListener.onDownloadComplete();
                                    mListener = null;
                                }
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            mCount--;
                            Log.d("DownloadReceiver",
                                    "Download STATUS_FAILED : COUNT = "
                                            + mCount);
                            if (mCount == 0) {
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(
                                                R.string.cloud_download_failed),
                                        Toast.LENGTH_SHORT).show();
                                if (mListener != null) {
                                    mListener.onDownloadComplete();
                                    mListener = null;
                                }
                            }
                            break;
                        // A paused download counts as finished here, so it also lowers the count.
                        case DownloadManager.STATUS_PAUSED:
                            mCount--;
                            Log.d("DownloadReceiver",
                                    "Download STATUS_PAUSED : COUNT = "
                                            + mCount);
                            if (mCount == 0) {
                                Toast.makeText(
                                        context,
                                        context.getResources().getString(
                                                R.string.cloud_download_paused),
                                        Toast.LENGTH_SHORT).show();
                                if (mListener != null) {
                                    mListener.onDownloadComplete();
                                    mListener = null;
                                }
                            }
                            break;
                    }
                }
            } finally {
                // The cursor is closed even if the query or the column read throws.
                Utils.closeSilently(c);
            }
        } else if ("asus.intent.action.DOWNLOAD_FINISH".equals(action)) {
            boolean isSuccess = intent.getBooleanExtra("download.result", false);
            Log.d("DownloadReceiver", "Download ACTION_DOWNLOAD_FINISH : SUCCESS = "
                    + isSuccess);
            
            if (isSuccess) {
                String res = context.getString(R.string.cloud_download_done);
                Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.cloud_download_failed),
                        Toast.LENGTH_SHORT).show();
            }

            // Rescans the whole Download tree on external storage, not only the files from this
            // download.
            String autoDlreceptor = Environment.getExternalStorageDirectory() + "/Download/";
            folderScan(autoDlreceptor, context);
            // The listener is cleared after the call, so each registration through
            // setDownloadListener is notified at most once.
            if (mListener != null) {
                mListener.onDownloadComplete();
                mListener = null;
            }
        }
        else if ("asus.intent.action.LOAD_FROM_OMLET_FINISH".equals(action))
        {
            // Counted like a DownloadManager completion. Reaching zero notifies the listener
            // before the done toast, and no failure toast exists on this path.
            mCount--;
            if(mCount == 0){
                if (mListener != null) {
                    mListener.onDownloadComplete();
                    mListener = null;
                }
                Toast.makeText(context, context.getResources().getString(R.string.cloud_download_done), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A single shared listener; each call to setDownloadListener replaces the previous one.
     */
    private static DownloadCompleteListener mListener = null;

    public interface DownloadCompleteListener {
        public void onDownloadComplete();
    }

    public static void setDownloadListener(DownloadCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Depth-first walk that sends each regular file to the media scanner as a file Uri and
     * recurses into each subdirectory. A path that is not a directory, or whose listing returns
     * null, is skipped.
     */
    private void folderScan(String path, Context context) {
        Uri file_uri;
        File file = new File(path);
        if (file.isDirectory()) {
            File[] sub_file = file.listFiles();
            if (sub_file == null) {
                return;
            }
            for (int i = 0; i < sub_file.length; i++) {
                if (sub_file[i].isFile()) {
                    file_uri = Uri.fromFile(sub_file[i]);
                    Log.d("TAG", "file:" + sub_file[i]);
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file_uri));
                } else {
                    folderScan(sub_file[i].getAbsolutePath(), context);
                }
            }
        }
    }
}
