/*
 * Drives the app's live pages through MainActivity the way a user would. Preferences are written
 * before start, and fixes, satellite sets and headings are fed through the device stubs. Each page
 * is then checked by its rows, dialogs, clipboard, back stack, or what its views draw. Drawn
 * renders a view once onto a recording canvas, so tests can assert the labels, rotations, circles
 * and line counts it drew. After recreate() the old fragments are gone, so pages are always
 * fetched again from controller.get().
 */
package de.mireno.gpsdude;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.DeviceLocationManager;

/** Each live page reached as a user reaches it, from MainActivity on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LivePagesTest {

    /**
     * Writes the unit with commit(), which stores it before returning, so the activity started
     * next already reads it; the controller is returned so tests can recreate or restart the
     * activity.
     */
    private static ActivityController<MainActivity> start(String measureUnit) {
        AppStart.prefs().edit().putString("measure_list", measureUnit).commit();
        return AppStart.start();
    }

    /** A canvas that keeps what a view draws on it. */
    static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> rotations = new ArrayList<>();
        /**
         * Each entry is {x, y, radius} in the coordinates passed to drawCircle, before any canvas
         * rotation; tests compare a ring's centre y with a dot's to get the dot's distance from
         * the centre.
         */
        final List<float[]> circles = new ArrayList<>();
        /**
         * Counts drawLine calls only; no line is actually drawn.
         */
        int lines;

        /**
         * Renders the view once at construction, so the view must already be laid out:
         * Bitmap.createBitmap rejects a width or height of zero. Each new Drawn is a fresh pass,
         * which is how tests read a view's state at different times.
         */
        Drawn(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }
        /**
         * Records without drawing; only this String overload with x and y is captured, so text
         * drawn through other overloads never shows up in texts.
         */
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        /**
         * Passes the rotation on so the canvas matrix stays as the view expects for the calls that
         * follow.
         */
        @Override public void rotate(float degrees) { rotations.add(degrees); super.rotate(degrees); }
        @Override public void drawCircle(float x, float y, float r, Paint paint) { circles.add(new float[] { x, y, r }); }
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) { lines++; }
    }

    /**
     * Builds a GnssStatus of GPS satellites with signal 30, elevation 45 and azimuth 90 in the
     * Builder's argument order, marks PRNs below 5 as used in the fix, and hands it to the
     * location manager's shadow. Idling the main looper then runs the callbacks this posted.
     * Example: feedSatellites(9, 3, 7) gives three satellites, none used in the fix.
     */
    private static void feedSatellites(int... prns) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int prn : prns)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, 30, 45, 90, true, true, prn < 5, false, 0, false, 0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ((DeviceLocationManager) Shadow.extract(lm)).feedSatellites(builder.build());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Geo format 4 makes the page show UTM. The fix sets only latitude, longitude and accuracy, so
     * altitude, speed and bearing stay unset and those rows read "-".
     */
    @Test
    public void gpsInfoShowsUtmAndDashesForValuesTheFixLacks() {
        AppStart.prefs().edit().putString("geo_format_list", "4").commit();
        MainActivity activity = start("1").get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Example: longitude 36.8219 lies in zone floor((36.8219 + 180) / 6) + 1 = 37, and
        // latitude -1.2921 falls in band M. South of the equator the northing counts from
        // 10,000,000 m, hence 9857080.
        fix.setLatitude(-1.2921);
        fix.setLongitude(36.8219);
        fix.setAccuracy(8);
        Device.feedFix(fix);

        View info = AppStart.page(activity).getView();
        assertEquals("37M", AppStart.gpsInfoRow(info, R.string.gpsUTMZone));
        assertEquals("257635", AppStart.gpsInfoRow(info, R.string.gpsUTMEasting));
        assertEquals("9857080", AppStart.gpsInfoRow(info, R.string.gpsUTMNorthing));
        assertEquals("8 m", AppStart.gpsInfoRow(info, R.string.gpsAccuracy));
        assertEquals("-", AppStart.gpsInfoRow(info, R.string.gpsAltitude));
        assertEquals("-", AppStart.gpsInfoRow(info, R.string.gpsSpeed));
        assertEquals("-", AppStart.gpsInfoRow(info, R.string.gpsBearing));
    }

    /**
     * Saving from the info page stores a waypoint that the GPX list then shows first; copying
     * writes the fix as "lat: lon:" text and confirms it with a toast.
     */
    @Test
    public void gpsInfoSavesTheFixAsWaypointAndCopiesIt() {
        MainActivity activity = start("1").get();
        Device.feedFix(Device.fix(48.1372, 11.5756, 519, 0, 0));
        View info = AppStart.page(activity).getView();

        info.findViewById(R.id.saveLoc_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputLocName)).setText("Marienplatz");
        // The positive button saves under the entered name; idling runs any work the click posted
        // before the list is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ListView gpxList = (ListView) AppStart.fromDrawer(activity, R.string.gpxTitle).getView().findViewById(android.R.id.list);
        GpxListHandler.GpxData saved = (GpxListHandler.GpxData) gpxList.getAdapter().getItem(0);
        assertEquals("Marienplatz", saved.name);
        assertEquals(48.1372, saved.latitude, 1e-9);

        // Going back through the drawer gives a new info page, so its view is looked up again.
        info = AppStart.fromDrawer(activity, R.string.gpsTitle).getView();
        info.findViewById(R.id.toClipboard_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lat:48.1372 lon:11.5756", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.gpxToClipboard), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping the satellites row replaces the page with the satellite list and pushes it onto the
     * back stack, hence exactly one entry.
     */
    @Test
    public void satellitesRowPushesTheSatelliteList() {
        MainActivity activity = start("1").get();
        Device.feedSatellites(2, 3);
        AppStart.tapSatellitesRow(AppStart.page(activity).getView());

        ListView sats = (ListView) AppStart.page(activity).getView().findViewById(android.R.id.list);
        // Two satellites give three rows: positions 1 and 2 hold PRN 2 and PRN 3, in the order
        // they were fed.
        assertEquals(3, sats.getAdapter().getCount());
        View used = sats.getAdapter().getView(1, null, sats), unused = sats.getAdapter().getView(2, null, sats);
        assertEquals("PRN 2", ((TextView) used.findViewById(R.id.textSatPrn)).getText().toString());
        // PRN 2 is used in the fix and PRN 3 is not, so the two rows get different PRN text
        // colours.
        assertEquals(0xff338833, ((TextView) used.findViewById(R.id.textSatPrn)).getCurrentTextColor());
        assertEquals(0xff883333, ((TextView) unused.findViewById(R.id.textSatPrn)).getCurrentTextColor());
        // For the unused satellite, the noise bar and the SNR line both show 26.
        assertEquals(26, ((ProgressBar) unused.findViewById(R.id.barSatNoise)).getProgress());
        assertEquals("Azimuth 80°, elevation 26°\nAlmanac: yes, ephemeris: yes, used in fix: no\nSNR 26.0",
                ((TextView) unused.findViewById(R.id.textSatInformation)).getText().toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * On a large screen the satellites row sits in the second pane. A second tap toggles back to
     * the GPX list, and that toggle state survives recreate().
     */
    @Test
    @Config(qualifiers = "large")
    public void inTwoPanesASecondTapOnSatellitesGoesBackAlsoAfterRotation() {
        ActivityController<MainActivity> controller = start("1");
        AppStart.tapSatellitesRow(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame2).getView());
        assertTrue(AppStart.page(controller.get()) instanceof GpsSatellite1Fragment);
        // The fragments of the old activity are gone, so the second pane is looked up again on
        // controller.get().
        controller.recreate();
        AppStart.tapSatellitesRow(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame2).getView());
        assertTrue(AppStart.page(controller.get()) instanceof GpxListFragment);
    }

    /**
     * The sky view lists satellites by PRN whatever the feed order, and grays those missing from
     * the latest set. Options switched off through the plot's dialog stay off after recreate().
     */
    @Test
    public void skyViewListsByPrnGraysStaleOnesAndKeepsOptionsOverRotation() throws Exception {
        ActivityController<MainActivity> controller = start("1");
        feedSatellites(9, 3, 7);
        GpsSatellite2Fragment sky = (GpsSatellite2Fragment) AppStart.fromDrawer(controller.get(), R.string.sat2Title);
        Thread.sleep(2100); // the list takes at most one pass per 2 s of the clock
        // The second set holds only PRN 3, so 7 and 9 become stale and get the gray colour the
        // loop checks for.
        feedSatellites(3);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < sky.satListView.getAdapter().getCount(); i++) {
            TextView prn = (TextView) sky.satListView.getAdapter().getView(i, null, sky.satListView).findViewById(R.id.sat2PrnNo);
            list.append(prn.getText()).append(prn.getCurrentTextColor() == 0xff888888 ? " gray " : " ");
        }
        // PRN 3 comes first and current, then 7 and 9 grayed, each followed by a space.
        assertEquals("3 7 gray 9 gray ", list.toString());

        // A tap on the plot opens the options; labels and list are switched off
        ((View) sky.drawableView).performClick();
        clickOption(R.string.sat2ShowPrn);
        ((View) sky.drawableView).performClick();
        clickOption(R.string.sat2ShowList);
        // With PRN labels off, only the fixed scale and north labels are left in the drawing.
        assertEquals(List.of("30°", "N"), new Drawn(sky.drawableView).texts);

        controller.recreate();
        sky = (GpsSatellite2Fragment) AppStart.page(controller.get());
        // Both flags come back from saved state, and the list view is not even inflated.
        assertFalse(sky.showPrn || sky.showList);
        assertNull(sky.getView().findViewById(R.id.sat2ListView));
        ((View) sky.drawableView).performClick();
        // The details option leaves the sky view for the satellite page.
        clickOption(R.string.sat2Details);
        assertTrue(AppStart.page(controller.get()) instanceof GpsSatellite1Fragment);
    }

    /**
     * Clicks every item whose text equals the string resource; if none matches, nothing is
     * clicked. It works on the latest dialog only, so it must follow the tap that opened it, and
     * the looper idle runs the item's handler.
     */
    private static void clickOption(int title) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(RuntimeEnvironment.getApplication().getString(title)))
                items.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Passing prn 4 limits the plot to that satellite, and the argument survives recreate().
     */
    @Test
    public void skyViewPlotsOnlyThePrnPassedAlsoAfterRotation() {
        ActivityController<MainActivity> controller = start("1");
        Device.feedSatellites(3, 5);
        Bundle args = new Bundle();
        args.putInt("prn", 4);
        controller.get().showFragment(3, args, true);
        ShadowLooper.idleMainLooper();
        // Heading 90 turns the whole plot by -90 before each satellite is rotated by its azimuth,
        // as the first two recorded rotations show.
        Device.feedHeading(90);
        Drawn drawn = new Drawn(((GpsSatellite2Fragment) AppStart.page(controller.get())).drawableView);
        assertEquals(List.of("30°", "N", "4"), drawn.texts);
        // Turned by the heading, PRN 4 (azimuth 120°, elevation 34°) at (90 - 34) / 90 of the radius
        assertEquals(List.of(-90f, 120f), drawn.rotations.subList(0, 2));
        float[] ring = drawn.circles.get(0), dot = drawn.circles.get(drawn.circles.size() - 1);
        // Example: elevation 34 gives a radius fraction of (90 - 34) / 90 = 0.622. The ring's
        // centre y minus the dot's y, divided by the ring radius, must match that within 0.01.
        assertEquals(56 / 90f, (ring[1] - dot[1]) / ring[2], 0.01);
        controller.recreate();
        // The recreated page needs a satellite set again before it draws PRN 4.
        Device.feedSatellites(3, 5);
        assertEquals(List.of("30°", "N", "4"), new Drawn(((GpsSatellite2Fragment) AppStart.page(controller.get())).drawableView).texts);
    }

    /**
     * Heading 200 lies in the SSW sector and 90 in E. The set button stores the rotation that
     * undoes the current heading, 360 - 90 = 270, and the settings keep it across recreate().
     */
    @Test
    public void compassLabelsTheHeadingAndKeepsTheTurnedRose() {
        ActivityController<MainActivity> controller = start("1");
        Fragment compass = AppStart.fromDrawer(controller.get(), R.string.compassTitle);
        Device.feedHeading(200);
        assertEquals("SSW", ((TextView) compass.getView().findViewById(R.id.textView)).getText().toString());
        Device.feedHeading(90);
        assertEquals("E", ((TextView) compass.getView().findViewById(R.id.textView)).getText().toString());

        compass.getView().findViewById(R.id.btnCompassSet).performClick();
        assertEquals(270, Misc.settings.compassRotation, 0.5);
        controller.recreate();
        assertEquals(270, Misc.settings.compassRotation, 0.5);

        View root = AppStart.page(controller.get()).getView();
        // Reset brings the rotation back to 0 before the drag, so the drag result carries no
        // offset.
        root.findViewById(R.id.btnCompassReset).performClick();
        assertEquals(0, Misc.settings.compassRotation, 0);
        // Dragging from the top of the rose to its right turns it by 90°
        View rose = ((ViewGroup) root.findViewById(R.id.compassFrame)).getChildAt(0);
        // Draws the rose once before the touches; the recorded output is not used.
        new Drawn(rose);
        float cx = rose.getWidth() / 2f, cy = rose.getHeight() / 2f;
        rose.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy - 50, 0));
        // Moving from 50 px straight above the centre to 50 px straight right of it sweeps 90°,
        // which becomes the stored rotation.
        rose.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + 50, cy, 0));
        assertEquals(90, Misc.settings.compassRotation, 0.5);
    }

    /**
     * In unit 1, 10 m/s shows as 36.0 km/h. The needle eases toward that value, so after 50 ms its
     * label is still below 36, and after 10 s it has arrived.
     */
    @Test
    public void speedometerEasesToTheSpeedInTheUnitAndSamplesEveryTwoSeconds() {
        // The dial's last tick label follows this maximum.
        AppStart.prefs().edit().putString("speedometer_max", "300").commit();
        MainActivity activity = start("1").get();
        Device.feedFix(Device.fix(48.1372, 11.5756, 519, 10, 0));
        ViewGroup speedo = (ViewGroup) AppStart.fromDrawer(activity, R.string.speedoTitle).getView().findViewById(R.id.speedoFrame);
        View dial = speedo.getChildAt(0), needle = speedo.getChildAt(1);
        View history = ((ViewGroup) speedo.getRootView().findViewById(R.id.historyFrame)).getChildAt(0);
        // Idling with a duration moves the looper clock forward and runs the work posted for that
        // span.
        ShadowLooper.idleMainLooper(50, MILLISECONDS);
        assertTrue(Float.parseFloat(new Drawn(needle).texts.get(0).split(" ")[0]) < 36);
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals("36.0 km/h", new Drawn(needle).texts.get(0));
        List<String> ticks = new Drawn(dial).texts;
        assertEquals("300", ticks.get(ticks.size() - 1));
        // The axis and one segment between each two samples: samples at 2, 4, 6, 8 and 10 s
        assertEquals(5, new Drawn(history).lines);
        // Two more seconds add one sample, and so one more segment.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals(6, new Drawn(history).lines);

        // Unit 2 shows mph: 10 m/s × 2.23694 = 22.37, shown as 22.4.
        activity = start("2").get();
        Device.feedFix(Device.fix(48.1372, 11.5756, 519, 10, 0));
        speedo = (ViewGroup) AppStart.fromDrawer(activity, R.string.speedoTitle).getView().findViewById(R.id.speedoFrame);
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals("22.4 mph", new Drawn(speedo.getChildAt(1)).texts.get(0));
    }

    /**
     * The navigation page plots a target 3000 m east of the fix with a 1 km scale label. The label
     * follows the measure unit read at draw time.
     */
    @Test
    public void navigationShowsDistanceScaleAndTargetDot() {
        MainActivity activity = start("1").get();
        Device.feedFix(Device.fix(0, 10, 519, 0, 0));
        Bundle args = new Bundle();
        args.putString("name", "Target");
        args.putDouble("lat", 0);
        // One degree of longitude at the equator is about 111319.49 m, so this offset puts the
        // target 3000 m east of the fix.
        args.putDouble("lon", 10 + 3000 / 111319.49);
        activity.showFragment(5, args, true);
        ShadowLooper.idleMainLooper();

        View root = AppStart.page(activity).getView();
        assertEquals("Target", ((TextView) root.findViewById(R.id.loc_name)).getText().toString());
        assertEquals("Distance: 3.00 km", ((TextView) root.findViewById(R.id.loc_dist)).getText().toString());
        View plot = ((ViewGroup) root.findViewById(R.id.naviFrame)).getChildAt(0);
        Drawn drawn = new Drawn(plot);
        assertEquals("1 km", drawn.texts.get(0));
        // The dot lies east (bearing about 90°) at 3000/5000 of the outer ring
        assertEquals(90, drawn.rotations.get(drawn.rotations.size() - 1), 0.5);
        float[] ring = drawn.circles.get(0), dot = drawn.circles.get(drawn.circles.size() - 1);
        // 3000 m on a 5000 m outer ring gives 0.6 of the radius, within 0.02.
        assertEquals(0.6, (ring[1] - dot[1]) / ring[2], 0.02);
        // Changing the setting directly, with no restart, is enough: the next draw shows miles.
        Misc.settings.measureUnit = 2;
        assertEquals("1 mi", new Drawn(plot).texts.get(0));
    }
}
