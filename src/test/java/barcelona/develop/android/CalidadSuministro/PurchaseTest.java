/*
 * Robolectric tests of the purchase screen, opened from the activity's menu item, while the
 * billing helper answers unpaid unless a test marks the premium SKU bought. Unpaid, the screen
 * shows an activation code made from the device id, the store button buys nothing, and the IEC
 * download buttons stay locked. A bought SKU turns premium on, renames the IEC button and saves
 * "true" in the default preferences. The activation code is checked once it reaches eleven
 * characters. Helpers idle the main looper after each step so that fragment transactions and the
 * store's posted answers run before the asserts.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import barcelona.develop.android.CalidadSuministro.billing.IabHelper;

/** The purchase screen: the store's answer, the activation code and what they unlock. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    ddccActivity activity;

    @Before
    public void setUp() {
        // These flags are static, so they outlive a test; each test clears them before the
        // activity is built.
        MainMenuFragment.premiumCalidad = false;
        MainMenuFragment.demo2Days = false;
        MainMenuFragment.bluetoothSearchEnabled = false;
        MainMenuFragment.firstLaunch = false;
        activity = Robolectric.buildActivity(ddccActivity.class).setup().get();
        // The test below expects the code "55-3f2": "55-" and the first three characters of this
        // id. The id only has to be in place before openPurchase.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c7d41e0b865");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The bought set is static in the billing helper, so a purchase marked by one test would
        // unlock the next test's screens.
        IabHelper.setBought("sku_premium_calidad", false);
    }

    /**
     * Idling runs the fragment change and the setup and inventory answers that the billing helper
     * posts to the main looper.
     */
    void openPurchase() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_puchace);
        shadowOf(getMainLooper()).idle();
    }

    void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(getMainLooper()).idle();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens a screen from the main menu and checks that its download button is disabled and shows
     * the Pro-only text. It then goes back, so the next call also starts from the menu.
     */
    void assertLocked(int screenButton) {
        activity.findViewById(screenButton).performClick();
        shadowOf(getMainLooper()).idle();
        Button download = (Button) shown().getView().findViewById(R.id.descarga);
        assertEquals(activity.getString(R.string.Solo_Pro), download.getText().toString());
        assertFalse(download.isEnabled());
        back();
    }

    @Test
    public void unpaidLeavesTheDownloadsLocked() {
        openPurchase();
        assertEquals("55-" + "3f2", ((TextView) activity.findViewById(R.id.activation_code)).getText().toString());
        // The store answers BILLING_UNAVAILABLE, so the screen stays on PurchaseFragment and
        // premium stays off.
        activity.findViewById(R.id.iec_playstore).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof PurchaseFragment);
        assertFalse(MainMenuFragment.premiumCalidad);
        back();
        assertLocked(R.id.iec);
        assertLocked(R.id.instant_iec);
    }

    @Test
    public void aPurchaseInTheStoreTurnsPremiumOn() {
        // Marked before the screen opens, because the inventory query copies the bought set when
        // it is called.
        IabHelper.setBought("sku_premium_calidad", true);
        openPurchase();
        assertTrue(MainMenuFragment.premiumCalidad);
        back();
        assertEquals(activity.getString(R.string.IEC_PRO), ((Button) activity.findViewById(R.id.iec)).getText().toString());
        // Premium is stored as the string "true" under the SKU name. ScreenOptionsTest writes the
        // same entry to start with premium.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity).getString("sku_premium_calidad", null));
    }

    @Test
    public void activationCodeIsCheckedAtElevenCharacters() {
        openPurchase();
        // The entry box is shown at once on the click, so no idle is needed.
        activity.findViewById(R.id.codigo_activacion).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entrar_codigo_activacion).getVisibility());
        EditText code = (EditText) activity.findViewById(R.id.IEC_activation_code);
        // Each setText runs the check with no idle in between. Ten characters gives no toast, and
        // eleven gives a verdict: "01234567890" is refused and changes no flag.
        code.setText("0123456789");
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.codigo_KO)));
        code.setText("01234567890");
        assertEquals(activity.getString(R.string.codigo_KO), ShadowToast.getTextOfLatestToast());
        assertFalse(MainMenuFragment.premiumCalidad || MainMenuFragment.demo2Days);

        // This eleven-character code is accepted, and it turns on the two-day demo rather than
        // premium.
        code.setText("dd-ee-mm-oo");
        assertEquals(activity.getString(R.string.codigo_OK), ShadowToast.getTextOfLatestToast());
        assertTrue(MainMenuFragment.demo2Days);
        assertFalse(MainMenuFragment.premiumCalidad);
    }
}
