/*
 * Remembers, per folder path, a data version and a boolean result in three parallel lists;
 * setDataVerion adds a path or overwrites its entries, and the getters find the path's index by
 * linear search.
 */
package com.teltario.gallery.util;

import android.util.Log;

import java.util.ArrayList;

/**
* The set and get DataVersion of local folder.
* Use for microMovie
*/
public class AlbumDataVersion{

    /**
     * Index i in all three lists belongs to the same path, so the lists always grow together.
     */
    private ArrayList<String> mPath = new ArrayList<String>();
    private ArrayList<Long> mDataVersion = new ArrayList<Long>();
    private ArrayList<Boolean> mDoMicroMovie = new ArrayList<Boolean>();

    public void setDataVerion(String path, long dataversion, boolean domicromovie){
		Log.e("AlbumDataVersion", "path:"+path+", dataversion:"+dataversion+", domicromovie:"+domicromovie);
        int index = mPath.indexOf(path);
        if (index != -1) {
            mDataVersion.set(index, dataversion);
            mDoMicroMovie.set(index, domicromovie);
        }else{
            mPath.add(path);
            mDataVersion.add(dataversion);
            mDoMicroMovie.add(domicromovie);
        }
    }

    public long getDataVersion(String path){
        int index = mPath.indexOf(path);
        if(index > -1){
        	return mDataVersion.get(index);
        }
        return -1;
    }

    public boolean hasCheck(String path){
        return (mPath.indexOf(path) > -1);
    }
	
    /**
     * Call only after hasCheck is true for the path, since an unknown path gives index -1 here.
     */
    public boolean getResult(String path){
        int index = mPath.indexOf(path);
        return mDoMicroMovie.get(index);
    }
}
