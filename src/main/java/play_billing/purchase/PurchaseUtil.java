/*
 * Connects the app to the Play Billing client for in-app products, then buys, verifies, grants,
 * consumes and restores them. initStore builds the item table and connects the client on the UI
 * thread. It then queries product details; once those arrive, billingReady is set and current
 * purchases are loaded into purchaseHistory. startPurchase launches the purchase flow, and results
 * arrive in onPurchasesUpdated, which records each purchase and hands it to verifyPurchase.
 * verifyPurchase checks the purchase with a server, and handlePurchaseResult grants, logs, alerts
 * and consumes. Progress indicators (pendingRequestId and each item's requestId) track outstanding
 * work, and public calls made before billingReady return without effect.
 */
package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.selvevik_globalClass.AppGlobal;
import jp.selvevik_globalClass.DebugLog;
import jp.selvevik_globalClass.GameHelper;
import jp.selvevik_globalClass.TaskQueue;
import jp.selvevik_globalClass.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtil implements PurchasesUpdatedListener {

    /**
     * One entry per product id passed to initStore, in the same order; findItemData scans it, so
     * initStore must run before any lookup.
     */
    private ItemData[] items;
    /**
     * Parallel arrays set from outside this class and indexed by the same position; entries use
     * the upper-case form that the grant code builds by replacing "id" with "ID", e.g. "id03"
     * becomes "ID03".
     */
    public String[] itemIds;
    public int[] itemValues;
    public boolean[] itemProcessed;
    public static class _PurchaseData {
        public String price;
    }
    //ProductIDと価格の対応表
    public HashMap<String, _PurchaseData> priceMap = new HashMap<>();
    /**
     * Set true only when a detail query returns code 0 with a non-empty list, and set false on
     * disconnect.
     */
    public boolean billingReady = false;
    private boolean showCompletionDialog = true;
    private boolean showErrorDialog = true;
    /**
     * Progress indicator id for the running purchase or restore, from startProgress; -1 means none
     * is recorded.
     */
    private int pendingRequestId = -1;
    AppGlobal storeConfig;

    /**
     * Created inside the UI-thread runnable in initStore, so it is not yet assigned when initStore
     * returns.
     */
    BillingClient billingClient;

    /**
     * Filled by querySkuDetails under the key each SkuDetails gives from b(); startPurchase looks
     * it up by the id from buildProductId.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private ArrayList<String> skuJsonList = new ArrayList<>();

    /**
     * 購入情報
     */
    class PurchaseData {
        String productId = null;
        String packageName;
        /**
         * Filled from the "token" JSON key when present, otherwise from "purchaseToken";
         * consumeItem sends this raw value to consumeAsync.
         */
        String purchaseToken;
        int purchaseState;
        long purchaseTime;

        private PurchaseData() {
        }

        /**
         * Returns hashWithKey of the purchase token under the server key; the server log requests
         * send this keyed value as "ID" alongside the raw token.
         */
        String getDecryptedToken() {
            return storeConfig.utility.hashWithKey(purchaseToken, storeConfig.settings.serverKey);
        }
    }

    /**
     * Item number of the last startPurchase; onPurchasesUpdated uses it for error titles because
     * the callback does not receive an item number.
     */
    private int currentItemNo = 0;

    /**
     * Per-product record: productId is set at init, display and price fields come from the detail
     * JSON, consumable is set by markConsumable, and requestId holds the progress id while a
     * replayed purchase is verified.
     */
    class ItemData {
        String productId = null;
        String title;
        String price = null;

        String currencyCode = null;
        /**
         * Price in millionths of the currency unit, sent to the server as "price"; for example
         * 120000000 stands for 120.
         */
        long priceAmountMicros;

        String description = null;

        String originalJson;
        //消費型
        boolean consumable = false;

        /**
         * -1 means no item-specific progress indicator is running; clearPendingItem stops the
         * indicator and restores -1.
         */
        int requestId = -1;

        private ItemData() {
        }
    }


    /**
     * Cleared and refilled by queryPurchaseHistory and restorePurchases, appended by
     * onPurchasesUpdated, and pruned when a consume response arrives.
     */
    ArrayList<PurchaseData> purchaseHistory = new ArrayList<>();

    /**
     * Pads to two digits: 3 gives "id03", 12 gives "id12", 100 gives "id100"; getItemNo reverses
     * this by stripping "id" and parsing.
     */
    private String buildProductId(int itemNo) {
        return itemNo < 10 ? "id0" + itemNo : "id" + itemNo;
    }

    /**
     * Called at the end of each result path so the indicator started by startRequestTimer does not
     * stay on screen.
     */
    final void clearPendingRequest() {
        storeConfig.utility.stopProgress(pendingRequestId);
        pendingRequestId = -1;
    }

    /**
     * Counts every running indicator, including item requestId ones, not only pendingRequestId.
     */
    final boolean hasPendingRequest() {
        return storeConfig.utility.getProgressCount() > 0;
    }

    //=============================================================================================
    // 消費処理
    //=============================================================================================
    private void consumeItem(int itemNo) {

        // Sends the token of the first history entry whose productId matches the item to
        // consumeAsync; the loop breaks after one match, so duplicate entries need repeated calls.
        DebugLog.log("billing", "consume消費処理 itemNo:", itemNo);
        if (!billingReady) {
            return;
        }
        PurchaseData data = null;
        for (Iterator<PurchaseData> iter = purchaseHistory.iterator(); iter.hasNext(); ) {
            data = iter.next();
            if (!buildProductId(itemNo).equals(data.productId)) {
                continue;
            }
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(data.purchaseToken);
            ConsumeParams consumeParams = builder.build();
            // The loop reassigns data, so a final copy is captured for the anonymous listener.
            final PurchaseData finalData = data;
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult == null) {
                        return;
                    }
                    // Removes the entry for any non-null result, whatever its response code; the
                    // entry returns only when history is queried again.
                    purchaseHistory.remove(finalData);

                    DebugLog.log("billing", " onConsumeResponse", billingResult.getResponseCode());
                }
            });
            break;
        }
    }

    private ItemData getItemData(int itemNo) {
        return findItemData(buildProductId(itemNo));
    }

    //=============================================================================================
    // 購入開始 startPurchase()
    //=============================================================================================

    public void startPurchase(int itemNo) {
        // Before buying, it scans history for an earlier purchase of the same item. A consumable
        // purchase that is still held is re-verified instead of charged again. Non-consumable
        // matches fall through and launch the purchase flow.
        DebugLog.log("billing", "startPurchase itemNo:", itemNo);
        if (!billingReady) {
            return;
        }

        for (Iterator<PurchaseData> iter = purchaseHistory.iterator(); iter.hasNext(); ) {
            PurchaseData data = iter.next();
            ItemData idata = findItemData(data.productId);
            if (idata == null) {
                continue;
            }
            if (getItemNo(data.productId) != itemNo) {
                continue;
            }
            if (idata.consumable) {
                // 未確定の購入があったので処理する
                clearPendingItem(data);

                DebugLog.log("billing", "未確定の購入があったので", data.productId);

                String message;
                String Yes;
                if (AppGlobal.isJapanese) {
                    message = "未確定の購入があったので\nリストアの処理をします（無料）";
                    Yes = "OK";
                } else {
                    message = "There is ITEM that do not have gift.\nRestore for FREE.";
                    Yes = "OK";
                }

                GameHelper.localize("OK");
                storeConfig.utility.showDialog(
                        new Utility.DialogSpec(
                                getItemTitle(itemNo),
                                message,
                                Yes,
                                null,
                                null) {
                            @Override
                            public void onPositive() {

                                // Starts a fresh indicator for this item; verifyPurchase with
                                // clearPending true stops it once verification ends.
                                idata.requestId = storeConfig.utility.startProgress();
                                verifyPurchase(data, true);
                            }
                        });
                // No purchase flow is launched here, so the user has to press buy again after the
                // replayed purchase is settled.
                return;
            }
        }

        // The item number is recorded and progress is shown before launching; onPurchasesUpdated
        // or handleBillingError later clears that progress.
        currentItemNo = itemNo;
        startRequestTimer();

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        // Depends on querySkuDetails having stored details under the same "idNN" key for this
        // item.
        builder.setSkuDetails(skuDetailsMap.get(buildProductId(itemNo)));
        builder.a(storeConfig.uuid);
        BillingFlowParams purchaseParams = builder.build();
        BillingResult result = billingClient.launchBillingFlow(storeConfig.activity, purchaseParams);

        // Only the launch result is logged here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        DebugLog.log("billing", "startPurchase responseCode:", result.getResponseCode());
    }

    //=============================================================================================
    // 購入開始/復元フラグ管理
    //=============================================================================================

    private void startRequestTimer() {
        // Reuses the recorded indicator while one is live. It starts a new one when none is
        // recorded or when no indicator is running at all, so purchases and restores do not stack
        // indicators.
        if (pendingRequestId == -1 || !hasPendingRequest()) {
            pendingRequestId = storeConfig.utility.startProgress();
        }
    }

    //=============================================================================================
    // 復元処理 restorePurchases()
    //=============================================================================================
    public void restorePurchases(int onlyItemNo) {
        // With onlyItemNo -1, every item is restored and a completion alert or error dialog is
        // shown. With onlyItemNo 0 or above, only that item is restored and both are suppressed.
        // For example, onlyItemNo 3 skips "id05" and handles "id03".
        DebugLog.log("billing", "reStore onlyItemNo:", onlyItemNo);
        if (!billingReady) {
            return;
        }

        startRequestTimer();

        // The history query is issued from a new thread; the results are handled in the listener
        // below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
                        if (result.getResponseCode() == 0) {
                            // History is replaced only on code 0, so a failed query keeps the
                            // previous entries.
                            purchaseHistory.clear();

                            if (purchases != null) {
                                DebugLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchases.size());
                                for (PurchaseHistoryRecord purchase : purchases) {
                                    addPurchaseHistory(purchase.a(), purchase.c());
                                }
                            } else {
                                DebugLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", null);
                            }

                            // Entries whose productId is not in items are skipped, as are entries
                            // for other items when a single item is requested.
                            for (Iterator<PurchaseData> iter = purchaseHistory.iterator(); iter.hasNext(); ) {
                                final PurchaseData data = iter.next();
                                final ItemData idata = findItemData(data.productId);
                                if (idata == null) {
                                    continue;
                                }
                                DebugLog.log("billing", "BILLING_RESPONSE_RESULT_OK productId:" + data.productId, "itemNo:" + getItemNo(data.productId), " onlyItemNo:" + onlyItemNo, " isConsumable:" + idata.consumable);

                                if (onlyItemNo >= 0
                                    && getItemNo(data.productId) != onlyItemNo) {
                                    continue;
                                }
                                // Consumables are re-verified with the server under their own
                                // indicator; non-consumables are granted directly without a server
                                // check.
                                if (idata.consumable) {
                                    // 未確定の購入があったので処理する

                                    clearPendingItem(data);
                                    idata.requestId = storeConfig.utility.startProgress();
                                    verifyPurchase(data, true);

                                } else {
                                    storeConfig.taskQueue.post(new TaskQueue.Task() {
                                        @Override
                                        public void run() {
                                            // The second argument is 1 here and 0 in
                                            // handlePurchaseResult, which separates restore grants
                                            // from purchase grants.
                                            storeConfig.gameHelper.onItemPurchased(getItemNo(idata.productId), 1);
                                            DebugLog.log("billing", "reStore purchaseEnd productId:" + idata.productId, getItemNo(idata.productId), itemProcessed != null ? itemProcessed.length : -1);
                                            // Finds the position of the matching "ID" entry in
                                            // itemIds, stores its value under "tmp" plus that id,
                                            // and marks it processed; restore calls onItemGranted
                                            // with null and -1.
                                            if (priceMap.containsKey(idata.productId.replace("id", "ID"))) {
                                                int pos;
                                                for (pos = 0; pos < itemIds.length; pos++) {
                                                    if (itemIds[pos].equals(idata.productId.replace("id", "ID"))) {
                                                        break;
                                                    }
                                                }
                                                storeConfig.utility.saveInt("tmp" + itemIds[pos], itemValues[pos]);
                                                itemProcessed[pos] = true;
                                                storeConfig.gameHelper.onItemGranted(null, -1);
                                            }
                                        }
                                    });
                                }
                            }
                            // Stops the restore indicator; if a consumable verification started
                            // above still holds its indicator, the completion alert is skipped.
                            clearPendingRequest();//OK時
                            if (!hasPendingRequest()) {
                                if (onlyItemNo == -1) {
                                    if (AppGlobal.isJapanese) {
                                        storeConfig.utility.showAlert(null, "リストアが完了しました");
                                    } else {
                                        storeConfig.utility.showAlert(null, "Restore is complete.");
                                    }
                                }
                            }
                        }
                        // A separate check rather than an else; on failure only a full restore
                        // shows the error, and the indicator is stopped in both cases.
                        if (result.getResponseCode() != 0) {

                            if (onlyItemNo == -1) {
                                //全復元エラー表示
                                handleBillingError("RESTORE", result.getResponseCode(), -1);
                            }
                            clearPendingRequest();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Must run after initStore, because items is built there; unknown item numbers are ignored. It
     * affects the later replay and consume decisions.
     */
    public void markConsumable(int itemNo) {
        if (getItemData(itemNo) != null) {
            getItemData(itemNo).consumable = true;
        }
    }

    private int getItemNo(String productId) {
        // Removes every "id" occurrence and parses the rest with GameHelper.parseInt, so "id07" is
        // parsed as "07".
        return GameHelper.parseInt(productId.replace("id", ""));
    }

    public String getItemTitle(int itemNo) {
        return getItemData(itemNo) != null ? getItemData(itemNo).title : null;
    }

    private void clearPendingItem(PurchaseData data) {
        // Requires productId to be present in items; stops that item's indicator and resets
        // requestId to -1.
        storeConfig.utility.stopProgress(findItemData(data.productId).requestId);
        findItemData(data.productId).requestId = -1;
    }

    //=============================================================================================
    // 初期化 initStore()
    //=============================================================================================

    public void initStoreWithCount(AppGlobal inapp, int productCount, boolean showCompletionDialog, boolean showErrorDialog) {
        // Generates ids from 0 to count minus 1; a count of 3 gives "id00", "id01", "id02".
        String[] ids = new String[productCount];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = buildProductId(i);
        }
        initStore(inapp, ids, showCompletionDialog, showErrorDialog);
    }

    /**
     * The config, flags and items are set up synchronously, so lookups work as soon as this
     * returns. Purchases wait until the UI-thread connection and the detail query set
     * billingReady.
     */
    public void initStore(AppGlobal inapp, final String[] productIds, boolean showCompletionDialog, boolean showErrorDialog) {
        DebugLog.log("billing", "start");
        storeConfig = inapp;

        this.showCompletionDialog = showCompletionDialog;
        this.showErrorDialog = showErrorDialog;

        //アイテムリストセット
        items = new ItemData[productIds.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ItemData();
            items[i].productId = productIds[i];

            DebugLog.log("billing", "init store アイテムリストセット productId:" + items[i].productId);
        }

        storeConfig.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingClient.Builder builder = BillingClient.newBuilder(storeConfig.activity);
                builder.enablePendingPurchases();
                // Registers this object as the listener, so results of launchBillingFlow arrive in
                // onPurchasesUpdated.
                builder.setListener(PurchaseUtil.this);
                billingClient = builder.build();

                // A random tag logged with each callback of this connection attempt, so callbacks
                // from different connections can be told apart in the log.
                final int randomValue = storeConfig.utility.randomInt(100000);
                DebugLog.log("PurchaseUtil test", randomValue);
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        DebugLog.log("PurchaseUtil onBillingSetupFinished", randomValue);
                        // Details are queried whatever the setup result code; readiness is decided
                        // by the detail query alone.
                        querySkuDetails(productIds);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        DebugLog.log("PurchaseUtil onBillingServiceDisconnected", randomValue);
                        // Only clears readiness; calls that check billingReady return early until
                        // a later detail query sets it again.
                        billingReady = false;
                    }
                });
            }
        });
    }


    private void querySkuDetails(final String[] productIds) {
        List<String> skuList = new ArrayList<>();
        Collections.addAll(skuList, productIds);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        builder.setType("inapp");
        DebugLog.log("getAllItem", billingReady, billingClient, builder.build());
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                JSONObject skuDetailsJson;
                if (billingResult == null) {
                    DebugLog.log("billing", "onSkuDetailsResponse: billingResult null");
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                DebugLog.log("billing", "onSkuDetailsResponse: responseCode=", responseCode, debugMessage, "size:", list != null ? list.size() : "null");
                // Only code 0 with a non-empty list marks billing ready; code 0 with no details
                // leaves billingReady false and logs nothing more.
                if (responseCode == 0 && list != null && list.size() > 0) {
                    for (SkuDetails sku : list) {
                        // The raw string and the map entry are stored before the JSON is matched,
                        // so details for ids not in items still land in skuDetailsMap.
                        skuJsonList.add(sku.a());
                        skuDetailsMap.put(sku.b(), sku);
                        DebugLog.log("billing", "item", sku.b(), sku.a());
                        try {
                            skuDetailsJson = new JSONObject(sku.a());
                            // Matches by the JSON "productId" field; products not found in items
                            // are skipped.
                            ItemData data = findItemData(skuDetailsJson.optString("productId"));
                            if (data == null) {
                                continue;
                            }
                            data.originalJson = sku.a();
                            data.price = skuDetailsJson.optString("price");
                            data.priceAmountMicros = skuDetailsJson.optLong("price_amount_micros");
                            data.currencyCode = skuDetailsJson.optString("price_currency_code");
                            data.title = skuDetailsJson.optString("title");
                            data.description = skuDetailsJson.optString("description");
                            // Updates the price only where priceMap already has the upper-case
                            // key, e.g. "ID02" for "id02".
                            if (priceMap.containsKey(data.productId.replace("id", "ID"))) {
                                priceMap.get(data.productId.replace("id", "ID")).price = data.price;
                            }
                            DebugLog.log("billing", "productId:" + data.productId, " description:" + data.description, "price:" + data.price);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    billingReady = true;
                    DebugLog.log("billing", "onServiceConnected OK");
                    // Once details are in, currently held purchases are loaded so startPurchase
                    // can detect items that are already held.
                    queryPurchaseHistory();

                } else if (responseCode != 0) {
                    DebugLog.log("billing", "onServiceConnected NG", responseCode);
                }
            }
        });
    }

    //=============================================================================================
    // 購入履歴問い合わせ
    //=============================================================================================
    public void queryPurchaseHistory() {
        // Skipped until billing is ready; on a non-zero code the existing history is left
        // untouched.
        DebugLog.log("billing", "getAllPurchaseHistory");
        if (!billingReady) {
            return;
        }
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                int responseCode = result.getResponseCode();
                DebugLog.log("billing", " onQueryPurchasesResponse INAPP", responseCode);
                if (responseCode != 0) {
                    return;
                }
                // Replaces the whole history, including entries added by a restore or a purchase.
                purchaseHistory.clear();

                DebugLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchases.size());
                for (Purchase purchase : purchases) {
                    // Only purchases whose b() equals 1 are recorded.
                    if (purchase.b() != 1) {
                        continue;
                    }
                    addPurchaseHistory(purchase.a(), purchase.d());
                }
            }
        });
    }

    /**
     * Parses the purchase JSON into a PurchaseData and appends it to history. On a parse error
     * nothing is appended and null is returned.
     */
    private PurchaseData addPurchaseHistory(String jsonString, String signature) {
        PurchaseData data = null;
        try {
            data = new PurchaseData();

            JSONObject jo = new JSONObject(jsonString);

            data.productId = jo.optString("productId");
            data.packageName = jo.optString("packageName");
            data.purchaseTime = jo.optLong("purchaseTime");
            data.purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
            jo.optString("developerPayload");
            data.purchaseState = jo.optInt("purchaseState");

            purchaseHistory.add(data);
            DebugLog.log("billing", "addPurchaseHistory", data.productId, data.packageName, data.purchaseTime, data.purchaseState);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A missing result is reported as error -777 for the last started item, which also stops
        // the progress indicator.
        if (billingResult == null) {
            DebugLog.log("billing", "onPurchasesUpdated: null BillingResult");
            handleBillingError(getItemTitle(currentItemNo), -777, currentItemNo);
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        DebugLog.log("billing", "onPurchasesUpdated:", responseCode, debugMessage);
        if (responseCode == 0) {
            if (purchases == null) {
                DebugLog.log("billing", "     >>>> purchases null");
                return;
            }
            // Purchases whose b() is not 1 only stop the indicator. The others are recorded and
            // verified with clearPending false, because the launch used pendingRequestId rather
            // than an item indicator.
            for (Purchase skuDetails : purchases) {
                if (skuDetails.b() != 1) {
                    clearPendingRequest();
                    continue;
                }
                PurchaseData data = addPurchaseHistory(skuDetails.a(), skuDetails.d());
                verifyPurchase(data, false);
            }
        } else {
            // Every non-zero code goes to handleBillingError under the title of the item from the
            // last startPurchase.
            handleBillingError(getItemTitle(currentItemNo), responseCode, currentItemNo);
        }
    }

    /**
     * エラーハンドリング
     */
    private void handleBillingError(String title, int result, final int itemNo) {
        // Code 1 is silent, code 7 offers a free restore of that item, and any other code shows an
        // alert with the code. All cases then stop the progress indicator.
        switch (result) {
            case 1: {
                break;
            }
            case 7: {
                DebugLog.log("billing", "billingServiceError itemNo:" + itemNo, " result:" + result);
                String Yes = null;
                String No = null;
                // Moves a bracketed part of the title to its own line, so "Coins (x100)" becomes
                // "Coins \n(x100)".
                String message = title != null ? title.replace("(", "\n(") + "\n\n" : title;
                if (AppGlobal.isJapanese) {
                    message += "こちらの商品はすでに購入済みです\n購入の処理をします（無料）";
                } else {
                    message += "This item already owned.\nRestore for FREE.";
                }
                Yes = "OK";
                GameHelper.localize(Yes);
                storeConfig.utility.showDialog(
                    new Utility.DialogSpec(
                        null,
                        message,
                        Yes,
                        No,
                        null) {
                        @Override
                        public void onPositive() {
                            // Restores only this item when itemNo is 0 or above, so no completion
                            // alert follows; from the restore path itemNo is -1, which repeats a
                            // full restore.
                            restorePurchases(itemNo);
                        }
                    });
                break;
            }
            default: {
                if (AppGlobal.isJapanese) {
                    storeConfig.utility.showAlert(title, "申し訳ございません\n不明なエラーが発生しました\n\nエラーコード:" + result);
                } else {
                    storeConfig.utility.showAlert(title, "sorry...\nAn error has occurred.\n\nerror code:" + result);
                }
            }
        }
        // Runs for every case, including the silent one, so a cancelled flow still removes the
        // indicator.
        clearPendingRequest();
    }

    /**
     * Linear scan of items that returns the matching entry or null; productId must not be null,
     * because equals is called on it.
     */
    private ItemData findItemData(String productId) {
        ItemData data = null;
        for (Iterator<ItemData> iter = Arrays.asList(items).iterator(); iter.hasNext(); ) {
            data = iter.next();
            if (productId.equals(data.productId)) {
                break;
            }
            data = null;
        }
        return data;
    }

    /**
     * Price text from the product details; null until the details arrive or when the item is
     * unknown.
     */
    public String getItemPrice(int itemNo) {
        return getItemData(itemNo) != null ? getItemData(itemNo).price : null;
    }

    /**
     * 認証の終了または認証エラーについての処理
     */
    private void handlePurchaseResult(PurchaseData purchaseData, int errorCode,
                                      final String errorString) {
        // Single outcome handler: errorCode 0 grants the item, and any other code reports the
        // failure. pendingRequestId is stopped first in both cases.
        DebugLog.log("billing", "purchaseCheckResult", errorCode, errorString);
        clearPendingRequest();
        String title = getItemTitle(getItemNo(purchaseData.productId));

        //失敗
        if (errorCode != 0) {

            // Only failures carrying a client-side error string are logged to the server; codes
            // passed through from the server reply come with null.
            if (errorString != null) {
                final GameHelper requestSender = storeConfig.gameHelper;
                GameHelper.Request logRequest = new GameHelper.Request("purchaseLogSetV2.php") {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onSuccess() {

                    }
                };
                requestSender.register(logRequest);
                logRequest.put("ID", purchaseData.getDecryptedToken()).put("os", "a").put("itemNo", getItemNo(purchaseData.productId)).put("error", errorString).put("local", storeConfig.activity.getResources().getConfiguration().locale.getLanguage()).send();
            }

            String message = "";

            // The -5 wording depends on the string: null means the server returned -5, while a
            // string means the request itself failed.
            if (errorCode == -5 && errorString == null) {
                if (AppGlobal.isJapanese) {
                    message += "\nGooglePlayのサーバーがダウンしています。\nしばらく時間をおき";
                } else {
                    message += "\nGoogle-Play-Server is down\nWait for a while";
                }
            }

            if (errorCode == -5 && errorString != null) {
                if (AppGlobal.isJapanese) {
                    message += "\nサーバーがダウンしています。\nしばらく時間をおき";
                } else {
                    message += "\nserver is down\nWait for a while";
                }
            }

            // With showErrorDialog on, the user is pointed to the restore button. Otherwise the
            // user is told to press buy again, and the first 8 characters of the hashed token are
            // shown as an ID, which requires a hash of at least 8 characters.
            if (showErrorDialog) {
                if (AppGlobal.isJapanese) {
                    storeConfig.utility.showAlert(title, "申し訳ございません。\n購入処理中にエラーが発生しました。" + message + "\n【リストア】ボタンから\n購入情報の復元をお試しください。\n\nエラーコード:" + errorCode);
                } else {
                    storeConfig.utility.showAlert(title, "sorry.Purchase fail error." + message + "\nPlease try push [RESTORE] button" + "\n\nerrorCode:" + errorCode);
                }
            } else {
                String purchaseToken = purchaseData.getDecryptedToken();
                String pToken = purchaseToken == null ? "---" : purchaseToken.substring(0, 8);

                if (AppGlobal.isJapanese) {
                    storeConfig.utility.showAlert(title, "申し訳ございません。\n購入処理中にエラーが発生しました。" + message
                        + "\nもう一度購入ボタンを押していただくと\n購入情報が復元される場合がございます。\n\nエラーコード：" + errorCode + "\nＩＤ：" + pToken);
                } else {
                    storeConfig.utility.showAlert(title, "sorry.Purchase fail error." + message + "\nPlease try one more push purchase button" + "\nmay be able to restore the purchase information" + "\n\nerrorCode:" + errorCode + "\nID:" + pToken);
                }
            }

            // For consumables, codes -4 and -3 still consume the purchase, so startPurchase no
            // longer finds it in history to replay.
            if ((errorCode == -4 || errorCode == -3)
                    && findItemData(purchaseData.productId).consumable) {

                consumeItem(getItemNo(purchaseData.productId));
            }

            storeConfig.gameHelper.sendEvent("purchaseError", storeConfig.uuid, purchaseData.productId + ":" + errorCode + ":" + errorString);
            //----------- 成功

        } else {
            // The grant is posted to taskQueue; it stores the item value under "tmp" plus the id
            // and passes the id and position to onItemGranted.
            storeConfig.taskQueue.post(new TaskQueue.Task() {
                @Override
                public void run() {
                    storeConfig.gameHelper.onItemPurchased(getItemNo(purchaseData.productId), 0);
                    if (priceMap.containsKey(purchaseData.productId.replace("id", "ID"))) {
                        int pos;
                        for (pos = 0; pos < itemIds.length; pos++) {
                            if (itemIds[pos].equals(purchaseData.productId.replace("id", "ID"))) {
                                break;
                            }
                        }
                        storeConfig.utility.saveInt("tmp" + itemIds[pos], itemValues[pos]);
                        itemProcessed[pos] = true;
                        storeConfig.gameHelper
                            .onItemGranted(itemIds[pos], pos);
                    }
                }
            });
            // A confirmation log with isConfirm "0" is sent only when a server key is configured,
            // which is the same condition under which verifyPurchase contacts the server.
            if (!storeConfig.settings.serverKey.equals("")) {
                final GameHelper requestSender = storeConfig.gameHelper;
                GameHelper.Request logRequest = new GameHelper.Request("purchaseLogSetV2.php") {
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onSuccess() {

                    }
                };
                requestSender.register(logRequest);

                logRequest.put("ID", purchaseData.getDecryptedToken()).put("isConfirm", "0").send();
            }
            // Consumables are consumed after the grant is queued, removing them from history once
            // the consume response arrives.
            if (findItemData(purchaseData.productId).consumable) {
                consumeItem(getItemNo(purchaseData.productId));
            }
            if (showCompletionDialog) {
                // The same bracket-to-new-line formatting as the error dialog, applied only when
                // the title is known.
                if (title != null)
                    title = title.replace("(", "\n(");
                if (AppGlobal.isJapanese) {
                    storeConfig.utility.showAlert("ありがとうございます!", title + "の\n購入手続きが完了しました。");
                } else {
                    storeConfig.utility.showAlert("Thank you!", title + "\n Purchase has been completed");
                }
            }
            storeConfig.gameHelper.sendEvent("purchase", purchaseData.productId, storeConfig.uuid);
        }
    }

    /**
     * 購入確認を行う
     */
    private void verifyPurchase(final PurchaseData purchaseData, final boolean clearPending) {
        // Checks run in this order: no server key grants at once; otherwise a missing purchase
        // gives -103, an unknown product -102 and a package mismatch -2; only then is the server
        // asked. clearPending true also stops the item's indicator.
        DebugLog.log("billing", "purchaseCheck", clearPending);

        if (storeConfig.settings.serverKey.equals("")) {
            if (clearPending) {
                clearPendingItem(purchaseData);
            }
            handlePurchaseResult(purchaseData, 0, null);
            return;
        }


        if (purchaseData == null) {
            handlePurchaseResult(purchaseData, -103, "CLEINT not Available P");
            return;
        }


        if (findItemData(purchaseData.productId) == null) {
            handlePurchaseResult(purchaseData, -102, "CLEINT not Available item " + purchaseData.productId);
            return;
        }

        // パッケージ名の検証
        if (!storeConfig.packageName.equals(purchaseData.packageName)) {
            handlePurchaseResult(purchaseData, -2, "CLEINT packageName validate");
            return;
        }

        // A random nonce is sent with the request and included in the hash below, tying the reply
        // to this request.
        final String nonce = "" + storeConfig.utility.randomInt(10000000);
        final GameHelper requestSender = storeConfig.gameHelper;
        GameHelper.Request logRequest = new GameHelper.Request("purchaseLogSetV2.php") {
            @Override
            public void onFailure() {

                // When the request fails, the item indicator is cleared and -5 is reported with a
                // client string, which also triggers a server log attempt.
                if (clearPending) {
                    clearPendingItem(purchaseData);
                }
                // 購入情報をサーバーに反映することができなかった処理
                handlePurchaseResult(purchaseData, -5, "CLEINT server down");
                storeConfig.gameHelper.sendEvent("purchaseServerFail", purchaseData.productId, storeConfig.uuid);
            }

            @Override
            public void onSuccess() {
                DebugLog.log("billing", "SUCCESS", response.body);

                try {
                    if (clearPending) {
                        clearPendingItem(purchaseData);
                    }

                    int errorCode = response.getInt("~", 1);
                    String serverValidate = response.getString("~", 0);

                    // Hashes uuid, package name, product id, hashed token, nonce and the returned
                    // errorCode, concatenated in that order, under the server key; the server's
                    // check value must equal this.
                    String clientValidate = storeConfig.utility.hashWithKey(
                            storeConfig.uuid + purchaseData.packageName
                                    + purchaseData.productId + purchaseData.getDecryptedToken() + nonce + errorCode, storeConfig.settings.serverKey);


                    if (clientValidate == null) {
                        handlePurchaseResult(purchaseData, -101, "CLEINT Exception2");
                        return;
                    }


                    // A check value of "0" passes only errorCode -1 through as -1; any other code
                    // becomes -101.
                    if (serverValidate.equals("0")) {

                        if (errorCode == -1) {
                            handlePurchaseResult(purchaseData, -1, null);
                        } else {
                            handlePurchaseResult(purchaseData, -101, "CLIENT equals 0  errorCode:" + errorCode);
                        }
                        return;
                    } else {
                        if (!clientValidate.equals(serverValidate)) {
                            handlePurchaseResult(purchaseData, -101, "CLEINT validate2");
                            return;
                        }
                    }

                    // After the hashes match, the server's errorCode is the final result, so 0
                    // grants the item.
                    handlePurchaseResult(purchaseData, errorCode, null);

                } catch (Exception e) {
                    // Any exception while reading or checking the reply is reported as -100.
                    handlePurchaseResult(purchaseData, -100, "CLEINT Exception");
                    return;
                }
            }
        };
        requestSender.register(logRequest);

        // Registered before sending; sends both the hashed token as "ID" and the raw token, plus
        // the nonce, the consumable flag and the currency and micro price from the product
        // details.
        logRequest.put("ID", purchaseData.getDecryptedToken()).put("UUID", storeConfig.uuid).put("os", "a").put("itemNo", getItemNo(purchaseData.productId)).put("itemID", purchaseData.productId).put("packageName", purchaseData.packageName).put("appName", storeConfig.settings.appName).put("isConsumable", findItemData(purchaseData.productId).consumable ? "true" : "false").put("purchaseToken", purchaseData.purchaseToken).put("nonce", nonce).put("local", storeConfig.activity.getResources().getConfiguration().locale.getLanguage()).put("currency", findItemData(purchaseData.productId).currencyCode).put("price", findItemData(purchaseData.productId).priceAmountMicros).send();
    }

}
