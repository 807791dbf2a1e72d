package com.teltario.gallery.data;

import java.util.Comparator;

/**
 * Orders media items the way the media store's ORDER BY of a sort type does
 * (EPhotoUtils.getItemOrderClause): 20 by name descending, 29 by name ascending, 22 oldest
 * first, 26 grouped by sender (newest first within a sender), any other newest first.
 */
public class MediaItemComparator implements Comparator<MediaItem> {
    private final int mSortType;

    public MediaItemComparator(int sortType) {
        mSortType = sortType;
    }

    @Override
    public int compare(MediaItem a, MediaItem b) {
        switch (mSortType) {
            case 20:
                return compareNames(b, a);
            case 29:
                return compareNames(a, b);
            case 22:
                return Long.compare(a.getDateInMs(), b.getDateInMs());
            case 26: {
                int bySender = Long.compare(a.getSenderId(), b.getSenderId());
                return bySender != 0 ? bySender : Long.compare(b.getDateInMs(), a.getDateInMs());
            }
            default:
                return Long.compare(b.getDateInMs(), a.getDateInMs());
        }
    }

    private static int compareNames(MediaItem a, MediaItem b) {
        String x = a.getName() == null ? "" : a.getName();
        String y = b.getName() == null ? "" : b.getName();
        return x.compareToIgnoreCase(y);
    }
}
