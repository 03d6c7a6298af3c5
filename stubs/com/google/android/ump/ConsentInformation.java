// Stand-in for the User Messaging Platform (the consent service is not rebuilt here): only what the project calls.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's consent state. An update makes consent REQUIRED when the debug settings name the EEA and at
 * least one test device, else NOT_REQUIRED; ads can be requested when it is not required or once given.
 */
public final class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static final ConsentInformation instance = new ConsentInformation();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PrivacyOptionsRequirementStatus requirement = PrivacyOptionsRequirementStatus.UNKNOWN;
    boolean consentGiven;

    private ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debug = params.debugSettings;
        boolean required = debug != null && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                && !debug.testDeviceHashedIds.isEmpty();
        // Unlike the real service, which asks a server and can report failure, this never calls
        // onFailure and always succeeds on the main thread.
        main.post(() -> {
            requirement = required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return requirement == PrivacyOptionsRequirementStatus.NOT_REQUIRED || consentGiven;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return requirement;
    }

    /** Forgets the consent and the requirement. */
    public void reset() {
        requirement = PrivacyOptionsRequirementStatus.UNKNOWN;
        consentGiven = false;
    }

    boolean isRequired() {
        return requirement == PrivacyOptionsRequirementStatus.REQUIRED;
    }
}
