// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

/**
 * A response code as Play's: 0 OK, 1 user cancelled, 4 item unavailable, 7 item already owned.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
