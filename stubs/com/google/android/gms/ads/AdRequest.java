// Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt here): only what the project calls.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
