/*
 * Runs the GPX export through to the OSM upload from the list page, against an OsmApi set up with
 * one user name and password that records the traces it receives. openGpxList must run first: it
 * sets the activity field and stores a waypoint. exportAndChooseUpload then selects that entry,
 * exports it and returns the upload form, which the tests fill in and submit. Results are polled
 * with AppStart.await rather than read right after the click.
 */
package de.mireno.gpsdude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.osm.OsmApi;

@RunWith(RobolectricTestRunner.class)
public class OsmUploadTest {

    /**
     * The form is prefilled from the stored login, with the password decrypted from its stored
     * form. After a successful upload with remember on, the new password is stored encrypted.
     */
    @Test
    public void uploadReachesOsmWithWhatTheUserGave() throws Exception {
        AppStart.prefs().edit().putString("osm_login_user", "anna").putString("osm_login_pass", Crypto.encryptString("old"))
                .putBoolean("osm_remember", true).commit();
        // try-with-resources closes the server even when an assertion fails.
        try (OsmApi osm = new OsmApi("anna", "new-secret")) {
            openGpxList();
            AlertDialog dlg = exportAndChooseUpload();
            assertEquals("anna", text(dlg, R.id.osmUser));
            assertEquals("old", text(dlg, R.id.osmPass));
            assertTrue(((CheckBox) dlg.findViewById(R.id.osmRemember)).isChecked());

            fill(dlg, R.id.osmPass, "new-secret");
            fill(dlg, R.id.osmDescription, "Walk to the lake");
            fill(dlg, R.id.osmTags, "walk, lake");
            ((Spinner) dlg.findViewById(R.id.osmVisibility)).setSelection(2);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // While the upload runs, a dialog titled with the upload string is showing.
            assertEquals(activity.getString(R.string.gpxUploadToOSM), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            AppStart.await(() -> "Upload completed".equals(ShadowToast.getTextOfLatestToast()));

            assertEquals(1, osm.traces.size());
            OsmApi.Trace t = osm.traces.get(0);
            assertEquals("anna", t.user);
            assertEquals("gpsdude_export.gpx", t.fileName);
            // The uploaded file holds the exported waypoint by its name.
            assertTrue(t.file.contains("Lake Shore"));
            assertEquals("Walk to the lake", t.description);
            assertEquals("walk, lake", t.tags);
            assertEquals("trackable", t.visibility);
            assertEquals("new-secret", Crypto.decryptString(AppStart.prefs().getString("osm_login_pass", "")));
        }
    }

    /**
     * Without a password, the upload stops with a login-needed toast and stores nothing. With a
     * wrong password and remember off, the server's refusal shows as an error dialog and no trace
     * is recorded; the user name is kept but the stored password is emptied.
     */
    @Test
    public void missingOrWrongLoginUploadsNothing() throws Exception {
        try (OsmApi osm = new OsmApi("anna", "secret")) {
            openGpxList();
            AlertDialog dlg = exportAndChooseUpload();
            fill(dlg, R.id.osmUser, "anna");
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.osmLoginNeeded), ShadowToast.getTextOfLatestToast());
            assertEquals("", AppStart.prefs().getString("osm_login_user", ""));

            dlg = exportAndChooseUpload();
            fill(dlg, R.id.osmUser, "anna");
            fill(dlg, R.id.osmPass, "wrong");
            ((CheckBox) dlg.findViewById(R.id.osmRemember)).setChecked(false);
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The error dialog appears only after the failed request returns, so the test waits
            // for its title.
            AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Could not upload".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertEquals("Couldn't authenticate you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertEquals(0, osm.traces.size());
            assertEquals("anna", AppStart.prefs().getString("osm_login_user", null));
            assertEquals("", AppStart.prefs().getString("osm_login_pass", null));
        }
    }

    /**
     * Set by openGpxList; the other helper and the assertions read it, so they throw a
     * NullPointerException if openGpxList was not called first.
     */
    private MainActivity activity;

    /** Starts the app with OSM upload on and opens the GPX list from the drawer, with one waypoint. */
    private void openGpxList() {
        // The preference is written before launch so the activity reads it at start.
        AppStart.prefs().edit().putBoolean("use_osm_upload", true).commit();
        activity = AppStart.main();
        GpxListHandler.GpxData d = new GpxListHandler.GpxData();
        d.name = "Lake Shore";
        d.latitude = 52.5;
        d.longitude = 13.4;
        // The waypoint is saved and then loaded back, so the list page opened next shows it.
        GpxListHandler.instance.saveLocation(d);
        GpxListHandler.instance.loadFromDatabase();
        AppStart.fromDrawer(activity, R.string.gpxTitle);
    }

    /** Exports the first entry in select mode, picks upload and returns the upload dialog. */
    private AlertDialog exportAndChooseUpload() throws Exception {
        activity.findViewById(R.id.gpxSelectButton).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Flags the first row, the waypoint saved in openGpxList.
        list.getChildAt(0).findViewById(R.id.gpxFlag).performClick();
        activity.findViewById(R.id.gpxExportButton).performClick();
        // Waiting for a dialog with a list makes sure the export's choice dialog is showing, not
        // an earlier one.
        AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Item 1 of the choice is the upload; the check below confirms it by finding the user
        // field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dlg.findViewById(R.id.osmUser));
        return dlg;
    }

    /**
     * Casts to EditText, so an id that is missing or names another view type throws.
     */
    private static String text(AlertDialog dlg, int id) {
        return ((EditText) dlg.findViewById(id)).getText().toString();
    }

    private static void fill(AlertDialog dlg, int id, String value) {
        ((EditText) dlg.findViewById(id)).setText(value);
    }

}
