// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The original JSON. */
    public String a() {
        return originalJson;
    }

    /** The signature. */
    public String c() {
        return signature;
    }
}
