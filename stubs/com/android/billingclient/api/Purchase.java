// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String originalJson;
    final String signature;

    Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The original JSON. */
    public String a() {
        return originalJson;
    }

    /** The purchase state: 1 purchased. */
    public int b() {
        try {
            return new JSONObject(originalJson).getInt("purchaseState");
        } catch (JSONException e) {
            // Unparsable JSON gives 0 here; the public class rejects it when constructed.
            return 0;
        }
    }

    /** The signature. */
    public String d() {
        return signature;
    }
}
