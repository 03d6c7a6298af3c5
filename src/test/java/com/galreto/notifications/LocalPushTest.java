/*
 * Checks FBNLocalPush from scheduling to display. ShedulePush sets an alarm at now plus the given
 * minutes, with the push id as request code, and records the id in default preferences. Firing the
 * alarm makes NotificationPublisher post under that id. The helpers here find an alarm by request
 * code, fire it and read a notification's tap intent, and FirebaseMessagingTest uses them too. URL
 * pushes, clearing and the permission flow, whose result reaches the game through
 * onPermissionResult, are covered as well.
 */
package com.galreto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galreto.Game;
import com.galreto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private Activity activity;

    @Before
    public void gameStarts() {
        Game.forget();
        Game.registerLaunchActivity();
        activity = Robolectric.setupActivity(Game.MainActivity.class);
        // Context and activity are both set, as the game does at start; the permission dialog asks
        // through the activity.
        FBNLocalPush.Initialize(activity);
        FBNLocalPush.SetActitvity(activity);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The request code of the alarm's PendingIntent is the push id; the loop returns null
            // when no alarm has that id, as after ClearById.
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm of the id, as the system does when its time comes, and returns the notification posted. */
    static Notification fire(int id) {
        alarms().fireAlarm(alarm(id));
        // The broadcast reaches NotificationPublisher only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // NotificationPublisher posts under the push id, so the same id finds the notification.
        return shadowOf(notifications()).getNotification(id);
    }

    static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void scheduledPushIsPostedWhenItsAlarmFires() {
        FBNLocalPush.ShedulePush("Title", "Body", 90, 7);

        // Worked example: 90 minutes is 90 × 60000 = 5400000 ms after the current elapsed-realtime
        // clock, not after wall-clock time.
        assertEquals(SystemClock.elapsedRealtime() + 90 * 60_000L, alarm(7).getTriggerAtMs());
        // The preference key is localpush followed by the id, and its value is the id itself.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("localpush7", -1));

        Notification notification = fire(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is fbn_logo, the channel is galreto, and with no URL a tap launches
        // MainActivity, the registered launch activity.
        assertEquals(R.drawable.fbn_logo, notification.getSmallIcon().getResId());
        assertEquals("galreto", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("galreto"));
        assertEquals(Game.MainActivity.class.getName(), tap(notification).getComponent().getClassName());
    }

    @Test
    public void pushWithUrlOpensTheUrlAndShowsTheLargeIcon() {
        // Arguments are title, text, minutes, id, URL and the drawable name of the large icon.
        FBNLocalPush.ShedulePushOpenUrl("News", "Read it", 5, 3, "https://example.org/news", "fbn_logo");

        Notification notification = fire(3);
        assertEquals(Intent.ACTION_VIEW, tap(notification).getAction());
        assertEquals("https://example.org/news", tap(notification).getDataString());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void clearByIdCancelsOnlyThatAlarmAndClearAllRemovesShownOnes() {
        FBNLocalPush.ShedulePush("Seven", "Body", 90, 7);
        FBNLocalPush.ShedulePush("Eight", "Body", 30, 8);

        // ClearById cancels that alarm and drops its preference; push 8 keeps both.
        FBNLocalPush.ClearById(7);
        assertNull(alarm(7));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("localpush7"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("localpush8"));

        fire(8);
        assertEquals(1, shadowOf(notifications()).size());
        FBNLocalPush.ClearAll();
        // ClearAll also removes the notification already on screen.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void permissionFollowsTheGrantAndARefusalStopsTheAsking() {
        Application app = RuntimeEnvironment.getApplication();
        // The check follows the POST_NOTIFICATIONS grant: false before grantPermissions, true
        // after.
        assertFalse(FBNLocalPush.isNotificationsGranted());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(FBNLocalPush.isNotificationsGranted());

        // The push service hands in the application context; the dialog still asks through the activity.
        FBNLocalPush.Initialize(app);
        FBNLocalPush.ShowPermissionDialog();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request goes through the activity set in gameStarts and carries the class's request
        // code.
        assertEquals(FBNLocalPush.RC_NOTIFICATIONS_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The result code reaches the game unchanged; result 2 counts as the refusal, so a later
        // activity is not asked again.
        FBNLocalPush.SetPermissionDialogResult(2);
        assertEquals(List.of("onPermissionResult(2)"), Game.received);
        Activity later = Robolectric.setupActivity(Game.MainActivity.class);
        FBNLocalPush.SetActitvity(later);
        FBNLocalPush.ShowPermissionDialog();
        assertNull(shadowOf(later).getLastRequestedPermission());
    }
}
