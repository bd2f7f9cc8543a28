/*
 * Shared helpers that let the other tests drive the app as a user would. start builds MainActivity
 * from a launcher intent, and every other helper works on the activity it returns. Preferences set
 * through prefs only take effect if written before start. frames and await stand in for the
 * passing of time: frames steps the drawer's slide, and await polls for background work while
 * running the main looper. Helpers that click always idle the main looper afterwards, so a caller
 * sees the result at once.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does, on the stand-in device of stubs/, and walks it as a user. */
final class AppStart {

    private AppStart() {}

    /** The app's default preferences, to set before a start. */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<MainActivity> start() {
        // The explicit class name on a MAIN/LAUNCHER intent makes the activity see the same intent
        // as a launcher tap.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.mireno.gpsdude", MainActivity.class.getName());
        // setup runs create, start, resume and visible. Idling the looper then runs the posted
        // fragment transactions, so the first page is in place when the controller is returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static MainActivity main() {
        return start().get();
    }

    /** The page in the content frame. */
    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as frames would. */
    static void frames(View layout) {
        // Fifty steps of 20 ms give one second of simulated time. computeScroll moves the drawer's
        // scroller one step each time, enough for an open or a close to finish.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
    }

    /** Opens the drawer, taps the entry and lets the drawer close; returns the page shown. */
    static Fragment fromDrawer(MainActivity activity, int title) {
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);
        layout.openDrawer(drawer);
        frames(layout);
        // Entries are matched by title resource, not by position, so this still works when the
        // list of entries differs, as on large screens.
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getDrawerItem(i).titleResId == title)
                drawer.performItemClick(drawer.getChildAt(i), i, i);
        // The page is read only after this second run of frames, because the drawer replaces the
        // page once it has closed.
        frames(layout);
        return page(activity);
    }

    /** Lets the app's background tasks run until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 tries of 25 ms, about 10 s of real time. The sleep lets background threads
        // work, and the idle runs whatever they posted to the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test when the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    /** The value column of the GPS info row with the given label. */
    static String gpsInfoRow(View root, int label) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        String name = root.getContext().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Map whose "name" key holds the label and whose "value" key
            // holds the shown text.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            if (name.equals(row.get("name")))
                return (String) row.get("value");
        }
        // Reaching here means no row carries that label.
        throw new AssertionError("no row " + name);
    }

    /** Taps the satellites row, the last row of the GPS info page. */
    static void tapSatellitesRow(View gpsInfo) {
        ListView rows = (ListView) gpsInfo.findViewById(R.id.listView);
        // No view is passed; the click goes by position, count - 1. The idle lets the resulting
        // page change run.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
    }
}
