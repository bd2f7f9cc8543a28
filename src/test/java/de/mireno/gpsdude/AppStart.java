package de.mireno.gpsdude;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does, on the stand-in device of stubs/. */
final class AppStart {

    private AppStart() {}

    /** The app's default preferences, to set before a start. */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MainActivity main() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.mireno.gpsdude", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The value column of the GPS info row with the given label. */
    static String gpsInfoRow(View root, int label) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        String name = root.getContext().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            if (name.equals(row.get("name")))
                return (String) row.get("value");
        }
        throw new AssertionError("no row " + name);
    }
}
