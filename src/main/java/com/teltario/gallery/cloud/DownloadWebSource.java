/*
 * Downloads one web or cloud media item, or a batch of them, into the shared Download directory on
 * external storage. A caller sets the current photo or the selected paths, then calls
 * startDownload, which works out a save name per item and checks for name clashes. If there is no
 * clash, a background thread sends each item by source type: copied from a content stream, queued
 * with DownloadManager, handed to a cloud web service, or fetched through a service blob request.
 * On a clash, the handler retries with a "(1)" name. All background work reports to one handler,
 * which clears the shared lists and current photo once the completion message arrives.
 */
package com.teltario.gallery.cloud;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.SNS.SNSPhotoEntry;
import com.teltario.gallery.cloud.SNS.flickr.FlickrImage;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.omlet.OmletItem;
import com.teltario.gallery.omlet.OmletServiceBinder;
import com.teltario.gallery.ui.SynchronizedHandler;
import com.teltario.gallery.util.DebugLog;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.PlayToUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobisocial.osm.IOsmService;

public class DownloadWebSource {
    private final String TAG = "DownloadWebSource";

    /**
     * Message codes that the handler from getHandler accepts; any other code reaches its default
     * branch and throws AssertionError.
     */
    private static final int MSG_DOENLOAD_COMPLETED = 100;
    private static final int MSG_USE_SAVE_AS = 102;
    private static final int MSG_DOWNLOAD_EXCEPTIONAL_IMAGE_WEBSRC = 104;

    /**
     * Mode chosen by the constructor; it decides whether startDownload and the save-as branch work
     * on mCurrentPhoto or on the selected list.
     */
    private static final int TYPE_DOWNLOAD_ONE_PHOTO = 1;
    private static final int TYPE_DOWNLOAD_ALBUM_PHOTOS = 2;
    private AbstractEPhotoActivity mActivity;
    /**
     * Item for single mode, set through setCurrentPhoto; the download thread reads it, and
     * downloadFinish resets it to null after the completion message.
     */
    private MediaItem mCurrentPhoto = null;
    private int mType = TYPE_DOWNLOAD_ONE_PHOTO;
    private ProgressDialog mProgressDialog = null;
    private EPhotoApp mApplication;
    private Uri mDownloadUri = null;
    /**
     * Set as a side effect of checkFileExists(String) to the target file in the Download
     * directory; downloadFinish resets it to null.
     */
    private File mSingleFile = null;
    /**
     * The three lists are kept index-aligned: entry i of mSelectedPhotos is saved under mFileNames
     * entry i, at the location in mMultiFiles entry i. startDownload fills the names,
     * checkFileExists() fills the files, and updateFileWhenExists rebuilds all three together.
     */
    private ArrayList<MediaItem> mSelectedPhotos = null;
    private ArrayList<File> mMultiFiles = null;
    private ArrayList<String> mFileNames = null;
    /**
     * Created on the first content-stream copy and then reused, so repeated copies share one
     * scanner connection queue.
     */
    private MyMediaScannerConnectionClient mMyMediaScannerConnectionClient;
    private DownloadManager mDownloadManager = null;
    /**
     * Receives messages from the download threads and from startDownload, so dialogs, toasts and
     * state resets run in handler callbacks instead of on the worker threads.
     */
    private Handler mHandler = null;

    /**
     * Album-mode constructor. Only this one allocates the three lists; the single-photo
     * constructor leaves them null, which is why downloadFinish checks each for null before
     * clearing.
     */
    public DownloadWebSource(AbstractEPhotoActivity activity,
            ActivityState state) {
        mActivity = activity;
        mApplication = (EPhotoApp) mActivity.getApplication();

        mHandler = getHandler(activity);
        mDownloadManager = (DownloadManager) mActivity
                .getSystemService(Context.DOWNLOAD_SERVICE);

        initProgressDialog();
        mSelectedPhotos = new ArrayList<MediaItem>();
        mMultiFiles = new ArrayList<File>();
        mFileNames = new ArrayList<String>();
        mType = TYPE_DOWNLOAD_ALBUM_PHOTOS;
    }

