/*
 * Sends each log message both to the platform log and, through Timber, to the file tree planted in
 * Init. Init must be called before e or i so that messages also reach the file; if planting
 * throws, the stack trace is printed and messages still go to the platform log. The user ID starts
 * as the placeholder unknown_user, and determineAdvertisingInfo can replace it with the
 * advertising ID from a background callback.
 */
package com.galreto.logging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

import timber.log.Timber;

public class FbnLogger {
    /**
     * The activity is held in a static field only to reach its application context, and the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity _activity;
    private static String _projectID;
    /**
     * Set to unknown_user by Init and replaced with the advertising ID when that lookup succeeds.
     */
    private static String _userID;

    public static void Init(Activity act, String project_id) {
        _activity = act;
        _projectID = project_id;
        _userID = "unknown_user";

        try {
            Timber.plant(new FileLoggingTree(_activity.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A Timber tag applies only to the next log call on the same thread, so it labels the
        // message just below.
        Timber.tag("FbnLogger");
        Timber.i("Log is inited - userID = %s", _userID);
    }

    @SuppressWarnings("all")
    private static void determineAdvertisingInfo(){
        // Check if the AdvertisingIdProvider is available before requesting for advertising ID
        if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(_activity.getApplicationContext())) {
            // The lookup completes asynchronously, and its callback runs on a new fixed pool of
            // five threads created on each call.
            ListenableFuture<AdvertisingIdInfo> adInfoFuture =
                    AdvertisingIdClient.getAdvertisingIdInfo(_activity.getApplicationContext());

            ListeningExecutorService executor =
                    MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(5));

            Futures.addCallback(adInfoFuture, new FutureCallback<AdvertisingIdInfo>() {
                @Override
                public void onSuccess(AdvertisingIdInfo adInfo) {
                    // Replaces the placeholder user ID with the advertising ID.
                    _userID = adInfo.getId();
                    boolean isLatEnabled = adInfo.isLimitAdTrackingEnabled();
                    String providerPackageName = adInfo.getProviderPackageName();
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e("FbnLogger", "Failed to connect to Advertising ID provider.");
                }
            }, executor);
        } else {
            Log.e("FbnLogger", "Advertising ID provider is not available.");
        }
    }

    /**
     *  Log.e()
     * @param tag tag
     * @param message message
     */
    // === Tag log =========================================================

    public static void e(String tag, String message){
        // The tag is consumed by the next Timber call, so it must come directly before Timber.e;
        // the same message also goes straight to the platform log.
        Timber.tag(tag);
        Timber.e(message);
        Log.e(tag, message);
    }

    public static void i(String tag, String message){
        // Same pattern as e, at info priority.
        Timber.tag(tag);
        Timber.i(message);
        Log.i(tag, message);
    }
}
