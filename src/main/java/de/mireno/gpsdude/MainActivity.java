/*
 * Hosts all pages of the app in one activity. onCreate builds the shared singletons Misc.settings,
 * SensorHandler.instance and GpxListHandler.instance and restores their saved state; only then
 * does it set up the layout, the drawer list and the first page, because the fragments read these
 * singletons. showFragment swaps the page in content_frame under the tag "frag" plus its id; on
 * request it also pushes the page on the back stack and locks the drawer, which handleBackStack
 * and onBackPressed undo. Lifecycle methods pause and resume sensors and ads, apply the stored
 * rotation lock and keep-screen-on flags, and restart the activity when the settings report a
 * changed list.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	private MainDrawerView drawerView;
	private Toolbar toolbar;
	private AdViewHandler adViewHandler;

	/**
	 * Taken from the tag of content_frame2 with Boolean.parseBoolean, so any tag text other than
	 * "true" (in any case) gives false. When true, a GpsInfoFragment fills that second pane.
	 */
	boolean twoPane = false;
	// True while the satellite list is pushed by showPage
	boolean satellitesVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Instantiate global classes
		Misc.settings = new Misc.Settings(this);
		// These singletons are created before super.onCreate, which restores saved fragments, so
		// those fragments already find them.
		SensorHandler.instance = new SensorHandler(this);
		GpxListHandler.instance = new GpxListHandler(this);

		// Choose our theme
		if (Misc.settings.theme==1) {
			// Theme 1 replaces the current theme with R.style.AppTheme; any other value keeps the
			// current theme.
			ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AppTheme);
			this.getTheme().setTo(wrapper.getTheme());
		}

		if (savedInstanceState!=null) {
			// Restore saved data
			Misc.settings.restoreState(savedInstanceState);
			// Saved state is restored before the track list is loaded and before any fragment is
			// created.
			SensorHandler.instance.restoreState(savedInstanceState);
		}

		// Load track list
		GpxListHandler.instance.loadFromDatabase();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Determine if we have a two pane layout
		twoPane = Boolean.parseBoolean(findViewById(R.id.content_frame2).getTag().toString());

		// Set the app language
		applyLanguage();

		// Get the theme's primary text color
		TypedArray a = obtainStyledAttributes(new int[]{ android.R.attr.textColorPrimary });
		// Stored for drawing code such as LocationNaviFragment, which paints its rings in this
		// color. The value is 0 if the theme defines none.
		Misc.settings.textColor = a.getColor(0, 0);
		a.recycle();

		// Setup our toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Setup drawer
		drawerView = (MainDrawerView) findViewById(R.id.left_drawer);
		a = obtainStyledAttributes(R.styleable.MyDrawerIcons);
		// In two-pane mode the GPS info page already fills the second pane, so its drawer entry is
		// left out. The third argument of each item is the showFragment id opened by a click.
		if (!twoPane) {
			drawerView.addItem(a.getResourceId(0, 0), R.string.gpsTitle, 0);
		}
		drawerView.addItem(a.getResourceId(1, 0), R.string.gpxTitle, 4);
		drawerView.addItem(a.getResourceId(3, 0), R.string.sat2Title, 3);
		drawerView.addItem(a.getResourceId(4, 0), R.string.worldmapTitle, 1);
		drawerView.addItem(a.getResourceId(5, 0), R.string.compassTitle, 6);
		drawerView.addItem(a.getResourceId(6, 0), R.string.speedoTitle, 9);
		drawerView.refresh();
		a.recycle();
		drawerView.attachToActivity(this);
		// Initialize the default fragment
		if (savedInstanceState!=null) {
			// Restores the locked drawer of a pushed page. The fragment manager restores the
			// fragments themselves, so no page is shown here.
			boolean drawerIndicatorEnabled = savedInstanceState.getBoolean("drawer", true);
			if (!drawerIndicatorEnabled) setDrawerEnabled(false);
			// A fragment tagged frag2 (a GpsSatellite1Fragment) means a pushed satellite page
			// survived recreation.
			satellitesVisible = getSupportFragmentManager().findFragmentByTag("frag2") != null;
		} else {
			// On first start the default page is track recording (8) while recording, else the
			// track list (4) in two-pane mode, since GPS info is already on the left, else GPS
			// info (0).
			int defaultIndex = 0;
			if (TrackRecordingService.isRecording())
				defaultIndex = 8;
			else if (twoPane)
				defaultIndex = 4;
			showFragment(defaultIndex, null, false);
		}
		drawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer calls this only after it has closed; position follows the order of
				// the addItem calls above.
				showFragment(drawerView.getDrawerItem(position).fragmentId, null, false);
			}
		});

		// Initialize second pane
		if (twoPane && savedInstanceState==null) {
			// After recreation the fragment manager re-adds the left pane itself, so it is added
			// only on first start.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame2, new GpsInfoFragment(), "fragleft");
			ft.commit();
		}

		SensorHandler.instance.setGpsEnabled(true);
		SensorHandler.instance.setCompassEnabled(true);

		adViewHandler = new AdViewHandler(this);
		FrameLayout adFrame = (FrameLayout) findViewById(R.id.adview_frame);
		adViewHandler.loadAd(adFrame);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon once the activity has restored its state.
		drawerView.syncDrawerState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SensorHandler.instance.pauseAll();
		WorldMapTile.closeAll();
		adViewHandler.onHidden(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check if list has changed since last use
		if (Misc.settings.hasListChanged()) {
			// A changed list forces a full restart, so that onCreate reloads the list and rebuilds
			// the drawer; nothing else in this method runs.
			restartActivity();
			return;
		}
		else {
			// Load settings
			if (Misc.settings.consumePreferenceChange(true))
				Misc.settings.loadPreferences(null);
			// Called with null, these apply the stored settings without toggling them.
			toggleRotationLock(null);
			toggleKeepScreenOn(null);
			SensorHandler.instance.resumeEnabled();
			// Rebuilds the menu so its check marks match the current sensor and settings state.
			supportInvalidateOptionsMenu();
			// Show Ad
			adViewHandler.onVisible(-1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back as "drawer" in onCreate to relock the drawer for a pushed page.
		outState.putBoolean("drawer", drawerView.isDrawerIndicatorEnabled());
		Misc.settings.saveState(outState);
		SensorHandler.instance.saveState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		adViewHandler.pauseAd();
	}

	@Override
	public void onDestroy() {
		adViewHandler.destroy();
		super.onDestroy();
	}

	// Creates the menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.action_gps).setChecked(SensorHandler.instance.isGpsEnabled());
		menu.findItem(R.id.action_compass).setChecked(SensorHandler.instance.isCompassEnabled());
		menu.findItem(R.id.action_rotation).setChecked(!Misc.settings.displayLock);
		menu.findItem(R.id.action_screenlock).setChecked(Misc.settings.keepScreenOn);
		return super.onCreateOptionsMenu(menu);
	}

	// Handle menu item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// While a page is pushed the drawer indicator is off, and the home button acts as back
			// by popping that page.
			if (!drawerView.isDrawerIndicatorEnabled()) 
				handleBackStack(true);
			else if (!drawerView.handleToggleItem(item))
				return super.onOptionsItemSelected(item);
			break;
		case R.id.action_gps:
			// The setter's return value becomes the checked state, so the check mark shows the
			// state the handler actually took.
			item.setChecked(SensorHandler.instance.setGpsEnabled(!item.isChecked()));
			break;
		case R.id.action_compass:
			item.setChecked(SensorHandler.instance.setCompassEnabled(!item.isChecked()));
			break;
		case R.id.action_rotation:
			toggleRotationLock(item);
			break;
		case R.id.action_screenlock:
			toggleKeepScreenOn(item);
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.action_mapmanager:
			new WorldMapManager(this).showMapManager();
			break;
		case R.id.action_about:
			showAboutDialog();
			break;
		default:
			if (!drawerView.handleToggleItem(item))
				return super.onOptionsItemSelected(item);	
		}
		return true;
	}

	public void toggleRotationLock(MenuItem item) {
		if (item!=null) {
			// The item is checked when rotation is allowed, so its old checked state becomes the
			// new lock value. Example: with rotation allowed (checked, displayLock false), a tap
			// gives displayLock true and an unchecked item.
			Misc.settings.displayLock = item.isChecked();
			Misc.settings.setBooleanPreference("display_lock", Misc.settings.displayLock);
			item.setChecked(!Misc.settings.displayLock);
		}
		// NOSENSOR keeps the orientation fixed; UNSPECIFIED lets the system choose.
		setRequestedOrientation(Misc.settings.displayLock ? ActivityInfo.SCREEN_ORIENTATION_NOSENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void toggleKeepScreenOn(MenuItem item) {
		if (item!=null) {
			// The item is checked when the screen stays on, so negating its old state toggles the
			// setting.
			Misc.settings.keepScreenOn = !item.isChecked();
			Misc.settings.setBooleanPreference("keep_screen_on", Misc.settings.keepScreenOn);
			item.setChecked(Misc.settings.keepScreenOn);
		}
		if (Misc.settings.keepScreenOn) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void showAboutDialog() {
		View view = getLayoutInflater().inflate(R.layout.popup_about, null);
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on any view other than the three buttons leaves link null and does
				// nothing.
				String link = null;
				switch (v.getId()) {
				case R.id.button1: 
					link = getString(R.string.linkContact);
					break;
				case R.id.button2: 
					link = getString(R.string.linkDownload);
					break;
				case R.id.button3: 
					link = getString(R.string.linkOtherApps);
					break;
				}
				if (link!=null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(i);
				}
			}
		};
		view.findViewById(R.id.button1).setOnClickListener(buttonListener);
		view.findViewById(R.id.button2).setOnClickListener(buttonListener);
		view.findViewById(R.id.button3).setOnClickListener(buttonListener);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		dialog.setView(view);
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	public void copyCoordinatesToClipboard(Location loc) {
		// If loc parameter is null use current location
		if (loc==null) {
			loc = SensorHandler.instance.getLocation();
			if (loc==null) return;
		}
		// Example: latitude 52.5 and longitude 13.4 give "lat:52.5 lon:13.4".
		String text = String.format("lat:%s lon:%s", String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
		// From Honeycomb on, the android.content clipboard is used with ClipData; older versions
		// use the text clipboard class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = ClipData.newPlainText("GpsDudeCoord", text);
			c.setPrimaryClip(cd);
		} else {
			android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			c.setText(text);
		}
		Toast.makeText(this, R.string.gpxToClipboard, Toast.LENGTH_LONG).show();
	}

	private void applyLanguage() {
		// Runs when a language is chosen, or when the default locale differs from the one in the
		// resources. Language 0, or an index outside the preference values, resets to the default
		// locale.
		if (Misc.settings.language!=0 || !Locale.getDefault().equals(getResources().getConfiguration().locale)) {
			Configuration config = new Configuration();
			if (Misc.settings.language>=1 && Misc.settings.language < getResources().getStringArray(R.array.pref_language_list_values).length) {
				String[] langs = {"", "en_US", "fr_FR", "de_DE", "es_ES", "pt_PT", "el_GR", "ru_RU", "it_IT", 
						"tr_TR", "ar_AR", "zh_ZH", "da_DA", "nl_NL", "hi_HI", "in_IN", "ko_KO", "fa_FA", "pl_PL", 
						"ro_RO", "sv_SV", "ja_JP"};
				// Each entry is a language code, an underscore and a country code. Index 0 is
				// never read here, because the guard requires at least 1.
				config.locale = new Locale(langs[Misc.settings.language].substring(0, 2), langs[Misc.settings.language].substring(3, 5));
			}
			else {
				config.locale = Locale.getDefault();
			}
			getResources().updateConfiguration(config, null);
		}
	}

	private void restartActivity() {
		// Restarts with the same intent, so the activity comes back as it was launched.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Runs before super pops the back stack, so a count of 1 here means the last pushed page
		// is leaving and the drawer gets unlocked.
		handleBackStack(false);
		super.onBackPressed();
	}

	public void handleBackStack(boolean clear) {
		FragmentManager fm = getSupportFragmentManager();
		// Any back step counts as leaving a pushed satellite page.
		satellitesVisible = false;
		if (fm!=null) {
			if (fm.getBackStackEntryCount()<=1) {
				// enable drawer toggle, disable back button indicator
				setDrawerEnabled(true);
			}
			if (clear)
				fm.popBackStack();
		}
	}

	/**
	 * An id that is already showing, found by its tag, is not rebuilt. An id without a case leaves
	 * f null, and nothing changes.
	 */
	public void showFragment(int fragment, Bundle args, boolean add){
		// Don't replace if this is already the active fragment
		if (getSupportFragmentManager().findFragmentByTag("frag"+fragment)!=null) return;
		// Construct new fragment dependent on selection
		Fragment f = null;
		switch(fragment) {
		case 0:
			f = new GpsInfoFragment();
			break;
		case 1:
			f = new WorldMapFragment();
			break;
		case 2:
			f = new GpsSatellite1Fragment();
			break;
		case 3:
			f = new GpsSatellite2Fragment();
			break;
		case 4:
			f = new GpxListFragment();
			break;
		case 5:
			f = new LocationNaviFragment();
			break;
		case 6:
			f = new CompassFragment();
			break;
		case 7:
			f = new GpxTrackFragment();
			break;
		case 8:
			f = new TrackRecordingFragment();
			break;
		case 9:
			f = new SpeedoFragment();
			break;
		}
		if (f!=null) {
			if (args!=null)
				f.setArguments(args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The early return above and the frag2 lookup in onCreate both rely on this tag.
			ft.replace(R.id.content_frame, f, "frag"+fragment);
			// Only pushed pages can be left with back. The drawer stays locked until
			// handleBackStack sees at most one back stack entry.
			if (add) {
				ft.addToBackStack("");
				// Disable drawer toggle, enable back button indicator
				setDrawerEnabled(false);
			}
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft.commit();
		}
	}

	// Pushes the page, or with show false goes back from it
	public void showPage(int fragment, Bundle args, boolean show) {
		if (show)
			showFragment(fragment, args, true);
		else
			handleBackStack(true);
		// Set even when showFragment returned early because the page was already shown.
		satellitesVisible = show;
	}

	public void setDrawerEnabled(boolean enable) {
		drawerView.setDrawerEnabled(enable);
	}


}
