/*
 * Runs an unattended cloud sync and schedules it daily. doSync binds the cloud service and, once
 * the service callback reports data, starts a sync of all videos. When that finishes,
 * mVideoListener starts video and image syncs for every folder, waits, then unbinds the service.
 * setRepeatAlerm registers a daily broadcast to AuCloudReceiver.
 */
package com.teltario.gallery.cloud.CFS.aucloud;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.WaitDataCallback;
import com.teltario.gallery.cloud.WebServiceStub;

import java.util.Calendar;

public class AuCloudAutoSync {
	EPhotoApp mApplication;
	
	public AuCloudAutoSync(EPhotoApp application) {
		mApplication = application;
	}
	public void doSync() {
		//start AuCloud Service
		((EPhotoAppImpl) mApplication).bindCloudServiceForAuCloud((Activity)mApplication.getAndroidContext());
		((EPhotoAppImpl) mApplication).setCFSServiceCallback(new WaitDataCallback(false) {
			@Override
			public void onDataGot() {	
				WebServiceStub.startSyncAllVideo(9, mApplication.getAndroidContext(), mVideoListener);		
			}
		});
	}
	
	private WebServiceStub.SyncServiceListener mVideoListener = new WebServiceStub.SyncServiceListener() {
		@Override
		public void onSyncDone(final int result) {
			//after sync video, start sync of every album
			Cursor cursor = null;
			ContentResolver resolver = mApplication.getAndroidContext().getContentResolver();
			//get every album to find need to sync
			try {
				// Only the _id column of folders with cloud_type 8 is read, and each id becomes
				// the folder string for the per-folder syncs.
				cursor = resolver.query(CFSScheme.FOLDER_URI,
						new String[] { "_id" },
						"cloud_type=8", null, null);
				while (cursor.moveToNext())
				{
					// Availability is checked per folder, so folders reached after the service
					// drops are skipped.
					if (((EPhotoAppImpl)mApplication).isCFSServiceAvailable()) {
						int folderId = cursor.getInt(0);
						// The per-folder syncs get null listeners, so their completion is not
						// reported back here.
						WebServiceStub.startSyncAlbumVideo(9, mApplication.getAndroidContext(),
								String.valueOf(folderId), null);
						WebServiceStub.startSyncAlbumImage(9, mApplication.getAndroidContext(),
								String.valueOf(folderId), null);	
					}
				}
			} finally {
				if (cursor != null) {						
					cursor.close();
				}
				try {
					// Waits 10 seconds on the callback's thread after the per-folder syncs were
					// started, before unbinding; an interrupt only cuts the wait short.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				((EPhotoAppImpl) mApplication).unbindCloudServiceForAuCloud();
			}			
		}
	};
	
	private static final String TAG = "AuCloudAutoSync";
    private static final int request_code_auto_sync = 1;

    /**
     * schedule alarm
     */
    public static void setRepeatAlerm(Context context) {

        // The trigger time is 4:00:00.000 AM of the current day; if that time has passed,
        // AlarmManager fires the first alarm at once and then repeats.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent("intent_action_sync_aucloud");
        intent.setClass( context,AuCloudReceiver.class);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching broadcast with this request code, action
        // and target exists, which shows whether the alarm was already set.
        PendingIntent pendingIntent_testing = PendingIntent.getBroadcast(
                context, request_code_auto_sync, intent,PendingIntent.FLAG_NO_CREATE);

        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, request_code_auto_sync, intent,0);

        if (pendingIntent_testing == null) {
            // 86400000 ms is 24 hours; the alarm is registered only when none exists, and later
            // calls leave it as it is.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), 86400000,
                    pendingIntent);
            Log.d(TAG, "alarm is active now");
        } 
    }
}
