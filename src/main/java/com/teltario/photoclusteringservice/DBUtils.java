package com.teltario.photoclusteringservice;

/**
 * Sort orders of the MediaStore queries.
 */
public class DBUtils {

    /**
     * By capture time (falling back to the modified time, in ms), newest first when descending.
     */
    public static String chronologicalSortOrder(boolean descending) {
        String order = descending ? " DESC" : " ASC";
        return "CASE WHEN datetaken > 0 THEN datetaken ELSE date_modified * 1000 END" + order
                + ", _id" + order;
    }
}
