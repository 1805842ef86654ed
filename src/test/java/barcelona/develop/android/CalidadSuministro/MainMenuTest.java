/*
 * Drives ddccActivity under Robolectric through its start, main menu buttons, options menu, About
 * screen and rate prompt. Before each test, setUp resets the static MainMenuFragment flags and
 * writes a fixed ANDROID_ID. Each test then builds the activity and advances the main looper's
 * fake clock to get past the wait screen. The helpers read the fragment in fragment_container,
 * click views and pop the back stack, and each one idles the looper so posted work runs before
 * assertions. Started intents are read back from the activity's shadow.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** The start, the main menu's buttons and options, the About screen and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Kept so tests can later pause, stop, restart or destroy the same activity and watch what it
     * saves or restores.
     */
    ActivityController<ddccActivity> controller;
    ddccActivity activity;

    @Before
    public void setUp() {
        // These static fields outlive a test in the same JVM, so a flag set by one test, such as
        // bluetoothSearchEnabled, would otherwise leak into the next.
        MainMenuFragment.premiumCalidad = false;
        MainMenuFragment.demo2Days = false;
        MainMenuFragment.bluetoothSearchEnabled = false;
        MainMenuFragment.firstLaunch = true;
        // Written before any activity is built, so code that reads the ANDROID_ID at start sees
        // the same value in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a9c7d41e0b865");
    }

    /**
     * setup() runs create, start and resume; the 2500 ms idle then passes the point where the wait
     * screen gives way to the menu (still waiting at 2000 ms, menu shown at 2500 ms).
     */
    void start() {
        controller = Robolectric.buildActivity(ddccActivity.class).setup();
        activity = controller.get();
        idle(2500);
    }

    void idle(long millis) {
        // idleFor moves Robolectric's clock forward and runs every main-looper task due by then,
        // so idle(0) runs only the tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling here lets the fragment transactions and posts triggered by the click finish
        // before the caller asserts on shown().
        idle(0);
    }

    void back() {
        // The pop runs synchronously; the idle then runs whatever the pop posted.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle(0);
    }

    Intent nextStarted() {
        // Each call removes the intent it returns, so successive calls give successive started
        // activities, and null once none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fills a throwaway PopupMenu from the shown fragment, so the title reflects the fragment's
     * current state without opening the real options menu; if the fragment adds no item with
     * itemId, findItem returns null and getTitle throws.
     */
    CharSequence menuTitle(int itemId) {
        PopupMenu popup = new PopupMenu(activity, shown().getView());
        shown().onCreateOptionsMenu(popup.getMenu(), activity.getMenuInflater());
        return popup.getMenu().findItem(itemId).getTitle();
    }

    @Test
    public void startShowsTheWaitScreenThenTheBasicMenu() {
        // Built without start() so the screens can be checked at 2000 ms, before the 2500 ms
        // switch.
        controller = Robolectric.buildActivity(ddccActivity.class).setup();
        activity = controller.get();
        idle(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_main).getVisibility());
        // 2000 + 500 = 2500 ms, the point where the menu replaces the wait screen.
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
        assertEquals(activity.getString(R.string.IEC), ((Button) activity.findViewById(R.id.iec)).getText().toString());
        assertEquals(activity.getString(R.string.PRIME), ((Button) activity.findViewById(R.id.instant_iec)).getText().toString());
    }

    @Test
    public void aScreenOpenedDuringTheWaitOutlastsIt() {
        controller = Robolectric.buildActivity(ddccActivity.class).setup();
        activity = controller.get();
        // About is opened before the wait ends, and it must still be on top after 2500 ms; going
        // back then lands on the visible menu.
        shadowOf(activity).clickMenuItem(R.id.menu_item_about_page);
        idle(2500);
        assertTrue(shown() instanceof AboutFragment);
        back();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
    }

    @Test
    public void premiumLabelsShowPro() {
        // Stored as the string "true", not a boolean, and written before start so it is read at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sku_premium_calidad", "true").apply();
        start();
        assertEquals(activity.getString(R.string.IEC_PRO), ((Button) activity.findViewById(R.id.iec)).getText().toString());
        assertEquals(activity.getString(R.string.PRIME_PRO), ((Button) activity.findViewById(R.id.instant_iec)).getText().toString());
    }

    @Test
    public void iecOpensOnlyOnceStoragePermissionIsGranted() {
        start();
        // Permissions are not granted under Robolectric until granted, so the first click only
        // requests storage and the menu stays shown.
        click(R.id.iec);
        assertTrue(shown() instanceof MainMenuFragment);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.iec);
        assertTrue(shown() instanceof IecFragment);
    }

    @Test
    public void buttonsOpenTheirScreensAndTheStoreSearch() {
        start();
        click(R.id.instant_iec);
        assertTrue(shown() instanceof DlmsFragment);
        back();
        click(R.id.test);
        assertTrue(shown() instanceof TestFragment);
        back();
        // back from the Test screen: the menu at once, no wait screen
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_main).getVisibility());
        click(R.id.otros);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=examplesoft&c=apps", store.getDataString());
    }

    @Test
    public void browseIsEnabledOnlyWhenAnAppPicksCsv() {
        start();
        assertFalse(activity.findViewById(R.id.browse).isEnabled());
        // The browse button's state is decided when the activity is built, so the picker must be
        // registered before a second start.
        controller.pause().stop().destroy();

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // The registered intent must have the same action, data and type that the app asks about,
        // or the package manager does not resolve it.
        Uri folder = Uri.parse(Environment.getExternalStorageDirectory().getPath() + File.separator
                + activity.getString(R.string.FILE_FOLDER));
        pick.setDataAndType(folder, "text/csv");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "com.example.files.Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);

        start();
        assertTrue(activity.findViewById(R.id.browse).isEnabled());
        click(R.id.browse);
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals(folder, started.getData());
        assertEquals("text/csv", started.getType());
    }

    @Test
    public void optionsOpenAboutAndFaq() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_faq_page);
        assertEquals(activity.getString(R.string.url_manual), nextStarted().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_puchace);
        idle(0);
        assertTrue(shown() instanceof PurchaseFragment);
        back();

        shadowOf(activity).clickMenuItem(R.id.menu_item_about_page);
        idle(0);
        assertTrue(shown() instanceof AboutFragment);
        click(R.id.textView6);
        // The e-mail link starts a chooser, and the ACTION_SEND is wrapped in its EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.distribuidor_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(R.id.textView5);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(activity.getString(R.string.distribuidor_phone), dial.getDataString());
        click(R.id.textView2);
        assertEquals(activity.getString(R.string.distribuidor_web), nextStarted().getDataString());
    }

    @Test
    public void bluetoothOptionFlipsItsTitleAndSurvivesARestart() {
        start();
        // The title is hide_habilitar_bluetooth while search is off; one click sets the static
        // flag and switches the title to show_habilitar_bluetooth.
        assertEquals(activity.getString(R.string.hide_habilitar_bluetooth), menuTitle(R.id.menu_item_bluetooth).toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_bluetooth);
        assertTrue(MainMenuFragment.bluetoothSearchEnabled);
        assertEquals(activity.getString(R.string.show_habilitar_bluetooth), menuTitle(R.id.menu_item_bluetooth).toString());
        // a screen opened and left keeps the option
        shadowOf(activity).clickMenuItem(R.id.menu_item_about_page);
        idle(0);
        back();
        assertTrue(MainMenuFragment.bluetoothSearchEnabled);
        assertEquals(activity.getString(R.string.show_habilitar_bluetooth), menuTitle(R.id.menu_item_bluetooth).toString());
        // Destroying the activity stores the option as the string "true" under
        // habilitar_busqueda_sonda_BT.
        controller.pause().stop().destroy();
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("habilitar_busqueda_sonda_BT", null));

        // The static flag is cleared and the adapter enabled before the restart, so the flag being
        // true afterwards comes from what start reads back.
        MainMenuFragment.bluetoothSearchEnabled = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        start();
        assertTrue(MainMenuFragment.bluetoothSearchEnabled);
        // the adapter state seen at start comes back when the menu goes away
        adapter.disable();
        controller.pause().stop().destroy();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void ratePromptShowsOnceAfterSevenDaysAndTenLaunches() {
        start();
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The launch count is set near the threshold, but the first launch is recent, so a resume
        // cycle shows no dialog.
        preferences.edit().putInt("tracker_launch_times", 8).apply();
        controller.pause().stop().restart().start().resume();
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 7 × 24 × 3600 × 1000 = 604,800,000 ms, which moves the first launch a week back.
        preferences.edit().putLong("tracker_first_launch", System.currentTimeMillis() - 7L * 24 * 3600 * 1000).apply();
        controller.pause().stop().restart().start().resume();
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(activity.getString(R.string.market), rate.getDataString());

        // Clearing the shadow's record of dialogs means a null afterwards shows that no new prompt
        // appeared once the positive button was pressed.
        ShadowAlertDialog.reset();
        controller.pause().stop().restart().start().resume();
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
