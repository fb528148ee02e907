// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
