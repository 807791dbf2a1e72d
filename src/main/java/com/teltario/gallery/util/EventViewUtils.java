/*
 * Static helpers for an event-style gallery. They size event slots from dimension resources, round
 * and fade cover bitmaps, and load event albums and single events from whichever photo-clustering
 * content provider is present, checked in a fixed order: the AZS cluster provider, then the
 * photo-event provider, then the PKG provider. Loaded entries are turned into Path strings that
 * encode a time range, a bucket id or a hashed date-and-GPS key, and a provider URI. The calendar
 * helpers query CalendarContract instances overlapping a time window, leaving out events already
 * linked to photo clusters. Methods that take no Context read the static activity, so initialize
 * must run before them.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.BucketHelper;
import com.teltario.gallery.data.BucketHelper.BucketEntry;
import com.teltario.gallery.data.EventAlbumSet;
import com.teltario.gallery.data.EventDataEntry;
import com.teltario.gallery.data.EventDataEntry.CalendarEventEntry;
import com.teltario.gallery.data.EventDataEntry.EventCameraBucketEntry;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventViewUtils {
    /**
     * Set only by initialize and read by every helper that takes no Context; until initialize runs
     * those helpers have no activity to resolve resources or providers from.
     */
    private static AbstractEPhotoActivity sActivity;

    public static void initialize(Context context) {
        // The cast requires an AbstractEPhotoActivity; any other Context throws
        // ClassCastException. The reference is held statically until the next call replaces it.
        sActivity = (AbstractEPhotoActivity) context;
    }

    public static int getEventSlotWidth() {
        // Resolves a raw resource id through getDimSize, so like getEventSlotHeight,
        // getEventSlotGap and getEventVerticalPadding it depends on initialize having run.
        return getDimSize(2131427467);
    }

    public static int getEventSlotHeight() {
        return getDimSize(2131427468);
    }

    public static int getEventSlotGap() {
        return getDimSize(2131427451);
    }

    public static int getEventSlotCoverWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels, so the cover width and
        // height used in getEventSlotHeight are integers.
        return context.getResources().getDimensionPixelSize(R.dimen.event_slot_width);
    }

    public static int getEventSlotCoverHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.event_slot_height);
    }

    public static int getEventVerticalPadding(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.event_vertical_padding);
    }

    public static int getEventSlotHorizontalPadding(Context context) {
        // Reads the same event_vertical_padding dimension as getEventVerticalPadding(Context), so
        // horizontal and vertical padding come out equal.
        return context.getResources().getDimensionPixelSize(R.dimen.event_vertical_padding);
    }

    public static int getEventSlotHorizontalGap(Context context) {
        // Horizontal and vertical gaps share the event_slot_gap dimension.
        return context.getResources().getDimensionPixelSize(R.dimen.event_slot_gap);
    }

    public static int getEventSlotVerticalGap(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.event_slot_gap);
    }

    public static int getEventVerticalPaddingForNonslotView() {
        return 0;
    }

    /** Width of one of columns slots across viewWidth, less the side paddings and the gaps. */
    public static int getEventSlotWidth(Context context, int viewWidth, int columns) {
        // Subtracts padding on both sides and one gap between each pair of columns; for example
        // viewWidth 1080, padding 16, gap 8 and 3 columns give 1080 - 32 - 16 = 1032, so each slot
        // is 344 pixels. columns must be positive.
        int width = viewWidth - 2 * getEventSlotHorizontalPadding(context)
                - (columns - 1) * getEventSlotHorizontalGap(context);
        // Clamps to zero when the paddings and gaps are wider than the view, so callers never get
        // a negative width.
        return Math.max(0, width / columns);
    }

    /** Slot height for a slot width, in the proportion of the event slot dimensions. */
    public static int getEventSlotHeight(int slotWidth, Context context) {
        // Multiplies before dividing to keep integer precision; with a 300x200 cover and slotWidth
        // 344 this gives 344 * 200 / 300 = 229. Math.max keeps the divisor at least 1 if the width
        // dimension is zero.
        return slotWidth * getEventSlotCoverHeight(context) / Math.max(1, getEventSlotCoverWidth(context));
    }

    /**
     * The bitmap with rounded corners of radius, over background; gradientHeight pixels at its
     * foot fade into background.
     */
    public static android.graphics.Bitmap getRoundGradientBitmap(android.graphics.Bitmap bitmap,
            int radius, int gradientHeight, int background) {
        // A null bitmap returns null without allocating anything.
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The output is a fresh ARGB_8888 bitmap of the same size, so the corners cut away by the
        // rounded rect stay transparent.
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // Because source and output have the same size, the shader maps pixels one to one, and the
        // CLAMP modes are never actually stretched.
        paint.setShader(new android.graphics.BitmapShader(bitmap,
                android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new android.graphics.RectF(0, 0, w, h), radius, radius, paint);
        if (gradientHeight > 0) {
            android.graphics.Paint fade = new android.graphics.Paint();
            // The gradient runs from the background colour with its alpha bits cleared to the full
            // background colour; for 0xFF202020 it goes from 0x00202020 at the top of the strip to
            // 0xFF202020 at the bottom edge.
            fade.setShader(new android.graphics.LinearGradient(0, h - gradientHeight, 0, h,
                    background & 0x00ffffff, background, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(0, h - gradientHeight, w, h, fade);
        }
        return out;
    }

    public static int getEventVerticalPadding() {
        return getDimSize(2131427469);
    }

    /**
     * Columns read by loadAlbumSingletEntry from the MediaStore files table.
     */
    static private final String[] PRPJECTION = { "bucket_id",
            "media_type", "bucket_display_name",
            "_data", "datetaken", "latitude", "longitude"};

    /**
     * Reads every event row from the first available provider into camera-bucket entries. Returns
     * an empty array when the query yields no cursor, and null when the job is cancelled mid-read.
     */
    public static EventCameraBucketEntry[] loadBucketEntriesFromPKG(
            JobContext jc, ContentResolver resolver, Context context) {

        ArrayList<EventCameraBucketEntry> buffer = new ArrayList<EventCameraBucketEntry>();
        StringBuilder stringBuilder = new StringBuilder();

        // Every entry gets the same camera bucket id and localized album name; entries differ only
        // by time range, cover location and event URI.
        int id = MediaSetUtils.CAMERA_BUCKET_ID;
        String name = context.getResources().getString(
                R.string.eventcamera_album_name);
        Cursor cursor;

        Log.e("EventViewUtils", "do pkg query......................");

        // Both cluster providers are filtered on state = 0, while the PKG provider uses its own
        // selection for all virtual photo events.
        if (EPhotoUtils.isAZSPhotoEventClusterExist(context)) {

            cursor = resolver.query(PhotoClusterUtility.AZS_CONTENT_URI, null,
                    "state = 0", null, null);
        } else if (EPhotoUtils.isPhotoEventCotentPrvoiderExist(context)) {
            cursor = resolver.query(PhotoClusterUtility.CONTENT_URI, null,
                    "state = 0", null, null);
        } else {
            cursor = resolver.query(EventsPKGIntentType.provider_uri, null,
                    PKGGalleryUtility.ALL_VIRTUAL_PHOTO_EVENT, null, null);
        }

        // An empty array here, not null, so callers can tell a missing provider from a cancelled
        // job.
        if (cursor == null) {
            return new EventCameraBucketEntry[0];
        }

        try {
            Log.e("EventViewUtils", "cursor size:" + cursor.getCount());
            while (cursor.moveToNext()) {
                EventCameraBucketEntry entry = null;

                // The provider check is repeated per row and must pick the same branch as the
                // query above, since each branch reads the event URI differently: cluster
                // providers build it from their content URI plus the row _id, the PKG provider
                // stores it in the photoEvent column.
                if (EPhotoUtils.isAZSPhotoEventClusterExist(context)) {
                    String photoEventUri = ContentUris.withAppendedId(
                            PhotoClusterUtility.AZS_CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex("_id")))
                            .toString();
                    entry = new EventDataEntry.EventCameraBucketEntry(id, name,
                            cursor.getLong(cursor
                                    .getColumnIndex("start")),
                            cursor.getLong(cursor
                                    .getColumnIndex("end")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverLat")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverlng")),
                            photoEventUri);
                } else if (EPhotoUtils.isPhotoEventCotentPrvoiderExist(context)) {
                    String photoEventUri = ContentUris.withAppendedId(
                            PhotoClusterUtility.CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex("_id")))
                            .toString();
                    entry = new EventDataEntry.EventCameraBucketEntry(id, name,
                            cursor.getLong(cursor
                                    .getColumnIndex("start")),
                            cursor.getLong(cursor
                                    .getColumnIndex("end")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverLat")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverlng")),
                            photoEventUri);
                } else {
                    entry = new EventDataEntry.EventCameraBucketEntry(id, name,
                            cursor.getLong(cursor
                                    .getColumnIndex("start")),
                            cursor.getLong(cursor
                                    .getColumnIndex("end")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverLat")),
                            cursor.getDouble(cursor
                                    .getColumnIndex("coverlng")),
                            cursor.getString(cursor
                                    .getColumnIndex("photoEvent")));
                }
                // Duplicates are decided by EventCameraBucketEntry's equals; the first occurrence
                // is kept, so the result follows the cursor's row order.
                if (!buffer.contains(entry)) {
                    buffer.add(entry);
                }
                // Checked after each row; cancelling drops the partly filled buffer and returns
                // null, while the finally block still closes the cursor.
                if (jc.isCancelled())
                    return null;
            }
        } finally {
            cursor.close();
        }
        Log.e("EventViewUtils", "buffer size:" + buffer.size());

        return buffer.toArray(new EventCameraBucketEntry[buffer.size()]);
    }

    /**
     * Loads one event by the URI previously stored in an entry; returns null when the provider
     * gives no cursor or no rows.
     */
    public static EventCameraBucketEntry loadSingletEntriesFromPKG(
            ContentResolver resolver, Context context, String photoEventUri) {

        Cursor cursor;

        int id = MediaSetUtils.CAMERA_BUCKET_ID;
        String name = context.getResources().getString(
                R.string.eventcamera_album_name);

        // For both cluster providers the stored URI names the row directly; for the PKG provider
        // the URI is turned into a selection against the provider's own URI.
        if (EPhotoUtils.isAZSPhotoEventClusterExist(context)) {

            cursor = resolver.query(Uri.parse(photoEventUri), null, null,
                    null, null);
        } else if (EPhotoUtils.isPhotoEventCotentPrvoiderExist(context)) {
            cursor = resolver.query(Uri.parse(photoEventUri), null, null,
                    null, null);
        } else {
            String Where = PKGGalleryUtility
                    .getSPARQLForQueryPhotoEvent(photoEventUri);
            cursor = resolver.query(EventsPKGIntentType.provider_uri, null,
                    Where, null, null);
        }

        EventCameraBucketEntry entry = null;

            if (cursor != null) {
                try {
                    Log.e("EventViewUtils",
                            "load single entry cursor size:"
                                    + cursor.getCount());
                    // Only the first row is read, and the entry keeps the caller's URI string so
                    // that paths built from it match those from loadBucketEntriesFromPKG.
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                        entry = new EventDataEntry.EventCameraBucketEntry(
                                id,
                                name,
                                cursor.getLong(cursor
                                        .getColumnIndex("start")),
                                cursor.getLong(cursor
                                        .getColumnIndex("end")),
                                cursor.getDouble(cursor
                                        .getColumnIndex("coverLat")),
                                cursor.getDouble(cursor
                                        .getColumnIndex("coverlng")),
                                photoEventUri);
                    }
                } finally {
                    cursor.close();
                }
            }

        return entry;
    }


    /**
     * Returns the newest image or video in the given bucket as a BucketEntry, or null when the
     * bucket has none or the query returns no cursor.
     */
    public static BucketEntry loadAlbumSingletEntry(ContentResolver resolver, Context context,
    		int bucketId, boolean isImage){

    	Uri uri = MediaStore.Files.getContentUri("external");
        uri = uri.buildUpon().appendQueryParameter("limit", "1").build();
        // 1 and 3 are the MediaStore media_type values for images and videos, bound to the two
        // placeholders after the bucket id.
        final String[] SELECTS =new String[] {String.valueOf(bucketId), "1", "3"};
        String sWhere = "(bucket_id =?  AND ((media_type = ? ) OR ( media_type = ? )))";


        // Sorting by datetaken descending together with the limit parameter makes the single row
        // the most recent item.
        Cursor cursor = resolver.query(uri, PRPJECTION, sWhere, SELECTS, "datetaken" + " DESC");
        
        BucketEntry entry = null;
        if (cursor != null) {
            try {
            	Log.e("EventViewUtils", "load single entry cursor size:"+ cursor.getCount());
                // Returning inside try still runs the finally block, so the cursor is closed on
                // the empty path too.
                if(cursor.getCount()<=0 || !cursor.moveToFirst())
                	return null;

                entry = new BucketEntry(
                		bucketId,
                		cursor.getString(cursor.getColumnIndex("bucket_display_name")));

                // Date and location come from that newest item, so they represent the bucket in
                // getEventAlbumPath's hash.
                entry.dateTakenMs = cursor.getLong(cursor.getColumnIndex("datetaken"));

                entry.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            	entry.longitude= cursor.getDouble(cursor.getColumnIndex("longitude"));
        		entry.isConCal = BucketHelper.isConnectCal(context, entry.bucketId);

            } finally {
                cursor.close();
            }
        }

        return entry;

    }

    public static Path getEventCameraAlbumPath(EventCameraBucketEntry entry,
            int albumCode) {
        String dateTime = entry.dateTakenStart + "-" + entry.dateTakenEnd;
        String uri = entry.photoEventUri.replaceAll("/", "~");
        return Path.fromString("/event/camera/" + dateTime + "-" + albumCode
                + "!" + uri);
    }

    /**
     * Codes 2, 4 and 6 choose the image, video or all-media album set as prefix; any other code
     * leaves the prefix empty, so the path starts at "/<bucketId>".
     */
    public static Path getEventAlbumPath(BucketEntry entry, int code) {
    	
    	String dateTakenMs= String.valueOf(entry.dateTakenMs);
    	// Latitude and longitude are joined with no separator, so 1.5 and 2.5 become "1.52.5".
    	String Gps = String.valueOf(entry.latitude)+String.valueOf(entry.longitude);
    	
    	String ContentUri = "";
        switch (code) {
            case 2:
            	ContentUri = EventAlbumSet.PATH_IMAGE.toString();
            	break;
            case 4:
            	ContentUri = EventAlbumSet.PATH_VIDEO.toString();
                break;
            case 6:
            	ContentUri = EventAlbumSet.PATH_ALL.toString();
                break;
            default:
                break;
        }
        // The suffix is the bucket id, '~' and a hash of the date plus GPS string; bucket 42 taken
        // at 1000 at 1.5, 2.5 hashes "10001.52.5".
        Path p = Path.fromString(ContentUri+"/" + String.valueOf(entry.bucketId) + "~" + EventViewUtils.getStringHashId(dateTakenMs + Gps));
        DebugLog.d("EventViewUtils", "getEventAlbumPath :" + p);
        return p;
    }

    public static String getDate(long milliSeconds) {
        // Uses the user's date format from the static activity; DateFormat.format accepts the
        // boxed long as epoch milliseconds.
        java.text.DateFormat dateFormate = android.text.format.DateFormat
                .getDateFormat(sActivity);
        return dateFormate.format(milliSeconds);
    }

    /**
     * Builds "admin area, locality" from the address, skipping null or empty parts; returns an
     * empty string for a null address or a cancelled job.
     */
    public static String updateLocation(Address address, JobContext jc) {

    	String location = "";
    	if (address != null) {
    		if(jc.isCancelled()) return location;

        	Context mAppContext = sActivity.getAndroidContext();
        	String[] listLocation = new String[] {address.getAdminArea(), address.getLocality()};

            if (!jc.isCancelled()) {
            	for (int i = 0; i < listLocation.length; i++) {
            		// The comma is only prefixed once something has been added, so an address with
            		// no admin area yields just the locality without a leading comma.
            		String startStr = location.isEmpty() ? "" : ", ";
            		if (listLocation[i] != null && !listLocation[i].isEmpty()) {
						location += (startStr + listLocation[i]);
					}
            	}
            }
        }
    	return location;
    }


    /**
     * Resolves through the static activity, so initialize must have been called.
     */
    public static int getDimSize(int id) {
        return sActivity.getResources().getDimensionPixelSize(id);
    }

    public static int getColor(int id) {
        return sActivity.getResources().getColor(id);
    }

    /**
     * Returns the timed, non-deleted calendar events overlapping the window that are not yet
     * linked to a photo cluster, one entry per event, or null when there are none. It takes
     * durationDate[1] as the start and durationDate[0] as the end.
     */
    public static CalendarEventEntry[] getCalendarEventbyName(Context ctx,long[] durationDate) {
        List<Long> linkedEventId = null ;
        // Provider availability is checked on the static activity while the linked ids are read
        // through ctx.
        if (EPhotoUtils.isAZSPhotoEventClusterExist (sActivity)){
            linkedEventId = PhotoClusterUtility.getLinkedCalEventIds(ctx,"com.teltario.photoclusteringservice.contentprovider.azs");
        }else if(EPhotoUtils.isPhotoEventCotentPrvoiderExist(sActivity)){
            linkedEventId = PhotoClusterUtility.getLinkedCalEventIds(ctx,"com.teltario.photoclusteringservice.contentprovider");
        }else{
            linkedEventId = PKGGalleryUtility.getLinkedCalEventIds(ctx);
        }
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        long dateStart = durationDate[1];
        long dateEnd = durationDate[0];
        // The Instances URI must carry begin and end as path segments; the provider expands
        // recurring events into instances within that range.
        ContentUris.appendId(builder, dateStart);
        ContentUris.appendId(builder, dateEnd);
        String[] INSTANCE_PROJECTION = new String[] {
                Instances.EVENT_ID, // 0
                Instances.BEGIN, // 1
                Instances.END, // 2
                Instances.TITLE, // 3
                Instances.ALL_DAY, // 4
                CalendarContract.Events.DELETED, // 5
        };
        // All-day and deleted events are left out; the selection below keeps instances that begin
        // in the window, end in it, or span all of it.
        String sWhere = CalendarContract.Instances.ALL_DAY + " =  0  AND "
                + CalendarContract.Events.DELETED + " = 0";
        // The trailing "(event_id " is closed by the parenthesis the provider wraps around the selection
        String selection = "("
                + "( "
                + CalendarContract.Instances.BEGIN
                + " BETWEEN "
                + dateStart
                + " AND "
                + dateEnd
                + " ) "
                + " OR ( "
                + CalendarContract.Instances.END
                + " BETWEEN "
                + dateStart
                + " AND "
                + dateEnd
                + " ) "
                + " OR ("
                + "(" + CalendarContract.Instances.BEGIN + " <= "
                + dateStart + " ) " + " AND  (" + CalendarContract.Instances.END
                + " >= " + dateEnd + " ))" + ")" + "  AND " + sWhere
                + " AND " + Instances.EVENT_ID + " NOT IN  ( "
                + getImageIdSelection(linkedEventId) +" ) "+ " ) GROUP BY (" + Instances.EVENT_ID + " ";
        // Ordered by start time, then by title case-insensitively; UNICODE is a collation
        // Android's SQLite provides.
        String sOrder = CalendarContract.Instances.BEGIN + " ASC, "+ "LOWER ( " + Instances.TITLE + " )  COLLATE UNICODE ASC";
        Cursor cursor = ctx.getContentResolver().query(builder.build(),
                INSTANCE_PROJECTION, selection, null, sOrder);
        if (cursor != null) {
            try {
                // No rows gives null rather than an empty array; the finally block closes the
                // cursor on every return.
                if(cursor.getCount()<=0 || !cursor.moveToFirst())
                    return null;
                // GROUP BY event id yields one row per event, so a recurring event fills one slot
                // however many instances fall in the window.
                CalendarEventEntry[] entrys = new CalendarEventEntry[cursor.getCount()];
                int position = 0;
                do{
                    // Column 3 is TITLE in the projection; a null title becomes an empty string.
                    String title = cursor.getString(3);
                    if (title == null) {
                        title = "";
                    }
                    CalendarEventEntry entry = new CalendarEventEntry(cursor.getInt(0),title) ;
                    entrys[position] = entry;
                    position++ ;
                } while (cursor.moveToNext());
                return entrys ;
            } finally {
                cursor.close();
            }
        }
        return null ;
    }
    /**
     * Same query as getCalendarEventbyName but returns only the titles in the same order. Here the
     * two bounds are ordered first, so {2000, 1000} is read as the window 1000 to 2000.
     */
    public static String[] getCalendarTitlebyName(Context ctx,long[] durationDate) {
        List<Long> linkedEventId = null ;
        if (EPhotoUtils.isAZSPhotoEventClusterExist (sActivity)){
            linkedEventId = PhotoClusterUtility.getLinkedCalEventIds(ctx,"com.teltario.photoclusteringservice.contentprovider.azs");
        }else if(EPhotoUtils.isPhotoEventCotentPrvoiderExist(sActivity)){
            linkedEventId = PhotoClusterUtility.getLinkedCalEventIds(ctx,"com.teltario.photoclusteringservice.contentprovider");
        }else{
            linkedEventId = PKGGalleryUtility.getLinkedCalEventIds(ctx);
        }
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        long dateStart = durationDate[0];
        long dateEnd =  durationDate[1];
        if(dateStart > dateEnd){
            dateStart = durationDate[1];
            dateEnd =  durationDate[0];
        }
        ContentUris.appendId(builder, dateStart);
        ContentUris.appendId(builder, dateEnd);
        String[] INSTANCE_PROJECTION = new String[] {
                Instances.EVENT_ID, // 0
                Instances.BEGIN, // 1
                Instances.END, // 2
                Instances.TITLE, // 3
                Instances.ALL_DAY, // 4
                CalendarContract.Events.DELETED, // 5
        };
        String sWhere = CalendarContract.Instances.ALL_DAY + " =  0  AND "
                + CalendarContract.Events.DELETED + " = 0";
        // The trailing "(event_id " is closed by the parenthesis the provider wraps around the selection
        String selection = "("
                + "( "
                + CalendarContract.Instances.BEGIN
                + " BETWEEN "
                + dateStart
                + " AND "
                + dateEnd
                + " ) "
                + " OR ( "
                + CalendarContract.Instances.END
                + " BETWEEN "
                + dateStart
                + " AND "
                + dateEnd
                + " ) "
                + " OR ("
                + "(" + CalendarContract.Instances.BEGIN + " <= "
                + dateStart + " ) " + " AND  (" + CalendarContract.Instances.END
                + " >= " + dateEnd + " ))" + ")" + "  AND " + sWhere
                + " AND " + Instances.EVENT_ID + " NOT IN  ( "
                + getImageIdSelection(linkedEventId) +" ) "+ " ) GROUP BY (" + Instances.EVENT_ID + " ";
        String sOrder = CalendarContract.Instances.BEGIN + " ASC, "+ "LOWER ( " + Instances.TITLE + " )  COLLATE UNICODE ASC";
        Cursor cursor = ctx.getContentResolver().query(builder.build(),
                INSTANCE_PROJECTION, selection, null, sOrder);
        if (cursor != null) {
            try {
                if(cursor.getCount()<=0 || !cursor.moveToFirst())
                    return null;
                String[] eventsTitle = new String[cursor.getCount()];
                int position = 0 ;
                do {
                    String title = cursor.getString(3);
                    if (title == null) {
                        title = "";
                    }
                    eventsTitle[position] = title ;
                    position++ ;
                } while (cursor.moveToNext());
                return eventsTitle ;
            } finally {
                cursor.close();
            }
        }
        return null ;
    }

    /**
     * Looks up the bucket's connection record from the first available provider and returns its
     * isConnected flag, false when that key is absent.
     */
    public static boolean isConnectToCal(int bucketId){

    	JSONObject customside = null;
    	if (EPhotoUtils.isAZSPhotoEventClusterExist (sActivity)){

    		customside =PhotoClusterUtility.findBucketConnection(sActivity, String.valueOf(bucketId),
    				PhotoClusterUtility.AZS_CONTENT_URI);
    		}else if(EPhotoUtils.isPhotoEventCotentPrvoiderExist(sActivity)){
    			customside = PhotoClusterUtility.findBucketConnection(sActivity, String.valueOf(bucketId),
        				PhotoClusterUtility.CONTENT_URI);
    		}else{
    			customside = PKGGalleryUtility.findBucketConnection(sActivity.getContentResolver(), String.valueOf(bucketId));
    		}
    		return customside.optBoolean("isConnected", false);
    }

    /**
     * Context-based variant that checks the AZS provider with isAZSPhotoEventClusterExistV2 and
     * falls back to the gallery-specific AZS URI instead of the PKG provider. A null record counts
     * as not connected.
     */
    public static boolean isConnectToCal(Context context, int bucketId) {
        JSONObject customside;
        if (EPhotoUtils.isAZSPhotoEventClusterExistV2(context)) {
            customside = PhotoClusterUtility.findBucketConnection(context, String.valueOf(bucketId),
                    PhotoClusterUtility.AZS_CONTENT_URI);
        } else if (EPhotoUtils.isPhotoEventCotentPrvoiderExist(context)) {
            customside = PhotoClusterUtility.findBucketConnection(context, String.valueOf(bucketId),
                    PhotoClusterUtility.CONTENT_URI);
        } else {
            customside = PhotoClusterUtility.findBucketConnection(context, String.valueOf(bucketId),
                    PhotoClusterUtility.AZS_CONTENT_URI_FOR_GALLERY);
        }
        return customside != null && customside.optBoolean("isConnected", false);
    }

    public static int getConnectIconWidth(){
		Drawable mIconDrawable = sActivity.getResources().getDrawable(R.drawable.ep_connect_icon);
		// Icon intrinsic width plus its padding, both in pixels, to reserve space beside a title.
		return mIconDrawable.getIntrinsicWidth() + getDimSize(R.dimen.connect_icon_padding);
    }

    /**
     * Returns the title column of the first row at the given URI, or null when there is no cursor
     * or no row.
     */
    public static String getCalendarTitle(String calendarUri){
    	Cursor cursor = sActivity.getContentResolver().query(Uri.parse(calendarUri), new String[]{"title"}, null, null, null);
    	if(cursor != null){
    		try {
				if(cursor.getCount() >0 && cursor.moveToFirst()){
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
    	}
    	return null;
    }

    public static int getStringHashId(String url) {
    	// Lower-casing first makes the id case-insensitive, so "ABC" and "abc" get the same id;
    	// toLowerCase uses the default locale.
    	return url.toLowerCase().hashCode();
    }

    /**
     * Joins the ids with commas for an SQL IN list: [3, 7, 9] gives "3,7,9" and an empty list
     * gives an empty string.
     */
    public static String getImageIdSelection(List<Long> listImageId) {
        String selection = "";
        int sizlistImageId = listImageId.size();
        for (int i = 0 ; i < sizlistImageId ; i++){
           if (i > 0){
               selection += ",";
           }
           selection += String.valueOf(listImageId.get(i));
        }
        return selection;
    }

}
