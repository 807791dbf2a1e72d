/*
 * Keeps an ordered list of album path strings in SharedPreferences under indexed path keys plus a
 * size key, and mirrors it in mAlbumsPreferenceList. An instance loads the list once and then
 * keeps memory and storage in step on each update, add or remove. Static helpers build, on first
 * use, a fixed system-album list and a default list, both picked by
 * AsusSystemProperties.isCNSku(). extractAndOrderSystem uses the system list's order to sort
 * albums. Every write bumps a static counter that callers read through getDataVersion to see that
 * the stored list changed.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.gallery.data.LocalAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.AsusSystemProperties;
import com.teltario.gallery.util.MediaSetUtils;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumsPreference {

    public final static String TAG = "EditAlbumsPreference";

    /**
     * Position in this list matches the index in the key edit_albums_preference_path_v2_<i>.
     */
    private List<String> mAlbumsPreferenceList = new ArrayList<String>();
    private SharedPreferences mAlbumsSharedPreference;

    /**
     * Built on first read by getFixedSystemAlbums; its order sets the order that
     * extractAndOrderSystem returns.
     */
    private static List<String> mAlbumsSystemList;
    private static List<String> mAlbumsDefaultPreferenceList;
    /**
     * Kept in memory only, so it starts at 0 in each process and is not saved with the
     * preferences.
     */
    private static int sVersion = 0;


    public EditAlbumsPreference(Context context) {
        mAlbumsSharedPreference = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mAlbumsPreferenceList = loadPreference(context);
    }

    /**
     * A size of -1 means nothing has been saved yet.
     */
    private List<String> loadPreference(Context context) {
        // without a stored size, fall back to the default albums and persist them
        List<String> preferenceList = new ArrayList<String>();
        SharedPreferences preferences = null;

        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final int preferenceSize = preferences.getInt("edit_albums_preference_size_v2", -1);
        if(preferenceSize == -1) {
            preferenceList = getDefaultPreferenceAlbums();
            // The defaults are saved straight away, so later loads take the stored branch.
            savePreference(context, preferenceList);
        } else {
            // A missing path key is skipped, so the result can be shorter than the stored size.
            for (int i=0; i < preferenceSize; i++) {
                String strPath = preferences.getString("edit_albums_preference_path_v2_" + i, null);
                if(strPath != null) {
                    preferenceList.add(strPath);
                }
            }
        }
        return preferenceList;
    }

    private void savePreference(Context context, List<String> list) {
        // write preferenceList to SharedPreference
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing first drops keys beyond the new size that a longer earlier list left behind.
        editor.clear();
        int i = 0;
        for(String strPath : list) {
            editor.putString("edit_albums_preference_path_v2_" + i, strPath);
            i++;
        }
        editor.putInt("edit_albums_preference_size_v2", i);

        // apply writes to disk in the background; the in-memory SharedPreferences already holds
        // the new values when it returns.
        editor.apply();
        nextDataVersion();
    }

    /**
     * Replaces the first stored occurrence of the old bucket's path with the new bucket's path,
     * writing only that one key; it does nothing if the old path is not stored.
     */
    public void updatePreference(long oldAlbumID, long newAlbumID) {
        String oldAlbumPath = LocalAlbumSet.getPathAll().getChild(oldAlbumID).toString();
        String newAlbumPath = LocalAlbumSet.getPathAll().getChild(newAlbumID).toString();
        int positionPreference = mAlbumsPreferenceList.indexOf(oldAlbumPath);
        if (positionPreference == -1) {
            return;
        }
        mAlbumsPreferenceList.set(positionPreference, newAlbumPath);
        mAlbumsSharedPreference.edit().putString(
                "edit_albums_preference_path_v2_" + positionPreference,
                newAlbumPath).apply();
        nextDataVersion();
    }

    public void addPreference(List<Path> list) {
        if(list == null || list.size() == 0) {
            return;
        }
        // New entries are appended after the current end; null paths are skipped without using up
        // an index.
        int currentPosition = mAlbumsPreferenceList.size();
        SharedPreferences.Editor editor = mAlbumsSharedPreference.edit();

        for(Path paths : list) {
            if(paths != null) {
                editor.putString("edit_albums_preference_path_v2_" + currentPosition, paths.toString());
                mAlbumsPreferenceList.add(paths.toString());
                currentPosition++;
            }
        }
        // The size key is set to the next free index. For example, 3 stored paths plus 2 new ones
        // write keys 3 and 4 and size 5.
        editor.putInt("edit_albums_preference_size_v2", currentPosition).apply();
        nextDataVersion();
    }
    public void removePreference(ArrayList<Path> list) {
        if(list == null || list.size() == 0) {
            return;
        }

        // The size before removal shows whether anything was actually removed.
        int currentPosition = mAlbumsPreferenceList.size();
        for(Path paths : list) {
            if(paths != null) {
                // Removes only the first matching string for each path.
                mAlbumsPreferenceList.remove(paths.toString());
            }
        }

        if(mAlbumsPreferenceList.size() == currentPosition) {
            return;
        }

        // Removal shifts later entries down, so every key is cleared and rewritten in the new
        // order.
        SharedPreferences.Editor editor = mAlbumsSharedPreference.edit();
        editor.clear();
        for(int i = 0; i<mAlbumsPreferenceList.size() ;i++) {
            editor.putString("edit_albums_preference_path_v2_" + i, mAlbumsPreferenceList.get(i));
        }
        editor.putInt("edit_albums_preference_size_v2", mAlbumsPreferenceList.size()).apply();
        nextDataVersion();
    }

    public boolean isInAlbumsPreference(int localAlbumID) {
        String str = LocalAlbumSet.getPathAll().getChild(localAlbumID).toString();
        return isInAlbumsPreference(str);
    }

    /**
     * The path is normalised by getValidPath first; an album with no usable path counts as absent.
     */
    public boolean isInAlbumsPreference(MediaSet album) {
        Path path = getValidPath(album);
        return path != null && isInAlbumsPreference(path.toString());
    }

    private boolean isInAlbumsPreference(String pathString) {
        return mAlbumsPreferenceList.contains(pathString);
    }

    /**
     * Returns 0 when every path is stored, 1 when none is, and -1 for a mix, for an empty or null
     * list, or for any null path.
     */
    public int isInSameAlbumsList(ArrayList<Path> pathList) {
        if(pathList == null || pathList.size() == 0) {
            return -1;
        }
        // MIN_VALUE marks that no path has been checked yet. For example, [stored, stored] gives
        // 0, while [stored, not stored] returns -1 at the second path.
        int returnValue = Integer.MIN_VALUE;
        for(Path path : pathList) {
            if(path == null) {
                return -1;
            }
            int tmp = isInAlbumsPreference(path.toString()) ? 0 : 1;
            if(returnValue == Integer.MIN_VALUE) {
                returnValue = tmp;
            } else if(returnValue != tmp) {
                return -1;
            }
        }
        return returnValue;
    }

    public List<String> getAlbumsPreferenceList() {
        return mAlbumsPreferenceList;
    }

    /**
     * Returns the index of the first album in albumList that matches pathString, or -1.
     */
    private static int findPreference(ArrayList<MediaSet> albumList, String pathString) {
        if(pathString == null) {
            return -1;
        }
        for (int i = 0; i < albumList.size(); i++) {
            MediaSet album = albumList.get(i);
            if (album == null || album.getPath() == null) {
                continue;
            }
            // Albums of type 1 match on the last path segment only; all others need the whole path
            // string to be equal.
            if(album.isAlbumType(1)) {
                Path p2 = Path.fromString(pathString);
                if(album.getPath().getSuffix().equals(p2.getSuffix())) {
                    return i;
                }
            } else if(album.getPath().toString().equals(pathString)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Camera buckets always come first; the order of the other entries differs by SKU.
     */
    private static List<String> createdFixedSystemAlbums() {
        List<String> list = new ArrayList<String>();
        if(AsusSystemProperties.isCNSku()) {
            for (int bucketId : MediaSetUtils.getAllCameraBucketId()) {
                list.add(LocalAlbumSet.getPathAll().getChild(bucketId).toString());
            }
            list.add("/local/allphotos/video");    // video
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getScreenshotBucketId()).toString());    // screen shot
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_ALL_PHOTOS));
            list.add(LocalAlbumSet.getPathMergedWeiXin().toString());      // weixin
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getQqImagesBucketId()).toString());       //QQ Images
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getMarkedRecordingBucketId()).toString()); // recorder
        } else {
            for (int bucketId : MediaSetUtils.getAllCameraBucketId()) {
                list.add(LocalAlbumSet.getPathAll().getChild(bucketId).toString());
            }
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_ALL_PHOTOS));
            list.add("/local/allphotos/video");    // video
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getScreenshotBucketId()).toString());    // screen shot
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getDownloadBucketId()).toString());     // Download
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getWhatsappBucketId()).toString());     // Whatsapp
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getFacebookMessengerBucketId()).toString()); // Messager
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getLineBucketId()).toString());          // Line
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getMarkedRecordingBucketId()).toString()); // recorder
        }
        return list;
    }

    private static List<String> createDefaultPreferenceAlbums() {
        List<String> list = new ArrayList<String>();

        if(AsusSystemProperties.isCNSku()) {
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_FACE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_SCENE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_LOCATION));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_EDITED));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PANORAMA));
            list.add("/local/trash");
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getDownloadBucketId()).toString());     // Download
            list.add(LocalAlbumSet.getPathAll().getChild(MediaSetUtils.getScreenRecorderBucketId()).toString()); // screen recorder
        } else {
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_FACE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_SCENE));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_LOCATION));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_EDITED));
            list.add(FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PANORAMA));
            list.add("/local/trash");
        }
        return list;
    }

    /**
     * Position of the bucket in the fixed system list, or -1 when it is not a system album.
     */
    public static int indexOfSystemAlbum(int localAlbumId) {
        String str = LocalAlbumSet.getPathAll().getChild(localAlbumId).toString();
        return getFixedSystemAlbums().indexOf(str);
    }

    public static boolean isInAlbumsSystem(int localAlbumID) {
        String str = LocalAlbumSet.getPathAll().getChild(localAlbumID).toString();
        return isInAlbumsSystem(str);
    }

    public static boolean isInAlbumsSystem(MediaSet album) {
        Path path = getValidPath(album);
        return path != null && isInAlbumsSystem(path.toString());
    }

    private static boolean isInAlbumsSystem(String pathString) {
        return getFixedSystemAlbums().contains(pathString);
    }

    public static boolean isInAlbumsDefaultPreference(MediaSet album) {
        Path path = getValidPath(album);
        return path != null && isInAlbumsDefaultPreference(path.toString());
    }

    private static boolean isInAlbumsDefaultPreference(String pathString) {
        return getDefaultPreferenceAlbums().contains(pathString);
    }

    /**
     * Moves the first album that matches each system path out of the caller's list and into the
     * result, in system-list order; the input list is left holding only the albums that did not
     * match.
     */
    public static ArrayList<MediaSet> extractAndOrderSystem(ArrayList<MediaSet> list) {
        ArrayList<MediaSet> systemList = new ArrayList<MediaSet>();

        for (String strPath : getFixedSystemAlbums()) {
            int position = findPreference(list, strPath);
            if(position != -1) {
                systemList.add(list.remove(position));
            }
        }
        return systemList;
    }

    /**
     * Rebuilds only a list that already exists; a list never built stays null until
     * getFixedSystemAlbums builds it on first read.
     */
    public static void updateFixedSystemAlbums() {
        if(mAlbumsSystemList != null) {
            mAlbumsSystemList = createdFixedSystemAlbums();
        }
    }

    /**
     * Returns the shared cached list itself, not a copy.
     */
    public static List<String> getFixedSystemAlbums() {
        if(mAlbumsSystemList == null) {
            mAlbumsSystemList = createdFixedSystemAlbums();
        }
        return mAlbumsSystemList;
    }

    public static List<String> getDefaultPreferenceAlbums() {
        if(mAlbumsDefaultPreferenceList == null) {
            mAlbumsDefaultPreferenceList = createDefaultPreferenceAlbums();
        }
        return mAlbumsDefaultPreferenceList;
    }

    /**
     * Albums of both type 1 and type 33554432 are mapped to the getPathAll() child named by their
     * path suffix; any other album keeps its own path, which may be null.
     */
    private static Path getValidPath(MediaSet album) {
        if(album == null) {
            return null;
        }
        Path path = album.getPath();
        if(album.isAlbumType(1)
                && album.isAlbumType(33554432)) {
            String bucketId = path == null ? null : path.getSuffix();
            if(bucketId != null) {
                return LocalAlbumSet.getPathAll().getChild(bucketId);
            }
        }
        return path;
    }

    /**
     * Replaces the whole stored list with the checked rows that come before the first header, in
     * list order. For example, [a checked, b unchecked, c checked, header, ...] stores path_0 = a,
     * path_1 = c, size 2. This changes no instance's in-memory list; only the version counter
     * moves.
     */
    public static void savePreferenceFromEditAlbums(Context context, List<EditAlbumsAdapter.AlbumsItem> albumsList) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        int i = 0;
        for( EditAlbumsAdapter.AlbumsItem item : albumsList) {
            if(item.itemType == EditAlbumsAdapter.AlbumsItem.ITEM_TYPE_HEADER) {
                break;
            }
            if(item.albumChecked) {
                editor.putString("edit_albums_preference_path_v2_" + i, item.albumPath);
                i++;
            }
        }
        editor.putInt("edit_albums_preference_size_v2", i);
        editor.apply();
        nextDataVersion();
    }


    public static int getDataVersion() {
        return sVersion;
    }

    /**
     * Pre-increment, so the first write after start-up gives version 1.
     */
    private static int nextDataVersion() {
        return ++sVersion;
    }

}
