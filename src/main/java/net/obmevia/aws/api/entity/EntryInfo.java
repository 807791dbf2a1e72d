/*
 * Holds one file or folder entry of a search answer in settable fields. The nested KIND enum turns
 * the server's kind number into FOLDER or FILE. Fields not set keep Java defaults: the strings,
 * kind and attribute are null, size is 0 and both flags are false.
 */
package net.obmevia.aws.api.entity;

/**
 * One file or folder of a search answer.
 */
public class EntryInfo {

    /** What an entry is; the server numbers them. */
    public static enum KIND {
        /**
         * These numbers must match the server's: getKind maps 1 to FOLDER and 2 to FILE, and
         * getInt gives the same numbers back.
         */
        FOLDER(1), FILE(2);

        private final int value;

        KIND(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }

        /** null for a number the server has no kind for */
        public static KIND getKind(int value) {
            // Checks the constants in declaration order until one carries the number. Example:
            // getKind(2) fails on FOLDER and returns FILE on the second pass.
            for (KIND kind : values()) {
                if (kind.value == value) {
                    return kind;
                }
            }
            // Reached for any number without a constant, such as 0 or 3, so callers must handle a
            // null kind.
            return null;
        }
    }

    private String id;
    private String rawentryname;
    private String parent;
    private long size;
    /**
     * Null both before setKind is called and when it is set from getKind with a number it doesn't
     * know.
     */
    private KIND kind;
    private Attribute attribute;
    private String time;
    private boolean ispublic;
    private boolean isorigdeleted;
    private String marks;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRawentryname() {
        return rawentryname;
    }

    public void setRawentryname(String rawentryname) {
        this.rawentryname = rawentryname;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public KIND getKind() {
        return kind;
    }

    public void setKind(KIND kind) {
        this.kind = kind;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getIspublic() {
        return ispublic;
    }

    public void setIspublic(boolean ispublic) {
        this.ispublic = ispublic;
    }

    public boolean getIsorigdeleted() {
        return isorigdeleted;
    }

    public void setIsorigdeleted(boolean isorigdeleted) {
        this.isorigdeleted = isorigdeleted;
    }

    public String getMarks() {
        return marks;
    }

    public void setMarks(String marks) {
        this.marks = marks;
    }
}
