/*
 * Walks a selection of Live Connect storage items into a flat list of CopyFile records, each with
 * a slash-separated path, and keeps a running byte total. The public expandFiles fetches each
 * selected item's metadata by id. The private overload then visits each item depth-first, listing
 * a folder's children through childList and recursing with the longer path. Every level appends to
 * one shared ExpandSkyDriveFilesInfo. The remaining helpers pick an image URL of a given type from
 * an item's image list.
 */
package com.teltario.service.cloudstorage.skyDrive;

import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveFileUtility {

    /**
     * One expanded entry. mDownloadUrl holds the item's source value, and mSize stays 0 for
     * folders because only files get setSize.
     */
    public static class CopyFile {
        public CopyFile(String fileId, String path, boolean isDirectory, String source, String filename, String parent_id) {
            mFileId = fileId;
            mPath = path;
            mIsDirectory = isDirectory;
            mDownloadUrl = source;
            mFileName = filename;
            mParentId = parent_id;
        }

        public void setSize(long size) {
            mSize = size;
        }

        public long mSize;
        public boolean mIsDirectory;
        public String mFileName;
        public String mParentId;
        public String mFileId;
        public String mPath;
        public String mDownloadUrl;
    }

    /**
     * Accumulator shared across the whole recursive walk. files keeps visit order, with each
     * folder ahead of its contents, and totalSize sums only non-folder sizes.
     */
    public static class ExpandSkyDriveFilesInfo {
        ArrayList<CopyFile> files;
        public double totalSize = 0f;
        public ExpandSkyDriveFilesInfo() {
            files = new ArrayList<CopyFile>();
        }
    }

    /**
     * Both "folder" and "album" types are expanded as containers; any other type, including null,
     * counts as a file.
     */
    public static boolean isSkyDriveDirectory(SkyDriveFile file) {
        return ("folder".equals(file.getType()) || "album".equals(file.getType()));
    }

    /**
     * Issues one client.get per selected id before any expansion, so a failing lookup throws
     * before anything is walked. The empty starting prefix makes top-level paths begin with a
     * slash.
     */
    public static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, MsgObj.FileObj[] ArrFileList)
            throws LiveOperationException, IOException, JSONException {
        ExpandSkyDriveFilesInfo info = new ExpandSkyDriveFilesInfo();
        ArrayList<SkyDriveFile> fileList = new ArrayList<SkyDriveFile>();
        for (MsgObj.FileObj file : ArrFileList) {
            LiveOperation op = client.get(file.getFileId());
            JSONObject result = op.getResult();
            fileList.add(SkyDriveFile.create(result));
        }

        return expandFiles(client, fileList, info, "");
    }

    /**
     * Depth-first and pre-order: each entry is recorded before its children are fetched, so a
     * folder precedes its contents in info.files. A null or empty list adds nothing and returns
     * info unchanged.
     */
    private static ExpandSkyDriveFilesInfo expandFiles(LiveConnectClient client, ArrayList<SkyDriveFile> fileList, ExpandSkyDriveFilesInfo info, String folderName)
            throws IOException, LiveOperationException, JSONException {

        if (fileList != null && fileList.size() > 0) {
            for (SkyDriveFile file : fileList) {
                MyLog.d("SkyDriveFileUtility", "File expand - " + file.getName() + " : file Size = " + file.getSize() + " , source = " + file.getSource(), true);
                // Example: folderName "" and name "Docs" give "/Docs", and a child "a.txt" inside
                // it then gets "/Docs/a.txt".
                String path = folderName + "/" + file.getName();
                CopyFile copyfile = new CopyFile(file.getId(), path, isSkyDriveDirectory(file), file.getSource(), file.getName(), file.getParentId());
                info.files.add(copyfile);
                if (!isSkyDriveDirectory(file)) {
                    long fileSize = file.getSize();
                    copyfile.setSize(fileSize);
                    // The long size is widened into the double total.
                    info.totalSize += fileSize;
                } else {
                    // The recursive result is ignored because it is the same info object that is
                    // already being filled.
                    expandFiles(client, childList(client, file.getId()), info, path);
                }
            }
        }

        return info;
    }

    /**
     * Lists a folder's direct children from the "data" array of a GET on "<id>/files". A response
     * without that array yields an empty list rather than an error.
     */
    private static ArrayList<SkyDriveFile> childList(LiveConnectClient client, String folderId)
            throws IOException, LiveOperationException, JSONException {
        ArrayList<SkyDriveFile> list = new ArrayList<SkyDriveFile>();
        LiveOperation op = client.get(folderId + "/files");
        JSONObject result = op.getResult();
        JSONArray dataArray = result.optJSONArray("data");

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); ++i) {
                list.add(SkyDriveFile.create(dataArray.optJSONObject(i)));
            }
        }

        return list;
    }

    /**
     * Prefers the "thumbnail" image and falls back to "small". If a type appears more than once,
     * the last match wins, and null is returned when the item has no images or neither type.
     */
    public static String getThumbnailSource(SkyDriveFile file) {
        String ret = null;
        String thumbnailSource = null;
        String smallSource = null;
        SkyDriveFile.Image[] images = file.getImages();

        if (images != null) {
            String type = null;

            for (SkyDriveFile.Image image : images) {
                type = image.getType();
                if (type.equals("small")) {
                    smallSource = image.getSource();
                } else if (type.equals("thumbnail")) {
                    thumbnailSource = image.getSource();
                }
            }
        }

        if (thumbnailSource != null) {
            ret = thumbnailSource;
        } else if (smallSource != null) {
            ret = smallSource;
        }

        return ret;
    }

    /**
     * Returns the source of the last "full" image, or null if there is none; getAlbumSource and
     * getNormalSource do the same for "album" and "normal".
     */
    public static String getFullSource(SkyDriveFile file) {
        String ret = null;
        SkyDriveFile.Image[] images = file.getImages();

        if (images != null) {
            String type = null;

            for (SkyDriveFile.Image image : images) {
                type = image.getType();
                if (type.equals("full")) {
                    ret = image.getSource();
                }
            }
        }

        return ret;
    }

    public static String getAlbumSource(SkyDriveFile file) {
        String ret = null;
        SkyDriveFile.Image[] images = file.getImages();

        if (images != null) {
            String type = null;

            for (SkyDriveFile.Image image : images) {
                type = image.getType();
                if (type.equals("album")) {
                    ret = image.getSource();
                }
            }
        }

        return ret;
    }

    public static String getNormalSource(SkyDriveFile file) {
        String ret = null;
        SkyDriveFile.Image[] images = file.getImages();

        if (images != null) {
            String type = null;

            for (SkyDriveFile.Image image : images) {
                type = image.getType();
                if (type.equals("normal")) {
                    ret = image.getSource();
                }
            }
        }

        return ret;
    }
}
