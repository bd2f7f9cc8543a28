/*
 * Robolectric tests drive the folder browser that the storage directory preferences of
 * SettingsActivity open. Each test writes a start folder into the default SharedPreferences,
 * builds the activity and opens the dialog with SettingsTest.tap. It then works the dialog's row
 * list, path spinner, popup menu and create-folder dialog, and checks the stored path and the
 * preference summary. The helpers read the rows, pick a popup item and fill the create-folder
 * dialog, and they idle the main looper after each action so its effects show before the asserts.
 * The last test shows a BrowserDialog on its own.
 */
package de.mireno.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.mireno.gpsdude.SettingsActivity;
import de.mireno.gpsdude.SettingsTest;

@RunWith(RobolectricTestRunner.class)
public class BrowserPreferenceTest {

    // The spinner reports selections as on a phone, not every setSelection (even -1) at once
    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinner() {
        // The property is JVM-wide, so clearing it keeps later test classes on Robolectric's
        // default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String rows(AlertDialog dialog) {
        // Each row is built afresh from the adapter and its text view read, so the result covers
        // every row the adapter counts, not only laid-out ones; folders A and b give "A b".
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText()).append(' ');
        return names.toString().trim();
    }

    private static void menu(AlertDialog dialog, int item) {
        // The item index points into the menu the dialog has at that moment: 0 opens the
        // create-folder dialog while browsing but leaves the app directories view in the second
        // test, and 1 switches to app directories.
        dialog.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The click listener is called with the menu item directly, then the looper is idled so
        // the dialog's reaction shows before the caller asserts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void createFolder(String name) {
        // The create-folder dialog must be the latest alert shown, so this call follows a
        // menu(dialog, 0) that opened it.
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.editText)).setText(name);
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browsesFoldersAndStoresTheChosenOne() throws Exception {
        // The tree is tiles/A/x, tiles/b and the file tiles/a.txt; the list must show only the two
        // folders, so a.txt is left out.
        File tiles = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles");
        new File(tiles, "b").mkdirs();
        new File(tiles, "A/x").mkdirs();
        new File(tiles, "a.txt").createNewFile();
        // storage_osmd_dir holds the folder the dialog opens in.
        prefs().edit().putString("storage_type", "1").putString("storage_osmd_dir", tiles.getPath()).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = SettingsTest.tap(activity, "storage_osmd_dir");
        Spinner path = (Spinner) dialog.findViewById(R.id.spnrCurrDir);
        assertEquals("A b", rows(dialog));
        // Spinner item 0 is the current folder and item 1 its parent.
        assertEquals(tiles.getPath(), path.getAdapter().getItem(0));
        assertEquals(tiles.getParent(), path.getAdapter().getItem(1));

        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Row 0 is A, so the list shows its one folder x; spinner item 1 is then tiles again, and
        // choosing it lists "A b" once more.
        shadowOf(list).performItemClick(0);
        assertEquals("x", rows(dialog));
        path.setSelection(1);
        // With real spinner selection, the choice reaches the listener only once the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("A b", rows(dialog));

        // Position 1 is b; the long click opens an info dialog with b's path and attributes.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(tiles, "b").getPath(), ((TextView) info.findViewById(R.id.textAbsPath)).getText().toString());
        assertEquals("Folder, readable, writable", ((TextView) info.findViewById(R.id.textFileAttr)).getText().toString());
        info.dismiss();

        menu(dialog, 0);
        // b already exists, so the first attempt shows the failure toast; "new" then succeeds and
        // becomes the current folder, spinner item 0.
        createFolder("b");
        assertEquals(activity.getString(R.string.browser_createDirFail), ShadowToast.getTextOfLatestToast());
        menu(dialog, 0);
        createFolder("new");
        assertEquals(activity.getString(R.string.browser_createDirSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(tiles, "new").getPath(), path.getAdapter().getItem(0));

        // The positive button stores the current folder, and the preference summary then shows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new File(tiles, "new").getPath(), prefs().getString("storage_osmd_dir", null));
        assertEquals(new File(tiles, "new").getPath(), activity.findPreference("storage_osmd_dir").getSummary());
    }

    @Test
    public void appDirectoriesModeStoresTheInternalDirectory() {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The saved start folder is the root "/".
        prefs().edit().putString("storage_dir", "/").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = SettingsTest.tap(activity, "storage_dir");

        // Item 1 lists the app directories with the internal one first, and the spinner shows the
        // app directories label instead of a path.
        menu(dialog, 1);
        String internal = activity.getString(R.string.browser_Internal);
        assertTrue(rows(dialog).startsWith(internal + " "));
        assertEquals(activity.getString(R.string.browser_AppDirs), ((Spinner) dialog.findViewById(R.id.spnrCurrDir)).getAdapter().getItem(0));
        // Row 0 picks the internal directory: its path, getFilesDir(), is stored, but the summary
        // shows the label.
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(files.getPath(), prefs().getString("storage_dir", null));
        assertEquals(internal, activity.findPreference("storage_dir").getSummary().toString());

        // Back to all directories from the checked root
        dialog = SettingsTest.tap(activity, "storage_dir");
        // The spinner then shows the stored files directory as the current folder.
        menu(dialog, 0);
        assertEquals(files.getPath(), ((Spinner) dialog.findViewById(R.id.spnrCurrDir)).getAdapter().getItem(0));

        // A card that is not available leaves the internal directory alone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        dialog = SettingsTest.tap(activity, "storage_dir");
        // With the card's state unknown, only the internal entry is listed.
        menu(dialog, 1);
        assertEquals(internal, rows(dialog));
    }

    @Test
    public void browserDialogOpensAtTheRoot() {
        // Built from the activity alone, the dialog starts at the root "/".
        BrowserDialog dialog = new BrowserDialog(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        dialog.show();
        assertEquals("/", ((Spinner) dialog.findViewById(R.id.spnrCurrDir)).getAdapter().getItem(0));
    }
}
