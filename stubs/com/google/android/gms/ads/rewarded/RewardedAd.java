// Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt here): only what the project calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * A rewarded ad: load fills one (an empty unit id, or a load after a test's failNextLoad, fails); it shows
 * once, giving showed, the reward and dismissed, and a second show fails. Results come on the main looper.
 */
public class RewardedAd {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static int rewardAmount = 1;
    private static boolean failNextLoad;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    /** The amount that every ad unit rewards from now on (1 until a test sets it). */
    public static void setRewardAmount(int amount) {
        rewardAmount = amount;
    }

    /** The next load finds no fill. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        boolean fails = failNextLoad || adUnitId == null || adUnitId.isEmpty();
        failNextLoad = false;
        main.post(() -> {
            if (fails) {
                callback.onAdFailedToLoad(new LoadAdError("No fill"));
            } else {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        boolean again = shown;
        shown = true;
        // The amount is taken from the static setting when show is called, not from the ad unit as
        // in the library.
        int amount = rewardAmount;
        main.post(() -> {
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown"));
                return;
            }
            // Only these callbacks run here. The library also reports impressions and clicks,
            // which this stub never does.
            callback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(() -> amount);
            callback.onAdDismissedFullScreenContent();
        });
    }
}
