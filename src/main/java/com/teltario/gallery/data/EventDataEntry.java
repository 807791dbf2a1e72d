package com.teltario.gallery.data;

import com.teltario.gallery.data.BucketHelper.BucketEntry;

/**
 * The rows of the moment (event) albums: a photo event of the camera folder, read from the photo
 * event provider or the PKG graph (EventViewUtils.loadBucketEntriesFromPKG), and a calendar event
 * that a moment may be linked to (EventViewUtils.getCalendarEventbyName).
 */
public class EventDataEntry {

    public static class EventCameraBucketEntry extends BucketEntry {
        public long dateTakenStart;
        public long dateTakenEnd;
        public String photoEventUri;

        public EventCameraBucketEntry(int id, String name, long dateTakenStart,
                long dateTakenEnd, double latitude, double longitude, String photoEventUri) {
            super(id, name);
            this.dateTakenStart = dateTakenStart;
            this.dateTakenEnd = dateTakenEnd;
            this.dateTakenMs = dateTakenStart;
            this.latitude = latitude;
            this.longitude = longitude;
            this.photoEventUri = photoEventUri;
        }

        // One entry a photo event: all of them share the camera's bucket id.
        @Override
        public int hashCode() {
            return photoEventUri == null ? bucketId : photoEventUri.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof EventCameraBucketEntry)) return false;
            EventCameraBucketEntry entry = (EventCameraBucketEntry) object;
            return photoEventUri == null ? entry.photoEventUri == null
                    : photoEventUri.equals(entry.photoEventUri);
        }
    }

    public static class CalendarEventEntry {
        public int eventId;
        public String title;

        public CalendarEventEntry(int eventId, String title) {
            this.eventId = eventId;
            this.title = title;
        }
    }
}
