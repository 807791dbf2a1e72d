/*
 * Builds and posts the smart picker promotion notification; its tap and its dismiss button both
 * start NotificationHandleActivity, with different actions. Auto-cancel removes the notification
 * once its body is tapped.
 */
package com.teltario.gallery.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.app.NotificationHandleActivity;

/**
 * The gallery's notifications.
 */
public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    private static final String CHANNEL_ID = "gallery_general";
    public static final int ID_SMART_PICKER_PROMOTION = 1001;
    public static final String ACTION_OPEN_SLIDESHOW = "asus.intent.action.OPEN_SLIDESHOW";
    public static final String ACTION_REMOVE_OPEN_SLIDESHOW = "asus.intent.action.REMOVE_OPEN_SLIDESHOW";

    /**
     * The smart picker's slideshow promotion: a tap opens the slideshow, "Dismiss" drops the
     * promotion; both go through NotificationHandleActivity.
     */
    public static void sendSmartPickerNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8.0 and up need a channel. Recreating an existing one is harmless and only
        // refreshes its name, so it is created on every send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_general),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setContentTitle(context.getString(R.string.smart_picker_promote_title))
                .setContentText(context.getString(R.string.smart_picker_promote_text))
                .setContentIntent(getActivityIntent(context, ACTION_OPEN_SLIDESHOW))
                .addAction(new Notification.Action.Builder(null,
                        context.getString(R.string.smart_picker_promote_dismiss),
                        getActivityIntent(context, ACTION_REMOVE_OPEN_SLIDESHOW)).build())
                .setAutoCancel(true);
        // A fixed id means a new send replaces a promotion still showing, instead of adding a
        // second one.
        nm.notify(ID_SMART_PICKER_PROMOTION, builder.build());
        Log.d(TAG, "sendSmartPickerNotification");
    }

    private static PendingIntent getActivityIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationHandleActivity.class);
        intent.setAction(action);
        // Both pending intents use request code 0, but their different actions make the intents
        // distinct, so the tap and the dismiss button don't overwrite each other;
        // FLAG_UPDATE_CURRENT reuses an existing match. FLAG_IMMUTABLE is required on Android 12
        // and up.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
