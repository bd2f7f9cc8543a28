/*
 * Checks the toolbar menu of MainActivity. The rotation and screen-on items reflect their
 * preferences, store them, and apply them to the window at once, while the GPS and compass items
 * switch the sensors. Settings and about start their activities. A failed ad load sets a two-day
 * wait that later starts keep to. Window state is read from the requested orientation and the
 * keep-screen-on flag.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * True when FLAG_KEEP_SCREEN_ON is among the window flags; other flags do not matter.
     */
    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * The rotation item is checked when display_lock is false, so its check mark is the inverse of
     * the stored value; the screen item mirrors keep_screen_on directly.
     */
    @Test
    public void itemsSwitchSensorsAndStoreWindowSettings() {
        // Stored settings are applied to the window at start and shown by the items
        AppStart.prefs().edit().putBoolean("display_lock", false).putBoolean("keep_screen_on", true).commit();
        MainActivity activity = AppStart.main();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(keepsScreenOn(activity));
        assertTrue(menu.findItem(R.id.action_rotation).isChecked());
        assertTrue(menu.findItem(R.id.action_screenlock).isChecked());

        // Each action toggles, so one call turns a sensor that starts on to off.
        menu.performIdentifierAction(R.id.action_gps, 0);
        menu.performIdentifierAction(R.id.action_compass, 0);
        assertFalse(SensorHandler.instance.isGpsEnabled());
        assertFalse(SensorHandler.instance.isCompassEnabled());
        assertFalse(menu.findItem(R.id.action_gps).isChecked());
        assertFalse(menu.findItem(R.id.action_compass).isChecked());

        // Toggling stores the flipped preference and applies it to the window immediately.
        // display_lock true fixes the orientation with NOSENSOR, and keep_screen_on false clears
        // the window flag.
        menu.performIdentifierAction(R.id.action_rotation, 0);
        menu.performIdentifierAction(R.id.action_screenlock, 0);
        assertTrue(AppStart.prefs().getBoolean("display_lock", false));
        assertFalse(AppStart.prefs().getBoolean("keep_screen_on", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        assertFalse(keepsScreenOn(activity));
        assertFalse(menu.findItem(R.id.action_rotation).isChecked());
        assertFalse(menu.findItem(R.id.action_screenlock).isChecked());
    }

    @Test
    public void settingsOpensSettingsActivityAndAboutOpensItsLinks() {
        MainActivity activity = AppStart.main();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // getNextStartedActivity consumes the intent, so each later call sees only what started
        // after it.
        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.action_about, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        int[] buttons = { R.id.button1, R.id.button2, R.id.button3 };
        int[] links = { R.string.linkContact, R.string.linkDownload, R.string.linkOtherApps };
        // Buttons 1 to 3 each open their link from the string resources as an ACTION_VIEW intent.
        for (int i = 0; i < 3; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(activity.getString(links[i]), view.getDataString());
        }
    }

    /**
     * One day in milliseconds, 86,400,000, computed as a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * After the first start, the stored next time lies two days ahead, allowing up to a minute for
     * the gap between the write and the read. A full lifecycle pass must then run through without
     * error.
     */
    @Test
    public void failedAdLoadWaitsTwoDaysThroughTheWholeLifecycle() {
        ActivityController<MainActivity> controller = AppStart.start();
        ShadowLooper.idleMainLooper();
        long wait = AppStart.prefs().getLong("nextAdView", 0) - System.currentTimeMillis();
        assertTrue(wait > 2 * DAY - 60000 && wait <= 2 * DAY);
        controller.pause().stop().restart().start().resume().recreate().pause().stop().destroy();

        // A start within the wait requests no ad: a request would fail and move the wait
        long nextAdView = System.currentTimeMillis() + DAY;
        AppStart.prefs().edit().putLong("nextAdView", nextAdView).commit();
        AppStart.start();
        ShadowLooper.idleMainLooper();
        assertEquals(nextAdView, AppStart.prefs().getLong("nextAdView", 0));
    }
}
