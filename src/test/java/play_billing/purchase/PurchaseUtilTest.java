/*
 * Robolectric tests for the store that MainActivity opens: each test narrows it to three items,
 * switches the billing stub to paying where needed, runs the main looper and checks the alerts,
 * preferences, processed flags and progress count. Server tests turn on verification with a key
 * and point the store at a PurchaseLogServer, either running or stopped.
 */
package play_billing.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import purchaselog.PurchaseLogServer;
import selvevik.app.KonohoshiwokesuSP.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilTest {

    private MainActivity activity;
    private PurchaseUtil store;
    private SharedPreferences preferences;
    private PurchaseLogServer server;

    @Before
    public void openStore() {
        // create() runs onCreate, which opens the store and posts the billing setup.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        store = activity.purchaseUtil;
        // the game's shop fills these before the store opens
        store.itemIds = new String[]{"ID00", "ID01", "ID03"};
        store.itemValues = new int[]{10, 60, 1};
        store.itemProcessed = new boolean[3];
        for (String id : store.itemIds) {
            store.priceMap.put(id, new PurchaseUtil._PurchaseData());
        }
        // Runs the posted setup and price query so priceMap holds prices before any test.
        idle();
        preferences = activity.getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: restores and server requests run on other threads. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the looper each time so results posted from
        // other threads get handled.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    private void buy(int itemNo) {
        store.startPurchase(itemNo);
        idle();
    }

    @Test
    public void openingTheStoreFillsPricesOfTheHeldIds() {
        assertEquals("$4.99", store.priceMap.get("ID01").price);
        // Item 16 has no held id, so it has no price.
        assertNull(store.getItemPrice(16));
    }

    @Test
    public void unpaidPurchaseGrantsNothing() {
        store.startPurchase(1);
        // The progress dialog opens at once; the stub's cancel answer only arrives on the looper.
        assertEquals(1, store.storeConfig.utility.getProgressCount());
        idle();

        assertEquals(0, store.storeConfig.utility.getProgressCount());
        assertFalse(store.itemProcessed[1]);
        assertFalse(preferences.contains("tmpID01"));
        assertNull(latestAlert());
    }

    @Test
    public void paidPurchaseGrantsTheItem() {
        store.billingClient.setPaying(true);
        buy(1);

        // 60 is itemValues[1], saved under tmp plus the id; purchased1 comes from onItemPurchased.
        assertEquals(60, preferences.getInt("tmpID01", 0));
        assertEquals(1, preferences.getInt("purchased1", 0));
        assertTrue(store.itemProcessed[1]);
        assertEquals("Thank you!", Shadows.shadowOf(latestAlert()).getTitle());
        assertEquals(0, store.storeConfig.utility.getProgressCount());
    }

    @Test
    public void consumableIsConsumedAndCanBeBoughtAgain() {
        store.billingClient.setPaying(true);
        // A consumable is consumed after the grant, so the second buy is not refused as owned.
        store.markConsumable(0);
        buy(0);
        AlertDialog first = latestAlert();
        assertTrue(store.purchaseHistory.isEmpty());

        buy(0);
        assertNotSame(first, latestAlert());
        assertEquals("Thank you!", Shadows.shadowOf(latestAlert()).getTitle());
    }

    @Test
    public void ownedItemBoughtAgainIsRestoredAlone() throws InterruptedException {
        store.billingClient.setPaying(true);
        buy(1);
        buy(3);
        // Cleared so the next step shows which items it grants.
        store.itemProcessed = new boolean[3];

        // The stub answers already owned for ID03; the alert's yes button then restores only that
        // item, leaving slot 1 unprocessed.
        buy(3);
        assertTrue(message(latestAlert()).contains("This item already owned."));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> store.itemProcessed[2]);

        assertFalse(store.itemProcessed[1]);
        assertTrue(message(latestAlert()).contains("This item already owned."));
    }

    @Test
    public void restoreGrantsOwnedItemsAgain() throws InterruptedException {
        store.billingClient.setPaying(true);
        buy(3);
        store.itemProcessed = new boolean[3];

        // With -1 the owned ID03 is granted again and a completion alert follows.
        store.restorePurchases(-1);
        runUntil(() -> store.itemProcessed[2]);

        assertEquals("Restore is complete.", message(latestAlert()));
    }

    @Test
    public void restoreVerifiesAnOwnedConsumableAgain() throws InterruptedException {
        store.billingClient.setPaying(true);
        buy(1);
        store.itemProcessed = new boolean[3];
        // Marked consumable only after buying, so restore meets an owned consumable, verifies it
        // and consumes it, which empties purchaseHistory.
        store.markConsumable(1);

        store.restorePurchases(-1);
        // Waits for the progress to close too, then idles once more for callbacks posted after it.
        runUntil(() -> store.itemProcessed[1] && store.storeConfig.utility.getProgressCount() == 0);
        idle();

        assertTrue(store.purchaseHistory.isEmpty());
    }

    @Test
    public void billingErrorShowsItsCode() {
        // No SkuDetails exists for item 16, so the stub answers 4 and the alert shows that code.
        buy(16);

        assertTrue(message(latestAlert()).endsWith("error code:4"));
        assertEquals(0, store.storeConfig.utility.getProgressCount());
    }

    //=============================================================================================
    // server verification
    //=============================================================================================

    private void buyVerified(int itemNo) throws InterruptedException {
        AlertDialog before = latestAlert();
        // A non-empty server key turns on verification with the server.
        store.storeConfig.settings.serverKey = "test-key";
        store.billingClient.setPaying(true);
        store.startPurchase(itemNo);
        // Verification runs on another thread, so wait for a new alert rather than idling once.
        runUntil(() -> latestAlert() != before);
    }

    @Test
    public void serverRefusesTheVerification() throws Exception {
        server = new PurchaseLogServer(0);
        store.storeConfig.settings.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        buyVerified(1);

        // The refusal shows as -1 and nothing is granted; the request carried the install id, the
        // lower-case item id, the app label and the price in micros, e.g. $4.99 as 4990000.
        assertTrue(message(latestAlert()).endsWith("errorCode:-1"));
        assertFalse(store.itemProcessed[1]);
        Map<String, String> values = server.requests.get(0);
        assertEquals(store.storeConfig.uuid, values.get("UUID"));
        assertEquals("id01", values.get("itemID"));
        assertEquals(activity.getPackageName(), values.get("packageName"));
        assertEquals("Game", values.get("appName"));
        assertEquals("false", values.get("isConsumable"));
        assertEquals("USD", values.get("currency"));
        assertEquals("4990000", values.get("price"));
    }

    @Test
    public void downServerAndForeignPackageAreRefused() throws Exception {
        server = new PurchaseLogServer(0);
        // Stopped before use, so the connection fails: -5 with the server-down text.
        server.stop();
        store.storeConfig.settings.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        buyVerified(1);
        assertTrue(message(latestAlert()).contains("server is down"));
        assertTrue(message(latestAlert()).endsWith("errorCode:-5"));

        // No longer matches the package name the stub writes into purchases; this refusal shows as
        // -2.
        store.storeConfig.packageName = "other.package";
        buyVerified(0);
        assertTrue(message(latestAlert()).endsWith("errorCode:-2"));
        assertFalse(store.itemProcessed[0] || store.itemProcessed[1]);
    }
}
