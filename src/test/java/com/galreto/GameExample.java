/*
 * Plays the game's start-up in order on one activity: logging and local push get the activity,
 * billing connects and fetches products, AdMob and Facebook rewarded ads are initialized and
 * shown, and finally a push is scheduled and its alarm fired. The main looper is idled after each
 * step because results only arrive when its pending tasks run. It asserts nothing and only prints
 * what arrives.
 */
package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.facebookads.FbnFacebookAds;
import com.galreto.logging.FbnLogger;
import com.galreto.notifications.FBNLocalPush;
import com.galreto.videoads.FbnVideoAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The game's start, as its C++ code and Activity make it: run with `mvn -B test -Dtest=GameExample`. It prints
 * each callback the game receives (through Game's shadows) and the notification posted when the alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void gameStarts() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Game.registerLaunchActivity();
        // The launch activity is registered first, so launch intents built later, such as the
        // push's tap intent, resolve to this activity.
        Activity activity = Robolectric.setupActivity(Game.MainActivity.class);

        FbnLogger.Init(activity, "example");
        FBNLocalPush.Initialize(activity);
        FBNLocalPush.SetActitvity(activity);

        String[] products = {"gem_pack", "coins"};
        PlayStoreStandIn.addProduct("gem_pack", "Gem pack", "50 gems", "$0.99", "USD");
        PlayStoreStandIn.addProduct("coins", "Coins", "1000 coins", "100", "RUB");
        FBNBillingClient.setMainActivity(activity);
        FBNBillingClient.requestPurchasesInfo(products); // the first call connects to the store
        // The connection is only scheduled, with a one-second delay, so plain idle would not run
        // it; idleFor advances the clock past it.
        looper.idleFor(Duration.ofSeconds(1));
        // Now connected, the same call delivers cppRequestDetailsCallback with both products.
        FBNBillingClient.requestPurchasesInfo(products);
        looper.idle();
        FBNBillingClient.startPurchase("gem_pack"); // the store stand-in answers unpaid: no purchase callback
        looper.idle();

        FbnVideoAds.setActivity(activity);
        looper.idle();
        FbnVideoAds.initialize("rewarded-unit", "interstitial-unit");
        looper.idle();
        FbnVideoAds.showRewardedAd();
        looper.idle();

        FbnFacebookAds.initialize(activity, "placement");
        looper.idle();
        FbnFacebookAds.showRewardedAd();
        looper.idle();

        // Arguments are title, text, minutes ahead and push id; LocalPushTest shows the alarm set
        // at now plus minutes times 60000 ms.
        FBNLocalPush.ShedulePush("Come back", "Your gems are waiting", 60, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Firing the next alarm sends its broadcast to NotificationPublisher, which posts the
        // notification under id 1 once the looper idles.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        looper.idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        System.out.println("notification 1: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
