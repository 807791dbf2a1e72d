/*
 * Holds one album's display and hide state as a mutable record: ids, cover path and whether the
 * cover is a video, titles, image count, date, a hidden flag and a list of hide-list paths.
 * Setters store values without validation. Only the two hide-list path methods are synchronized,
 * so paths can be added and read from different threads under this object's lock.
 */
package com.teltario.gallery.showhidealbum;

import java.util.ArrayList;

public class ShowHideItem {

    private String mVolumeId = null;

    private String mAlbumId = null;
    
    private String mParentId = null;
    
    private String mCoverPath = null;
    
    private String mAlbumTitle = null;
    
    private String mAlbumPathTitle = null;
    
    private long mDate = 0;
    
    private boolean mIsCoverVideo = false;
    
    private int mImageCount = 0;
    
    private boolean mIsHide = false;
    
    /**
     * Insertion-ordered and kept free of duplicates by setHideListPath; getHideListPaths returns
     * it in the same order.
     */
    private ArrayList<String> mHideListPaths = new ArrayList<String>();
    
    private ArrayList<String> mChildIdList = new ArrayList<String>();
    
    public void setVolumeId(String volumeId) {
        this.mVolumeId = volumeId;
    }

    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    public void setCoverPath(String Path) {
        this.mCoverPath = Path;
    }
    
    public void setIsCoverVideo(boolean video) {
        this.mIsCoverVideo = video;
    }
    
    public void setAlbumTitle(String albumTitle) {
        this.mAlbumTitle = albumTitle;
    }

    public void setAlbumPathTitle(String albumPathTitle) {
        this.mAlbumPathTitle = albumPathTitle;
    }

    
    public void setImageCount(int count) {
        this.mImageCount = count;
    }

    public void setIsHide(boolean isHide) {
        this.mIsHide = isHide;
    }
    
    public void setDate(long date) {
        this.mDate = date;
    }
    
    /**
     * Check and add run under one lock, so two threads cannot both add the same path; adding "a",
     * "b", "a" leaves ["a", "b"], and a null path can be stored once.
     */
    public synchronized void setHideListPath(String path) {
        if (!mHideListPaths.contains(path)) {
            mHideListPaths.add(path);
        }
    }
    
    public String getVolumeId() {
        return mVolumeId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }
    
    public String getCoverPath() {
        return mCoverPath;
    }
    
    public boolean getIsCoverVideo() {
        return mIsCoverVideo;
    }

    
    public String getAlbumTitle() {
        return mAlbumTitle;
    }
    
    public String getAlbumPathTitle() {
        return mAlbumPathTitle;
    }

    public int getImageCount() {
        return mImageCount;
    }
    
    public boolean getIsHide() {
        return mIsHide;
    }
    
    /**
     * Copies into a new array sized to the current list, so callers get a snapshot; an empty list
     * gives a zero-length array, never null.
     */
    public synchronized String[] getHideListPaths() {
        String[] hideListPaths = new String[mHideListPaths.size()];
        for(int i = 0 ; i < hideListPaths.length ; i++){
            hideListPaths[i] = mHideListPaths.get(i);
        }
        return hideListPaths;
    }
    
   
    

}
