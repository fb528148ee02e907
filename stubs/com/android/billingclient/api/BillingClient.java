// Stand-in for Google Play Billing (not served here): only what PurchaseUtil calls.
// It sells the products of catalogue.json beside it and answers unpaid: every purchase is
// cancelled by the user until a test's own call of setPaying(true). Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private boolean paying = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Only a test's own call: from then on launchBillingFlow buys. */
    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always reports success (0) on the next looper turn and never calls
                // onBillingServiceDisconnected; Play Billing binds a service and can fail or
                // disconnect.
                stateListener.onBillingSetupFinished(new BillingResult(0, ""));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                // Products come from catalogue.json, not Play; a read or parse error answers 6
                // with a null list.
                try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                    JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (int i = 0; i < catalogue.length(); i++) {
                        if (params.skus.contains(catalogue.getJSONObject(i).getString("productId"))) {
                            list.add(new SkuDetails(catalogue.getJSONObject(i)));
                        }
                    }
                } catch (IOException | JSONException e) {
                    responseListener.onSkuDetailsResponse(new BillingResult(6, e.toString()), null);
                    return;
                }
                responseListener.onSkuDetailsResponse(new BillingResult(0, ""), list);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases = new ArrayList<>();
        if (params.skuDetails == null) {
            responseCode = 4;
        } else if (!paying) {
            // Until setPaying(true), answers user cancelled (1) at once with no purchase screen,
            // where Play shows its purchase flow.
            responseCode = 1;
        } else if (findOwned("productId", params.skuDetails.b()) != null) {
            responseCode = 7;
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("productId", params.skuDetails.b());
                json.put("packageName", context.getPackageName());
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 1);
                json.put("obfuscatedAccountId", params.accountId);
                purchases.add(new Purchase(json.toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.addAll(purchases);
            responseCode = 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(responseCode, ""), responseCode == 0 ? purchases : null);
            }
        });
        return new BillingResult(responseCode, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                owned.remove(findOwned("purchaseToken", params.purchaseToken));
                // Answers 0 even for a token that is not owned, where Play reports an error.
                responseListener.onConsumeResponse(new BillingResult(0, ""), params.purchaseToken);
            }
        });
    }

    public void queryPurchasesAsync(String type, final PurchasesResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(0, ""), new ArrayList<>(owned));
            }
        });
    }

    public void queryPurchaseHistoryAsync(String type, final PurchaseHistoryResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<PurchaseHistoryRecord> records = new ArrayList<>();
                for (Purchase purchase : owned) {
                    // Lists only purchases still owned, so consumed ones drop out; Play's history
                    // also keeps consumed purchases.
                    records.add(new PurchaseHistoryRecord(purchase.originalJson, purchase.signature));
                }
                responseListener.onPurchaseHistoryResponse(new BillingResult(0, ""), records);
            }
        });
    }

    private Purchase findOwned(String field, String value) {
        for (Purchase purchase : owned) {
            try {
                if (value.equals(new JSONObject(purchase.originalJson).optString(field))) {
                    return purchase;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
