/*
 * Schedules, cancels and builds local notifications and handles the notification permission
 * request. Initialize must run first: it stores the context, finds the launch activity class and
 * opens default shared preferences, all kept in static fields that the other methods read.
 * Scheduling records the id in preferences under localpush plus the id, then sets an elapsed-time
 * alarm that broadcasts to NotificationPublisher with the title, text, URL, icon name and a tap
 * intent. ClearById finds that record, rebuilds the same broadcast PendingIntent by request code
 * and cancels it. A tap opens the URL when one is given, otherwise the launch activity.
 */
package com.galreto.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FBNLocalPush {
    /**
     * Request code passed with the POST_NOTIFICATIONS request, so the activity's result handler
     * can match the reply.
     */
    public static final int RC_NOTIFICATIONS_PERMISSION = 8585;
    private static final String TAG = "five-bn: fbnLocalPush";
    private static Context m_context = null;
    private static Class<?> m_activityClass;
    private static SharedPreferences m_sPref;

    /**
     * Set through SetActitvity; ShowPermissionDialog needs an activity because permission requests
     * go through one.
     */
    private static Activity m_activity;

    private static int permissionDialogResult = -1;

    // milliseconds per unit of the delay passed to doShedulePush
    private static int MINUTE_IN_MILLIS = 60000;

    /**
     * Implemented in native code; receives every value passed to SetPermissionDialogResult.
     */
    public static native void onPermissionResult(int result);

    public static void SetActitvity(Activity act){
        m_activity = act;
    }

    public static void Initialize(Object ctx) {
        try {
            m_context = (Context) ctx;

            String packageName = m_context.getPackageName();
            Intent launchIntent = m_context.getPackageManager().getLaunchIntentForPackage(packageName);
            // If the package has no launch intent this throws, and the catch leaves m_sPref and
            // m_activityClass without new values even though m_context is already set.
            String className = launchIntent.getComponent().getClassName();

            permissionDialogResult = -1;

            m_activityClass = Class.forName(className);
            if (m_activityClass == null) {
                m_context = null;
            }
            if (m_context != null) {
                m_sPref = PreferenceManager.getDefaultSharedPreferences(m_context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delay is in minutes, and with no URL a tap opens the launch activity.
     */
    public static void ShedulePush(String title, String message, int minutesToShow, int newId) {
        try {
            doShedulePush(title, message, minutesToShow, newId, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShedulePushOpenUrl(String title, String message, int minutesToShow, int newId, String url, String largeIconResName) {
        try {
            doShedulePush(title, message, minutesToShow, newId, url, largeIconResName);
            Log.d(TAG, "ShedulePushOpenUrl notification scheduled");
        } catch (Exception e) {
            Log.e(TAG, "ShedulePushOpenUrl error");
            e.printStackTrace();
        }
    }
    private static void doShedulePush(String title, String message, int minutesToShow, int newId, String url, String largeIconResName) {
        if (m_context == null) {
            Log.e(TAG, "ShedulePush error: context is null.");
            return;
        }

        // For id 7 the key is localpush7; ClearById matches entries by this prefix and by the
        // stored value.
        String id = "localpush" + newId;

        // create storage entry as soon as possible
        SharedPreferences.Editor editor = m_sPref.edit();
        editor.putInt(id, newId);
        // commit writes synchronously, so the record exists before the alarm is set.
        editor.commit();

        Intent mainIntent = createMainIntent(url);
        // The request code is always 0, so pushes with the same URL, or with none, share one tap
        // PendingIntent.
        PendingIntent contentIntent =  PendingIntent.getActivity(m_context,0, mainIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, newId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, message);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_URL, url);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ICON_LARGE, largeIconResName);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_INTENT, contentIntent);

        // The id is the request code, which keeps each id's alarm separate and lets ClearById
        // rebuild a matching PendingIntent; scheduling the same id again replaces the earlier
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, newId, notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: minutesToShow 5 gives now plus 300000 ms; the long cast keeps large minute
        // counts from overflowing int.
        long futureInMillis = SystemClock.elapsedRealtime() + (long)minutesToShow*MINUTE_IN_MILLIS;
        AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time keeps counting during sleep and this alarm type wakes the device, but the
        // system may deliver a set alarm late, and alarms are cleared on reboot.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public static void ClearAll() {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }
            Log.i(TAG, "Clearall");

            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes notifications already shown; scheduled alarms remain and will
            // still fire.
            if (notificationManager != null)
                notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ClearById(int newId) {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }
            Log.i(TAG, "Clear by id=" + newId);

            // Extras are not needed, because PendingIntent matching ignores them; this intent plus
            // the same request code finds the scheduled broadcast.
            Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);

            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            Map<String, ?> prefs = m_sPref.getAll();
            SharedPreferences.Editor editor = m_sPref.edit();
            if (prefs != null) {
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    // Any key containing localpush is treated as a push record whose value is the
                    // Integer id.
                    if (entry.getKey().indexOf("localpush") >= 0) {
                        int id = (Integer) entry.getValue();

                        // Only the pending alarm is cancelled; nothing here removes a notification
                        // already on screen.
                        if (id == newId) {
                            Log.i(TAG, "Clear id=" + id);
                            PendingIntent pi = PendingIntent.getBroadcast(m_context, id,
                                    notificationIntent,
                                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.cancel(pi);
                            pi.cancel();
                            editor.remove(entry.getKey());
                        }
                    }
                }
            }
            // Removals are applied in one commit after the loop, so the map returned by getAll is
            // not changed during iteration.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static Intent createMainIntent(String url){
        Intent nIntent;
        // A URL yields an ACTION_VIEW intent handled by whichever app accepts it; otherwise the
        // launch activity found by Initialize is used.
        if(url !=null){
            nIntent = new Intent( Intent.ACTION_VIEW );
            nIntent.setData( Uri.parse( url ) );
        }
        else{
            nIntent = new Intent(m_context, m_activityClass);
        }
        return nIntent;
    }

    /**
     * Needs m_context set. On API 26+ the notification appears only if channel "galreto" is
     * registered.
     */
    public static Notification createNotification(String title, String body, String url, String largeIconResName) {
        Intent intent = createMainIntent(url);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context,0, intent,  PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Falls back to the app icon; with a name given, getIdentifier returns 0 when no drawable
        // has that name.
        int resourceId = m_context.getApplicationInfo().icon;
        if (largeIconResName != null) {
            // Get resId by name
            resourceId = m_context.getResources().getIdentifier(largeIconResName, "drawable", m_context.getPackageName());
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(m_context.getResources(), resourceId);
        // Looks up the drawable named fbn_logo in the app package for the small icon.
        int smallIconResId = m_context.getResources().getIdentifier("fbn_logo", "drawable", m_context.getPackageName());

        Log.d(TAG, "Create notification start===========");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "galreto");
        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(body);
        // This second setDefaults call replaces DEFAULT_ALL, so vibration is dropped and only
        // lights and sound remain.
        builder.setDefaults(Notification.DEFAULT_LIGHTS| Notification.DEFAULT_SOUND);
        builder.setSmallIcon(smallIconResId);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(pendingIntent);
        builder.setContentInfo("FIVE-BN");

        Notification notification = builder.build();

        Log.d(TAG, "Create notification finish===========");
        return notification;
    }

    public static boolean isNotificationsGranted(){
        if(m_context == null){
            return false;
        }

        // Below API 33 notifications need no runtime permission, so the check is skipped and true
        // is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            int permissionChecked = ActivityCompat.checkSelfPermission(m_context, Manifest.permission.POST_NOTIFICATIONS);
            Log.d(TAG, String.format("permission check = %d",  permissionChecked));
            return permissionChecked == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static void ShowPermissionDialog() {
        if (m_context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The request is skipped once SetPermissionDialogResult has recorded a result of
                // 2.
                if (!FBNLocalPush.isUserForbadeNotifications()) {
                    // Asks through the activity given to SetActitvity, since m_context may be the
                    // application context.
                    ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, FBNLocalPush.RC_NOTIFICATIONS_PERMISSION);
                }
            }
        }
    }

    public static void SetPermissionDialogResult(int result){  // call from activity result
        Log.d(TAG, String.format("permission result = %d",  result));

        // A result of 2 sets notifications_forbidden, which stops ShowPermissionDialog from asking
        // again; every result, 2 or not, is then passed to native code.
        if(result == 2){
            m_sPref.edit().putBoolean("notifications_forbidden", true).commit();
        }

        onPermissionResult(result);
    }

    private static boolean isUserForbadeNotifications(){
        // Defaults to false until a result of 2 has been stored.
        return m_sPref.getBoolean("notifications_forbidden", false);
    }
}
