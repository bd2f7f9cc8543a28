/*
 * Tests moving GPX data out of and into the app. Export writes gpsdude_export.gpx in the external
 * cache and offers it through a chooser. The test parses that file with DOM to check waypoints,
 * tracks, routes, times and elevations. Import goes through ImportActivity from a view intent,
 * with a file or a content Uri, lists the parsed entries checked, and stores the ones left
 * checked. The last tests cover one-time imports of older saved locations. Export and import run
 * off the main thread, so the tests wait through AppStart.await.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class GpxTransferTest {


    @Test
    public void selectModeExportsCheckedEntriesToGpxAndRemovesChecked() throws Exception {
        GpxListTest.seed();
        MainActivity activity = GpxListTest.openList();
        // Select mode hides the add button and shows a checkbox on each row.
        activity.findViewById(R.id.gpxSelectButton).performClick();
        ListView list = GpxListTest.list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.gpxAddButton).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.gpxFlag).getVisibility());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.gpxFlag)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.gpxFlag)).performClick();
        activity.findViewById(R.id.gpxExportButton).performClick();
        // The export writes the file in the background, so the test waits until an activity start
        // is queued.
        AppStart.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(activity.getExternalCacheDir(), "gpsdude_export.gpx");
        // The stream extra points at the fixed file name, so each export overwrites the last.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Element gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        Element wpt = (Element) gpx.getElementsByTagName("wpt").item(0);
        assertEquals("52.5163", wpt.getAttribute("lat"));
        assertEquals("Gate", wpt.getElementsByTagName("name").item(0).getTextContent());
        // Times are written in UTC with a Z suffix, from the milliseconds seeded for the waypoint.
        assertEquals("2017-07-14T02:40:00Z", wpt.getElementsByTagName("time").item(0).getTextContent());
        // The route was not checked, so it is missing from the file.
        assertEquals(0, gpx.getElementsByTagName("rte").getLength());
        Element trk = (Element) gpx.getElementsByTagName("trk").item(0);
        assertEquals("by the river", trk.getElementsByTagName("desc").item(0).getTextContent());
        // Segments 1 and 2 of the seed become two trkseg elements in order.
        assertEquals(2, trk.getElementsByTagName("trkseg").getLength());
        Element seg2 = (Element) trk.getElementsByTagName("trkseg").item(1);
        assertEquals(2, seg2.getElementsByTagName("trkpt").getLength());
        // The second point of segment 2 is seed point i = 4, so its time is 4000 ms after the
        // first.
        assertEquals("2017-07-14T02:40:04Z", seg2.getElementsByTagName("time").item(1).getTextContent());
        // The stored altitude 30 is written as a double, "30.0".
        assertEquals("30.0", seg2.getElementsByTagName("ele").item(1).getTextContent());

        // the export cleared the checks; remove the checked route, then leave the mode
        ((CheckBox) GpxListTest.list(activity).getChildAt(2).findViewById(R.id.gpxFlag)).performClick();
        activity.findViewById(R.id.gpxRemoveButton).performClick();
        ShadowLooper.idleMainLooper();
        GpxListTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Removal also waits for the positive button; then two rows remain.
        assertEquals(2, GpxListTest.list(activity).getCount());
        activity.findViewById(R.id.gpxCancelExport).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gpxAddButton).getVisibility());
        assertEquals(View.GONE, GpxListTest.list(activity).getChildAt(0).findViewById(R.id.gpxFlag).getVisibility());
    }

    @Test
    public void entryExportWithOsmUploadFirstOffersShareOrUpload() throws Exception {
        // With OSM upload on, exporting first asks whether to share or upload.
        AppStart.prefs().edit().putBoolean("use_osm_upload", true).commit();
        GpxListTest.seed();
        MainActivity activity = GpxListTest.openList();
        GpxListTest.entryMenu(activity, 2, R.string.gpxExport);
        // Waits until the latest dialog is the two-item choice, with upload second.
        AppStart.await(() -> GpxListTest.dialog().getListView() != null && GpxListTest.dialog().getListView().getCount() == 2);
        assertEquals(activity.getString(R.string.gpxUploadToOSM), GpxListTest.dialog().getListView().getItemAtPosition(1));
        GpxListTest.pick(R.string.gpxSendMail);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File file = new File(activity.getExternalCacheDir(), "gpsdude_export.gpx");
        Element gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        // An entry export holds only that entry, here the route.
        assertEquals(0, gpx.getElementsByTagName("wpt").getLength() + gpx.getElementsByTagName("trk").getLength());
        Element rte = (Element) gpx.getElementsByTagName("rte").item(0);
        assertEquals("Tour", rte.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(2, rte.getElementsByTagName("rtept").getLength());
        // Coordinates are written as stored, "11.6", not padded to six decimals.
        assertEquals("11.6", ((Element) rte.getElementsByTagName("rtept").item(1)).getAttribute("lon"));
    }

    /**
     * One waypoint with elevation, a two-point route, and a track with segments of two points and
     * one point. Track times come in three forms: whole seconds, fractional seconds (.500) and no
     * seconds at all.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
            + "<wpt lat=\"47.4\" lon=\"8.5\"><ele>408</ele><name>Zurich</name><desc>old town</desc>"
            + "<time>2020-05-01T10:00:00Z</time></wpt>"
            + "<rte><name>Lake</name><rtept lat=\"47.3\" lon=\"8.5\"/><rtept lat=\"47.2\" lon=\"8.6\"/></rte>"
            + "<trk><name>Hike</name><trkseg><trkpt lat=\"47.0\" lon=\"8.0\"><time>2020-05-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"47.01\" lon=\"8.0\"><time>2020-05-01T10:01:00.500Z</time></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"47.1\" lon=\"8.1\"><time>2020-05-01T11:00Z</time></trkpt></trkseg></trk></gpx>";

    @Test
    public void viewIntentImportsCheckedEntriesWithSegmentsAndTimes() throws Exception {
        // Marks the legacy import as done, so only the file's entries reach the list.
        AppStart.prefs().edit().putInt("gpx_list_version", 16).commit();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.gpx");
        try (FileWriter w = new FileWriter(file)) {
            w.write(GPX);
        }
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        ListView list = importer.getListView();
        // Parsing runs in the background; the three entries are the waypoint, the route and the
        // track.
        AppStart.await(() -> list.getCount() == 3);
        GpxListTest.layout(list);
        assertEquals("old town\nN 47.400000° E 8.500000°", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.gpxInfo)).getText().toString());
        // Entries start checked; clicking row 1 unchecks the route, so only the waypoint and the
        // track are imported.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.gpxFlag)).isChecked());
        ((CheckBox) list.getChildAt(1).findViewById(R.id.gpxFlag)).performClick();
        importer.findViewById(R.id.import_button).performClick();
        AppStart.await(importer::isFinishing);
        // After importing, ImportActivity starts MainActivity and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());

        MainActivity activity = GpxListTest.openList();
        assertEquals(2, GpxListTest.list(activity).getCount());
        assertEquals("Zurich", GpxListTest.rowText(activity, 0, R.id.gpxTitle));
        assertEquals("old town\nN 47.400000° E 8.500000°", GpxListTest.rowText(activity, 0, R.id.gpxInfo));
        assertEquals("Hike", GpxListTest.rowText(activity, 1, R.id.gpxTitle));
        assertEquals("3\n(2)", GpxListTest.rowText(activity, 1, R.id.gpxCntInfo));
        GpxListHandler db = GpxListHandler.instance;
        db.openDatabase(true);
        // rowid order is insertion order: the waypoint, then the three track points. Four rows
        // fill the array exactly.
        android.database.Cursor c = db.rawQuery("SELECT seg, time, hasalt FROM waypoints ORDER BY rowid", null);
        long[][] rows = new long[4][];
        for (int i = 0; c.moveToNext(); i++)
            rows[i] = new long[] { c.getLong(0), c.getLong(1), c.getLong(2) };
        c.close();
        db.closeDatabase();
        long t = 1588327200000L;
        // t is the first track time. The waypoint gets segment 0, and altitude 1 from its ele. The
        // track points carry segments 1, 1, 2. The times are t, t + 60500 (one minute and 0.5 s)
        // and t + 3600000 (one hour, read without seconds).
        assertArrayEquals(new long[] { 0, t, 1 }, rows[0]);
        assertArrayEquals(new long[] { 1, t, 0 }, rows[1]);
        assertArrayEquals(new long[] { 1, t + 60500, 0 }, rows[2]);
        assertArrayEquals(new long[] { 2, t + 3600000, 0 }, rows[3]);

        // a content address is read as well
        Uri content = Uri.parse("content://downloads/trip.gpx");
        // The content Uri is served by Robolectric's content resolver, so ImportActivity reads it
        // through the resolver and not as a file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content,
                new java.io.ByteArrayInputStream(GPX.getBytes("UTF-8")));
        ListView list2 = Robolectric.buildActivity(ImportActivity.class,
                new Intent(Intent.ACTION_VIEW, content)).setup().get().getListView();
        AppStart.await(() -> list2.getCount() == 3);
    }

    @Test
    public void legacyLocationsAreImportedOnce() {
        // Tab-separated lines of name, latitude, longitude and a fourth field. "broken line" has
        // no tabs and is dropped, leaving two entries.
        AppStart.prefs().edit().putString("SavedLocations", "Home\t52.5\t13.4\t34\nbroken line\nWork\t48.1\t11.6\t0").commit();
        MainActivity activity = GpxListTest.openList();
        assertEquals(2, GpxListTest.list(activity).getCount());
        assertEquals("Work", GpxListTest.rowText(activity, 1, R.id.gpxTitle));
        // The import stores version 16, which the next start sees.
        assertEquals(16, AppStart.prefs().getInt("gpx_list_version", 0));
        activity.finish();
        // A second start after finish adds nothing, so the count stays 2.
        assertEquals(2, GpxListTest.list(GpxListTest.openList()).getCount());
    }

    @Test
    public void legacyLocationsFileIsImportedWhenNoPreference() throws Exception {
        // With no SavedLocations preference, a locations.gpx in the files directory is read
        // instead. Only its waypoint becomes an entry, hence one row.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locations.gpx");
        try (FileWriter w = new FileWriter(old)) {
            w.write(GPX);
        }
        MainActivity activity = GpxListTest.openList();
        assertEquals(1, GpxListTest.list(activity).getCount());
        assertEquals("N 47.400000° E 8.500000°", GpxListTest.rowText(activity, 0, R.id.gpxInfo));
        activity.finish();
        // Reopening leaves one row, so the file is imported only once.
        assertEquals(1, GpxListTest.list(GpxListTest.openList()).getCount());
    }
}
