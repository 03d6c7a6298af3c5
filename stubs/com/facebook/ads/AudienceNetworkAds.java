// Stand-in for the Audience Network SDK (the ad network is not rebuilt here): only what the project calls.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** The stand-in has nothing to start. */
    public static void initialize(Context context) {
    }
}
