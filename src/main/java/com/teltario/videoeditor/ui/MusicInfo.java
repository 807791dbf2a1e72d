/*
 * Holds a track's display name and file path as public fields.
 */
package com.teltario.videoeditor.ui;

public class MusicInfo {
    public String mDisplayname;
    public String mFilepath;
    public MusicInfo(String displayname, String filepath){
        mDisplayname = displayname;
        mFilepath = filepath;
    }
}
