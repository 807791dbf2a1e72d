/*
 * Holds one file entry of a folder listing in plain fields filled through setters: its id, its
 * name as the listing gives it, its creation time as text, and its size. Nothing is checked, so
 * any string not set stays null and size stays 0.
 */
package net.obmevia.aws.api.entity;

/**
 * A file of a folder listing.
 */
public class B_FileInfo {
    private String id;
    private String display;
    private String createdtime;
    private long size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** the name, as the listing gives it */
    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getCreatedtime() {
        return createdtime;
    }

    public void setCreatedtime(String createdtime) {
        this.createdtime = createdtime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }}
