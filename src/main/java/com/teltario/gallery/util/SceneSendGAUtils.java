/*
 * Periodically reports, for each scene type, how many scene rows have not been reported yet,
 * marking those rows as sent in the same step. sendGALater queues sendGA on the app's launch
 * thread pool only when smart scenes are supported. sendGA is gated by a configured interval in
 * days and by a last-send time kept in shared preferences.
 */
package com.teltario.gallery.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.gtm.GoogleTagManagerUtils;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;

import java.util.EnumSet;

public class SceneSendGAUtils {
	private static final String TAG = SceneSendGAUtils.class.getSimpleName();
	public static final String PREF = TAG;
	
	public static void sendGALater(final EPhotoApp context) {
		context.getLaunchAppThreadPool().submit(new ThreadPool.Job<Void>() {

			@Override
			public Void run(ThreadPool.JobContext jc) {
	            if (EPhotoUtils.isGallerySupportSmartScene()) {
	            	sendGA(context.getAndroidContext(), jc);
	            }
				return null;
			}
		});
	}
	
    private static void sendGA(Context context, ThreadPool.JobContext jc) {
    	long interval = GoogleTagManagerUtils.getSceneSendGAIntervalDays(context);
    	if (0 == interval) { // disable the function
    		return;
    	}
    	Log.v(TAG, "sendGA interval=" + GoogleTagManagerUtils.getSceneSendGAIntervalDays(context));
    	
    	long now = System.currentTimeMillis();
    	// interval is a long, so the day-to-millisecond product is computed in long arithmetic: 7
    	// days gives 604,800,000 ms. The stored time defaults to 0, so a first run normally
    	// passes. Because of abs, a clock set back by less than the interval still counts as
    	// inside the window.
    	if (Math.abs(now - getSharedPreferenceLastSend(context)) <= interval * 24 * 60 * 60 * 1000) { //ms
    		return; // still within the interval since the last send
    	}
    	
    	ContentResolver resolver = context.getContentResolver();
    	ContentValues values = new ContentValues();
    	values.put("_send_ga", 1);
    	int count = 0;
    	int countAll = 0;
    	for (SceneTag.SCENE_TYPE type : EnumSet.allOf(SceneTag.SCENE_TYPE.class)) {
    		if (type == SceneTag.SCENE_TYPE.USER_MODIFIED) {
    			continue;
    		}
    		// Only rows of this type that still have _send_ga = 0 are marked, and the returned row
    		// count becomes the event value, so rows already marked are not counted again.
    		count = resolver.update(SceneTable.CONTENT_URI, values, "_scene_type = " + type.getTypeValue() + " AND _send_ga = 0", null);
    		if (count > 0) {
    	    	AsusTracker.sendEvents(context, "Scene Album", "category", type.toString(), Long.valueOf(count));
    			countAll += count;
    		}
    	}
    	// The time is saved only when something was sent, so a run that finds no new rows tries
    	// again on the next call.
    	if (countAll > 0) {
    		putSharedPreferenceLastSend(context, now);
    	}
    }
    
    private static long getSharedPreferenceLastSend(Context context) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("last_send", 0);
    }
    
    private static void putSharedPreferenceLastSend(Context context, long value) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong("last_send", value).commit();
    }
}
