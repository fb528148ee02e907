// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String accountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** The account id. */
        public Builder a(String accountId) {
            params.accountId = accountId;
            return this;
        }

        /**
         * Builds without SkuDetails, which Play Billing refuses; launchBillingFlow then answers 4.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
