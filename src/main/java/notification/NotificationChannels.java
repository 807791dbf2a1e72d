/*
 * Registers a notification channel of low importance only when no channel with that id exists, so
 * a repeated call, even with a different name, changes nothing.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Creates the gallery's notification channels.
 */
public class NotificationChannels {

    public static void createChannel(Context context, String id, String name) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW));
        }
    }
}
