/*
 * Tests the GPX list page from its rows, menus and dialogs down to what is stored in the database.
 * seed writes entries through GpxListHandler before the app starts, so the list reads them on
 * opening. openList, list, rowText, entryMenu, addMenu, pick, dialog, type and ok act as the user.
 * Each helper that clicks idles the main looper, so the dialog, toast or page it causes exists
 * when the next step looks. The other test classes reuse these static helpers.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpxListTest {

    /** Stores a waypoint, a track of two segments (3 and 2 points) and a route of 2 points. */
    static void seed() {
        // 16 is the value the list stores after its one-time legacy import (see
        // legacyLocationsAreImportedOnce). Writing it first keeps that import away from the seeded
        // data.
        AppStart.prefs().edit().putInt("gpx_list_version", 16).commit();
        GpxListHandler h = new GpxListHandler(RuntimeEnvironment.getApplication());
        GpxListHandler.GpxData d = new GpxListHandler.GpxData();
        d.name = "Gate";
        d.latitude = 52.5163;
        d.longitude = 13.3777;
        d.time = 1500000000000L;
        h.saveLocation(d);
        h.openDatabase(false);
        // Type 2 is used for the track here and type 1 for the route below.
        long id = h.insertEntry(2, "Walk", "by the river");
        double[][] pts = { { 52.50, 13.40 }, { 52.50, 13.41 }, { 52.51, 13.41 }, { 52.60, 13.60 }, { 52.60, 13.61 } };
        for (int i = 0; i < pts.length; i++)
            h.insertWaypoint(id, 2, i < 3 ? 1 : 2, "", pts[i][0], pts[i][1], 30, true, 1500000000000L + i * 1000);
        // insertWaypoint does not update the entry's counts, so cseg and cwpt are written here.
        // The row later shows them as "5\n(2)".
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("cseg", 2);
        cv.put("cwpt", 5);
        h.updateRows("entries", cv, "id=" + id);
        id = h.insertEntry(1, "Tour", "");
        // Route points use segment 0, no altitude and time 0.
        h.insertWaypoint(id, 1, 0, "Start", 48.1, 11.5, 0, false, 0);
        h.insertWaypoint(id, 1, 0, "End", 48.2, 11.6, 0, false, 0);
        // Only cwpt changes; cv still holds cseg 2 from the track.
        cv.put("cwpt", 2);
        h.updateRows("entries", cv, "id=" + id);
        h.closeDatabase();
    }

    /** Starts the app and opens "GPX list" from the drawer. */
    static MainActivity openList() {
        MainActivity activity = AppStart.main();
        AppStart.fromDrawer(activity, R.string.gpxTitle);
        return activity;
    }

    static ListView list(MainActivity activity) {
        return layout((ListView) activity.findViewById(android.R.id.list));
    }

    /** Lays the rows out as the screen would. */
    static ListView layout(ListView list) {
        // Without measure and layout the ListView creates no child views, and getChildAt would
        // return null. 480 by 800 fits all test rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String rowText(MainActivity activity, int position, int viewId) {
        // position is a child index. It equals the adapter position only while every row is on
        // screen and the list is unscrolled, as at this size.
        return ((TextView) list(activity).getChildAt(position).findViewById(viewId)).getText().toString();
    }

    /** Picks the item with the given title from the context menu now shown. */
    static void pick(int title) {
        // The latest dialog is the menu just opened by the long click or the add button.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no menu item " + text);
    }

    static void entryMenu(MainActivity activity, int position, int title) {
        list(activity).getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        pick(title);
    }

    static void addMenu(MainActivity activity, int title) {
        activity.findViewById(R.id.gpxAddButton).performClick();
        ShadowLooper.idleMainLooper();
        pick(title);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The idle lets the dialog's outcome, a toast, a reopened dialog or a list change, appear
     * before the next assertion.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clip(String text) {
        clip(ClipData.newPlainText("test", text));
    }

    static void clip(ClipData data) {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(data);
    }

    @Test
    public void addWaypointFromClipboardRejectsBadValuesAndListsItInUtm() {
        // Format 4 shows coordinates as UTM, as the row check below expects.
        AppStart.prefs().edit().putString("geo_format_list", "4").commit();
        MainActivity activity = openList();
        assertEquals(0, list(activity).getCount());

        // The numbers are found inside a map link amid other text, and the dialog prefills them
        // with six decimals.
        clip("see http://www.openstreetmap.org/#map=12/52.5163/13.3777 there");
        addMenu(activity, R.string.gpxWaypoint);
        AlertDialog d = dialog();
        assertEquals("52.516300", field(d, R.id.userInputLat));
        assertEquals("13.377700", field(d, R.id.userInputLon));
        assertEquals(activity.getString(R.string.gpxFromClipboard), ShadowToast.getTextOfLatestToast());

        // out of range, then unparseable: a message and the dialog again with the typed values
        type(d, R.id.userInputLocName, "Gate");
        // 91 is beyond the latitude range. The toast appears and the dialog returns with the typed
        // values kept, so the user can correct one field.
        type(d, R.id.userInputLat, "91");
        ok(d);
        assertEquals(activity.getString(R.string.gpxInvalidValues), ShadowToast.getTextOfLatestToast());
        d = dialog();
        assertEquals("91", field(d, R.id.userInputLat));
        assertEquals("Gate", field(d, R.id.userInputLocName));
        type(d, R.id.userInputLat, "52.5163");
        type(d, R.id.userInputLon, "east");
        ok(d);
        d = dialog();
        assertEquals("east", field(d, R.id.userInputLon));
        type(d, R.id.userInputLon, "13.3777");
        ok(d);

        assertEquals(1, list(activity).getCount());
        assertEquals("Gate", rowText(activity, 0, R.id.gpxTitle));
        // The same point as in CoordinateFormatsTest, shown with format 4.
        assertEquals("33U 389918 5819702", rowText(activity, 0, R.id.gpxInfo));
        // A fresh handler reads the database, so this checks what was stored and not what the page
        // holds in memory.
        GpxListHandler stored = new GpxListHandler(activity);
        stored.loadFromDatabase();
        assertEquals(52.5163, stored.getEntries().get(0).latitude, 1e-9);

        // a copied link (no text) and labels without numbers prefill nothing
        for (ClipData c : new ClipData[] { ClipData.newRawUri("link", Uri.parse("https://example.org/")), ClipData.newPlainText("test", "lat: lon: ") }) {
            clip(c);
            addMenu(activity, R.string.gpxWaypoint);
            assertEquals("", field(dialog(), R.id.userInputLat));
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }

        // the other clipboard form; "track" opens the recording page
        clip("lat:-33.85 lon:151.2");
        addMenu(activity, R.string.gpxWaypoint);
        assertEquals("-33.850000", field(dialog(), R.id.userInputLat));
        assertEquals("151.200000", field(dialog(), R.id.userInputLon));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the phone binds the recording page to its service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, TrackRecordingService.class),
                Robolectric.setupService(TrackRecordingService.class).onBind(null));
        addMenu(activity, R.string.gpxTrack);
        assertTrue(AppStart.page(activity) instanceof TrackRecordingFragment);
    }

    @Test
    public void entryMenuRenamesCopiesShowsOnMapRemovesAndTapNavigates() {
        seed();
        MainActivity activity = openList();
        // Rows follow the seed: the waypoint, the track, then the route.
        assertEquals(3, list(activity).getCount());
        assertEquals("N 52.516300° E 13.377700°", rowText(activity, 0, R.id.gpxInfo));
        assertEquals("Walk", rowText(activity, 1, R.id.gpxTitle));
        assertEquals("by the river", rowText(activity, 1, R.id.gpxInfo));
        // Point count on the first line and segment count in parentheses below.
        assertEquals("5\n(2)", rowText(activity, 1, R.id.gpxCntInfo));

        entryMenu(activity, 0, R.string.gpxRename);
        type(dialog(), R.id.userInputLocName, "Brandenburg Gate");
        type(dialog(), R.id.userInputLocDesc, "east side");
        ok(dialog());
        assertEquals("Brandenburg Gate", rowText(activity, 0, R.id.gpxTitle));
        // With a description, it comes first and the coordinates follow on a new line; without
        // one, only the coordinates show.
        assertEquals("east side\nN 52.516300° E 13.377700°", rowText(activity, 0, R.id.gpxInfo));
        GpxListHandler stored = new GpxListHandler(activity);
        stored.loadFromDatabase();
        assertEquals("Brandenburg Gate", stored.getEntries().get(0).name);
        assertEquals("east side", stored.getEntries().get(0).description);

        entryMenu(activity, 0, R.string.toClipboard);
        assertEquals("lat:52.5163 lon:13.3777", Misc.getClipboardText());

        entryMenu(activity, 0, R.string.gpxShowOnMap);
        Fragment map = AppStart.page(activity);
        assertTrue(map instanceof WorldMapFragment);
        assertEquals(52.5163, map.getArguments().getDouble("lat"), 1e-9);
        assertEquals(13.3777, map.getArguments().getDouble("lon"), 1e-9);
        // Back returns from the map to the list, so the next tap finds the rows again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // A plain tap on a waypoint opens navigation to it, carrying its name and coordinates as
        // arguments.
        list(activity).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Fragment navi = AppStart.page(activity);
        assertTrue(navi instanceof LocationNaviFragment);
        assertEquals("Brandenburg Gate", navi.getArguments().getString("name"));
        assertEquals(13.3777, navi.getArguments().getDouble("lon"), 1e-9);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        entryMenu(activity, 1, R.string.gpxRemove);
        assertEquals(activity.getString(R.string.questionAreYouSure),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The track goes only after the confirmation's positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(activity).getCount());
        stored.loadFromDatabase();
        assertEquals(2, stored.getEntries().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trackTapShowsTrackViewWithSegmentsInfoAndSeekBarMenu() {
        seed();
        // Measure "1" gives kilometres in the summary below.
        AppStart.prefs().edit().putString("measure_list", "1").commit();
        MainActivity activity = openList();
        list(activity).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(AppStart.page(activity) instanceof GpxTrackFragment);
        // 678 m + 1113 m + 677 m; the 16 km between the segments do not count
        assertEquals("Walk\nby the river\nPoints: 5\nSegments: 2\nDistance: 2.47 km",
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(3);
        View frame = activity.findViewById(R.id.gpxTrackFrame);
        // NATIVE graphics mode is needed for draw to put real pixels into the bitmap.
        Bitmap screen = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(screen));
        long[] green = new long[2], blue = new long[2];
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++) {
                int c = screen.getPixel(x, y);
                // A pixel with green above 200 and blue below 60 counts for segment 1; blue above
                // 200 and green below 60 counts for segment 2. sum[0] counts pixels and sum[1]
                // adds their x, so sum[1] / sum[0] is the mean x.
                long[] sum = Color.green(c) > 200 && Color.blue(c) < 60 ? green : Color.blue(c) > 200 && Color.green(c) < 60 ? blue : null;
                if (sum != null) { sum[0]++; sum[1] += x; }
            }
        // segment 1 (green) lies west of segment 2 (blue); together they span the view
        assertTrue(green[0] > 0 && blue[0] > 0);
        // The mean x of segment 1 must lie in the left third and that of segment 2 in the right
        // third, which shows the track is scaled to the view's width.
        assertTrue(green[1] / green[0] < frame.getWidth() / 3 && blue[1] / blue[0] > frame.getWidth() * 2 / 3);

        assertEquals("4", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        activity.findViewById(R.id.imageButton).performClick();
        ShadowLooper.idleMainLooper();
        pick(R.string.gpxNavigate);
        Fragment navi = AppStart.page(activity);
        assertTrue(navi instanceof LocationNaviFragment);
        assertEquals("Walk", navi.getArguments().getString("name"));
        // Navigation targets the point the seek bar selects, not the start of the track.
        assertEquals(52.60, navi.getArguments().getDouble("lat"), 1e-9);
        assertEquals(13.60, navi.getArguments().getDouble("lon"), 1e-9);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.imageButton).performClick();
        ShadowLooper.idleMainLooper();
        pick(R.string.gpxShowOnMap);
        assertTrue(AppStart.page(activity) instanceof WorldMapFragment);
        // Show on map also uses the selected point.
        assertEquals(13.60, AppStart.page(activity).getArguments().getDouble("lon"), 1e-9);
    }
}
