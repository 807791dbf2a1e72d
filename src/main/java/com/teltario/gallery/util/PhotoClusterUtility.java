/*
 * Keeps photo events as rows of a clustering-service content provider, with path, state and
 * calEvent columns and content URIs ending in a row id. Writes are ContentResolver updates, either
 * to one photo event URI or to rows matched by path. The state is stored as the ordinal of
 * EVENT_STATE. A stored calendar link counts only after the Android Calendar provider confirms
 * that the event exists and is not flagged deleted.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoClusterUtility {

    /**
     * Default photo-event table URI. AZS_CONTENT_URI points at the same path under a second
     * authority, and callers choose between them through the queryUri parameters.
     */
    public final static Uri CONTENT_URI = Uri
            .parse("content://com.teltario.photoclusteringservice.contentprovider/photoevents");
    public final static Uri AZS_CONTENT_URI = Uri
            .parse("content://com.teltario.photoclusteringservice.contentprovider.azs/photoevents");
    /**
     * Taken from the provider class itself, so it always matches the URI that provider declares.
     */
    public final static Uri AZS_CONTENT_URI_FOR_GALLERY =
            com.teltario.photoclusteringservice.PhotoEventContentProvider.photoEventsUri;

    /**
     * Stored by ordinal, so VIRTUAL is 0, CONCRETE is 1 and LEGACY is 2. Reordering or inserting
     * constants changes what existing rows mean.
     */
    enum EVENT_STATE {VIRTUAL, CONCRETE, LEGACY}

    /**
     * Does nothing unless both the URI and the path are non-null. Any row under queryUri that
     * already owns the folder is first reset to LEGACY with its path and calendar link cleared.
     * Then the target row takes the path.
     */
    public static void onFolderCreatedForPhotoEvent(Context ctx, String photoEventUri, String folderPath, Uri queryUri) {
        if ((photoEventUri != null) && (folderPath != null)) {


            // The purge runs before the assignment because it matches on path, and running it
            // after would also reset the row that was just given this folder.
            ContentValues purge = new ContentValues();
            purge.put("state", EVENT_STATE.LEGACY.ordinal());
            purge.put("path", "");
            purge.put("calEvent", "");
            ctx.getContentResolver().update(queryUri, purge, "path = ?", new String[]{folderPath});

            ContentValues cv = new ContentValues();
            cv.put("path", folderPath);
            cv.put("state", EVENT_STATE.CONCRETE.ordinal());
            ctx.getContentResolver().update(Uri.parse(photoEventUri), cv, null, null);
        }
    }

    public static void setupCalPhotoEventLink(Context ctx, String photoEventUri, String calEventUri) {
        if ((photoEventUri != null) && (calEventUri != null)) {
            ContentValues cv = new ContentValues();
            cv.put("calEvent", calEventUri);
            ctx.getContentResolver().update(Uri.parse(photoEventUri), cv, null, null);
        }
    }


    /**
     * Returns queryUri with the matching row's _id appended; for example, _id 7 gives
     * .../photoevents/7. If the path is null or no row matches, it returns null, and only the
     * first match is used.
     */
    public static String findPhotoEventURIFromPath(Context ctx, String path, Uri queryUri) {
        String uri = null;
        if (path != null) {
            Cursor cur = ctx.getContentResolver().query(queryUri,
                    new String[]{"_id"},
                    "path=?", new String[]{path}, null);
            if (cur != null) {
                try {
                    if (cur.moveToNext()) {
                        uri = ContentUris.withAppendedId(queryUri, cur.getLong(0)).toString();
                    }
                } finally {
                    cur.close();
                }
            }
        }

        return uri;
    }

    public static void removeCalendarEventLinkForPhotoEvent(Context ctx, String photoEventUri) {
        if (photoEventUri != null) {
            ContentValues cv = new ContentValues();
            Log.e("PhotoClusterUtility", ".................................removeCalendarEventLinkForPhotoEvent");
            // The link is cleared by writing an empty string rather than null, which the empty
            // checks in the readers of this class expect.
            cv.put("calEvent", "");
            ctx.getContentResolver().update(Uri.parse(photoEventUri), cv, null, null);
        }
    }

    /**
     * Column 0 is _id and column 1 is calEvent. The photoEvent value is built from queryUri and
     * that _id. isConnected becomes true only for a non-null, non-empty link whose calendar event
     * still exists. A JSONException is printed, and the partly filled object is returned.
     */
    public static JSONObject findBucketConnection(Context context, String bucketId, Uri queryUri) {
        Log.e("PhotoClusterUtility","queryUri ######:"+queryUri);
        JSONObject bucketConnection = new JSONObject();
        Cursor cur = null;
        try {
            bucketConnection.put("isConnected", false);
            bucketConnection.put("photoEvent", "");
            bucketConnection.put("calEvent", "");

            cur = context.getContentResolver().query(
                    queryUri,
                    new String[]{"_id", "calEvent", "path"},
                    "path=?",
                    new String[]{bucketId}, null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    // bucket connected with a photoevent
                    bucketConnection.put("photoEvent", ContentUris.withAppendedId(queryUri, cur.getLong(0)));
                    // A null link is skipped, so the calEvent key keeps its empty default.
                    String linkedEventUri = cur.getString(1);
                    if (linkedEventUri != null) {
                        // bucket connected with a photoevent, and the photoevent has linked with a calendar event
                        if (!linkedEventUri.isEmpty()) {
                            boolean isCalExist = isCanlendarEventExist(context.getContentResolver(), linkedEventUri);
                            if (isCalExist) {
                                // bucket connected with a photoevent, and the photoevent has linked with a valid calendar event
                                bucketConnection.put("calEvent", linkedEventUri);
                                bucketConnection.put("isConnected", true);
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return bucketConnection;
    }

    /**
     * Unlink photoevent from its folder and calendar event and mark it as legacy
     *
     * @param photoEventUri uri to photoevent
     */
    public static void deletePhototEvent(Context ctx, String photoEventUri) {
        // All three columns are cleared in a single update on the photo event URI, and the state
        // becomes ordinal 2.
        if (photoEventUri != null) {
            ContentValues cv = new ContentValues();
            cv.put("calEvent", "");
            cv.put("path", "");
            cv.put("state", EVENT_STATE.LEGACY.ordinal());
            ctx.getContentResolver().update(Uri.parse(photoEventUri), cv, null, null);
        }
    }

    /**
     * Find link calendar event for photoevent
     *
     * @return linked calendar event uri with photoevent or empty string
     */
    public static String findLinkedCalendarEvent(Context ctx, String photoEventUri) {
        String calEventUri = "";
        // Queries the photo event's own URI and reads only the calEvent column of the first row.
        Cursor cur = ctx.getContentResolver().query(Uri.parse(photoEventUri), new String[]{"calEvent"}, null, null, null);
        if (cur != null) {
            try {
                if (cur.moveToNext()) {
                    calEventUri = cur.getString(0);
                    // A null column value is normalized to the empty string, so callers get "" for
                    // both missing and stale links.
                    if (calEventUri == null) {
                        calEventUri = "";
                    }
                    if (calEventUri != null) {
                        if (!calEventUri.isEmpty()) {
                            boolean isCalExist = isCanlendarEventExist(ctx.getContentResolver(), calEventUri);
                            if (!isCalExist) {
                                calEventUri = "";
                            }
                        }
                    }

                }
            } finally {
                cur.close();
            }
        }

        return calEventUri;
    }


    /**
     * Query calendar provider to find out whether a calendar event is exist or not.
     *
     * @param calEventUri the uri of the calendar event, eg. content://com.android.calendar/events/52
     * @return whether the calendar is exist or not.
     */
    public static boolean isCanlendarEventExist(ContentResolver resolver, String calEventUri) {
        Cursor eventCur = null;
        try {
            String[] calEventParams = new String[]{CalendarContract.Events._ID, CalendarContract.Events.DELETED};
            String eventId = Uri.parse(calEventUri).getLastPathSegment();
            if (eventId == null) {
                return false;
            }
            // Rows flagged DELETED are excluded, so an event that is marked deleted but still
            // stored counts as missing.
            String selection = CalendarContract.Events._ID + " = ? AND " +
                    CalendarContract.Events.DELETED + " =  0 ";

            eventCur = resolver.query(CalendarContract.Events.CONTENT_URI, calEventParams, selection, new String[]{eventId}, null);
            if (eventCur == null) {
                return false;
            }
            if (!eventCur.moveToNext()) {
                return false;
            }
        } finally {
            if (eventCur != null) {
                eventCur.close();
            }
        }

        return true;
    }

    public static List<Long> getLinkedCalEventIds(Context context, String authority) {
        Uri calendarEventLinkUri = Uri.parse("content://" + authority + "/photoEventLink");
        // Reads the photoEventLink path under the given authority. The IFNULL selection drops rows
        // whose calEvent is null or empty, so cleared links are not parsed.
        Cursor cur = context.getContentResolver().query(
                calendarEventLinkUri, new String[]{"calEvent"},
                "IFNULL(calEvent,'') != ''", null, null);
        List<Long> linkedEventIds = new ArrayList<Long>();
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    String eventUri = cur.getString(cur.getColumnIndex("calEvent"));
                    // Long.valueOf throws if the last path segment is not numeric. An event linked
                    // from several photo events is added once per row.
                    long eventId = Long.valueOf(Uri.parse(eventUri).getLastPathSegment());
                    linkedEventIds.add(eventId);
                }
            } finally {
                cur.close();
            }
        }
        return linkedEventIds;
    }
}
