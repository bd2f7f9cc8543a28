/*
 * Checks MainActivity right after launch. The drawer lists six pages in a fixed order and GPS info
 * is the first page. A fix fed through the device stubs reaches the info rows in metric units,
 * while the toolbar shows both sensors on.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * With no fix yet, the latitude row reads "-".
     */
    @Test
    public void launcherOpensDrawerAndGpsInfo() {
        MainActivity activity = AppStart.main();

        MainDrawerView drawer = (MainDrawerView) activity.findViewById(R.id.left_drawer);
        int[] titles = { R.string.gpsTitle, R.string.gpxTitle, R.string.sat2Title, R.string.worldmapTitle,
                R.string.compassTitle, R.string.speedoTitle };
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], drawer.getDrawerItem(i).titleResId);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GpsInfoFragment);
        assertEquals("-", AppStart.gpsInfoRow(activity.findViewById(R.id.content_frame), R.string.gpsLatitude));
    }

    @Test
    public void deviceFixReachesGpsInfoWithSensorsOn() {
        // Unit 1 is written before launch so speed shows in km/h: 10 m/s becomes 36.0 km/h.
        AppStart.prefs().edit().putString("measure_list", "1").commit();
        MainActivity activity = AppStart.main();
        Device.feedSatellites(5, 8);
        Device.feedFix(Device.fix(48.1372, 11.5756, 519, 10, 45));

        android.view.View page = activity.findViewById(R.id.content_frame);
        // Coordinates show a hemisphere letter and six decimals.
        assertEquals("N 48.137200°", AppStart.gpsInfoRow(page, R.string.gpsLatitude));
        assertEquals("E 11.575600°", AppStart.gpsInfoRow(page, R.string.gpsLongitude));
        assertEquals("519 m", AppStart.gpsInfoRow(page, R.string.gpsAltitude));
        assertEquals("36.0 km/h", AppStart.gpsInfoRow(page, R.string.gpsSpeed));
        assertEquals("45.0°", AppStart.gpsInfoRow(page, R.string.gpsBearing));
        assertEquals("5/8", AppStart.gpsInfoRow(page, R.string.gpsSatellites));

        // Both sensor items are checked because the sensors are on while the fix arrives.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_gps).isChecked());
        assertTrue(menu.findItem(R.id.action_compass).isChecked());
    }
}
