/*
 * Loads the editor's music choices and publishes them as LiveData: a "none" entry first, then at
 * most one user-picked track from the app's usermusic folder, then the fixed preloaded tracks.
 * Loading and caching each run on a new background thread and publish with postValue. Caching a
 * pick wipes the folder before copying, so the folder holds only the latest pick. loadData(true)
 * and cacheSelectedMusic reuse the preload list from an earlier loadData(false), so a full load
 * must come first. getDisplayName maps a preloaded path back to its display name.
 */
package com.teltario.videoeditor.ui;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;

public class MusicViewModel extends AndroidViewModel {
    /**
     * The combined list that getData exposes to observers.
     */
    private final MutableLiveData<ArrayList<MusicInfo>> mItems = new MutableLiveData<ArrayList<MusicInfo>>();
    /**
     * Read with getValue from worker threads; it returns the posted list only after the main
     * thread has applied it.
     */
    private final MutableLiveData<ArrayList<MusicInfo>> mPreloadMusic =  new MutableLiveData<ArrayList<MusicInfo>>();
    private final MutableLiveData<ArrayList<MusicInfo>> mUserMusic =  new MutableLiveData<ArrayList<MusicInfo>>();
    /**
     * Parallel to MUSIC_FILE_NAME: index i in one array matches index i in the other. Loops run
     * over this array's length, so both arrays must be the same length.
     */
    private static final String[] MUSIC_DISPLAY_NAME= {"Ambient Pop Business","Children's","Fun in The Sun","Great Wall Cinematic Build",
            "Sad Piano","Sport Fun Indie Rock","Stylish Fashion Rock","Sunny Morning","Vlog Happy Hiphop","Wild Chive"};
    private static final String[] MUSIC_FILE_NAME= {"1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3", "6.mp3", "7.mp3", "8.mp3", "9.mp3", "10.mp3"};
    private String mUserMusicCacheFolder;
    private final Context mContext;
    /**
     * Maps a bare file name such as "1.mp3" to its display name; getName leaves a bare name
     * unchanged.
     */
    private static ArrayMap<String,String> mPathNameMapping = new ArrayMap<String,String>();

    static {      
        for(int i = 0;i < MUSIC_DISPLAY_NAME.length;i++) {
            mPathNameMapping.put(new File(MUSIC_FILE_NAME[i]).getName(),MUSIC_DISPLAY_NAME[i]);
        }
    }

    public MusicViewModel(Application app) {
        super(app);
        mContext = app.getApplicationContext();
        // The trailing slash lets file names be appended directly.
        mUserMusicCacheFolder = mContext.getFilesDir().getAbsolutePath()+"/usermusic/";
    }

    private ArrayList<MusicInfo> loadPreloadContent() {
        ArrayList<MusicInfo> content = new ArrayList<MusicInfo>();

        for(int i = 0; i < MUSIC_DISPLAY_NAME.length; i++) {
            content.add(new MusicInfo(MUSIC_DISPLAY_NAME[i], "/system/etc/videoeditor7/music/" + MUSIC_FILE_NAME[i]));
        }

        
        return content;
    }

    private ArrayList<MusicInfo> loadUserContent() {
        // list() returns null when the folder does not exist. Only the first entry is used, and
        // its file name serves as the display name.
        String[] list = new File(mUserMusicCacheFolder).list();
        ArrayList<MusicInfo> userSelectedMusic = new ArrayList<MusicInfo>();
        if (list != null && list.length > 0) {
            userSelectedMusic.add(new MusicInfo(list[0],mUserMusicCacheFolder+list[0]));
        }
        return userSelectedMusic;
    }

    public LiveData<ArrayList<MusicInfo>> getData() {
        return mItems;
    }
    public void loadData(boolean bUserOnly) {
        new Thread(new Runnable() {
            public void run() {
                if (bUserOnly) {
                    ArrayList<MusicInfo> userMusic = loadUserContent();
                    mUserMusic.postValue(userMusic); // cache user only music

                    ArrayList<MusicInfo> data = new ArrayList<MusicInfo>();
                    data.addAll(userMusic); // User selected music
                    // addAll throws NullPointerException if no preload list has been applied yet.
                    data.addAll(mPreloadMusic.getValue()); // Preload music
                    // Inserted at index 0 after the other entries, so "none", with an empty path,
                    // always comes first.
                    data.add(0, new MusicInfo(getApplication().getApplicationContext().getString(R.string.none), "")); // None

                    mItems.postValue(data);
                } else {
                    ArrayList<MusicInfo> preloadMusic = loadPreloadContent();
                    mPreloadMusic.postValue(preloadMusic); // cache preload music

                    ArrayList<MusicInfo> userMusic = loadUserContent();
                    mUserMusic.postValue(userMusic); // cache user only music

                    ArrayList<MusicInfo> data = new ArrayList<MusicInfo>();
                    data.addAll(userMusic); // User selected music
                    data.addAll(preloadMusic); // Preload music
                    data.add(0, new MusicInfo(getApplication().getApplicationContext().getString(R.string.none), "")); // None

                    mItems.postValue(data);
                }
            }
        }, "thread-loading-music").start();
    }

