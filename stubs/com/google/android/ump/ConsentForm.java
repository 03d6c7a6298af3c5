// Stand-in for the User Messaging Platform (the consent service is not rebuilt here): only what the project calls.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
