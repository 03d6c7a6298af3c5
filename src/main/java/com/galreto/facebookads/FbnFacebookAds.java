/*
 * Keeps one rewarded video ad loaded through the Audience Network SDK, shows it on request and
 * reports a reward of 1 to native code when a video finishes. initialize must run first: it
 * creates the ad, builds the single load config that carries the listener, and starts the first
 * load; isRewardedAdLoaded, showRewardedAd and reInit dereference the ad without a null check. Two
 * static flags are shared with the listener: isLoadingInProcess prevents overlapping loads, and
 * isLoadingFromShow makes the next successful load show the ad at once. Closing a video starts the
 * next load.
 */
package com.galreto.facebookads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FbnFacebookAds {
    private static final String m_sTAG = "five-bn:FacebookAds";
    public static Activity m_activity;
    private static RewardedVideoAd rewardedVideoAd;
    private static String m_sRewardId;

    /**
     * Built once in initialize; every later loadAd call passes it so the same listener receives
     * every load and playback event.
     */
    private static RewardedVideoAd.RewardedVideoLoadAdConfig rewardedVideoAdConfig;
    /**
     * Set only when showRewardedAd had to start a load, so onAdLoaded knows the video should be
     * shown as soon as it arrives.
     */
    private static boolean isLoadingFromShow = false;
    /**
     * True from a loadAd call until onAdLoaded or onError clears it; showRewardedAd and reInit
     * check it before starting another load.
     */
    private static boolean isLoadingInProcess = false;

    /**
     * Implemented in native code; receives 1 each time a rewarded video completes.
     */
    public static native void onFacebookAdsReward(int reward);
    
    public static boolean isRewardedAdLoaded() { return rewardedVideoAd.isAdLoaded(); }

    public static void initialize(Activity activity, String sRewardId) {
        FbnFacebookAds.m_activity = activity;
        m_sRewardId = sRewardId;

        AudienceNetworkAds.initialize(FbnFacebookAds.m_activity);

        rewardedVideoAd = new RewardedVideoAd(FbnFacebookAds.m_activity, m_sRewardId);

        //--- Reward -----------------------------------------------------------
        RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                // Clearing the flag lets the next showRewardedAd or reInit start a fresh load.
                isLoadingInProcess = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The load came from showRewardedAd, so the ad is shown now, and the flag is reset
                // so later background loads do not show it.
                if(isLoadingFromShow) {
                    isLoadingFromShow = false;
                    rewardedVideoAd.show();
                }

                isLoadingInProcess = false;

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onRewardedVideoCompleted() {
                onFacebookAdsReward(1);
            }


            @Override
            public void onRewardedVideoClosed() {
                // Rewarded Video View is closed
                rewardedVideoAd.loadAd(rewardedVideoAdConfig);
                // Marks the reload started on close, so showRewardedAd waits for it instead of
                // issuing a second load.
                isLoadingInProcess = true;
            }


        };

        // Create the rewarded video load config builder and set the listener
        rewardedVideoAdConfig =
                rewardedVideoAd
                        .buildLoadAdConfig()
                        .withAdListener(rewardedVideoAdListener)
                        .build();

        rewardedVideoAd.loadAd(rewardedVideoAdConfig);

        isLoadingInProcess = true;
        isLoadingFromShow = false;
    }
    
    public static void showRewardedAd() {
        // Example: the first call with no ad ready and no load running starts a load with
        // isLoadingFromShow true, and onAdLoaded then shows it; a second call during that load
        // does nothing.
        if(rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
        }
        else {
            if(!isLoadingInProcess) {
                rewardedVideoAd.loadAd(rewardedVideoAdConfig);

                isLoadingInProcess = true;
                isLoadingFromShow = true;
            }
        }
    }
    
    public static void reInit() {
        // Starts a background load only when no ad is ready and none is loading; the ad is not
        // shown when it arrives.
        if(!isLoadingInProcess && !rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.loadAd(rewardedVideoAdConfig);

            isLoadingInProcess = true;
            isLoadingFromShow = false;
        }
    }
    
    public static void destroy() {
        if(rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            // After this, every method that uses the ad fails on null until initialize runs again.
            rewardedVideoAd = null;
        }
    }
}
