/*
 * Turns a fired alarm into a posted notification. The intent carries the id, title, text, URL and
 * large icon under the keys declared here, and FBNLocalPush builds the notification from them. It
 * first hands FBNLocalPush the application context, then creates the channel on Android O and
 * later if it is absent, and only then posts.
 */
package com.galreto.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that FBNLocalPush schedules and posts their notification under the scheduled id.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_CONTENT = "notification_content";
    public static final String NOTIFICATION_URL = "notification_url";
    public static final String NOTIFICATION_ICON_LARGE = "notification_icon_large";
    public static final String NOTIFICATION_INTENT = "notification_intent";

    /**
     * Used as both the id and the visible name of the channel; the tests expect posted
     * notifications to report this channel.
     */
    private static final String CHANNEL_ID = "galreto";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app may have been restarted since the alarm was set, so FBNLocalPush gets its context here.
        FBNLocalPush.Initialize(context.getApplicationContext());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when absent, so an existing channel and its settings stay;
        // before O there are no channels and the step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A missing id extra falls back to 0, and posting under an id already on screen replaces
        // that notification, so each id shows at most one push.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), FBNLocalPush.createNotification(
                intent.getStringExtra(NOTIFICATION_TITLE),
                intent.getStringExtra(NOTIFICATION_CONTENT),
                intent.getStringExtra(NOTIFICATION_URL),
                intent.getStringExtra(NOTIFICATION_ICON_LARGE)));
    }
}
