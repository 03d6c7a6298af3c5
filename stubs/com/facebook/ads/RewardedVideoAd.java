// Stand-in for the Audience Network SDK (the ad network is not rebuilt here): only what the project calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A rewarded video: loadAd fills it (an empty placement id, or a load after a test's failNextLoad, gets
 * onError); show on a loaded ad uses it up and gives the impression, the completion and the close.
 * Results come on the main looper; a destroyed ad reports nothing.
 */
public class RewardedVideoAd implements Ad {

    public static final class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;

        private RewardedVideoLoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }

    public final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener);
        }
    }

    private static boolean failNextLoad;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoLoadAdConfig lastConfig;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** The next load, of any ad, finds no fill. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        boolean fails = failNextLoad || placementId == null || placementId.isEmpty();
        failNextLoad = false;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (fails) {
                config.listener.onError(this, new AdError());
            } else {
                loaded = true;
                config.listener.onAdLoaded(this);
            }
        });
        lastConfig = config;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * onAdClicked is never called by this stub, and the three results come back to back in one
     * posted task.
     */
    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        RewardedVideoAdListener listener = lastConfig.listener;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
