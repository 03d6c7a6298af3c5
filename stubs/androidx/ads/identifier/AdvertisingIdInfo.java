// Stand-in for androidx.ads.identifier (no advertising id provider on this machine): only what the project calls.
package androidx.ads.identifier;

public abstract class AdvertisingIdInfo {
    public abstract String getId();

    public abstract String getProviderPackageName();

    public abstract boolean isLimitAdTrackingEnabled();
}
