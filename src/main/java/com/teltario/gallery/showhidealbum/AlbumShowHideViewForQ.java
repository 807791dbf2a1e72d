/*
 * Lists albums and moves them in or out of hidden storage on newer Android releases.
 * findAllAlbumItems and findHideAlbumList each run a grouped query, one against the MediaStore
 * files URI and one against the hidden-file table, and put at most one ShowHideItem per bucket id
 * plus volume name into the shared mShowHideMap. ShowOrHideAlbum moves an album's first-level
 * media files, either with File.renameTo through doMove or, when SAF access is granted, through
 * MenuExecutor.moveToHiddenDir. Hiding puts the file under a hide root and gives each path segment
 * a leading dot, and showing strips those dots. After the move the item's hide flag is updated,
 * and either the hidden-file sync runs or the folder's hidden-table entries are deleted.
 */
package com.teltario.gallery.showhidealbum;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.HiddenFileSyncJob;
import com.teltario.gallery.provider.HiddenFileProviderHelper;
import com.teltario.gallery.provider.HiddenFileTable;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.ui.MenuExecutor;
import com.teltario.gallery.util.BucketCursorWrapper;
import com.teltario.gallery.util.DngUtil;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.SafUtils;
import com.teltario.gallery.util.StorageEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumShowHideViewForQ extends AlbumShowHideView {
    protected AlbumShowHideViewForQ(Context context, EPhotoApp app) {
        super(context, app);
    }

    @Override
    protected List<String> findAllAlbumItems() {
        // Columns are read back by index from the wrapper below, so each name listed here must
        // match a getColumnIndex lookup.
        String [] projection = {BaseColumns._ID, MediaStore.Files.FileColumns.DATA, MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.BUCKET_ID, MediaColumns.VOLUME_NAME};
        // Leaves out rows whose path has a DCIM/Camera subfolder and a file that both start with
        // "P_". The '!' escape makes the underscore literal; unescaped, LIKE would match any
        // single character there.
        final String WHERE_MEDIA_TYPE_IN = "_data not like '%/DCIM/Camera/P!_%/P!_%' ESCAPE '!'";
        // The closing parenthesis pairs with the one opened by the content provider around the selection
        String selection = DngUtil.getWhereClause(mContext,WHERE_MEDIA_TYPE_IN) + ") group by bucket_id,(media_type";
        List<String> noContentFolder = new ArrayList<>();
        ContentResolver  cr = mContext.getContentResolver();
        Cursor cursor = null;
        BucketCursorWrapper delegateTocompute = null;
        try {
            cursor = cr.query(URI, projection, selection, null, "bucket_display_name");
            // Column indexes and rows are read through the wrapper, not the raw cursor, and both
            // are closed in the finally block.
            delegateTocompute = new BucketCursorWrapper(mActivity,cursor);
            final int cName = delegateTocompute.getColumnIndex(MediaColumns.BUCKET_DISPLAY_NAME);
            final int cPath = delegateTocompute.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            final int cLocation = delegateTocompute.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            final int cList = delegateTocompute.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            final int cDate = delegateTocompute.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            final int cIdList = delegateTocompute.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            final int cVolume = delegateTocompute.getColumnIndex(MediaColumns.VOLUME_NAME);

            // Each grouped row is skipped if the path is null or has no '/', if the folder is a
            // camera source, or if the bucket name, media type or mime is null. A ".hide" bucket
            // name is also skipped. For "/storage/emulated/0/Pictures/Trip/a.jpg" the folder path
            // is "/storage/emulated/0/Pictures/Trip".
            while (delegateTocompute.moveToNext()) {
                String displayFilepath = delegateTocompute.getString(cPath);
                if (displayFilepath == null)
                    continue;
                int displayfolder = displayFilepath.lastIndexOf("/");
                if (displayfolder == -1)
                    continue;
                String displayFolderNamePath = displayFilepath.substring(0, displayfolder);

                boolean isCameraPath = MediaSetUtils.isCameraSource(displayFolderNamePath);
                if (isCameraPath) {
                    continue;
                }

                String folder = delegateTocompute.getString(cName);
                if ((folder == null) || folder.equals(".hide"))
                    continue;

                String location = delegateTocompute.getString(cLocation);
                if (location == null)
                    continue;
                String mime = delegateTocompute.getString(cList);
                if (mime == null)
                    continue;

                String pathId = Integer.toString(delegateTocompute.getInt(cIdList));
                if (pathId == null)
                    continue;


                long date = delegateTocompute.getLong(cDate);
                String volume = delegateTocompute.getString(cVolume);

                // Media type is compared as text. "1" and "3" are MediaStore's image and video
                // types, so other file rows add no album.
                if (location.equals("1") || location.equals("3")) {
                    // The key joins the bucket id and the volume name, so buckets with the same id
                    // on two volumes stay apart. Only the first row for a key builds the item, so
                    // its cover is the first row in query order.
                    ShowHideItem showHideItem = mShowHideMap.get(pathId+volume);
                    if (showHideItem == null) {
                        showHideItem = new ShowHideItem(displayFolderNamePath);
                        showHideItem.setVolumeId(volume);
                        showHideItem.setAlbumId(pathId);
                        showHideItem.setCoverPath(displayFilepath);
                        File f = new File(displayFilepath);
                        // The title is localized from the cover file's parent directory. The raw
                        // bucket name is kept separately as the path title, which ShowOrHideAlbum
                        // later uses to name the show folder.
                        showHideItem.setAlbumTitle(getLocalizedName(mContext, f.getParent(), folder));
                        showHideItem.setAlbumPathTitle(folder);
                        showHideItem.setDate(date);
                        if (mime.contains("video"))
                            showHideItem.setIsCoverVideo(true);
                        mShowHideMap.put(pathId+volume, showHideItem);
                    }
                }
            }
        } finally {
            Utils.closeSilently(cursor);
            Utils.closeSilently(delegateTocompute);
        }
        return noContentFolder;
    }

    /**
     * Builds "(_data like '<hide root>%' OR _data like '<sd hide root>%')". The SD part is added
     * only while a card is mounted. The outer parentheses keep the OR grouped when
     * findHideAlbumList appends an "and" term.
     */
    private String getSelectionClause() {
        String selection =  "(" + FileColumns.DATA + " like '" + HIDE_PATH + "%'";
        if (MediaSetUtils.isSDCardMounted())
            selection += (" OR " + FileColumns.DATA + " like '" + SD_HIDE_PATH + "%'");

        selection += ")";
        return DngUtil.getWhereClause(mContext, selection);
    }

    @Override
    protected void findHideAlbumList() {
        // The last column is a count expression from DngUtil. It is read back by the name
        // "group_count", so the grouped rows carry a file count.
        String[] projection = new String[] {MediaStore.Files.FileColumns._ID, MediaColumns.DATA, MediaColumns.BUCKET_DISPLAY_NAME,
                FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATE_MODIFIED,
                FileColumns.BUCKET_ID,
                MediaColumns.VOLUME_NAME,
                DngUtil.getCountClauseByGroup(mContext)};
        final String groupbucket = "group by bucket_id,media_type";
        // The GROUP BY text is carried inside the selection string, giving one row per bucket and
        // media type instead of one per file.
        final String query_where_clause = getSelectionClause()+" and _data not like '%/DCIM/Camera/P!_%/P!_%' ESCAPE '!' "+groupbucket;

        List<String> noContentFolder = new ArrayList<>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor queryCursor = null;


        try {
            queryCursor = cr.query(HiddenFileTable.CONTENT_URI, projection, query_where_clause, null, "bucket_display_name");
            if (queryCursor != null) {
                final int cName = queryCursor.getColumnIndex(MediaColumns.BUCKET_DISPLAY_NAME);
                final int cPath = queryCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                final int cLocation = queryCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                final int cList = queryCursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                final int cDate = queryCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                final int cIdList = queryCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                final int cVolume = queryCursor.getColumnIndex(MediaColumns.VOLUME_NAME);
                // This is the count of files in the row's bucket and media-type group.
                final int cGroupCount = queryCursor.getColumnIndex("group_count");

                while (queryCursor.moveToNext()) {
                    String displayFilepath = queryCursor.getString(cPath);
                    if (displayFilepath == null)
                        continue;
                    int displayfolder = displayFilepath.lastIndexOf("/");
                    if (displayfolder == -1)
                        continue;
                    String displayFolderNamePath = displayFilepath.substring(0, displayfolder);

                    boolean isCameraPath = MediaSetUtils.isCameraSource(displayFolderNamePath);
                    if (isCameraPath) {
                        continue;
                    }

                    String folder = queryCursor.getString(cName);
                    if ((folder == null) || folder.equals(".hide"))
                        continue;

                    String location = queryCursor.getString(cLocation);
                    if (location == null)
                        continue;
                    String mime = queryCursor.getString(cList);
                    if (mime == null)
                        continue;

                    String pathId = Integer.toString(queryCursor.getInt(cIdList));
                    if (pathId == null)
                        continue;

                    long date = queryCursor.getLong(cDate);
                    String volume = queryCursor.getString(cVolume);
                    int count = queryCursor.getInt(cGroupCount);

                    // Images, videos and files under Hide or sdcard/Hide are listed
                    // Others are ignored
                    if (location.equals("1") || location.equals("3") ||
                            displayFilepath.contains(HIDE_PATH) || displayFilepath.contains(SD_HIDE_PATH)) {
                        // A bucket with 5 images and 2 videos yields two rows. The first row
                        // creates the item with count 5, and the second takes the else branch and
                        // raises the count to 7.
                        ShowHideItem showHideItem = mShowHideMap.get(pathId+volume);
                        if (showHideItem == null) {
                            showHideItem = new ShowHideItem(displayFolderNamePath);
                            showHideItem.setVolumeId(volume);
                            showHideItem.setAlbumId(pathId);
                            showHideItem.setCoverPath(displayFilepath);
                            File f = new File(displayFilepath);
                            showHideItem.setAlbumTitle(getLocalizedName(mContext, f.getParent(), folder));
                            showHideItem.setAlbumPathTitle(folder);
                            showHideItem.setDate(date);
                            if (mime.contains("video"))
                                showHideItem.setIsCoverVideo(true);

                            showHideItem.setImageCount(count);
                            showHideItem.setIsHide(true);
                            showHideItem.setHideListPath(displayFilepath);
                            mShowHideMap.put(pathId+volume, showHideItem);
                        }
                        else {
                            // An item put in the map by another pass may have no count yet. In
                            // that case the first count is set rather than added to.
                            Integer imageCount = showHideItem.getImageCount();
                            if (showHideItem.getImageCount() == null)
                                showHideItem.setImageCount(count);
                            else
                                showHideItem.setImageCount(imageCount + count);
                        }
                    }
                }
            }
        } finally {
            if (queryCursor != null)
                queryCursor.close();


        }
    }

    /**
     * Android media scanners skip folders that contain a ".nomedia" file, so this marker keeps the
     * hide root out of the gallery index.
     */
    private void addNoMediaToPath(String path) {
        // The path must already end in "/"; the file is overwritten, not appended, and a write
        // failure is logged.
        try (FileWriter writer = new FileWriter(path + ".nomedia", false)) {
            writer.write("nomedia");
        } catch (IOException e) {
            Log.e("AlbumShowHideViewForQ", "failed to write .nomedia in " + path, e);
        }
    }

    @Override
    protected void ShowOrHideAlbum(ShowHideItem showHideItem, String showOrHidePath, SafUtils.AccessResult result) {
        // The call is a hide only when the target is exactly one of the two hide roots; any other
        // target is treated as a show.
        boolean isHide = showOrHidePath.equals(HIDE_PATH) || showOrHidePath.equals(SD_HIDE_PATH);
        // Without granted SAF access the files are moved here directly. With it, the else branch
        // hands each file to MenuExecutor.
        if (!EPhotoUtils.isUsingGrantedSaf(result)) {
            String name = showHideItem.getAlbumPathTitle();

            String volume_name = showHideItem.getVolumeId();

            String albumId = showHideItem.getAlbumId();

            File f = new File(showHideItem.getCoverPath());
            String root = f.getParent();

            List<File> fileList = new ArrayList<File>();

            // A directory contributes only the first-level files accepted by the media filter; a
            // plain file path is moved alone.
            File srcFile = new File(showHideItem.mAlbumPath);
            if (srcFile.isDirectory()) {
                File[] temp = srcFile.listFiles(new EPhotoUtils.FirstLevelMediaFileFilter(srcFile.getAbsolutePath()));
                for (File fi : temp) {
                    fileList.add(fi);
                }
            } else {
                fileList.add(srcFile);
            }

            // An empty album returns before any move, so the item's hide flag, the sync and the
            // table cleanup below do not run.
            if (fileList.size() <= 0)
                return;

            // The first file alone decides the destination folder that the rest of the method uses
            // for non-root shows and name clashes.
            String fileName = fileList.get(0).getName();
            String tempPath = fileList.get(0).getPath();
            String newTempPath = "";
            // Showing from the internal root reverses hiding. For example, "<hide
            // root>/.storage/.emulated/.0/.Pictures/.Trip/.a.jpg" loses the root, then each "/."
            // becomes "/", giving "/storage/emulated/0/Pictures/Trip/a.jpg".
            if (tempPath.contains(HIDE_PATH)) {
                String relativePath = tempPath.replace(HIDE_PATH, "");
                relativePath = relativePath.replace("/.", "/");
                newTempPath = relativePath;
            }

            if (tempPath.contains(SD_HIDE_PATH)) {
                String relativePath = tempPath.replace(SD_HIDE_PATH, "");
                relativePath = relativePath.replace("/.", "/");
                // The substring starts after the third '/'. For example,
                // "/storage/<id>/DCIM/x.jpg" becomes SD_PATH + "/DCIM/x.jpg", dropping the storage
                // and volume segments.
                newTempPath = SD_PATH + "/" + relativePath.substring(relativePath.indexOf('/', (relativePath.indexOf('/', relativePath.indexOf('/') + 1) + 1)) + 1);
            }

            boolean isShowingToRoot = false;
            // If the restored path lies under ROOT_SHOW_PATH or SD_PATH, files go back to their
            // original place. Otherwise they are gathered into a folder named after the album.
            if (newTempPath.contains(ROOT_SHOW_PATH) || newTempPath.contains(SD_PATH)) {
                isShowingToRoot = true;
            }

            if (!isShowingToRoot) {

                // Every dot is removed from the album name, not only a leading one: ".Trip"
                // becomes "Trip" and "a.b" becomes "ab".
                if (name.contains(".")) {
                    name = name.replace(".", "");
                }

                if (tempPath.contains(SD_PATH))
                    newTempPath = SD_SHOW_PATH + "/" + name + "/" + fileName;
                else
                    newTempPath = SHOW_PATH + "/" + name + "/" + fileName;
            }

            // A source outside the hide roots is being hidden, and this overrides any path built
            // above. Every "/" becomes "/.", so "/storage/emulated/0/Pictures/a.jpg" becomes
            // HIDE_PATH + "/.storage/.emulated/.0/.Pictures/.a.jpg".
            if (tempPath.contains(ROOT_SHOW_PATH) && !tempPath.contains(HIDE_PATH)) {
                String relativePath = tempPath.replace("/", "/.");
                newTempPath = HIDE_PATH + relativePath;
            }
            if (tempPath.contains(SD_PATH) && !tempPath.contains(SD_HIDE_PATH)) {
                String relativePath = tempPath.replace("/", "/.");
                newTempPath = SD_HIDE_PATH + relativePath;
            }

            // Only the parent folder is kept. It is created once here, and the loop reuses it for
            // non-root shows and for renamed clash targets.
            File newSavePath = new File(newTempPath).getParentFile();

            if (!newSavePath.exists())
                newSavePath.mkdirs();

            // The marker is written into the hide root before any file moves and only if it is not
            // already there.
            if (isHide) {
                if (!new File(showOrHidePath + "/.nomedia").exists()) {
                    addNoMediaToPath(showOrHidePath + "/");
                }
            }

            for (int i = 0; i < fileList.size(); i++) {
                String name1 = fileList.get(i).getName();
                String parentPath = fileList.get(i).getPath();

                String eventToHiddenPath = "";
                // A "/." anywhere in the path marks the file as already hidden, so its target is
                // computed by the show rules; other files get the hide rules.
                if(parentPath.contains("/.")) {
                    if (isShowingToRoot) {

                        if (parentPath.contains(SD_HIDE_PATH)) {
                            String relativePath = parentPath.replace(SD_HIDE_PATH, "");
                            relativePath = relativePath.replace("/.", "/");
                            eventToHiddenPath = SD_PATH + "/" + relativePath.substring(relativePath.indexOf('/', (relativePath.indexOf('/', relativePath.indexOf('/') + 1) + 1)) + 1);
                        } else {
                            String relativePath = parentPath.replace(HIDE_PATH, "");
                            relativePath = relativePath.replace("/.", "/");
                            eventToHiddenPath = relativePath;
                        }
                    } else {
                        // For a show that does not return to the root, every file lands flat in
                        // the album-named folder with its own name.
                        eventToHiddenPath = newSavePath.getPath() + "/" + name1;
                    }
                }else {

                    String relativePath = parentPath.replace("/", "/.");
                    if (parentPath.contains(SD_PATH))
                        eventToHiddenPath = SD_HIDE_PATH + relativePath;
                    else
                        eventToHiddenPath = HIDE_PATH + relativePath;
                }

                File f1 = new File(eventToHiddenPath);
                // On a clash, numbered names are tried until one is free. For example, "a.jpg"
                // tries "/.a_1.jpg", then "/.a_2.jpg", and a dotless "notes" tries "/.notes_1".
                // Candidates always carry the leading dot and are placed in newSavePath, whatever
                // the first target was.
                if (f1.exists()) {
                    String prefix = name1;
                    String suffix = "";
                    if (name1.contains(".")) {
                        int dot = name1.lastIndexOf('.');
                        prefix = name1.substring(0, dot);
                        suffix = name1.substring(dot + 1);
                    }

                    int i1 = 1;
                    File newFile;
                    do {
                        name1 = ("/." + prefix + "_" + Integer.toString(i1) + (suffix.isEmpty() ? "" : "." + suffix));
                        newFile = new File(newSavePath.getPath() + name1);
                        i1++;
                    }while(newFile.exists());
                    eventToHiddenPath = newFile.getPath();
                }

                // If Activity is destroyed or finishing, stop here
                if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                    Log.d("AlbumShowHideViewForQ", "show/hide item stops onActivityDestroyed");
                    break;
                }

                // Files moved before a break stay moved; the rest of the album stays where it was.
                doMove(parentPath, eventToHiddenPath);
            }

            // root is the cover file's folder; it is removed only when the moves left it empty,
            // and its MediaStore entry is then rescanned or deleted by its path.
            File folder = new File(root);
            // File.list() returns null when root is not a readable directory, and then the folder
            // is left alone.
            if (folder.list() != null && folder.list().length <= 0) {
                folder.delete();
                if (MediaStoreHelper.isReplaceResolverOperationWithScanFile()) {
                    MediaStoreHelper.scanFile(mContext.getApplicationContext(), root, null, null);
                } else {
                    mActivity.getApplication().getContentResolver().
                            delete(URI, "_data=?", new String[]{root});
                }
            }
        } else {

            try {
                String showHidePath = "";
                // Under SAF the hide root is picked from whether the cover's volume is removable.
                // showOrHidePath only decides isHide in this branch.
                StorageEntry storageEntry = StorageEntry.findByAbsPath(showHideItem.getCoverPath());
                if (storageEntry.mVolume.isRemovable()) {
                    showHidePath = SD_HIDE_PATH;
                } else {
                    showHidePath = HIDE_PATH;
                }
                File srcFile = new File(showHideItem.mAlbumPath);
                if (srcFile.isDirectory()) {
                    File[] temp = srcFile.listFiles(new EPhotoUtils.FirstLevelMediaFileFilter(srcFile.getAbsolutePath()));
                    for (File fi : temp) {
                        MenuExecutor.moveToHiddenDir(mActivity, result, fi.getAbsolutePath(), showHidePath, isHide);
                    }
                } else {
                    MenuExecutor.moveToHiddenDir(mActivity, result, showHideItem.mAlbumPath, showHidePath, isHide);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return;
            }
        }

        // Both move paths end here. A hide marks the item and syncs hidden files from the
        // application, while a show clears the flag and removes the album folder's rows from the
        // hidden-file provider.
        if (isHide) {
            showHideItem.setIsHide(true);
            HiddenFileSyncJob.sync((EPhotoApp) mActivity.getApplication());
        } else {
            showHideItem.setIsHide(false);
            HiddenFileProviderHelper.deleteFolder(mActivity.getApplication().getContentResolver(), showHideItem.mAlbumPath);
        }
    }

    /**
     * Renames one file, then updates MediaStore. Depending on the helper's setting it either scans
     * both old and new paths, or deletes the old row by _data on the volume taken from the old
     * path and scans the new path. Errors from the MediaStore update are printed and swallowed, so
     * the file stays at its new location.
     */
    private void doMove(String path, String eventToHiddenPath) {
        ContentValues values = new ContentValues();
        File from = new File(path);
        File to = new File(eventToHiddenPath);

        String folderPath = path.replace(from.getParent(), "");
        String imageId = "";
        if (folderPath.contains(".")) {
            String[] temp = folderPath.split(".");
            if (temp != null && temp.length > 0) {
                imageId = temp[0];
            }
        }
        // isHide here is a class field, not the local in ShowOrHideAlbum. It ends true only when
        // renameTo fails, and stays false after a successful rename or when the source does not
        // exist.
        isHide = false;
        if (from.exists()) {
            if (from.renameTo(to)) {
                try {
                    if (MediaStoreHelper.isReplaceResolverOperationWithScanFile()) {
                        MediaStoreHelper.scanFile(mContext.getApplicationContext(), new String[]{path, eventToHiddenPath}, null, null);
                    } else {
                        mActivity.getApplication().getContentResolver().delete(MediaStore.Files.getContentUri(MediaStoreHelper.getVolumeNameFromFilePath(path)), "_data=?", new String[]{path});
                        MediaScannerConnection.scanFile(mContext.getApplicationContext(), new String[]{eventToHiddenPath}, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                isHide = true;
            }
        }
    }
}
