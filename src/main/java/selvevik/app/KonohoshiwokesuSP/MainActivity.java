/*
 * Startup order matters: AppGlobal comes first since the store takes it, then StringTable is
 * filled from resources, then the store opens for PRODUCT_COUNT items.
 */
package selvevik.app.KonohoshiwokesuSP;

import android.app.Activity;
import android.os.Bundle;

import jp.selvevik_globalClass.AppGlobal;
import jp.selvevik_globalClass.AppHost;
import play_billing.purchase.PurchaseUtil;

/**
 * The start: sets up the game's shared parts, loads its on-screen text and opens its store.
 */
public class MainActivity extends Activity {

    //アイテム数 (id00～id16)
    static final int PRODUCT_COUNT = 17;

    public AppGlobal appGlobal;
    /**
     * Public so tests can reach the store and its billing client.
     */
    public PurchaseUtil purchaseUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobal = new AppGlobal(this);
        new StringTable(new AppHost(this)).loadStrings();
        purchaseUtil = new PurchaseUtil();
        purchaseUtil.initStoreWithCount(appGlobal, PRODUCT_COUNT, true, true);
    }
}
