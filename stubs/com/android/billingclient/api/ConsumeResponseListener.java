// Stand-in for the Play Billing library (the Play store is not rebuilt here): only what the project calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
