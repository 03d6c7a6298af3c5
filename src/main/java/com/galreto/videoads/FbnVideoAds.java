/*
 * Gathers user consent through the User Messaging Platform and runs rewarded video ads through the
 * Mobile Ads SDK, reporting each event to native code through the declared native methods.
 * setActivity stores the activity and starts a consent info update. initialize then records the
 * rewarded unit ID and starts the SDK if ads can be requested; otherwise the consent update
 * callback or the consent form's dismissal starts it later. Once SDK initialization completes, a
 * rewarded ad is loaded. showRewardedAd displays it, stores the earned amount, and on dismissal
 * clears and reloads it. All state is static, and isMobileAdsInitializeCalled lets the SDK start
 * at most once, whichever path gets there first.
 */
package com.galreto.videoads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AdMob manager
 */
public class FbnVideoAds {
    private static final String TAG = "five-bn:AdMob";

    /**
     * Used for UI-thread posting, SDK start-up, ad loads and consent forms; it must be set through
     * setActivity before other calls, since nearly every method dereferences it.
     */
    public static Activity _activity;
    /**
     * Set by initialize; the consent update callback checks it for null to tell whether initialize
     * has already been called.
     */
    private static String _rewardedUnitID;
    private static String _interstitialUnitID;

    /**
     * Assigned only in UpdateConsentInformation and null until setActivity runs; isGDPREnabled,
     * resetGDPR and showConsentForm guard against that null.
     */
    private static ConsentInformation _consentInformation;
    /**
     * Reset to false at the start of each consent update and set to true only when the update
     * succeeds; it gates showing the consent form and the no-GDPR shortcut in initialize.
     */
    private static boolean _canShowConsentForm;
    /**
     * Holds the loaded rewarded ad, or null when none is ready; null is what lets loadRewardedAd
     * fetch a new one and what makes showRewardedAd return early.
     */
    private static RewardedAd _rewardedAd;

    /**
     * Holds the last earned amount so native code can read it through getRewardAmount; initialize
     * resets it to 0.
     */
    private static int _rewardAmount;

    /**
     * Flipped once through getAndSet so that at most one MobileAds.initialize call is issued,
     * although initialize, the consent update callback and the form dismissal can each try.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Becomes true only in the SDK's completion callback; loadRewardedAd does nothing before then.
     */
    private static final AtomicBoolean isMobileAdsInitialized = new AtomicBoolean(false);

    /**
     * Returns the value of the reward amount
     *
     * @return reward amount
     */
    public static int getRewardAmount() {
        return _rewardAmount;
    }

    /**
     * Initializes AdMob services
     *
     * @param rewardedUnitID
     */
    public static void initialize(String rewardedUnitID, String interstitialUnitId) {

        FbnVideoAds._rewardedUnitID = rewardedUnitID;

        // Clearing the ad lets the next loadRewardedAd pass its null check and request a fresh
        // one.
        _rewardedAd = null;

        _rewardAmount = 0;

        // Needs _consentInformation to exist already, so setActivity must run before initialize;
        // canRequestAds is true when stored consent from an earlier session already allows
        // requests.
        if (_consentInformation.canRequestAds()) {
            Log.d(TAG, "canRequestAds = true");
            initializeMobileAdsSdk();
        } else {
            Log.d(TAG, "canRequestAds = false");
            // When ads cannot be requested yet but the consent info update has returned without
            // privacy options REQUIRED, the SDK starts without waiting for a consent form. Before
            // that update returns, its success callback starts it. Otherwise it waits for
            // showConsentForm's dismissal callback.
            if (_canShowConsentForm && !isGDPREnabled()) {
                Log.d(TAG, "GDPR is not enabled for this region");
                // initialize ads without GDPR consent form
                initializeMobileAdsSdk();
            }
        }
    }

    /**
     * Initializes AdMob services
     */
    private static void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and goes on;
        // if initialize and the consent callback both arrive here, the second one returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(
                _activity,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.i(TAG, "onInitializationComplete: " + initializationStatus.toString());
                        // Set before loadRewardedAd is called, because that method checks this
                        // flag.
                        isMobileAdsInitialized.set(true);

