/*
 * A mutable record for one media item, holding text fields, three long values (duration, bitrate,
 * size) and a seekable flag, which can be passed through an Android Parcel. A new item starts with
 * empty strings, zeros and seekable set to true. Setters fill it in, but only some fields have
 * getters. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order,
 * because a Parcel holds values by position, not by name.
 */
package com.teltario.DLNA.DMC.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class DataItem implements Parcelable{

    private String id;
    private String title;
    private String album;
    private String artist;
    private String genre;
    private String itemclassname;
    private String uri;
    private String thumbnailuri;
    private String lastmodifydate;
    private String resolution;
    private long   duration;
    private long   bitrate;
    private long   size;
    private boolean seekable;

    /**
     * Fields start as empty strings rather than null, so the getters return "" for an item that
     * was never filled in. The setters do no null check, so a field set to null stays null and is
     * written to the Parcel as null.
     */
    public DataItem(){
        this.id = "";
        this.title  = "";
        this.album  = "";
        this.artist = "";
        this.genre  = "";
        this.itemclassname = "";
        this.uri    = "";
        this.thumbnailuri = "";
        this.lastmodifydate = "";
        this.resolution = "";
        this.duration = 0;
        this.bitrate  = 0;
        this.size     = 0;
        // Items are seekable unless a caller clears the flag.
        this.seekable = true;
    }
    public void setId(String str) {
        this.id = str;
    }
    public void setTitle(String str) {
        this.title = str;
    }

    public void setAlbum(String str) { this.album = str; }
    public void setArtist(String str) { this.artist = str; }
    public void setGenre(String str) { this.genre = str; }
    public void setItemclassname(String str) {
        this.itemclassname = str;
    }
    public void setUri(String str) {
        this.uri = str;
    }
    public void setThumbnailuri(String str) {
        this.thumbnailuri = str;
    }
    public void setLastmodifydate(String str) {
        this.lastmodifydate = str;
    }
    public void setResolution(String str) {
        this.resolution = str;
    }
    public void setDuration(long val) {
        this.duration = val;
    }
    public void setBitrate(long val) {
        this.bitrate = val;
    }
    public void setSize(long val) {
        this.size = val;
    }

    public void setSeekable(boolean val) {
        this.seekable = val;
    }

    public String getTitle(){
        return this.title;
    }

    public String getUri() {
        return uri;
    }

    public String getThumbnailuri() {
        return thumbnailuri;
    }

    public String getLastmodifydate() {
        return lastmodifydate;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns 0 because only strings and primitives are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ten strings, then three longs, then one int. createFromParcel reads in this exact
        // order, so swapping any two writes would put values in the wrong fields on the reading
        // side.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(genre);
        dest.writeString(itemclassname);
        dest.writeString(uri);
        dest.writeString(thumbnailuri);
        dest.writeString(lastmodifydate);
        dest.writeString(resolution);
        dest.writeLong(duration);
        dest.writeLong(bitrate);
        dest.writeLong(size);
        // The boolean is written as an int: 1 for true and 0 for false.
        dest.writeInt(seekable==true?1:0);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild DataItem objects from a
     * Parcel.
     */
    public static final Creator<DataItem> CREATOR = new Creator<DataItem>() {
        @Override
        public DataItem createFromParcel(Parcel source) {
            // Starts from the default constructor, then overwrites every field with the value read
            // from the Parcel, so none of the defaults survive.
            DataItem mediaitem = new DataItem();
            mediaitem.setId(source.readString());
            mediaitem.setTitle(source.readString());
            mediaitem.setAlbum(source.readString());
            mediaitem.setArtist(source.readString());
            mediaitem.setGenre(source.readString());
            mediaitem.setItemclassname(source.readString());
            mediaitem.setUri(source.readString());
            mediaitem.setThumbnailuri(source.readString());
            mediaitem.setLastmodifydate(source.readString());
            mediaitem.setResolution(source.readString());
            mediaitem.setDuration(source.readLong());
            mediaitem.setBitrate(source.readLong());
            mediaitem.setSize(source.readLong());
            // Only the value 1 gives true. Any other int, including 0, gives false.
            mediaitem.setSeekable(1 == source.readInt() ? true : false);
            return mediaitem;
        }

        @Override
        public DataItem[] newArray(int size) {
            // Returns an array of the requested length whose elements are all null.
            return new DataItem[size];
        }
    };
}
