package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensDrawerAndGpsInfo() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.mireno.gpsdude", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);
        int[] titles = { R.string.gpsTitle, R.string.gpxTitle, R.string.sat2Title, R.string.worldmapTitle,
                R.string.compassTitle, R.string.speedoTitle };
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], drawer.getDrawerItem(i).titleResId);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GpsInfoFragment);
        TextView firstRow = (TextView) activity.findViewById(R.id.listView).findViewById(R.id.text1);
        assertEquals("Latitude", firstRow.getText().toString());

        // Robolectric reports no GPS or compass hardware by default
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.snrUsabilityLimited), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
