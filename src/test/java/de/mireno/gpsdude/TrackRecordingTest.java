/*
 * Tests drive the track-recording page of MainActivity against a TrackRecordingService that
 * Robolectric creates and registers as the binder for the page's bind call. Each test builds the
 * service before opening the page. The start and stop commands the page sends are replayed into
 * the service with runCommand. Fixes are injected with Device.feedFix, the main looper is advanced
 * in 3 s steps, and results are read from the progress dialog's message, the page's info text, the
 * notifications and the stored waypoints. Every service built is kept in services so that the
 * @After method destroys it.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {

    /**
     * Shared by every shadowOf(app) call, so the bind registration and the started-service queue
     * belong to the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by newService, in creation order, so that destroyServices can tear
     * each one down after the test.
     */
    private final List<ServiceController<TrackRecordingService>> services = new ArrayList<>();

    // The system destroys each stopped or killed service, which leaves the recording flag false
    @After
    public void destroyServices() {
        for (ServiceController<TrackRecordingService> s : services) s.destroy();
    }

    // A service as the system creates it for the page's bindService (BIND_AUTO_CREATE)
    private ServiceController<TrackRecordingService> newService() {
        // create() runs onCreate, and the binder from onBind is registered for the service's
        // component, so a later bindService call for that component receives this instance's
        // binder.
        ServiceController<TrackRecordingService> s = Robolectric.buildService(TrackRecordingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class), s.get().onBind(null));
        services.add(s);
        return s;
    }

    // GPX list, Add, "track"
    private static View openPage(MainActivity activity) {
        activity.showFragment(4, null, false);
        // Lets the fragment transaction finish before the options menu is used.
        ShadowLooper.idleMainLooper();
        GpxListTest.addMenu(activity, R.string.gpxTrack);
        return activity.getSupportFragmentManager().findFragmentByTag("frag8").getView();
    }

    // Runs the command the page sent last, as the system does (the shadow lists bind intents too)
    private void runCommand(ServiceController<TrackRecordingService> s) {
        Intent last = null;
        // Drains the whole started-service queue and keeps only the newest intent, because bind
        // intents share that queue and the page's latest command is what matters; with an empty
        // queue, last stays null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
        // Passes flags 0 and start id 1 to onStartCommand.
        s.withIntent(last).startCommand(0, 1);
    }

    private void start(View page, ServiceController<TrackRecordingService> s) {
        page.findViewById(R.id.btnStartRecording).performClick();
        runCommand(s);
    }

    private void stop(ServiceController<TrackRecordingService> s) {
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work posted by the button click, so the page has queued its stop intent before
        // runCommand hands that intent to the service.
        ShadowLooper.idleMainLooper();
        runCommand(s);
    }

    private static ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    // One 3 s interval, after a fix when one is given; returns the dialog's message
    private static String tick(Location fix) {
        if (fix != null) Device.feedFix(fix);
        // Advances the main looper's clock by 3 s, so work posted for that span runs before the
        // dialog message is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(dialog()).getMessage().toString();
    }

    private static String info(View page) {
        return ((TextView) page.findViewById(R.id.textInfo)).getText().toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // "segment latitude longitude" of each stored track point
    private static List<String> points() {
        List<String> rows = new ArrayList<>();
        GpxListHandler.instance.openDatabase(true);
        // Selects only rows of type 2, and ordering by rowid returns them in insertion order, so
        // the list can be compared with the fixes in the order they were fed.
        Cursor c = GpxListHandler.instance.rawQuery("SELECT seg,lat,lon FROM waypoints WHERE type=2 ORDER BY rowid", null);
        while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getDouble(1) + " " + c.getDouble(2));
        c.close();
        GpxListHandler.instance.closeDatabase();
        return rows;
    }

    @Test
    public void recordFromPageStoresFixesAndListShowsTrack() {
        ServiceController<TrackRecordingService> service = newService();
        MainActivity activity = AppStart.main();
        View page = openPage(activity);
        assertTrue(((EditText) page.findViewById(R.id.editNameText)).getText().toString()
                .matches("Track \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        Spinner interval = (Spinner) page.findViewById(R.id.spnInterval);
        String[] intervals = { "3 s", "5 s", "10 s", "30 s", "1 min", "5 min" };
        assertEquals(intervals.length, interval.getCount());
        for (int i = 0; i < intervals.length; i++) assertEquals(intervals[i], interval.getItemAtPosition(i).toString());
        ((EditText) page.findViewById(R.id.editDescText)).setText("walk");

        start(page, service);
        assertEquals(1, shadowOf(notifications()).size());
        // Follows the foreground notification's content intent to check that tapping it returns to
        // MainActivity.
        Intent back = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Waiting for GPS fix…", tick(null));
        // Each tick that has a new fix adds exactly one point to segment 1.
        assertEquals("Segment 1, 1 points", tick(Device.fix(48.1, 11.5, 500, 1, 0)));
        assertEquals("Segment 1, 2 points", tick(Device.fix(48.2, 11.6, 510, 1, 0)));

        stop(service);
        assertFalse(dialog().isShowing());
        assertEquals("1 segments, 2 points", info(page));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).size());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("walk", ((TextView) row.findViewById(R.id.gpxInfo)).getText().toString());
        // The count column shows 2 and then (1), which matches the 2 points in 1 segment from the
        // page's summary.
        assertEquals("2\n(1)", ((TextView) row.findViewById(R.id.gpxCntInfo)).getText().toString());
        assertEquals(List.of("1 48.1 11.5", "1 48.2 11.6"), points());
    }

    @Test
    public void intervalWithoutNewFixWritesNothingAndSecondStartAddsSegment2() {
        ServiceController<TrackRecordingService> service = newService();
        View page = openPage(AppStart.main());
        start(page, service);
        assertEquals("Segment 1, 1 points", tick(Device.fix(48.1, 11.5, 500, 1, 0)));
        // A tick with no new fix stores nothing, as the unchanged point list shows.
        tick(null);
        assertEquals(List.of("1 48.1 11.5"), points());
        stop(service);

        start(page, service);
        // The second start on the same page opens segment 2, and the counter keeps the running
        // total, so one new fix makes 2 points.
        assertEquals("Segment 2, 2 points", tick(Device.fix(48.2, 11.6, 510, 1, 0)));
        stop(service);
        assertEquals("2 segments, 2 points", info(page));
        assertEquals(List.of("1 48.1 11.5", "2 48.2 11.6"), points());
        assertEquals(2, GpxListHandler.instance.getEntries().get(0).segmentCount);
    }

    @Test
    public void stickyRestartResumesSavedJobAndAppOpensOnRecordingPage() {
        ServiceController<TrackRecordingService> first = newService();
        start(openPage(AppStart.main()), first);
        // The process dies; the system restarts the sticky service with a null intent
        first.destroy();
        ServiceController<TrackRecordingService> restarted = newService();
        // Passing a null intent simulates the system restarting a sticky service; the job saved by
        // the first run comes back with SEG 1.
        restarted.get().onStartCommand(null, 0, 2);
        assertEquals(1, restarted.get().getJob().getInt("SEG"));
        assertTrue(shadowOf(restarted.get()).getLastForegroundNotification() != null);

        MainActivity activity = AppStart.main();
        // With a job running, the app starts on the recording fragment, and the dialog already
        // shows the resumed segment with 0 points in it.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrackRecordingFragment);
        assertTrue(dialog().isShowing());
        assertEquals("Segment 1, 0 points", shadowOf(dialog()).getMessage().toString());

        // A stopped job is not resumed
        stop(restarted);
        ServiceController<TrackRecordingService> again = newService();
        // After a stop, a sticky restart finds no job and never goes to the foreground.
        again.get().onStartCommand(null, 0, 3);
        assertNull(again.get().getJob());
        assertNull(shadowOf(again.get()).getLastForegroundNotification());
    }

    @Test
    public void startDisabledWithoutGpsProvider() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is disabled before the page opens, so the page sets the start button's
        // state when it first shows.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        newService();
        View page = openPage(AppStart.main());
        assertFalse(page.findViewById(R.id.btnStartRecording).isEnabled());
    }
}
