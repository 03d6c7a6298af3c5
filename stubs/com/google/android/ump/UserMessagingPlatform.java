// Stand-in for the User Messaging Platform (the consent service is not rebuilt here): only what the project calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final Handler main = new Handler(Looper.getMainLooper());

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.instance;
    }

    /** Shows the form when consent is required and not yet given; the user consents. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // No form is shown here; consent is granted without user input and the listener never gets
        // an error, unlike the real SDK.
        main.post(() -> {
            if (ConsentInformation.instance.isRequired()) {
                ConsentInformation.instance.consentGiven = true;
            }
            listener.onConsentFormDismissed(null);
        });
    }

    /** The user closes the privacy options unchanged. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        main.post(() -> listener.onConsentFormDismissed(null));
    }
}