    public void cacheSelectedMusic(Uri uri) {
        new Thread(new Runnable() {
            public void run() {
                Cursor cursor = null;
                try {
                    // The null projection returns all columns; only the first row's DISPLAY_NAME
                    // is read. A null cursor makes moveToNext throw, which the catch below logs.
                    cursor = mContext.getContentResolver().query(uri, null, null, null);
                    if (cursor.moveToNext()) {
                        // keep only the last path segment so the name cannot leave the cache folder
                        String filename = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))).getName();
                        InputStream source = mContext.getContentResolver().openInputStream(uri);
                        // The list is republished only when the copy succeeds.
                        if (cacheSelectedMusic(source,filename)) {
                            ArrayList<MusicInfo> userMusic = loadUserContent();
                            mUserMusic.postValue(userMusic); // cache user only music

                            ArrayList<MusicInfo> data = new ArrayList<MusicInfo>();
                            data.addAll(userMusic); // User selected music
                            data.addAll(mPreloadMusic.getValue()); // Preload music
                            data.add(0, new MusicInfo(getApplication().getApplicationContext().getString(R.string.none), "")); // None

                            mItems.postValue(data);
                        }
                    }
                } catch (Throwable th) {
                    Log.d("MusicViewModel","can't get audio from content picker");
                } finally {
                    Utils.closeSilently(cursor);
                }
            }
        }).start();
    }

    private boolean cacheSelectedMusic(InputStream source, String filename) {
        boolean succeeded = false;
        File target = new File(mUserMusicCacheFolder+filename);
        BufferedOutputStream bos = null;

        try {
            File file = new File(mUserMusicCacheFolder);
            // Deletes the folder and everything in it, then recreates it, so the new file becomes
            // the only user track.
            deleteFile(file);
            file.mkdirs();
            BufferedInputStream bis = new BufferedInputStream(source);
            bos = new BufferedOutputStream(new FileOutputStream(target));

            int bufferSize = 65536;
            byte[] buffer = new byte[bufferSize];
            // succeeded becomes true after the first read and stays true unless free space runs
            // out.
            int size = bis.read(buffer, 0, bufferSize);
            succeeded = true;
            while (size != -1) {
                bos.write(buffer, 0, size);
                size = bis.read(buffer, 0, bufferSize);
                // Compares the chunk just read with the free space on the target's volume before
                // writing it. Example: a 65536-byte chunk with 40000 bytes usable stops the copy
                // as a failure.
                if (size > target.getUsableSpace()) {
                    //Not enough space
                    succeeded = false;
                    break;
                }
            }
            bos.flush();
            bis.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes both streams whatever path was taken, and ignores any close errors.
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ignored) {
            }
        }

        if (!succeeded) {
            // Removes the partly written file when the copy stopped for lack of space.
            target.delete();
        }

        return succeeded;
    }


    private void deleteFile(File file) {
        if (file != null) {
            deleteFile(file.toPath());
        }
    }

    private void deleteFile(Path dir) {
        try {
            if (Files.exists(dir)) {
                // walk lists a directory before its contents. Reverse order puts the contents
                // first, for example usermusic/a.mp3 before usermusic, so each directory is empty
                // when it is deleted.
                Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getDisplayName(String audioPath) {
        String ret = "";
        try {
            // Preloaded paths are looked up by file name, and names missing from the map give
            // null. Other paths, and any exception, fall back to the file name.
            if (audioPath.startsWith("/system/etc/videoeditor7/music/")) {
                ret = mPathNameMapping.get(new File(audioPath).getName());
            } else {
                ret = new File(audioPath).getName();
            }
        } catch (Exception e) {
            ret = new File(audioPath).getName();
        }
        return ret;
    }
}
