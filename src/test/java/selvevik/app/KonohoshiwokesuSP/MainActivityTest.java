/*
 * Checks that a full start of MainActivity fills StringTable from the app's resources and leaves
 * the store ready with the catalogue's prices and titles.
 */
package selvevik.app.KonohoshiwokesuSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import selvevik.app.starVanisher.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheTextAndOpensTheStore() {
        // setup() runs create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted billing setup and product query, which billingReady and the price depend
        // on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.vs_backToTitle), StringTable.vsBackToTitle);
        assertTrue(activity.purchaseUtil.billingReady);
        assertEquals("$0.99", activity.purchaseUtil.getItemPrice(0));
        // The title comes from the stub's catalogue, app name in parentheses included.
        assertEquals("Crystals x10 (Game)", activity.purchaseUtil.getItemTitle(0));
    }

    @Test
    public void loadStringsFillsTheFieldsFromTheResources() {
        // No looper run here: the strings are filled during onCreate itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The demo texts carry five trailing spaces beyond the resource text.
        assertEquals(activity.getString(R.string.demo_txt) + "     ", StringTable.demoText1);
        assertEquals(activity.getString(R.string.demo_txt3) + "     ", StringTable.demoText3);
        assertEquals(activity.getString(R.string.vs_error), StringTable.vsError);
        assertEquals(activity.getString(R.string.vs_stamina1Recove), StringTable.vsStamina1Recover);
        assertEquals(activity.getString(R.string.vs_productTxt16_2), StringTable.vsProductTxt16_2);
        assertEquals(activity.getString(R.string.vs_oldVersion2), StringTable.vsOldVersion2);
    }
}