                        // Native code is told that the SDK is ready before the first rewarded load
                        // starts.
                        onInitializedAdMob();

                        loadRewardedAd();
                    }
                });
    }

    /**
     * Returns true only when the consent info reports privacy options as REQUIRED, and false
     * before setActivity has created the consent info.
     */
    public static boolean isGDPREnabled() {
        if (_consentInformation == null) return false;
        return _consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * On event AdMob Initialize
     */
    public static native void onInitializedAdMob();

    /**
     * On event GDPR consent status changed
     */
    public static native void onGDPRStatusChanged();

    /**
     * On event AdMob Interstitial ad finish loading
     */
    public static native void onLoadAdMobInterstitial();

    /**
     * On event AdMob Rewarded ad finish loading
     */
    public static native void onLoadAdMobRewarded();

    /**
     * On event AdMob Interstitial ad view closed
     */
    public static native void onClosedAdMobInterstitial();

    /**
     * On event AdMob reward earned
     */
    public static native void onRewardAdMob(int amount);

    /**
     * Loads the rewarded ad.
     */
    private static void loadRewardedAd() {
        // Both checks run on the UI thread, so a call made while an ad is already held, or before
        // SDK start-up completes, does nothing.
        _activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (_rewardedAd == null && isMobileAdsInitialized.get()) {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            // The result arrives through the callback: success stores the ad and
                            // notifies native code, while failure only logs and leaves the field
                            // null, and this method does not retry.
                            RewardedAd.load(
                                    _activity, _rewardedUnitID,
                                    adRequest,
                                    new RewardedAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            Log.e(TAG, loadAdError.getMessage());
                                            _rewardedAd = null;
                                        }

                                        @Override
                                        public void onAdLoaded(RewardedAd rewardedAd) {
                                            FbnVideoAds._rewardedAd = rewardedAd;
                                            Log.i(TAG, "Rewarded ad is loaded");
                                            onLoadAdMobRewarded();
                                        }
                                    });
                        }

                    }
                });

    }

    /**
     * Resets GDPR, helps developers to test consent with GDPR
     */
    public static void resetGDPR() {
        // Does nothing before setActivity has created the consent info.
        if (_consentInformation == null) return;

        // Clears the consent state stored by the User Messaging Platform, so the next consent
        // update treats the user as not having answered.
        _consentInformation.reset();

        Log.w(TAG, "GDPR consent was reset");
    }

    /**
     * Sets the activity to attach to FbnVideoAds
     *
     * @param activity reference to the calling activity
     */
    public static void setActivity(Activity activity) {
        // Each new activity starts a new consent update, which sets _canShowConsentForm to false
        // until the update returns.
        _activity = activity;

        UpdateConsentInformation();
    }

    /**
     * Calling GDPR consent activity
     *
     * @return true if ads can already be requested
     */
    public static boolean showConsentForm() {
        // Returns true at once when consent already allows ad requests, without showing anything;
        // otherwise the form is shown on the UI thread and false is returned straight away.
        if (_consentInformation != null && _consentInformation.canRequestAds()) {
            return true;
        }

        // Before the consent update succeeds, nothing is shown and the caller gets false.
        if (_canShowConsentForm) {

            _activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "show form");
                            // Runs whether the form gathered consent or failed. The SDK is started
                            // only if canRequestAds now allows it, so a user who declines leaves
                            // ads uninitialized.
                            ConsentForm.OnConsentFormDismissedListener consentFormCloseCallback = (consentFormError) -> {
                                if (consentFormError != null) {
                                    // Consent has not been gathered.
                                    Log.e(TAG, String.format("Consent gathering failed: %s: %s", consentFormError.getErrorCode(), consentFormError.getMessage()));
                                }

                                if (_consentInformation.canRequestAds()) {
                                    Log.d(TAG, "canRequest = true");

                                    initializeMobileAdsSdk();

                                } else {
                                    Log.d(TAG, "canRequest = false");
                                }
                            };
                            // The library shows a form only if the consent status calls for one;
                            // otherwise it invokes the callback without showing anything.
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(_activity, consentFormCloseCallback);
                        }
                    });
        }

        return false;
    }

    private static void showInterstitialAd() {
        _activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * Calling to GDPR consents settings
     */
    public static void showPrivacyOptionsForm() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the privacy form closes, with or without an error, a rewarded load is
                // attempted; it does nothing if an ad is already held or the SDK has not started.
                UserMessagingPlatform.showPrivacyOptionsForm(_activity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        FbnVideoAds.loadRewardedAd();
                    }
                });
            }
        });
    }

    /**
     * Shows Rewarded Ad
     */
    public static void showRewardedAd() {
        _activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Without a loaded ad the request is skipped; the caller is not told,
                        // apart from the log.
                        if (_rewardedAd == null) {
                            Log.d("TAG", "The rewarded ad wasn't ready yet.");
                            return;
                        }

                        // The content callback is attached just before show, so it applies to this
                        // ad object only.
                        _rewardedAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        FbnVideoAds._rewardedAd = null;
                                        Log.d(TAG, "onAdDismissedFullScreenContent");

                                        // The field was cleared just above, so loadRewardedAd's
                                        // null check passes and the next ad is fetched in advance.
                                        loadRewardedAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        Log.d(TAG, "onAdFailedToShowFullScreenContent");
                                        // A failed show discards the ad without loading another; a
                                        // new load happens only through SDK start-up or the
                                        // privacy options form.
                                        _rewardedAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                        Log.d(TAG, "onAdShowedFullScreenContent");
                                    }
                                });
                        _rewardedAd.show(
                                _activity,
                                new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        // Handle the reward.
                                        Log.d("TAG", "The user earned the reward.");
                                        // The amount is stored before native code is notified, so
                                        // getRewardAmount already returns it inside onRewardAdMob.
                                        _rewardAmount = rewardItem.getAmount();
                                        onRewardAdMob(_rewardAmount);
                                    }
                                });
                    }
                });
    }

    /**
     * GDPR consent form initialization
     */
    private static void UpdateConsentInformation() {
        // Cleared first so that showConsentForm and initialize's shortcut wait for this update's
        // result.
        _canShowConsentForm = false;
        ConsentDebugSettings.Builder debugSettings = new ConsentDebugSettings.Builder(_activity);
        try {
            // Reads the optional gdpr_test.txt from the app's external files directory and
            // registers each non-empty line as a hashed test device ID; if opening or reading
            // fails, the IOException is logged and the update goes on with the IDs read so far.
            File gdprCfgFile = new File(_activity.getExternalFilesDir(null), "gdpr_test.txt");

            FileInputStream fis = new FileInputStream(gdprCfgFile);
            InputStreamReader isr = new InputStreamReader(fis);

            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.isEmpty()) {
                    debugSettings.addTestDeviceHashedId(line);
                }
            }

            bufferedReader.close();
        } catch (IOException e) {
            Log.w(TAG, "GDPR test devices aren't defined! For GDPR consent testing you should add the gdpr_test.txt file with list of device's id See https://developers.google.com/admob/android/privacy#testing");
            e.printStackTrace();
        }

        // The debug geography is always set to the EEA, and these debug settings go into every
        // consent request.
        ConsentDebugSettings debugLocationSettings = debugSettings.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();
        // Users are not tagged as under the age of consent.
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .setConsentDebugSettings(debugLocationSettings)
                        .build();

        // Assigned before the request is sent, so other methods can query it while the update is
        // in progress; canRequestAds then reflects any consent stored earlier.
        _consentInformation = UserMessagingPlatform.getConsentInformation(_activity);
        _consentInformation.requestConsentInfoUpdate(
                _activity,
                params,
                () -> {
                    Log.d(TAG, "Consent info updated");
                    // Setting this flag enables showConsentForm; native code is notified
                    // afterwards and can then call isGDPREnabled.
                    _canShowConsentForm = true;
                    onGDPRStatusChanged();
                    // An initialize call made before this update returned starts the SDK here.
                    if (_rewardedUnitID != null && (_consentInformation.canRequestAds() || !isGDPREnabled())) {
                        initializeMobileAdsSdk();
                    }
                },
                formError -> {
                    // On failure _canShowConsentForm stays false, so no consent form can be shown,
                    // and initialize starts the SDK only if canRequestAds is already true.
                    Log.e(
                            TAG, "Request consent error: " + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });
    }
}
