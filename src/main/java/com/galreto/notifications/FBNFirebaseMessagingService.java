/*
 * Handles Firebase Cloud Messaging callbacks: a new token is saved in default shared preferences
 * together with a flag marking it as needing to be sent, and a data message is turned into a local
 * notification scheduled through FBNLocalPush. A data payload must carry msg_title, msg_body and
 * msg_local_date_time; the time is compared with the device clock, and only a time at least a
 * whole minute ahead is scheduled, delayed by that many minutes. Exceptions are caught and printed
 * instead of being rethrown.
 */
package com.galreto.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class FBNFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "five-bn: FCM";
    private static final String sendTokenURL = "https://marketing.example/customers/save_fcm_token.php";

    @Override
    public void onNewToken(String token) {
        Log.v(TAG, "New token received");

        try {
            Log.d(TAG, "Refreshed token");
            // Stores the token under fbn_fcm_token and sets fbn_fcm_token_need_send to yes.
            this.saveTokenToPreferences(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data;

        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            data = remoteMessage.getData();
            // Messages with no data map entries are only logged.
            if (data.size() > 0) {
                handleMessageDataPayload(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessageDataPayload(Map<String,String> data) {

        try {
            String msgTitle = data.get("msg_title");
            String msgBody = data.get("msg_body");
            String msgLocalDateTime = data.get("msg_local_date_time");
            String channelId = data.get("channel_id");
            String url = data.get("url");
            String largeIconResName = data.get("large_icon_res_name");

            // channel_id is not checked here; when it is missing, Integer.parseInt throws and the
            // catch below drops the message.
            if(msgTitle == null || msgBody == null || msgLocalDateTime == null || data == null){
                Log.e(TAG, "handleMessageDataPayload - invalid data payload");
                return;
            }

            // Parsed in the device's default time zone, so the sender must give local time in
            // exactly this pattern.
            SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date fcmDate = formatter.parse(msgLocalDateTime);
            Date curDate = Calendar.getInstance().getTime();
            int intChannelId = Integer.parseInt(channelId);
            // Integer division truncates: a time 90 seconds ahead gives 1, while 59 seconds ahead
            // gives 0 and is rejected below.
            long datesDiffMinutes = (fcmDate.getTime() - curDate.getTime())/60000;

            if(datesDiffMinutes > 0) {
                // Initialize sets the context and launch activity class that scheduling needs; the
                // channel id is passed on as the notification id.
                FBNLocalPush.Initialize(getApplicationContext());
                FBNLocalPush.ShedulePushOpenUrl(msgTitle, msgBody, (int)datesDiffMinutes, intChannelId, url, largeIconResName);
            }
            else{
                Log.d(TAG, "handleMessageDataPayload wrong datetime");
            }
        }
        catch(Exception e){
            Log.d(TAG, "handleMessageDataPayload error");
            e.printStackTrace();
        }

        Log.d(TAG, "handleMessageDataPayload done");
    }

    private void saveTokenToPreferences(String tkn) {

        Log.d(TAG, "save token to preference");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Two separate edits, each applied asynchronously.
        preferences.edit().putString("fbn_fcm_token", tkn).apply();
        preferences.edit().putString("fbn_fcm_token_need_send", "yes").apply();
    }
}
