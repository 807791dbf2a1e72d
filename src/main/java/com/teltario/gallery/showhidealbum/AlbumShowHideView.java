/*
 * Lets the user choose which media albums are hidden. A background query groups MediaStore rows
 * into album items keyed by volume and parent id, marks those whose folder lies under a .hide
 * tree, and hands the sorted list to an adapter through handler message 1. When the user confirms,
 * ShowHideCheckAll counts the albums whose checked state differs from where their files are. A
 * worker thread then moves each such album's files into a dotted mirror under .hide, or back out
 * of it, updating MediaStore as it goes. A media scan of the primary show and hide folders then
 * posts message 2, which shows a summary and finishes the activity.
 */
package com.teltario.gallery.showhidealbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.util.MediaSetUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AlbumShowHideView extends LinearLayout {

    /**
     * Content URI of the external files table, used by every query and delete here.
     */
    private static final Uri URI = MediaStore.Files.getContentUri("external");
    /**
     * Root on primary storage under which hidden files are placed, with every original path
     * segment prefixed by a dot.
     */
    private static final String HIDE_PATH = Environment.getExternalStorageDirectory()
            + "/.hide";
    /**
     * Fallback destination for a shown album whose original path cannot be rebuilt under the
     * storage root.
     */
    private static final String SHOW_PATH = Environment.getExternalStorageDirectory()
            + "/Pictures";

    /**
     * Not final, because updateSdcardPath recomputes all three SD paths; they are read from the
     * query and move threads.
     */
    private static String SD_PATH = MediaSetUtils.getSDRootPath();
    private static String SD_HIDE_PATH = MediaSetUtils.getSDRootPath() + "/.hide";
    private static String SD_SHOW_PATH = MediaSetUtils.getSDRootPath() + "/Pictures";

    private static final String ROOT_SHOW_PATH = Environment.getExternalStorageDirectory().toString();
    // Hidden counterpart of the storage root: every path segment gets a leading "."
    private static final String ROOT_HIDE_PATH = (AlbumShowHideView.ROOT_SHOW_PATH
            + "/.hide" + AlbumShowHideView.ROOT_SHOW_PATH.replace("/", "/."));
    /**
     * Last segment of the root path and of its hidden counterpart; with a root of
     * /storage/emulated/0 these are "0" and ".0". getLocalizedName uses them to recognise the root
     * album.
     */
    private static final String ROOT_SHOW_TITLE = AlbumShowHideView.ROOT_SHOW_PATH.substring(
            AlbumShowHideView.ROOT_SHOW_PATH.lastIndexOf("/")+1);
    private static final String ROOT_HIDE_TITLE = AlbumShowHideView.ROOT_HIDE_PATH.substring(
            AlbumShowHideView.ROOT_HIDE_PATH.lastIndexOf("/")+1);

    /**
     * Static, and assigned by each constructor; the static getLocalizedName needs it, so a view
     * must have been constructed before that method is called.
     */
    private static Context mContext;
    private EPhotoApp mApp;
    private LayoutInflater mInflater;
    private ListView mAlbumListView;
    /**
     * Album items keyed "volumeId:albumId", in the order the album query returned them;
     * mShowHideList is the copy sorted by title that backs the adapter.
     */
    private LinkedHashMap<String, ShowHideItem> mShowHideMap;
    private ArrayList<ShowHideItem> mShowHideList;
    private AlbumShowHideAdapter mAlbumShowHideAdapter;
    /**
     * Number of albums to hide and to show. countMovement sets them, ShowOrHideAlbum decrements
     * them for albums whose move failed, and the summary dialog reports them.
     */
    private int showCounter = 0;
    private int hideCounter = 0;
    ProgressDialog mProgressDialog;
    /**
     * Stays true until the first query result arrives, so the progress dialog can be brought back
     * while loading.
     */
    public boolean isReShowProgress;
    /**
     * Set once the summary dialog is up, so the progress dialog is not reshown on top of it.
     */
    private boolean isShowDialog;
    /**
     * Result of the last doMove call: true when the source existed but could not be renamed.
     */
    private boolean isHide;

    private Activity mActivity;

    /**
     * The context is cast to Activity, so it must be one. mHandler is a field initializer and has
     * already been created on this thread when QueryThread starts; the query result comes back
     * through handler message 1.
     */
    public AlbumShowHideView(Context context, EPhotoApp app) {
        super(context);

        mContext = context;
        mActivity = (Activity) context;
        mApp = app;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View v = mInflater.inflate(R.layout.album_show_hide_list, null, false);
        mAlbumListView = (ListView) v.findViewById(R.id.album_item_list);
        addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mShowHideList = new ArrayList<ShowHideItem>();
        mShowHideMap = new LinkedHashMap<String, ShowHideItem>();

        isReShowProgress = true;
        createProgressDialog();
        new QueryThread().start();
    }

    /**
     * Case-insensitive ordering by display title, done on the main thread once the query finishes.
     */
    private void ShowHideListSortByName(){
        Collections.sort(mShowHideList, new Comparator<ShowHideItem>() {
            public int compare(ShowHideItem leftItem, ShowHideItem rightItem) {
                return leftItem.getAlbumTitle().toLowerCase().compareTo( rightItem.getAlbumTitle().toLowerCase()  ) ;
            }
        });
    }

    /**
     * Builds a new non-cancelable dialog on each call and replaces the previous reference, so
     * dismissProgressDialog only affects the latest one.
     */
    private void createProgressDialog(){
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mContext.getString(R.string.wait));
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reshows only while the initial load is pending and no summary dialog has been shown.
     */
    public void reshowProgressDialogIfneed() {
        if (isReShowProgress && mProgressDialog != null && !mProgressDialog.isShowing() && !isShowDialog) {
            mProgressDialog.show();
        }
    }

    /**
     * Reads the adapter, so it is only valid after message 1 has set one. An album checked as
     * hidden but with no hide-list path must be hidden. An album unchecked but with a hide-list
     * path must be shown. An album that findHideAlbumList marked hidden keeps its path, so it is
     * counted only if the user unchecks it.
     */
    private void countMovement(){
        hideCounter = 0;
        showCounter = 0;
        final AlbumShowHideAdapter adapter = ((AlbumShowHideAdapter)mAlbumListView.getAdapter());
        int count = adapter.getCount();

        for (int i=0; i<count; i++) {
            ShowHideItem item = (ShowHideItem)adapter.getItem(i);

            if (item.getIsHide() && item.getHideListPaths().length == 0) {
                hideCounter++;
            } else if (item.getIsHide() == false && item.getHideListPaths().length != 0) {
                showCounter++;
            }
        }
    }

    /**
     * Russian uses plural resources for the counts, and other languages use a single format
     * string. A newline separates the two parts only when both were filled. With nothing to
     * report, the activity finishes at once.
     */
    private void ShowHideDialog(){
        if(showCounter > 0 || hideCounter > 0) {
            final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
            String hideMsg = "";
            String showMsg = "";
            String hide_endl = "";
            if(hideCounter > 0) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    hideMsg = mContext.getResources().getQuantityString(R.plurals.text_hide_to_hide_dir, hideCounter, hideCounter);
                } else {
                    hideMsg = mContext.getString(R.string.text_hide_to_hide_dir, hideCounter);
                }
            }

            if(showCounter > 0) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    showMsg = mContext.getResources().getQuantityString(R.plurals.text_hide_to_show_dir, showCounter, showCounter, SHOW_PATH);
                } else {
                    showMsg = mContext.getString(R.string.text_hide_to_show_dir, showCounter);
                }
            }

            if(hideMsg != "" && showMsg != ""){
                hide_endl = "\n";
            }

            String Msg = hideMsg + hide_endl + showMsg;

            dialog.setTitle(mContext.getString(R.string.text_title));
            dialog.setMessage(Msg);
            dialog.setButton(mContext.getText(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.finish();
                }
            });
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        }else {
            mActivity.finish();
        }
    }


    /**
     * countMovement runs first so the counters are ready for the summary. The move loop runs off
     * the main thread, and the SD or primary target is chosen by whether the album's cover path
     * contains SD_PATH.
     */
    public void ShowHideCheckAll(){
        final AlbumShowHideAdapter adapter = ((AlbumShowHideAdapter)mAlbumListView.getAdapter());
        final int count = adapter.getCount();

        countMovement();

        if(showCounter > 0 || hideCounter > 0) {
            createProgressDialog();
            new Thread() {
                public void run() {
                    for (int i = 0; i < count; i++) {
                        ShowHideItem item = (ShowHideItem) adapter.getItem(i);

                        if (item.getIsHide() && item.getHideListPaths().length == 0) {
                            if(item.getCoverPath().contains(SD_PATH)) {
                                ShowOrHideAlbum(item, SD_HIDE_PATH);
                            }else{
                                ShowOrHideAlbum(item, HIDE_PATH);
                            }
                        } else if (item.getIsHide() == false && item.getHideListPaths().length != 0) {
                            if(item.getCoverPath().contains(SD_PATH)) {
                                ShowOrHideAlbum(item, SD_SHOW_PATH);
                            }else{
                                ShowOrHideAlbum(item, SHOW_PATH);
                            }
                        }
                    }
                    // Only the primary show and hide roots are scanned. Message 2, and so the
                    // summary, is sent only from the callback for HIDE_PATH.
                    String[] list = new String[]{SHOW_PATH, HIDE_PATH};
                    MediaScannerConnection.scanFile(mContext, list, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (path.equals(HIDE_PATH)) {
                                mHandler.sendEmptyMessage(2);
                            }
                        }
                    });
                }
            }.start();
        }else{
            mActivity.finish();
        }
    }

    /**
     * Rows whose parent id is "0" have no usable folder id, so their parent directory becomes the
     * volume id and keeps different folders apart. "0" with "/a/b/c.jpg" gives "/a/b"; any other
     * id gives "-".
     */
    private static String getVolumnString(String albumId, String path) {
        String volumeId;

        if ("0".equals(albumId)) {
            File f = new File(path);
            volumeId = f.getParent();
        } else {
            volumeId = "-";
        }

        return volumeId;
    }

    /**
     * For example "-" and "57" give "-:57", and "/a/b" and "0" give "/a/b:0".
     */
    private static String getShowHideMapKey(String volumeId, String albumId) {
        return volumeId + ":" + albumId;
    }

    /**
     * The storage root, in either its normal or its hidden form, gets the localized root name when
     * both its title and path match. Any other title loses one leading dot: ".Trip" becomes "Trip"
     * and "..x" becomes ".x".
     */
    public static String getLocalizedName(String albumPath, String albumTitle) {
        if ((ROOT_SHOW_TITLE.equals(albumTitle) || ROOT_HIDE_TITLE.equals(albumTitle))
            && (ROOT_SHOW_PATH.equals(albumPath) || ROOT_HIDE_PATH.equals(albumPath))){
            albumTitle = mContext.getString(R.string.root_dir);
        } else {
            if (albumTitle.startsWith(".")) {
                albumTitle = albumTitle.substring(1);
            }
        }
        return albumTitle;
    }

    /**
     * Fills mShowHideMap and returns a list that is always empty. Each cursor row is one bucket
     * and media-type group, and group_count holds its number of files.
     */
    private List<String> findAllAlbumItems() {

        final String[] kImageAlbumProjection = new String[]{
                MediaStore.Files.FileColumns._ID,
                FileColumns.DATA,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                FileColumns.MIME_TYPE,
                FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.BUCKET_ID,
                "count(1) AS group_count"
        };
        // The parentheses around "group by" let a GROUP BY clause ride inside the selection
        final String selection = "_data not like '%/DCIM/Camera/P!_%/P!_%' ESCAPE '!') group by bucket_id,(media_type";
        final String sortOrder = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME;

        List<String> albums = new ArrayList<String>();

        ContentResolver mCr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = mCr.query(URI, kImageAlbumProjection,
                    selection, null, sortOrder);
            if (cursor != null) {
                final int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                final int parentIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
                final int dataIndex = cursor.getColumnIndex(FileColumns.DATA);
                final int mediaTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                final int mimeTypeIndex = cursor.getColumnIndex(FileColumns.MIME_TYPE);
                final int dateIndex = cursor.getColumnIndex(FileColumns.DATE_MODIFIED);
                final int groupCountIndex = cursor.getColumnIndex("group_count");

                // Rows with a null column, rows from camera sources and the bucket named ".hide"
                // itself are skipped.
                while (cursor.moveToNext()) {
                    final String data = cursor.getString(dataIndex);
                    if (data == null) continue;
                    final String parentPath = data.substring(0, data.lastIndexOf("/"));
                    if (MediaSetUtils.isCameraSource(parentPath)) continue;
                    final String bucketDisplayName = cursor.getString(bucketDisplayNameIndex);
                    if (bucketDisplayName == null) continue;
                    if (bucketDisplayName.equals(".hide")) continue;
                    // The PARENT column is the MediaStore row id of the file's folder and serves
                    // as the album id.
                    final String albumId = cursor.getString(parentIndex);
                    if (albumId == null) continue;
                    final String mediaType = cursor.getString(mediaTypeIndex);
                    if (mediaType == null) continue;
                    final String mimeType = cursor.getString(mimeTypeIndex);
                    if (mimeType == null) continue;
                    final long date = cursor.getLong(dateIndex);
                    String volumeId = getVolumnString(albumId, data);
                    int groupCount = cursor.getInt(groupCountIndex);

                    // Media types 1 and 3 are MediaStore's image and video types; rows of any
                    // other type are kept only when they lie under a hide root.
                    if (mediaType.equals("1") || mediaType.equals("3")
                            || data.contains(HIDE_PATH) || data.contains(SD_HIDE_PATH)) {
                        String key = getShowHideMapKey(volumeId,albumId);
                        ShowHideItem item = mShowHideMap.get(key);
                        // The first row for a key sets the cover, title and date. Because grouping
                        // is also by media type, an album with images and videos gives two rows,
                        // and the second only adds its count; for example, 4 images and 2 videos
                        // give 6.
                        if(item == null) {
                            item = new ShowHideItem();
                            item.setVolumeId(volumeId);
                            item.setAlbumId(albumId);
                            item.setCoverPath(data);
                            File f = new File(data);
                            item.setAlbumTitle(getLocalizedName(f.getParent(),bucketDisplayName));
                            item.setAlbumPathTitle(bucketDisplayName);
                            item.setDate(date);
                            if(mimeType.contains("video")){
                                item.setIsCoverVideo(true);
                            }
                            item.setImageCount(groupCount);
                            mShowHideMap.put(key, item);
                        } else {
                            item.setImageCount(item.getImageCount() + groupCount);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return albums;
    }

    /**
     * Looks up the folder rows of all collected albums and keeps those whose path lies under
     * either hide root. Each match marks its album hidden and records the folder path, which
     * countMovement later uses to tell hidden albums apart.
     */
    private void findHideAlbumList() {
        ArrayList<String> HideAlbumList = new ArrayList<String>();

        int size = mShowHideMap.entrySet().size();
        StringBuilder inList = new StringBuilder(size * 2);

        int index = 0;
        Set<Map.Entry<String, ShowHideItem>> aEntrySet = mShowHideMap.entrySet();
        Iterator<Map.Entry<String, ShowHideItem>> iterator = aEntrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ShowHideItem> aEntry = iterator.next();
            String key = aEntry.getKey();
            ShowHideItem aItem = aEntry.getValue();
            // Comma-separated list of album ids for the IN clause
            if (index > 0) {
                inList.append(",");
            }
            inList.append(aItem.getAlbumId());
            index++;
        }
        // The selection relies on the same parenthesis wrapping as the album query, so the IN list
        // and the OR on the two hide roots end up as two ANDed groups.
        String condition = "_id IN (" + inList.toString() + ")) AND (_data LIKE '%" + HIDE_PATH + "%' OR _data LIKE '%" + SD_HIDE_PATH + "%'";

        Cursor cur = mContext.getContentResolver().query(URI,
                new String[] { FileColumns._ID, FileColumns.DATA},
                condition, null, null);
        if (cur != null) {
            final int idIndex = cur.getColumnIndex(FileColumns._ID);
            final int pathIndex = cur.getColumnIndex(FileColumns.DATA);
            try {
                while (cur.moveToNext()) {
                    String hideAlbumId = cur.getString(idIndex);
                    String hideAlbumPath = cur.getString(pathIndex);
                    String volumeId = getVolumnString(hideAlbumId,hideAlbumPath);
                    String key = getShowHideMapKey(volumeId, hideAlbumId);
                    ShowHideItem item = mShowHideMap.get(key);
                    item.setIsHide(true);
                    item.setHideListPath(hideAlbumPath);

                    HideAlbumList.add(key);
                }
            } finally {
                cur.close();
            }
        }

        Iterator<String> keyIterator = HideAlbumList.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();

            ShowHideItem item = mShowHideMap.get(key);
            item.setIsHide(true);
        }
    }

    /**
     * Runs both queries off the main thread, copies the map values into mShowHideList and then
     * posts message 1. The list is filled before the message is sent, so the handler only sees it
     * complete.
     */
    private class QueryThread extends Thread{
        public void run(){

            findAllAlbumItems();

            Set<Entry<String, ShowHideItem>> aEntrySet = mShowHideMap.entrySet();
            for(Iterator<Entry<String, ShowHideItem>> iterator = aEntrySet.iterator();
                iterator.hasNext();){
                Entry<String,ShowHideItem> entry = iterator.next();
            }

            findHideAlbumList();

            Set<Entry<String, ShowHideItem>> entrySet = mShowHideMap.entrySet();
            for(Iterator<Entry<String, ShowHideItem>> iterator = entrySet.iterator();
                iterator.hasNext();){
                Entry<String,ShowHideItem> entry = iterator.next();
                ShowHideItem item = entry.getValue();
                mShowHideList.add(item);
            }

            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * The path must end with a separator, because ".nomedia" is appended to it. A write error is
     * ignored.
     */
    private void addNoMediaToPath(String path) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(path + ".nomedia", false);
            fw.write("nomedia");
            fw.close();
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * Moves every image and video in one album between its normal place and its hide mirror. The
     * destination folder is worked out from the first file only, is created if missing, and each
     * file is then moved and renamed as needed. An emptied source folder is removed along with its
     * MediaStore row.
     */
    private void ShowOrHideAlbum(ShowHideItem item,String targetFolder){

        String AlbumTitle = item.getAlbumPathTitle();
        String volumeId = item.getVolumeId();
        String AlbumId = item.getAlbumId();
        File cover_file = new File(item.getCoverPath());
        String Album_path = cover_file.getParent();
        ArrayList<mediaInfo> fileList = queryFileList(volumeId,AlbumId);

        String targetPath = "";

        /**
         *  if fileList.size() = 0
         *  that means where is only a empty
         *  hide dir, Nothing to do.
         */
        if(fileList.size() > 0) {
            String fileName = fileList.get(0).name;
            String fromPath = fileList.get(0).path;
            Boolean isTargetExist = true;

            // Showing from the primary hide root: for example
            // ".../.hide/.storage/.emulated/.0/.DCIM/.Trip/.a.jpg" loses the prefix and the dots
            // and becomes "/storage/emulated/0/DCIM/Trip/a.jpg".
            if(fromPath.contains(HIDE_PATH)){
                String from = fromPath.replace(HIDE_PATH,"");
                targetPath = from.replace("/.","/");
            }

            if(fromPath.contains(SD_HIDE_PATH)){
                String from = fromPath.replace(SD_HIDE_PATH,"");
                targetPath = from.replace("/.","/");
            }

            // If the rebuilt path is under neither root, the file goes to Pictures/<album
            // title>/<name> instead, and every dot in the title is dropped, so "my.album" becomes
            // "myalbum".
            if(!targetPath.contains(ROOT_SHOW_PATH) && !targetPath.contains(SD_PATH)){
                isTargetExist = false;

                if (AlbumTitle.contains(".")) {
                    AlbumTitle = AlbumTitle.replace(".","");
                }

                if(fromPath.contains(SD_PATH)) {
                    targetPath = SD_SHOW_PATH + "/" + AlbumTitle + "/" + fileName;
                }else{
                    targetPath = SHOW_PATH + "/" + AlbumTitle + "/" + fileName;
                }
            }

            // Hiding, when the path lies under the root but not under HIDE_PATH, overrides the
            // result above. "/storage/emulated/0/DCIM/Trip/a.jpg" becomes HIDE_PATH +
            // "/.storage/.emulated/.0/.DCIM/.Trip/.a.jpg".
            if(fromPath.contains(ROOT_SHOW_PATH) && !fromPath.contains(HIDE_PATH)){
                String from = fromPath.replace("/","/.");
                targetPath = HIDE_PATH + from;
            }

            if(fromPath.contains(SD_PATH) && !fromPath.contains(SD_HIDE_PATH)){
                String from = fromPath.replace("/","/.");
                targetPath = SD_HIDE_PATH + from;
            }

            File Album_file = new File(targetPath);
            File albumFolder = Album_file.getParentFile();

            if (!albumFolder.exists()) {
                albumFolder.mkdirs();
            }

            // A .nomedia file in the hide root keeps the media scanner from indexing hidden files.
            if ((targetFolder.equals(HIDE_PATH) || targetFolder.equals(SD_HIDE_PATH)) &&
                    !new File(targetFolder + "/.nomedia").exists()) {
                addNoMediaToPath(targetFolder + "/");
            }

            boolean failed = false;
            for (int i=0; i< fileList.size(); i++) {
                fileName = fileList.get(i).name;
                fromPath = fileList.get(i).path;
                // Any dotted segment in the source path means the file is hidden and is to be
                // shown. Otherwise it is hidden by dotting every segment, whatever targetFolder
                // was.
                if (fromPath.contains("/.")) {
                    if (isTargetExist) {
                        if (fromPath.contains(SD_HIDE_PATH)) {
                            String from = fromPath.replace(SD_HIDE_PATH, "");
                            targetPath = from.replace("/.", "/");
                        } else {
                            String from = fromPath.replace(HIDE_PATH, "");
                            targetPath = from.replace("/.", "/");
                        }
                    } else {
                        // In the fallback case each file goes into the Pictures folder chosen
                        // above, minus one leading dot in its name.
                        String targetParent = albumFolder.getPath();
                        targetPath = targetParent + "/"
                                + (fileName.startsWith(".") ? fileName.substring(1) : fileName);
                    }
                } else {
                    String from = fromPath.replace("/","/.");
                    if (fromPath.contains(SD_PATH)) {
                        targetPath = SD_HIDE_PATH + from;
                    } else {
                        targetPath = HIDE_PATH + from;
                    }
                }

                // On a name clash the name, less any leading dot, is split at its first dot and
                // numbered: hiding "IMG.jpg" tries ".IMG_1.jpg", ".IMG_2.jpg", and so on until one
                // is free; showing tries the same names without the leading dot. A name without a
                // dot gives "._1." when hiding.
                if (new File(targetPath).exists()) {
                    int count = 1;
                    File imageFile;
                    String name = "";
                    String type = "";
                    String baseName = fileName.startsWith(".") ? fileName.substring(1) : fileName;
                    String prefix = fromPath.contains("/.") ? "" : ".";
                    if (baseName.contains(".")) {
                        // Only the parts before and after the first dot are kept: hiding
                        // "a.tar.gz" tries ".a_1.tar", and "gz" is dropped.
                        String[] fileStrings = baseName.split("\\.");
                        if (fileStrings != null && fileStrings.length > 1) {
                            name = fileStrings[0];
                            type = fileStrings[1];
                        }
                    }

                    do {
                        imageFile = new File(albumFolder.getPath() + "/" + prefix + name + "_"
                                + Integer.toString(count) + "." + type);
                        count++;
                    } while (imageFile.exists());

                    targetPath = imageFile.getPath();
                }
                // doMove resets isHide on each call, so OR-ing it in marks the whole album failed
                // if any one file could not be renamed.
                doMove(fromPath,targetPath,fileList.get(i).id);
                failed |= isHide;
            }

            // Album.list() is null when the folder is gone or cannot be read, and then the folder
            // is kept. Only an empty folder is deleted, together with its MediaStore row, the row
            // whose id is the album id.
            File Album = new File(Album_path);
            if(Album.list() != null && Album.list().length <= 0){
                Album.delete();
                ContentResolver cr = mActivity.getApplication().getContentResolver();
                cr.delete(URI, FileColumns._ID + "=" + AlbumId, null);

            }

            // The flag is updated only when there were files to move; when a file could not be
            // renamed, the album keeps its state and is left out of the summary.
            if (targetFolder.equals(HIDE_PATH) || targetFolder.equals(SD_HIDE_PATH)) {
                // Example: hiding three files where one rename fails leaves failed true, so the
                // album stays unhidden and hideCounter drops by one.
                item.setIsHide(!failed);
                if (failed) hideCounter--;
            } else {
                item.setIsHide(failed);
                if (failed) showCounter--;
            }
        }
    }

    /**
     * Returns the image and video rows whose parent is the album id. The closing parenthesis lets
     * the mime-type OR form its own group. For parent "0", only files whose own folder equals
     * volumeId are kept; for any other id both volume strings are "-", so every row passes.
     */
    private ArrayList<mediaInfo> queryFileList(String volumeId, String parentId){

        String condition = FileColumns.PARENT + "=? ) and ( mime_type like '%image%' or mime_type like '%video%'";

        Cursor cur = mContext.getContentResolver().query(URI,
                new String[] { FileColumns.DATA, FileColumns._ID, FileColumns.MIME_TYPE},
                condition, new String[]{ parentId }, null);

        ArrayList<mediaInfo> list = new ArrayList<mediaInfo>();
        if(cur != null) {
            try {
                final int pathIndex = cur.getColumnIndex(FileColumns.DATA);
                final int idIndex = cur.getColumnIndex(FileColumns._ID);
                final int typeIndex = cur.getColumnIndex(FileColumns.MIME_TYPE);

                while (cur.moveToNext()) {
                    mediaInfo info = new mediaInfo();

                    info.id = cur.getInt(idIndex);
                    info.type = cur.getString(typeIndex);
                    String path = cur.getString(pathIndex);

                    String pathVolumnId = getVolumnString(parentId, path);
                    info.path = path;

                    String[] splits = path.split("/");
                    // The name is the last path segment; for a hidden file it keeps its leading
                    // dot.
                    info.name = splits[splits.length - 1];
                    if(volumeId.equals(pathVolumnId)){
                        list.add(info);
                    }
                }
            }finally {
                cur.close();
            }
        }
        return list;
    }

    /**
     * One MediaStore row of an album: row id, file name, full path and mime type.
     */
    class mediaInfo{
        long id;
        String name;
        String path;
        String type;
    }

    /**
     * Renames the file in place. On success the old MediaStore row is deleted by id and the new
     * path is scanned, so the provider lists it there. A missing source changes nothing and leaves
     * isHide false. Delete or scan exceptions are only printed and do not count as failure.
     */
    private void doMove(String fromPath, String targetPath, long id){
        ContentValues values = new ContentValues();

        boolean renameTrue = false;
        File from = new File(fromPath);
        File to = new File(targetPath);

        String parent = from.getParent();
        String fileName = fromPath.replace(parent,"");
        String n = "";
        if(fileName.contains(".")) {
            String[] tmp = fileName.split(".");
            if(tmp != null && tmp.length > 0) {
                n = tmp[0];
            }
        }
        isHide = false;
        String[] newPath = new String[]{targetPath};

        if(from.exists()) {
            renameTrue = from.renameTo(to);
            if(renameTrue) {
                try {
                    ContentResolver cr = mActivity.getApplication().getContentResolver();
                    cr.delete(URI,
                            FileColumns._ID + "=" + id, null);
                    MediaScannerConnection.scanFile(mContext, newPath, null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                isHide = true;
            }
        }
    }

    /**
     * Recomputes the SD card paths, for example after a card change; ROOT_* and the primary paths
     * are final and stay as computed at class load.
     */
    public static void updateSdcardPath(){
        SD_PATH = MediaSetUtils.getSDRootPath();
        SD_HIDE_PATH = MediaSetUtils.getSDRootPath() + "/.hide";
        SD_SHOW_PATH = MediaSetUtils.getSDRootPath() + "/Pictures";
    }

    /**
     * Created on the constructing thread's looper. Message 1 comes from QueryThread: it stops
     * reshowing the progress dialog, sorts the list, and sets the adapter the first time or
     * refreshes it later. Message 2 comes from the post-move scan and shows the summary, after
     * which the progress dialog is no longer reshown.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    isReShowProgress = false;
                    isShowDialog = false;
                    dismissProgressDialog();
                    ShowHideListSortByName();
                    if(mAlbumShowHideAdapter == null){
                        mAlbumShowHideAdapter = new AlbumShowHideAdapter(mContext, mShowHideList);
                        mAlbumListView.setAdapter(mAlbumShowHideAdapter);
                        mAlbumListView.setOnItemClickListener(mAlbumShowHideAdapter);
                    }else{
                        mAlbumShowHideAdapter.notifyDataSetChanged();
                    }
                    mAlbumListView.invalidate();
                    break;
                case 2:
                    dismissProgressDialog();
                    ShowHideDialog();
                    isShowDialog = true;
                    break;
            }
        }
    };
}
