/*
 * Covers SettingsActivity and the settings MainActivity reads. These are the phone layout with
 * every preference on one screen, summaries and enabled states that follow choices, and the
 * max-zoom seek bar. Also covered are the two headers on extra-large screens, which changes
 * restart MainActivity and which only reload, and the defaults and storage move done at first
 * start. Rows are opened with tap, which finds a preference's row in the activity's list and
 * returns the dialog it shows.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() takes the activity through create, start, resume and visible; idling the looper then
     * runs what those steps posted.
     */
    private static SettingsActivity settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the preference's row and returns the dialog it opens. */
    public static AlertDialog tap(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                shadowOf(list).performItemClick(i);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Starting MainActivity first runs its first-start setup, so storage_dir already holds the
     * files dir that the summary shows as "Internal".
     */
    @Test
    public void phoneShowsAllPreferencesOnOneScreen() {
        AppStart.main();
        SettingsActivity activity = settings();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.action_settings), toolbar.getTitle());

        // null stands for the advanced header at position 4, a category without a key.
        String[] keys = { "geo_format_list", "measure_list", "display_theme_list", "speedometer_max", null,
                "map_internet_behavior", "map_max_zoom", "storage_type", "storage_dir", "storage_osmd_dir",
                "language_list", "use_osm_upload" };
        PreferenceScreen screen = activity.getPreferenceScreen();
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], screen.getPreference(i).getKey());
        assertEquals(activity.getString(R.string.pref_header_advanced), screen.getPreference(4).getTitle());

        // Summaries show the chosen entry (feet on en_US) and the app's files dir as "Internal"
        assertEquals("Imperial (feet)", activity.findPreference("measure_list").getSummary());
        assertEquals("Internal", activity.findPreference("storage_dir").getSummary().toString());

        // Storage type 0 enables the storage directory, 1 the osmdroid directory
        assertTrue(activity.findPreference("storage_dir").isEnabled());
        assertFalse(activity.findPreference("storage_osmd_dir").isEnabled());
        // Picks entry 1 in the storage_type list dialog; it is stored as the string "1".
        tap(activity, "storage_type").getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("1", AppStart.prefs().getString("storage_type", null));
        assertEquals("osmdroid cache", activity.findPreference("storage_type").getSummary());
        assertFalse(activity.findPreference("storage_dir").isEnabled());
        assertTrue(activity.findPreference("storage_osmd_dir").isEnabled());

        // The toolbar's back button closes the settings
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The bar runs from 0 to 18 and shows and stores progress + 1, so both ends are tried: 18
     * gives 19, and 0 gives 1. The value is read with getInt, which passes only if it is stored as
     * an int.
     */
    @Test
    public void maxZoomSeekBarStoresAnIntWithinItsRange() {
        SettingsActivity activity = settings();
        int[][] steps = { { 18, 19 }, { 0, 1 } };
        for (int[] step : steps) {
            // The dialog is opened anew each round because the positive button closes it.
            AlertDialog dialog = tap(activity, "map_max_zoom");
            SeekBar bar = (SeekBar) dialog.findViewById(R.id.seek_bar);
            assertEquals(18, bar.getMax());
            bar.setProgress(step[0]);
            assertEquals(String.valueOf(step[1]), ((TextView) dialog.findViewById(R.id.text_progress)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(step[1], AppStart.prefs().getInt("map_max_zoom", 0));
            assertEquals(String.valueOf(step[1]), activity.findPreference("map_max_zoom").getSummary());
        }
    }

    /**
     * On extra-large screens, settings are two headers, each opening its own fragment. Headers are
     * clicked from last to first, and each time the fragment shown must match the one clicked.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreenHeadersOpenTheTwoFragments() {
        SettingsActivity activity = settings();
        assertTrue(activity.onIsMultiPane());
        assertEquals(2, activity.getListAdapter().getCount());
        Class<?>[] fragments = { SettingsActivity.GeneralPreferenceFragment.class, SettingsActivity.AdvancedPreferenceFragment.class };
        for (int i = 1; i >= 0; i--) {
            shadowOf(activity.getListView()).performItemClick(i);
            ShadowLooper.idleMainLooper();
            android.app.Fragment shown = activity.getFragmentManager().getFragments().get(0);
            assertEquals(fragments[i], shown.getClass());
        }
    }

    /**
     * A measure-unit change made while MainActivity is stopped is picked up on resume without a
     * restart. Changing theme or language finishes the activity and starts it again with the new
     * theme and locale.
     */
    @Test
    public void themeAndLanguageRestartMainActivityOtherChangesReload() {
        ActivityController<MainActivity> controller = AppStart.start();
        MainActivity main = controller.get();

        controller.pause().stop();
        AppStart.prefs().edit().putString("measure_list", "3").commit();
        controller.restart().start().resume();
        assertFalse(main.isFinishing());
        assertEquals(3, Misc.settings.measureUnit);

        controller.pause().stop();
        // Theme 1 and language 3 are checked below against the light folder icon and the German
        // locale.
        AppStart.prefs().edit().putString("display_theme_list", "1").putString("language_list", "3").commit();
        controller.restart().start().resume();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent is replayed in a new activity, which must not finish again, so the
        // restart does not repeat.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertFalse(restarted.isFinishing());
        TypedArray a = restarted.obtainStyledAttributes(new int[] { R.attr.browserFolderIcon });
        assertEquals(R.drawable.folder_light, a.getResourceId(0, 0));
        a.recycle();
        // The toolbar's white title and buttons stay readable on the light theme
        int toolbar = ((ColorDrawable) restarted.findViewById(R.id.toolbar).getBackground()).getColor();
        // A sum of the three channels below 3 × 128 = 384 means the toolbar colour is dark on
        // average, keeping the white title readable.
        assertTrue(Color.red(toolbar) + Color.green(toolbar) + Color.blue(toolbar) < 3 * 128);
        assertEquals(Locale.GERMANY, restarted.getResources().getConfiguration().locale);
    }

    /**
     * On en_US, the first start writes unit 2, the tile and storage paths, and version 19, with no
     * dialog. A stored version of 18 triggers the storage path migration on the next start.
     */
    @Test
    public void firstStartSetsDefaultsAndMovesOldStorageDirectory() {
        MainActivity main = AppStart.main();
        assertEquals("2", AppStart.prefs().getString("measure_list", null));
        assertTrue(AppStart.prefs().getString("storage_osmd_dir", "").endsWith("/osmdroid/tiles"));
        assertEquals(main.getFilesDir().getAbsolutePath(), AppStart.prefs().getString("storage_dir", null));
        assertEquals(19, AppStart.prefs().getInt("versionCode", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 18 and older: "user:" paths are taken as they are, others are storage roots
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The "user:" prefix is dropped and the rest of the path is used unchanged.
        AppStart.prefs().edit().putInt("versionCode", 18).putString("storage_dir", "user:" + dir).commit();
        AppStart.main();
        assertEquals(dir.getPath(), Misc.settings.storageDir);

        AppStart.prefs().edit().putInt("versionCode", 18).putString("storage_dir", "/old").commit();
        AppStart.main();
        // A plain root gets the app's path under Android/data appended. A dialog then reports the
        // new path with the no-access message.
        String moved = "/old/Android/data/de.mireno.gpsdude/files";
        assertEquals(moved, AppStart.prefs().getString("storage_dir", null));
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(report.isShowing());
        assertEquals(main.getString(R.string.storageDirNoAccess, moved), shadowOf(report).getMessage().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void metricCountryKeepsMetricDefault() {
        AppStart.main();
        assertFalse(AppStart.prefs().contains("measure_list"));
        assertEquals(1, Misc.settings.measureUnit);
    }
}
