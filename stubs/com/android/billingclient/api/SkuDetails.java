// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    /** The original JSON. */
    public String a() {
        // Re-serialized here, so spacing and key order may differ from the given string.
        return json.toString();
    }

    /** The product id. */
    public String b() {
        return json.optString("productId");
    }
}
