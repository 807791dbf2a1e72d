package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.data.DataTestApp;
import com.teltario.host.ProgramTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * photoevent.db as the gallery's event pages read it, and the rule that groups photos into
 * events.
 */
@RunWith(ProgramTestRunner.class)
@Config(application = DataTestApp.class)
public class PhotoEventContentProviderTest {
    private static final long HOUR = 60L * 60 * 1000;

    private static ContentValues event(int state, long start, String weather) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("count", 2);
        cv.put("start", start);
        cv.put("end", start + HOUR);
        cv.put("cover", "content://media/external/images/media/1");
        cv.put("momentType", 0);
        cv.put("weather", weather);
        return cv;
    }

    @Test
    public void legacyEventsAreHiddenAndWeatherIsTrimmedToTheAskedTime() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri kept = resolver.insert(PhotoEventContentProvider.EVENT_URI, event(
                PhotoEvent.EVENT_STATE.VIRTUAL.ordinal(), 1000L,
                "[{\"cityname\":\"A\",\"lastupdate_long\":10},{\"cityname\":\"B\",\"lastupdate_long\":500}]"));
        resolver.insert(PhotoEventContentProvider.EVENT_URI, event(PhotoEvent.EVENT_STATE.LEGACY.ordinal(), 2000L, null));

        try (Cursor c = resolver.query(PhotoEventContentProvider.EVENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(Uri.withAppendedPath(PhotoEventContentProvider.photoEventLinkUri,
                kept.getLastPathSegment()), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = resolver.query(PhotoEventContentProvider.photoWeatherUri, new String[] {"_id", "weather"},
                "end>=100 AND _id=" + kept.getLastPathSegment(), null, null)) {
            c.moveToFirst();
            assertEquals("A", new org.json.JSONObject(c.getString(1)).optString("cityname"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }

        ContentValues link = new ContentValues();
        link.put("_id", 42);
        link.put("event_id", Integer.valueOf(kept.getLastPathSegment()));
        resolver.insert(PhotoEventContentProvider.CLUSTERED_IMAGE_URI, link);
        try (Cursor c = resolver.query(PhotoEventContentProvider.CLUSTERED_IMAGE_URI, null, "event_id=?",
                new String[] {kept.getLastPathSegment()}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void photosWithinAnHourJoinOneEvent() {
        List<Image> images = new ArrayList<>();
        images.add(new Image(1, 10 * HOUR, "/c/1.jpg", 0, 0));
        images.add(new Image(2, 10 * HOUR + HOUR / 2, "/c/2.jpg", 0, 0));
        images.add(new Image(3, 40 * HOUR, "/c/3.jpg", 0, 0));
        List<PhotoEvent> events = EventClusterer.cluster(new ArrayList<PhotoEvent>(), images);
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getImageCount());
        assertEquals(2, events.get(1).getImageCount());
        assertEquals(10 * HOUR, events.get(1).getStartTime());
    }
}
