/*
 * Checks FBNFirebaseMessagingService. A new token is saved in default shared preferences with a
 * send flag. A data message carrying title, body, local time, channel id and URL becomes a local
 * push scheduled through FBNLocalPush at that time, with the channel id as the push id. Messages
 * in the past or without a title schedule nothing. Alarms and notifications are checked with
 * LocalPushTest's helpers.
 */
package com.galreto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galreto.Game;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    private FBNFirebaseMessagingService service;

    @Before
    public void serviceStarts() {
        Game.registerLaunchActivity();
        service = Robolectric.setupService(FBNFirebaseMessagingService.class);
    }

    /**
     * Builds a data message due millisAhead from now, formatted in local time to whole seconds; a
     * null title leaves msg_title out.
     */
    private static RemoteMessage message(String title, long millisAhead) {
        Bundle data = new Bundle();
        if (title != null) {
            data.putString("msg_title", title);
        }
        data.putString("msg_body", "Come back");
        data.putString("msg_local_date_time",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millisAhead)));
        // The channel id serves as the push id: 12 becomes the alarm's request code and the
        // preference localpush12.
        data.putString("channel_id", "12");
        data.putString("url", "https://example.org/event");
        return new RemoteMessage(data);
    }

    @Test
    public void newTokenIsStoredForSending() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        ResolveInfo found = service.getPackageManager().resolveService(event, 0);
        // The messaging event action must resolve to this service, or tokens and messages would
        // not be delivered to it.
        assertEquals(FBNFirebaseMessagingService.class.getName(), found.serviceInfo.name);

        service.onNewToken("tok");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("tok", preferences.getString("fbn_fcm_token", null));
        // The token is stored together with the flag value yes under its own key.
        assertEquals("yes", preferences.getString("fbn_fcm_token_need_send", null));
    }

    @Test
    public void dataMessageSchedulesALocalNotificationAtItsTime() {
        service.onMessageReceived(message("Event", 2 * 3600_000L));

        // Worked example: two hours ahead is 120 minutes, but the message time drops its
        // milliseconds and the test takes time to run, so integer division can give 119; both are
        // accepted.
        long minutesAhead = (LocalPushTest.alarm(12).getTriggerAtMs() - SystemClock.elapsedRealtime()) / 60_000L;
        assertTrue(minutesAhead == 119 || minutesAhead == 120);
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(service).getInt("localpush12", -1));
        Notification notification = LocalPushTest.fire(12);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        // The URL makes the tap open it with ACTION_VIEW instead of launching the app.
        assertEquals(Intent.ACTION_VIEW, LocalPushTest.tap(notification).getAction());
        assertEquals("https://example.org/event", LocalPushTest.tap(notification).getDataString());
    }

    @Test
    public void pastOrUntitledMessageSchedulesNothing() {
        service.onMessageReceived(message("Event", -60_000L));
        service.onMessageReceived(message(null, 2 * 3600_000L));

        // Neither message leaves an alarm: the past time and the missing title both skip
        // scheduling.
        assertTrue(LocalPushTest.alarms().getScheduledAlarms().isEmpty());
    }
}
