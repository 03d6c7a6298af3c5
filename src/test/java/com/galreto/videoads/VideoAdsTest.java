package com.galreto.videoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galreto.Game;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private Activity activity;

    @Before
    public void gameStarts() {
        // Static fields keep their values from one test to the next, so every one these tests
        // depend on is reset here, along with the recorded callbacks.
        Game.forget();
        // A new process has not started the SDK, and the consent service knows nothing yet.
        ((AtomicBoolean) Game.getStatic(FbnVideoAds.class, "isMobileAdsInitializeCalled")).set(false);
        ((AtomicBoolean) Game.getStatic(FbnVideoAds.class, "isMobileAdsInitialized")).set(false);
        Game.setStatic(FbnVideoAds.class, "_rewardedUnitID", null);
        activity = Robolectric.setupActivity(Game.MainActivity.class);
        // This runs after the activity exists because the consent information is fetched through
        // it.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    /**
     * Runs every task queued on the main looper, including tasks posted while it runs, so all
     * pending SDK answers arrive before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File testDeviceFile() throws Exception {
        // The file's presence is what makes isGDPREnabled true: the first test writes none and
        // sees false.
        return Files.write(new File(activity.getExternalFilesDir(null), "gdpr_test.txt").toPath(), List.of("", "DEVICE-1")).toFile();
    }

    /**
     * The file must exist before setActivity, because the consent state is read there; idle then
     * lets that answer arrive.
     */
    private void testDevice() throws Exception {
        testDeviceFile();
        FbnVideoAds.setActivity(activity);
        idle();
    }

    @Test
    public void withoutConsentRequirementTheSdkStartsLoadsAndRewards() {
        FbnVideoAds.setActivity(activity);
        idle();
        assertFalse(FbnVideoAds.isGDPREnabled());

        FbnVideoAds.initialize("unit", "inter");
        FbnVideoAds.showRewardedAd(); // no ad yet: dropped
        idle();
        // The early show left no trace: only the status change, the SDK start and the first load
        // were recorded.
        assertEquals(List.of("onGDPRStatusChanged()", "onInitializedAdMob()", "onLoadAdMobRewarded()"), Game.received);

        Game.forget();
        RewardedAd.setRewardAmount(5);
        FbnVideoAds.showRewardedAd();
        idle();
        // A new load follows the reward because an ad can be shown only once, so the next one is
        // fetched straight away.
        assertEquals(List.of("onRewardAdMob(5)", "onLoadAdMobRewarded()"), Game.received);
        assertEquals(5, FbnVideoAds.getRewardAmount());
    }

    @Test
    public void testDeviceConsentHoldsTheSdkUntilTheFormAndPrivacyOptionsReload() throws Exception {
        testDevice();
        assertTrue(FbnVideoAds.isGDPREnabled());

        // The first load fails, which is why no onLoadAdMobRewarded appears until the privacy
        // options form brings a reload.
        RewardedAd.failNextLoad();
        FbnVideoAds.initialize("unit", "inter");
        idle();
        assertEquals(List.of("onGDPRStatusChanged()"), Game.received);

        // This returns false while consent is still open; once idle lets the form finish, the SDK
        // starts, and a second call returns true.
        assertFalse(FbnVideoAds.showConsentForm());
        idle();
        assertEquals(List.of("onGDPRStatusChanged()", "onInitializedAdMob()"), Game.received);
        assertTrue(FbnVideoAds.showConsentForm());

        FbnVideoAds.showPrivacyOptionsForm();
        idle();
        assertEquals("onLoadAdMobRewarded()", Game.received.get(2));
    }

    @Test
    public void initializeBeforeTheConsentUpdateReturnsWaitsForItsAnswer() throws Exception {
        File testDevices = testDeviceFile();
        FbnVideoAds.setActivity(activity);
        // initialize comes before idle, so it has to wait for the consent answer, and on a test
        // device that answer alone does not start the SDK.
        FbnVideoAds.initialize("unit", "inter");
        idle();
        assertEquals(List.of("onGDPRStatusChanged()"), Game.received);

        assertTrue(testDevices.delete()); // outside the consent region the answer starts the SDK
        FbnVideoAds.setActivity(activity);
        FbnVideoAds.initialize("unit", "inter");
        idle();
        assertEquals(List.of("onGDPRStatusChanged()", "onGDPRStatusChanged()", "onInitializedAdMob()", "onLoadAdMobRewarded()"), Game.received);
    }

    @Test
    public void resetGdprAsksForConsentAgain() throws Exception {
        testDevice();
        FbnVideoAds.showConsentForm();
        idle();
        assertTrue(FbnVideoAds.showConsentForm());

        FbnVideoAds.resetGDPR();
        // Right after resetGDPR consent is open again, and it stays open after the new consent
        // update until idle completes the form.
        assertFalse(FbnVideoAds.showConsentForm());
        testDevice();
        assertFalse(FbnVideoAds.showConsentForm());
        idle();
        assertTrue(FbnVideoAds.showConsentForm());
    }
}
