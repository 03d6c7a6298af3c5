package com.galreto.facebookads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.ads.RewardedVideoAd;
import com.galreto.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdsTest {
    private Activity activity;

    @Before
    public void gameStarts() {
        Game.forget();
        activity = Robolectric.setupActivity(Game.MainActivity.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadedAdRewardsAndTheNextAdLoadsAfterTheClose() {
        FbnFacebookAds.initialize(activity, "placement");
        // Loading is asynchronous: nothing counts as loaded until the looper runs the load's
        // result.
        assertFalse(FbnFacebookAds.isRewardedAdLoaded());
        idle();
        assertTrue(FbnFacebookAds.isRewardedAdLoaded());

        FbnFacebookAds.showRewardedAd();
        // Showing clears the loaded flag at once; the reward and the next load arrive when the
        // looper idles.
        assertFalse(FbnFacebookAds.isRewardedAdLoaded());
        idle();
        assertEquals(List.of("onFacebookAdsReward(1)"), Game.received);
        assertTrue(FbnFacebookAds.isRewardedAdLoaded());
    }

    @Test
    public void showWithNothingLoadedLoadsThenShows() {
        RewardedVideoAd.failNextLoad();
        FbnFacebookAds.initialize(activity, "placement");
        idle();
        assertFalse(FbnFacebookAds.isRewardedAdLoaded());

        // Even after a failed load, showRewardedAd loads first and shows once that load completes,
        // so the reward still arrives.
        FbnFacebookAds.showRewardedAd();
        idle();
        assertEquals(List.of("onFacebookAdsReward(1)"), Game.received);
    }

    @Test
    public void failedLoadsLeaveNothingLoadedReInitLoadsWithoutShowingAndDestroyDropsTheAd() {
        FbnFacebookAds.initialize(activity, "");
        idle();
        assertFalse(FbnFacebookAds.isRewardedAdLoaded());

        RewardedVideoAd.failNextLoad();
        FbnFacebookAds.initialize(activity, "placement");
        idle();
        // reInit retries the failed load but does not show, so the ad is loaded and no reward is
        // received.
        FbnFacebookAds.reInit();
        idle();
        assertTrue(FbnFacebookAds.isRewardedAdLoaded());
        assertTrue(Game.received.isEmpty());

        FbnFacebookAds.destroy();
        // As the class says, initialize comes again before any other call after destroy.
        assertThrows(NullPointerException.class, FbnFacebookAds::isRewardedAdLoaded);
    }
}
