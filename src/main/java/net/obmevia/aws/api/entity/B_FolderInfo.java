package net.obmevia.aws.api.entity;

/**
 * A folder of a folder listing.
 */
public class B_FolderInfo {
    private String id;
    private String display;
    private String createdtime;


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
}
