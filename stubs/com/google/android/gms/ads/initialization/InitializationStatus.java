// Stand-in for the Google Mobile Ads SDK (the ad network is not rebuilt here): only what the project calls.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