    /**
     * Single-photo constructor; it sets TYPE_DOWNLOAD_ONE_PHOTO and does not allocate the batch
     * lists.
     */
    public DownloadWebSource(AbstractEPhotoActivity activity,
            ActivityState state, boolean singlePhoto) {
        mActivity = activity;
        mApplication = (EPhotoApp) mActivity.getApplication();

        mHandler = getHandler(activity);
        mDownloadManager = (DownloadManager) mActivity
                .getSystemService(Context.DOWNLOAD_SERVICE);

        initProgressDialog();
        mType = TYPE_DOWNLOAD_ONE_PHOTO;
    }


    /**
     * Builds the handler that runs the completion, save-as and error-toast steps in its
     * handleMessage, using the activity's GL root for the SynchronizedHandler.
     */
    private SynchronizedHandler getHandler(AbstractEPhotoActivity activity){
        return new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Sent by each download thread once it has queued or finished its work. State
                    // is cleared before the progress dialog is hidden.
                    case MSG_DOENLOAD_COMPLETED:
                        Log.i(TAG, "MSG_DOENLOAD_COMPLETED");
                        DebugLog.i(TAG, "mDownloadUri =" + mDownloadUri);
                        downloadFinish();
                        hideProgress();
                        break;
                    // Sent by startDownload when a target file already exists. Single mode derives
                    // the name again and saves under a "(1)" variant. Batch mode goes through
                    // doMultiDownload, which renames only the clashing entries.
                    case MSG_USE_SAVE_AS:
                        Log.i(TAG, "MSG_USE_SAVE_AS");
                        String fileName, saveName;
                        if (mType == TYPE_DOWNLOAD_ONE_PHOTO) {
                            if (mCurrentPhoto != null) {
                                saveName = fileName = mCurrentPhoto.getName();
                                // Items whose path contains the item marker get their name
                                // adjusted. A null name falls back to the FlickrImage entry's
                                // mediaId. Media type 2 takes the play URI's extension when it
                                // differs from the name's, and other types get ".mp4" appended.
                                if (mCurrentPhoto.getPath().toString().contains("/flickr/item")) {
                                    if (fileName == null) {
                                        SNSPhotoEntry entry = (SNSPhotoEntry) ((FlickrImage)mCurrentPhoto).getPhotoEntry();
                                        saveName = fileName = entry.mediaId;
                                    }
                                    String nameExt = getFilenameExtension(fileName);
                                    if (mCurrentPhoto.getMediaType() == 2) {
                                        if (!getFilenameExtension(mCurrentPhoto.getPlayUri().toString()).equals(nameExt)) {
                                            saveName = replaceFilenameExtension(fileName,
                                                     getFilenameExtension(mCurrentPhoto.getPlayUri().toString()));
                                        }
                                    }
                                    else {
                                        saveName = fileName + ".mp4";
                                    }
                                }

                                // Puts "(1)" in front of the last dot, so "IMG_1.jpg" becomes
                                // "IMG_1(1).jpg". A name with no dot, or whose only dot is at
                                // index 0, gets the suffix at the end: ".nomedia" becomes
                                // ".nomedia(1)".
                                int i = saveName.lastIndexOf(".");

                                if(i>0) {
                                    CharSequence first = saveName.subSequence(0, i);
                                    CharSequence last = saveName.subSequence(i, saveName.length());
                                    saveName = first + "(1)" + last;
                                }
                                else {
                                    saveName = saveName + "(1)";
                                }

                                File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
                                File f = new File(destDir, saveName);
                                // If the "(1)" file is already present, the method looks up its
                                // media-store record and removes it from the stamp manager and the
                                // data manager before the new download reuses the name. The
                                // canonical-path check keeps the lookup inside the Download
                                // directory.
                                if (f.exists() && isInsideDirectory(destDir, f)) {
                                    Uri uri = getDownloadPhotoUri(f.toString());
                                    Path path = mApplication.getDataManager().findPathByUri(uri, null);
                                    if (path != null) {
                                        mActivity.getEPhotoApplication().getEPhotoStampManager().deleteImage(path);
                                        mActivity.getDataManager().delete(path);
                                    }
                                    else {
                                        // The file exists but the data manager found no path for
                                        // its URI, so nothing is removed and the download goes
                                        // ahead anyway.
                                        Log.w(TAG, "Path = null!");
                                        DebugLog.w(TAG, "Uri = " + uri);
                                    }
                                }
                                downloadOriginalPhoto(saveName);
                            }
                        } else {
                            doMultiDownload();
                        }
                        break;
                    case MSG_DOWNLOAD_EXCEPTIONAL_IMAGE_WEBSRC:
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.download_exception_image_websrc), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Only the three MSG_ codes above are expected, so any other value is
                        // treated as a programming error.
                        throw new AssertionError(message.what);
                }
            }

        };
    }

    /**
     * Returns the text after the last dot. When there is no dot, lastIndexOf gives -1 and the
     * substring starts at 0, so the whole name comes back: "clip" returns "clip" and "a.b.mp4"
     * returns "mp4".
     */
    private String getFilenameExtension(String filename) {
        int dotPos = filename.lastIndexOf(".");
        return filename.substring(dotPos + 1, filename.length());
    }

    /**
     * Compares canonical paths, so "." and ".." are resolved first. With base "/sd/Download",
     * target "/sd/Download/x.jpg" passes but "/sd/Download/../x.jpg", which resolves to
     * "/sd/x.jpg", fails. A separator is appended to the base so that "/sd/Download2/x" does not
     * match. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces everything after the last dot, or appends the extension when there is no dot:
     * ("a.png", "jpg") gives "a.jpg" and ("abc", "jpg") gives "abc.jpg".
     */
    private String replaceFilenameExtension(String src, String ext) {
        int dotPos = src.lastIndexOf(".");
        String dest;
        if (dotPos < 0) {
            dest = src + "." + ext;
        } else {
            dest = src.substring(0, dotPos) + "." + ext;
        }
        return dest;
    }

    /**
     * Sets up a non-cancelable horizontal dialog with a 0 to 100 range; it is built here and
     * dismissed by hideProgress.
     */
    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle(mActivity.getResources().getString(
                R.string.str_tool_download));
        mProgressDialog.setMessage(mActivity.getResources().getString(
                R.string.str_wait));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);
    }

    public void setCurrentPhoto(MediaItem photo) {
        mCurrentPhoto = photo;
    }

    /**
     * Resolves each path through the DataManager and clears all three parallel lists, so a new
     * selection never mixes with names or files from an earlier one. This needs the album-mode
     * constructor, because only it allocates the lists.
     */
    public void setSelectedPhotos(ArrayList<Path> sp) {
        mSelectedPhotos.clear();
        mMultiFiles.clear();
        mFileNames.clear();
        DataManager dataMgr = mApplication.getDataManager();
        for (Path path : sp) {
            MediaItem photo = (MediaItem) dataMgr.getMediaObject(path);
            mSelectedPhotos.add(photo);
        }
    }

    /**
     * Returns false and opens the settings prompt when there is no active network or it is not
     * connected; otherwise it returns true without touching the UI.
     */
    public boolean checkNetworkSettings() {
        boolean state = true;
        ConnectivityManager connectivity = (ConnectivityManager) mActivity
                .getAndroidContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            showNetworkSettingDialog();
            state = false;
        }
        return state;
    }

    /**
     * Resets all per-download state so the next startDownload begins from an empty selection; it
     * runs on the handler after completion, or when a batch has nothing to save.
     */
    private void downloadFinish(){
        if(mSelectedPhotos != null){
            mSelectedPhotos.clear();
        }
        if(mMultiFiles != null){
            mMultiFiles.clear();
        }
        if(mFileNames != null){
            mFileNames.clear();
        }
        mDownloadUri = null;
        mSingleFile = null;
        mCurrentPhoto = null;
    }

    /**
     * Entry point. It computes save names with the same rules the save-as branch uses, then either
     * starts the download threads directly or, if any target already exists, posts MSG_USE_SAVE_AS
     * so the handler can pick "(1)" names.
     */
    public void startDownload() {
        Log.d(TAG, "---StartDownload---");
        String fileName, saveName;
        if (mType == TYPE_DOWNLOAD_ONE_PHOTO) {
            if(mCurrentPhoto != null){
                saveName = fileName = mCurrentPhoto.getName();
                if (mCurrentPhoto.getPath().toString().contains("/flickr/item")) {
                    if (fileName == null) {
                        SNSPhotoEntry entry = (SNSPhotoEntry) ((FlickrImage)mCurrentPhoto).getPhotoEntry();
                        saveName = fileName = entry.mediaId;
                    }
                    String nameExt = getFilenameExtension(fileName);
                    if (mCurrentPhoto.getMediaType() == 2) {
                        if (!getFilenameExtension(mCurrentPhoto.getPlayUri().toString()).equals(nameExt)) {
                            saveName = replaceFilenameExtension(fileName,
                                     getFilenameExtension(mCurrentPhoto.getPlayUri().toString()));
                        }
                    }
                    else {
                        saveName = fileName + ".mp4";
                    }
                }
                // checkFileExists(String) also records the target in mSingleFile and creates the
                // Download directory if needed.
                if (!checkFileExists(saveName)){
                    downloadOriginalPhoto(saveName);
                }else{
                    //File existed.
                    mHandler.sendEmptyMessage(MSG_USE_SAVE_AS);
                }
            }
        } else {
            // Appends one save name per selected item in list order, keeping mFileNames
            // index-aligned with mSelectedPhotos for the download thread and updateFileWhenExists.
            if (mSelectedPhotos.size() > 0) {
                for (MediaItem photo : mSelectedPhotos) {
                    saveName = fileName = photo.getName();
                    if (photo.getPath().toString().contains("/flickr/item")) {
                        if (fileName == null) {
                            SNSPhotoEntry entry = (SNSPhotoEntry) ((FlickrImage)photo).getPhotoEntry();
                            saveName = fileName = entry.mediaId;
                        }
                        String nameExt = getFilenameExtension(fileName);
                        if (photo.getMediaType() == 2) {
                            if (!getFilenameExtension(photo.getPlayUri().toString()).equals(nameExt)) {
                                saveName = replaceFilenameExtension(fileName,
                                        getFilenameExtension(photo.getPlayUri().toString()));
                            }
                        }
                        else {
                            saveName = fileName + ".mp4";
                        }
                    }
                    mFileNames.add(saveName);
                }
                // The no-argument check builds mMultiFiles from mFileNames. It returns true when
                // at least one target exists, and then the whole batch goes through the save-as
                // path.
                if (!checkFileExists()) {
                    downloadOriginalPhotos();
                } else {
                    mHandler.sendEmptyMessage(MSG_USE_SAVE_AS);
                }
                Log.v(TAG, "mSelectedPhotos.size = " + mSelectedPhotos.size()
                        + ", mFileNames.size = " + mFileNames.size());
            }
        }
    }

    /**
     * Dismisses only when the dialog exists and is showing, so calling it repeatedly does nothing
     * extra.
     */
    private void hideProgress(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Offers Cancel, which records a tracker event and closes the dialog, or Settings, which
     * records an event and opens the system settings screen.
     */
    private void showNetworkSettingDialog() {
        AlertDialog alert = new AlertDialog.Builder(mActivity)
                .setTitle(
                        mActivity.getResources().getString(
                                R.string.networksetting))
                .setMessage(
                        mActivity.getResources().getString(
                                R.string.networksetting_message))
                .setNegativeButton(R.string.alertCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                AsusTracker.sendEvents(
                                        EPhotoAppImpl.getAppContext(),
                                        "Button Press",
                                        "NetWorkSetting Dialog",
                                        "Cancel",
                                        null);
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.alertSettings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                AsusTracker.sendEvents(
                                        EPhotoAppImpl.getAppContext(),
                                        "Button Press",
                                        "NetWorkSetting Dialog",
                                        "Settings",
                                        null);
                                // queryIntentActivities tells whether any activity handles the
                                // settings action. FLAG_ACTIVITY_NEW_TASK is added because the
                                // intent is started from the context that getAndroidContext
                                // returns rather than from an activity task.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_SETTINGS);
                                List<ResolveInfo> list = mActivity
                                        .getAndroidContext().getPackageManager()
                                        .queryIntentActivities(intent, 0);
                                if (list.size() > 0) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.getAndroidContext().startActivity(
                                            intent);
                                } else {
                                    Log.e(TAG,
                                            "No Settings.ACTION_WIFI_SETTINGS available.");
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.getAndroidContext().startActivity(
                                            intent);
                                }
                                dialog.dismiss();

                            }
                        }).create();
        alert.show();

    }

    /**
     * Single-item worker. It runs on a new thread so that stream copies, service calls and
     * enqueueing stay off the calling thread. Every branch finishes by posting
     * MSG_DOENLOAD_COMPLETED, so the handler resets state after the current photo has been used.
     */
    private void DownloadFromUrl(final String fileName) {
        Thread download = new Thread() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                // Announces the start of a download by broadcast. The count extra of 1 is added
                // only for non-CFS paths.
                Intent preDownloadIntent = new Intent(
                        "asus.intent.action.DOWNLOAD_START");
                if (!MediaSetUtils.isCFS(mCurrentPhoto.getPath())) {
                    preDownloadIntent.putExtra("download_count", 1);
                }
                mActivity.sendBroadcast(preDownloadIntent);

                // If the item has no play URI, only the error toast is posted; otherwise the
                // direct or blob-request download is attempted. The completion message follows in
                // both cases.
                if (mCurrentPhoto instanceof OmletItem) {
                    if (mCurrentPhoto.getPlayUri() == null) {
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_EXCEPTIONAL_IMAGE_WEBSRC);
                    }
                    else{
                        setOmletDownloadRequest((OmletItem) mCurrentPhoto);
                    }
                    mHandler.sendEmptyMessage(MSG_DOENLOAD_COMPLETED);
                }
                else if (MediaSetUtils.isCFS(mCurrentPhoto.getPath())) {
                    int source = CloudUtils
                            .getSourceFromPath(mCurrentPhoto.getPath().toString());
                    // The path suffix is parsed with Integer.valueOf, so it must be a decimal
                    // number; it is sent as a one-element id list to the web service for the
                    // source found from the path.
                    String id = mCurrentPhoto.getPath().getSuffix();
                    Log.d(TAG, "[MORGAN] download HomeBox - path = " + id);

                    ArrayList<Integer> fileIdArray = new ArrayList<Integer>();
                    fileIdArray.add(Integer.valueOf(id));

                     WebServiceStub.downloadRawFiles(source,
                             mApplication.getAndroidContext(), fileIdArray);
                    mHandler.sendEmptyMessage(MSG_DOENLOAD_COMPLETED);
                } else if (MediaSetUtils.isPlayFrom(mCurrentPhoto.getPath())) {
                    setPlayFromDownloadRequest(mCurrentPhoto, fileName);
                    mHandler.sendEmptyMessage(MSG_DOENLOAD_COMPLETED);
                } else {
                    setDownloadRequest(mCurrentPhoto.getPlayUri(), fileName);

                    Log.d(TAG,
                            "download ready in"
                                    + (System.currentTimeMillis() - start)
                                    / 1000
                                    + " sec");
                    mHandler.sendEmptyMessage(MSG_DOENLOAD_COMPLETED);
                }
            }
        };
        download.start();
    }

    /**
     * Batch worker. It reads the photo at index i together with name i, so mSelectedPhotos and
     * fileNames must line up. Index 0 is read for the start broadcast, so callers pass a non-empty
     * batch, as downloadOriginalPhotos does by checking the size.
     */
    private void DownloadFromUrl(final ArrayList<String> fileNames) {
        Thread download = new Thread() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                int cnt = mSelectedPhotos.size();

                Intent preDownloadIntent = new Intent(
                        "asus.intent.action.DOWNLOAD_START");
                MediaItem p = mSelectedPhotos.get(0);
                if (!MediaSetUtils.isCFS(p.getPath())) {
                    preDownloadIntent.putExtra("download_count", cnt);
                }
                mActivity.sendBroadcast(preDownloadIntent);

                // CFS items are not downloaded one by one but collected into fileIdArray and sent
                // in a single downloadRawFiles call after the loop. source keeps the value from
                // the last CFS item seen.
                boolean hasHomeBox = false;
                int source = -1;
                ArrayList<Integer> fileIdArray = new ArrayList<Integer>();
                ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
                for (int i = 0; i < cnt; i++) {
                    MediaItem photo = mSelectedPhotos.get(i);
                    String fileName = fileNames.get(i);
                    if (photo instanceof OmletItem) {
                        if (photo.getPlayUri() == null){
                            // A missing play URI only posts the error toast for that item; the
                            // loop continues with the others.
                            mHandler.sendEmptyMessage(MSG_DOWNLOAD_EXCEPTIONAL_IMAGE_WEBSRC);
                        }
                        else{
                            setOmletDownloadRequest((OmletItem) photo);
                        }
                    } else if (MediaSetUtils.isCFS(photo.getPath())) {
                        hasHomeBox = true;
                        String id = photo.getPath().getSuffix();
                        fileIdArray.add(Integer.valueOf(id));
                        source = CloudUtils
                                .getSourceFromPath(photo.getPath().toString());
                    } else if (MediaSetUtils.isPlayFrom(photo.getPath())) {
                        setPlayFromDownloadRequest(photo, fileName);
                    } else {
                        setDownloadRequest(photo.getPlayUri(),
                                fileName);
                    }
                }
                if (hasHomeBox) {
                    WebServiceStub.downloadRawFiles(source,
                            mApplication.getAndroidContext(), fileIdArray);
                }
                // Posted once after all items have been handled, so the handler clears the lists
                // only when the loop no longer needs them.
                mHandler.sendEmptyMessage(MSG_DOENLOAD_COMPLETED);
            }
        };
        download.start();
    }

    private boolean setDownloadRequest(Uri uri, String fileName) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // download URL is content:// url.
            FileOutputStream fos = null;
            InputStream is = null;
            boolean bReturn = false;
            try {
                ContentResolver resolver = mActivity.getContentResolver();
                is = resolver.openInputStream(uri);
                // openInputStream can return null, and then nothing is written.
                if (is == null) {
                    return false;
                }
                File downloadDir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File distFile = new File(downloadDir, fileName);
                // Rejects names that would leave the Download directory once resolved, such as
                // ones holding "../", before anything is created.
                if (!isInsideDirectory(downloadDir, distFile)) {
                    Log.w(TAG, "Invalid download file name: " + fileName);
                    return false;
                }
                distFile.createNewFile();
                fos = new FileOutputStream(distFile);
                byte[] buffer = new byte[1024];
                int count = 0;
                // Copies in 1 KB chunks until read returns -1 at end of stream, writing only the
                // count of bytes each read filled.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                // Queues the new file for a media scan, so it shows up in media queries without
                // waiting for a later scan.
                if (mMyMediaScannerConnectionClient == null) {
                    mMyMediaScannerConnectionClient = new MyMediaScannerConnectionClient();
                }
                mMyMediaScannerConnectionClient
                        .scanFile(distFile.getAbsolutePath());
                bReturn = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } finally {
                // Both streams are closed in finally, so they are released even when the copy
                // returns early or throws.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return bReturn;
        } else {
            String url = uri.toString();
            String file = fileName;
            int index = url.lastIndexOf(".");
            if (index != -1) {
                file = file + url.substring(index);
            }
            File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
            if (!isInsideDirectory(destDir, new File(destDir, file))) {
                Log.w(TAG, "Invalid download file name: " + file);
                return false;
            }
            try {
                DownloadManager.Request request = new DownloadManager.Request(
                        uri);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Enqueueing only starts the system download; true means the request was accepted,
                // not that the file has arrived.
                mDownloadManager.enqueue(request);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Tries setDownloadRequest first with the URI's last path segment plus the item's extension.
     * If that fails, it asks the OSM service for the blob, passing a messenger and a bundle with
     * the original URI and file name. Only the direct path returns true and sends the finish
     * broadcast.
     */
    private boolean setOmletDownloadRequest(OmletItem photo) {
        boolean bRet = false;
        Uri uri = photo.getPlayUri();
        String file = uri.getLastPathSegment() + photo.getExtension();
        if (!setDownloadRequest(uri, file)) {
            try {
                Uri blobUri = photo.getDownloadUri(false);
                Context context = mActivity.getAndroidContext();
                IOsmService osmService = OmletServiceBinder
                        .getInstance(context);
                if (blobUri != null && osmService != null) {
                    Messenger messenger = OmletServiceBinder.getMessenger(
                            context, mActivity.getDataManager());
                    if (messenger != null) {
                        Bundle data = new Bundle();

                        data.putParcelable("KEY_DOWNLOAD_URI", uri);
                        data.putString("KEY_DOWNLOAD_FILENAME", file);
                        osmService.requestBlob(blobUri, messenger, data);
                    }
                }
            } catch (RemoteException e) {
                // A remote failure in the blob request only posts the error toast; the method
                // still returns false.
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_EXCEPTIONAL_IMAGE_WEBSRC);
            }
        } else {
            mActivity.sendBroadcast(new Intent(
                    "asus.intent.action.LOAD_FROM_OMLET_FINISH"));
            bRet = true;
        }
        return bRet;
    }

    /**
     * Takes the part of the path before the first "item/"; for a path "a/video/item/7" that is
     * "a/video/", so the item is treated as video. Images get their own request with a MIME type,
     * and video uses the generic request.
     */
    private void setPlayFromDownloadRequest(MediaItem photo, String fileName) {
        String mediaSetPath = photo.getPath().toString().split("item/")[0];
        boolean mIsVideo = mediaSetPath.contains("video");
        Log.i(TAG, "setPlayFromDownloadRequest, photo.getPath() = "
                + photo.getPath().toString() + ", playUri = "
                + photo.getPlayUri().toString() + ", fileName = " + fileName
                + ", mIsVideo = " + mIsVideo);
        if (!mIsVideo) {
            setPlayFromImageDownloadRequest(photo.getPlayUri(), fileName);
        } else {
            setDownloadRequest(photo.getPlayUri(), fileName);
        }
    }

    /**
     * Appends the play URI's extension to the name and sets the MIME type that PlayToUtils maps
     * from that extension. Like the generic request, it checks that the name stays inside the
     * Download directory before enqueueing. Any exception returns false.
     */
    private boolean setPlayFromImageDownloadRequest(Uri playUri,
            String fileName) {
        boolean bRet = true;
        try {
            String extension = PlayToUtils.getFilenameExtension(playUri
                    .toString());
            String imageMimeType = PlayToUtils
                    .getMimeTypeByFilenameExtension(extension);
            Log.i(TAG, "setPlayFromImageDownloadRequest, extension = "
                    + extension + ", imageMimeType = " + imageMimeType);
            String file = fileName + "." + extension;
            File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
            if (!isInsideDirectory(destDir, new File(destDir, file))) {
                Log.w(TAG, "Invalid download file name: " + file);
                return false;
            }
            DownloadManager.Request request = new DownloadManager.Request(
                    playUri);
            request.setMimeType(imageMimeType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            mDownloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }
        return bRet;
    }


    /**
     * Creates the Download directory if needed, so later writes and existence checks have a real
     * parent. It stores the checked file in mSingleFile and returns whether it already exists.
     */
    private boolean checkFileExists(String fileName){
        boolean bRet = false;
        File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
        if(!destDir.exists()){
            destDir.mkdirs();
        }
        mSingleFile = new File(destDir,fileName);
        if(mSingleFile.exists()){
            Log.e(TAG,"file:"+fileName+" was existed!!");
            bRet = true;
        }
        return bRet;
    }

    /**
     * Adds one File per name to mMultiFiles and stops scanning at the first one that exists.
     * mMultiFiles is cleared only by setSelectedPhotos, updateFileWhenExists and downloadFinish,
     * so this is meant to run once per selection.
     */
    private boolean checkFileExists(){
        boolean bRet = false;
        File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
        if(!destDir.exists()){
            destDir.mkdirs();
        }
        for(String fileName : mFileNames){
            File f = new File(destDir, fileName);
            Log.v (TAG, "File = " + f.toString());
            mMultiFiles.add(f);
        }
        Log.v (TAG, "mMultiFiles.size = " + mMultiFiles.size());
        for (File f : mMultiFiles) {
            if (f.exists()) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Feeds file paths to one MediaScannerConnection. Paths queued before the connection is ready
     * wait in taskqueue. The connection closes when a scan completes and nothing is left to scan.
     * Each method locks on this client, so the download thread's additions and the scanner
     * callbacks don't interleave.
     */
    private final class MyMediaScannerConnectionClient implements
            MediaScannerConnection.MediaScannerConnectionClient {
        ArrayList<String> taskqueue = new ArrayList<String>();
        private final MediaScannerConnection msc;

        public MyMediaScannerConnectionClient() {
            msc = new MediaScannerConnection(mActivity,
                    MyMediaScannerConnectionClient.this);
        }

        /**
         * Connects only when not already connected; paths added while connected are picked up in
         * the next onScanCompleted.
         */
        void scanFile(String path) {
            synchronized (this) {
                taskqueue.add(path);
                if (!msc.isConnected()) {
                    msc.connect();
                }
            }
        }

        @Override
        public void onMediaScannerConnected() {
            synchronized (this) {
                // Drains everything queued before the connection came up.
                while (taskqueue.size() > 0) {
                    msc.scanFile(taskqueue.remove(0), null);
                }
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            synchronized (this) {
                // An empty queue means no work is pending, so the connection is released;
                // otherwise the new paths are scanned and a later completion checks again.
                if (taskqueue.size() == 0) {
                    msc.disconnect();
                } else {
                    while (taskqueue.size() > 0) {
                        msc.scanFile(taskqueue.remove(0), null);
                    }
                }
            }
        }
    }

    /**
     * Save-as path for a batch: it renames clashing entries, then downloads. An empty selection
     * does nothing.
     */
    private void doMultiDownload(){
        if (mSelectedPhotos.size() > 0) {
            updateFileWhenExists();
            downloadOriginalPhotos();
        }
    }

    /**
     * Rebuilds the three parallel lists with the same order and length, swapping each existing
     * target for its "(1)" variant. Example: names ["a.jpg", "b.jpg"] where only a.jpg exists
     * become ["a(1).jpg", "b.jpg"]. It reads mMultiFiles by index up to mFileNames.size(), so
     * checkFileExists() must have filled it first.
     */
    private void updateFileWhenExists(){
        File destDir = Environment.getExternalStoragePublicDirectory("/Download/");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        ArrayList<MediaItem> Photos = new ArrayList<MediaItem>();
        ArrayList<File> Files = new ArrayList<File>();
        ArrayList<String> Names = new ArrayList<String>();
        int size = mFileNames.size();
        for (int i=0; i<size ; i++){
            Log.e(TAG,"updateFileWhenExists - i = " + i + ", mMultiFiles = " + mMultiFiles.size());
            File f = mMultiFiles.get(i);
            if(!f.exists()){
                Photos.add(mSelectedPhotos.get(i));
                Files.add (mMultiFiles.get(i));
                Names.add ((mFileNames.get(i)));
            }
            else {
                MediaItem photo = mSelectedPhotos.get(i);
                String s = mFileNames.get(i);
                int n = s.lastIndexOf(".");
                if(n>0) {
                    CharSequence a = s.subSequence(0, n);
                    CharSequence b = s.subSequence(n, s.length());
                    s = a + "(1)" + b;
                }
                else {
                    s =  s + "(1)";
                }
                File file = new File(destDir,s);
                // An existing "(1)" file inside the Download directory has its media record
                // removed through the stamp and data managers before the new download reuses the
                // name.
                if(file.exists() && isInsideDirectory(destDir, file)){
                    Uri uri = getDownloadPhotoUri(file.toString());
                    Path path = mApplication.getDataManager().findPathByUri(uri, null);
                    if (path != null) {
                        mActivity.getEPhotoApplication().getEPhotoStampManager().deleteImage(path);
                        mActivity.getDataManager().delete(path);
                    }
                }
                Photos.add(photo);
                Files.add(file);
                Names.add(s);
            }
        }
        // The temporary lists are copied back in place of clearing while iterating, so indexes
        // stay aligned during the loop.
        mSelectedPhotos.clear();
        mMultiFiles.clear();
        mFileNames.clear();

        size = Photos.size();
        for ( int i=0; i<size; i++){
            mSelectedPhotos.add(Photos.get(i));
            mMultiFiles.add(Files.get(i));
            mFileNames.add(Names.get(i));
        }
    }

    /**
     * Shows the start toast on the calling thread, then hands off to the single-item worker
     * thread.
     */
    private void downloadOriginalPhoto(String fileName){
        Toast.makeText(mActivity,
                mActivity.getResources().getString(R.string.str_download_msg),
                Toast.LENGTH_SHORT).show();
        DownloadFromUrl(fileName);
    }

    private void downloadOriginalPhotos(){
        ArrayList<String> fileNames = mFileNames;
        // With no names, the batch is closed out at once: an explanatory toast is shown and state
        // is reset without starting a thread. This also satisfies the batch worker's non-empty
        // precondition.
        if(fileNames.size()==0) {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.download_none_exception_image_websrc), Toast.LENGTH_SHORT).show();
            downloadFinish();
        }
        else {
            Toast.makeText(mActivity,
                    mActivity.getResources().getString(R.string.str_download_msg),
                    Toast.LENGTH_SHORT).show();
            DownloadFromUrl(fileNames);
        }
    }
    /**
     * Finds the media-store image whose DATA column equals the given path and builds its content
     * URI. It returns null when there is no match, using -1 as the not-found marker. Only the
     * first matching row is used, and the cursor is closed in finally even on early return.
     */
    private Uri getDownloadPhotoUri(String filepath) {
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {BaseColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] {filepath},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                id = cursor.getInt(idIndex);
            }

            if (id == -1) {
                return null;
            }
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } finally {
            Utils.closeSilently(cursor);
        }
    }
}
