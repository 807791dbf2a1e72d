/*
 * Holds an entry's creation, last-write and last-access times as the server's text and writes them
 * back as request elements.
 */
package net.obmevia.aws.api.entity;

/**
 * The times of an entry, as the server writes them.
 */
public class Attribute {
    private String creationtime;
    private String lastwritetime;
    private String lastaccesstime;

    /** The times as the elements of a request's attribute. */
    public String toXml() {
        // Emits creation, then last-access, then last-write, which differs from the field order.
        // An unset field appears as the text null, and values go in unescaped, so they must
        // already be valid element text.
        return "<creationtime>" + creationtime + "</creationtime><lastaccesstime>" + lastaccesstime
                + "</lastaccesstime><lastwritetime>" + lastwritetime + "</lastwritetime>";
    }

    public String getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(String creationtime) {
        this.creationtime = creationtime;
    }

    public String getLastwritetime() {
        return lastwritetime;
    }

    public void setLastwritetime(String lastwritetime) {
        this.lastwritetime = lastwritetime;
    }

    public String getLastaccesstime() {
        return lastaccesstime;
    }

    public void setLastaccesstime(String lastaccesstime) {
        this.lastaccesstime = lastaccesstime;
    }
}
