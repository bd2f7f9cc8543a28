/*
 * Tests the world map page and the map manager dialog against a stub TileServer started fresh for
 * each test, which records every tile path requested. NATIVE graphics mode makes drawing into a
 * Bitmap produce real pixels, so a tile's stub colour can be read back from the screen image.
 * Drawing the map triggers tile downloads, which the tests wait for with AppStart.await before
 * checking server.requests. The manager tests press its buttons and read its dialogs, and they
 * check the stored preferences and tile caches. Tile caches are closed before the server after
 * each test.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.DeviceConnectivityManager;
import stubs.tiles.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapTest {

    private TileServer server;

    @Before
    public void setUp() throws Exception {
        server = TileServer.start(19);
        // commit() writes synchronously, so the value is already stored when a test starts the
        // activity.
        AppStart.prefs().edit().putString("measure_list", "1").commit();
    }

    @After
    public void tearDown() {
        // Closes every open tile store before the server goes down, so no cache handle carries
        // over into the next test.
        WorldMapTile.closeAll();
        server.close();
    }

    private static WorldMapFragment mapPage(MainActivity activity, Bundle args) {
        // Passes the arguments through, and the last flag is true only when arguments are given.
        activity.showFragment(1, args, args != null);
        ShadowLooper.idleMainLooper();
        return (WorldMapFragment) activity.getSupportFragmentManager().findFragmentByTag("frag1");
    }

    /** Draws the map as the screen does and returns it. */
    private static Bitmap draw(WorldMapFragment page) {
        // The bitmap matches the map view's size, and drawing into it requests any tiles that are
        // not yet cached, just as an on-screen draw does.
        Bitmap bitmap = Bitmap.createBitmap(page.mapView.getWidth(), page.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        page.mapView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A fix a second after the last one, as the receiver sends them. */
    private static void fix(double lat, double lon) {
        // Advancing the clock first gives each fix a later time than the one before.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Device.feedFix(Device.fix(lat, lon, 0, 0, 0));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime and the meta state is 0, which is enough for the view's
        // gesture handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog openManager(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_mapmanager);
        ShadowLooper.idleMainLooper();
        // The menu item opens the manager as the newest alert dialog, which the caller then
        // operates on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void mapPageDownloadsAndShowsTilesAroundTheCentre() throws Exception {
        MainActivity activity = AppStart.main();
        fix(52.5163, 13.3777);
        WorldMapFragment page = mapPage(activity, null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The first visit to the map page shows the new-map-directory notice.
        assertEquals(activity.getString(R.string.wmNewMapDirInfo), shadowOf(info).getMessage().toString());
        assertEquals("© OpenStreetMap contributors", text(page.rootView, R.id.worldmapCopyright));

        draw(page);
        // Waits until every counted tile has arrived and the progress bar has been hidden.
        AppStart.await(() -> page.progressBar.getMax() > 0 && page.progressBar.getProgress() == page.progressBar.getMax()
                && page.progressBar.getVisibility() == View.GONE);
        // The progress maximum counts one download per tile, so it has to equal the number of
        // requests made.
        assertEquals(page.progressBar.getMax(), server.requests.size());
        // The fix lies in zoom-3 tile x 4, y 2: for example, x = floor((13.3777 + 180) / 360 · 8)
        // = floor(4.30) = 4.
        assertTrue(server.requests.contains("tile.openstreetmap.org/3/4/2.png"));

        Bitmap map = draw(page);
        long[] centre = page.mapView.offset;
        // The offset is in zoom-3 pixel coordinates, so dividing by 256 gives the tile under the
        // screen centre; that pixel must show the stub's colour for that tile, made opaque by the
        // 0xff alpha byte.
        assertEquals(0xff000000 | TileServer.color(3, (int) centre[0] / 256, (int) centre[1] / 256),
                map.getPixel(map.getWidth() / 2, map.getHeight() / 2));
    }

    @Test
    public void internetBehaviourAllowsDownloads() throws Exception {
        MainActivity activity = AppStart.main();
        // behaviour, network (0 none, 1 Wi-Fi, 2 mobile), the message or 0 when allowed
        int[][] cases = { { 0, 1, R.string.connNoPermissions }, { 1, 1, 0 }, { 2, 1, 0 },
                { 1, 2, R.string.connNoWiFi }, { 2, 2, 0 }, { 2, 0, R.string.connNoInternet } };
        DeviceConnectivityManager net = (DeviceConnectivityManager) Shadow.extract(
                activity.getSystemService(ConnectivityManager.class));
        for (int[] c : cases) {
            Misc.settings.mapInternetBehavior = c[0];
            // Each case starts from no networks and adds at most one, so only that case's network
            // type is visible to the check.
            net.clearAllNetworks();
            if (c[1] > 0) {
                int type = c[1] == 1 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                net.addNetwork(ShadowNetwork.newInstance(type), DeviceConnectivityManager.network(type, c[1] == 1 ? "WIFI" : "MOBILE"));
            }
            // Resetting the toasts means an allowed case reads null instead of a toast left over
            // from the previous case.
            ShadowToast.reset();
            assertEquals(c[2] == 0, InternetCheck.checkConnection(activity, true));
            assertEquals(c[2] == 0 ? null : activity.getString(c[2]), ShadowToast.getTextOfLatestToast());
        }

        // Behaviour 0 refuses downloads, so drawing the page must not reach the server; the sleep
        // gives any background fetch time to show up.
        Misc.settings.mapInternetBehavior = 0;
        WorldMapFragment page = mapPage(activity, null);
        draw(page);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void zoomButtonsStayWithinSourceAndSettingLimits() {
        // A maximum of 2 both caps the initial zoom and stops zoom-in, and four zoom-outs stop at
        // 0.
        AppStart.prefs().edit().putInt("map_max_zoom", 2).commit();
        WorldMapFragment page = mapPage(AppStart.main(), null);
        assertEquals(2, Misc.settings.currMapZoom);
        page.zoomInButton.performClick();
        assertEquals(2, Misc.settings.currMapZoom);
        for (int i = 0; i < 4; i++)
            page.zoomOutButton.performClick();
        assertEquals(0, Misc.settings.currMapZoom);

        // OpenTopoMap goes up to 17
        AppStart.prefs().edit().putInt("map_max_zoom", 19).putInt("worldmap_type", 1).commit();
        page = mapPage(AppStart.main(), null);
        for (int i = 0; i < 20; i++)
            page.zoomInButton.performClick();
        // With source 1, zoom stops at 17 even though the setting allows 19.
        assertEquals(17, Misc.settings.currMapZoom);
    }

    @Test
    public void showOnMapCentresOnTargetAndFollowsGpsUntilDragged() {
        MainActivity activity = AppStart.main();
        fix(52.5163, 13.3777);
        Bundle args = new Bundle();
        args.putDouble("lat", 52.52);
        args.putDouble("lon", 13.405);
        WorldMapFragment page = mapPage(activity, args);
        // The target's position in zoom-3 pixels; the page centres on it because arguments were
        // passed.
        long[] target = WorldMap.latLonToTile(3, 52.52, 13.405);
        assertEquals(View.VISIBLE, page.targetButton.getVisibility());
        // The distance from the current fix to the target, shown as 1.90 km.
        assertEquals("Distance: 1.90 km", text(page.rootView, R.id.worldmapDist));
        assertEquals(target[0], page.mapView.offset[0]);
        assertEquals(target[1], page.mapView.offset[1]);

        fix(48.1372, 11.5756);
        // While the target is shown, a new fix does not move the map.
        assertEquals(target[0], page.mapView.offset[0]);
        page.gpsButton.performClick();
        fix(40.0, -3.7);
        // After the GPS button is pressed, the map follows each new fix.
        assertEquals(WorldMap.latLonToTile(3, 40.0, -3.7)[0], page.mapView.offset[0]);

        touch(page.mapView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(page.mapView, MotionEvent.ACTION_MOVE, 200, 150);
        touch(page.mapView, MotionEvent.ACTION_UP, 200, 150);
        long dragged = page.mapView.offset[0];
        // Dragging 100 px to the right moves the offset 100 px to the left, since the map moves
        // with the finger.
        assertEquals(WorldMap.latLonToTile(3, 40.0, -3.7)[0] - 100, dragged);
        fix(41.0, 2.0);
        // A drag ends GPS following, so the next fix leaves the offset unchanged.
        assertEquals(dragged, page.mapView.offset[0]);
        page.targetButton.performClick();
        assertEquals(target[0], page.mapView.offset[0]);
    }

    @Test
    public void tapWithoutDragOpensAddDialogAtThatPoint() {
        MainActivity activity = AppStart.main();
        WorldMapFragment page = mapPage(activity, null);
        long[] centre = page.mapView.offset.clone();
        // The tap point is 64 px right of and 32 px above the centre.
        float x = page.mapView.getWidth() / 2 + 64, y = page.mapView.getHeight() / 2 - 32;
        touch(page.mapView, MotionEvent.ACTION_DOWN, x, y);
        // A 3 px movement between down and up still counts as a tap and not as a drag.
        touch(page.mapView, MotionEvent.ACTION_UP, x + 3, y);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gpxNewLocation), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        GpxListHandler.GpxData saved = GpxListHandler.instance.getEntries().get(GpxListHandler.instance.getEntries().size() - 1);
        // One screen pixel equals one zoom-3 map pixel, so the saved point is the centre offset
        // moved by (+64, −32) and converted back to latitude and longitude.
        double[] expected = WorldMap.tileToLatLon(3, centre[0] + 64, centre[1] - 32);
        assertEquals(expected[0], saved.latitude, 1e-6);
        assertEquals(expected[1], saved.longitude, 1e-6);
    }

    @Test
    public void managerDownloadsLevelsUpToTheSeekBar() throws Exception {
        AlertDialog manager = openManager(AppStart.main());
        ((SeekBar) manager.findViewById(R.id.editMaxMapLevel)).setProgress(2);
        // Levels 0 to 2 are selected, and the label shows the size estimate for them.
        assertEquals("2 (\u2248 320 KB)", text(manager.getWindow().getDecorView(), R.id.textMaxMapLevel));
        assertTrue(text(manager.getWindow().getDecorView(), R.id.textMapLocation).endsWith("/map/osm_mapnik.sqlite"));
        assertEquals("No map data stored", text(manager.getWindow().getDecorView(), R.id.textMapSource));

        // The stub serves this tile cut short, so the download of it fails to be stored.
        server.cut = "/1/0/0.png";
        manager.findViewById(R.id.btnDownloadMapData).performClick();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        View view = download.getWindow().getDecorView();
        AppStart.await(() -> "Download finished".equals(text(view, R.id.status1MapDownload)));
        // Levels 0 to 2 hold 1 + 4 + 16 = 21 tiles, and each is requested once.
        assertEquals(21, server.requests.size());
        assertEquals("100%", text(view, R.id.status2MapDownload));
        assertEquals("OK", download.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(text(manager.getWindow().getDecorView(), R.id.textMapSource).matches("\\d+\\.\\d MB used"));

        // the tile cut short was not stored, so it alone is fetched again
        manager.findViewById(R.id.btnDownloadMapData).performClick();
        View again = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        AppStart.await(() -> "Download finished".equals(text(again, R.id.status1MapDownload)));
        // The second run fetches only the one tile that was not stored, as the 22nd request.
        assertEquals("tile.openstreetmap.org/1/0/0.png", server.requests.get(21));
        manager.findViewById(R.id.btnDownloadMapData).performClick();
        View third = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        AppStart.await(() -> "All tiles are already stored.".equals(text(third, R.id.status1MapDownload)));
        assertEquals(22, server.requests.size());
    }

    @Test
    public void wipeDeletesExactlyItsZoomRangeInBothCacheTypes() throws Exception {
        int[][] ranges = { { 0, 20 }, { 0, 0 }, { 1, 20 }, { 0, 10 }, { 11, 20 } };
        for (int type = 0; type < 2; type++) {
            // Runs the wipe cases once for each storage type, with the osmdroid directory placed
            // under the app's files directory.
            AppStart.prefs().edit().putString("storage_type", "" + type)
                    .putString("storage_osmd_dir", RuntimeEnvironment.getApplication().getFilesDir() + "/osmdroid").commit();
            MainActivity activity = AppStart.main();
            AlertDialog manager = openManager(activity);
            ((SeekBar) manager.findViewById(R.id.editMaxMapLevel)).setProgress(0);
            for (int option = 0; option < ranges.length; option++) {
                WorldMapTile tiles = WorldMapTile.open(activity, 0, null, false);
                WorldMapTile other = WorldMapTile.open(activity, 1, null, false);
                for (int z = 0; z <= 20; z++)
                    for (int xy : new int[] { 0, (1 << z) - 1 }) {
                        if (!tiles.hasTile(z, xy, xy))
                            tiles.storeTile(z, xy, xy, new byte[] { 1 }, 0);
                        if (!other.hasTile(z, xy, xy))
                            other.storeTile(z, xy, xy, new byte[] { 1 }, 0);
                    }
                WorldMapTile.close(tiles);
                WorldMapTile.close(other);

                manager.findViewById(R.id.btnClearMapData).performClick();
                // Picks the wipe option that corresponds to ranges[option], which is applied to
                // source 0 only.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
                ShadowLooper.idleMainLooper();
                assertEquals("Map data wiped", ShadowToast.getTextOfLatestToast());

                tiles = WorldMapTile.open(activity, 0, null);
                other = WorldMapTile.open(activity, 1, null);
                for (int z = 0; z <= 20; z++)
                    for (int xy : new int[] { 0, (1 << z) - 1 }) {
                        String at = "type " + type + " option " + option + " zoom " + z;
                        // A source-0 tile survives exactly when its zoom is outside the wiped
                        // range; for example, option 2 ({1, 20}) leaves only zoom 0, while source
                        // 1 keeps every tile.
                        assertEquals(at, z < ranges[option][0] || z > ranges[option][1], tiles.hasTile(z, xy, xy));
                        assertTrue(at, other.hasTile(z, xy, xy));
                    }
                WorldMapTile.close(tiles);
                WorldMapTile.close(other);
            }
        }
    }

    @Test
    public void okStoresTheSourceAndTheMapShowsIt() throws Exception {
        MainActivity activity = AppStart.main();
        AlertDialog manager = openManager(activity);
        ((Spinner) manager.findViewById(R.id.spinnerMapSource)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(text(manager.getWindow().getDecorView(), R.id.textMapLocation).endsWith("/map/opentopomap.sqlite"));
        manager.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the positive button stores the chosen source in the preferences.
        assertEquals(1, AppStart.prefs().getInt("worldmap_type", 0));

        WorldMapFragment page = mapPage(activity, null);
        assertTrue(text(page.rootView, R.id.worldmapCopyright).endsWith("© OpenTopoMap (CC-BY-SA)"));
        draw(page);
        AppStart.await(() -> !server.requests.isEmpty());
        // Every tile the map page requests comes from the chosen source at zoom 3.
        for (String request : server.requests)
            assertTrue(request, request.startsWith("tile.opentopomap.org/3/"));
    }
}
