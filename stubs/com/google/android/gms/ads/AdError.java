// Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt here): only what the project calls.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
