/*
 * Robolectric tests that check three options-menu items on the IEC screen and on the PRIME screen.
 * Each item flips one static flag, in MeterFrameCodec or MeterProtocol, and changes its own title.
 * The flags also come back after a pause and resume, even when they are overwritten in between.
 * Premium is saved in preferences before the activity starts, because the titles follow the flags
 * only with premium. A title is read by having the shown fragment fill a throwaway PopupMenu's
 * menu.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The IEC and PRIME screens' options: each toggle flips its flag and title, and is saved. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOptionsTest {

    /**
     * Kept so that the tests can drive pause and resume on the same activity.
     */
    ActivityController<ddccActivity> controller;
    ddccActivity activity;

    @Before
    public void setUp() {
        // the IEC titles follow the flags only with premium, which the menu loads from preferences
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sku_premium_calidad", "true").apply();
        MainMenuFragment.firstLaunch = false;
        controller = Robolectric.buildActivity(ddccActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void open(int button) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Each call rebuilds the menu from the fragment's onCreateOptionsMenu, so the titles reflect
     * the flags as they are now.
     */
    String title(int itemId) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        PopupMenu popup = new PopupMenu(activity, shown.getView());
        shown.onCreateOptionsMenu(popup.getMenu(), activity.getMenuInflater());
        return popup.getMenu().findItem(itemId).getTitle().toString();
    }

    /**
     * Clicks each item once. From the start state (instant on, events off, debug off) the expected
     * titles become hide_instantaneos, show_eventos and show_modo_debug.
     */
    void toggleAll() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_instantaneos);
        shadowOf(activity).clickMenuItem(R.id.menu_item_eventos);
        shadowOf(activity).clickMenuItem(R.id.menu_item_debug);
        assertEquals(activity.getString(R.string.hide_instantaneos), title(R.id.menu_item_instantaneos));
        assertEquals(activity.getString(R.string.show_eventos), title(R.id.menu_item_eventos));
        assertEquals(activity.getString(R.string.show_modo_debug), title(R.id.menu_item_debug));
    }

    @Test
    public void iecOptionsFlipAndSurviveAPause() {
        open(R.id.iec);
        assertTrue(MeterFrameCodec.instantMode);
        assertFalse(MeterFrameCodec.eventsEnabled || MeterFrameCodec.debugMode);
        toggleAll();
        // Between pause and resume the flags are set back to their start values. The toggled
        // values can only return if they were saved on pause and read again on resume.
        controller.pause();
        MeterFrameCodec.instantMode = true;
        MeterFrameCodec.eventsEnabled = false;
        MeterFrameCodec.debugMode = false;
        controller.resume();
        assertFalse(MeterFrameCodec.instantMode);
        assertTrue(MeterFrameCodec.eventsEnabled && MeterFrameCodec.debugMode);
    }

    @Test
    public void primeOptionsFlipAndSurviveAPause() {
        // This button opens the PRIME screen, whose flags live in MeterProtocol, not
        // MeterFrameCodec.
        open(R.id.instant_iec);
        assertTrue(MeterProtocol.instantMode);
        assertFalse(MeterProtocol.eventsEnabled || MeterProtocol.debugMode);
        toggleAll();
        controller.pause();
        MeterProtocol.instantMode = true;
        MeterProtocol.eventsEnabled = false;
        MeterProtocol.debugMode = false;
        controller.resume();
        assertFalse(MeterProtocol.instantMode);
        assertTrue(MeterProtocol.eventsEnabled && MeterProtocol.debugMode);
    }
}
