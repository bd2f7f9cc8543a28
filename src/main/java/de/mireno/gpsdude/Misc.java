package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.mireno.storage.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class Misc {
	/**
	 * Shared by every formatting and dialog helper here. It is set by setContext and overwritten
	 * by the Settings constructor, and those helpers throw until one of them has run.
	 */
	private static Context appContext;
	
	// holds the global Application settings
	public static Settings settings;

	
	// global setter for application context
	public static void setContext(final Context context) {
		appContext = context;
	}
	
	
	// format a geo-coordinate to degrees/minutes
	public static String formatGeoCoordinate(double value, boolean isLatitude, int format) {
		// Format 2 gives degrees and decimal minutes, and 3 gives degrees, minutes and decimal
		// seconds. Format 1 and any other value pass the decimal degrees through.
		String outStr = "";
		// Index into the gpsGeoDirection resource: +1 for a negative value and +2 for longitude.
		// So 0 and 1 pick latitude letters and 2 and 3 longitude letters, and the resource must
		// hold at least four characters.
		int direction = 0;
		if (value < 0) { direction += 1; }
		if (! isLatitude) { direction += 2; } 

		String directionText = "" + appContext.getString(R.string.gpsGeoDirection).charAt(direction);

		// The sign is now carried by the direction letter, so the numbers below are never
		// negative.
		value = Math.abs(value);
		
		switch (format) {
			// pass through if no format specified
			default: {
				outStr = String.format(appContext.getString(R.string.gpsGeoFormat1), directionText, value);
				break;
			}
			// format into degrees
			case 2:
			case 3: {
				// Example for 48.7525: 48 degrees and 0.7525 * 60 = 45.15 minutes. In format 3
				// that is 45 minutes and 0.15 * 60 = 9.0 seconds.
				int intVal = (int) value;
				double minutes = (value % 1)*60.0;
				
				if (format == 2) {
					// degrees and minutes
					outStr = String.format(appContext.getString(R.string.gpsGeoFormat2), directionText, intVal, minutes);
				} else {
					// degrees, minutes and seconds
					outStr = String.format(appContext.getString(R.string.gpsGeoFormat3), directionText, intVal, (int) minutes, (minutes % 1)*60.0);
				}

				break;
			}
		}

		return outStr;
	}

	
	// format a geo-coordinate to UTM
	public static String formatUtm(double latitude, double longitude) {
		// Latitude comes first here, and UTM takes the same order.
		UTM utm = new UTM(latitude, longitude);
		
		return String.format(appContext.getString(R.string.gpsGeoFormat4), utm.getZone(), utm.getBand(), utm.getEasting(), utm.getNorthing());
	}

	
	// convert meters in feet
	public static double metersToFeet(double inMeters) {
		// 0.3048 m is the exact international foot, so 100 m gives about 328.08 ft. The yard
		// (0.9144 m) and mile (1609.344 m) below are exact as well.
		return inMeters / 0.3048;
	}
	

	// convert meters in yards
	public static double metersToYards(double inMeters) {
		return inMeters / 0.9144;
	}

	
	// convert meters in miles
	public static double metersToMiles(double inMeters) {
		return inMeters / 1609.344;
	}
	
	
	// format a distance with appropriate unit
	private static String formatDistanceWithUnits(double meters, int measuringUnit, int[] resIds, boolean preferLargeUnit) {
		// resIds must list five strings in the order meters, kilometers, feet, yards, miles.
		// measuringUnit 1 is metric, 2 is feet and any other value is yards. The large unit takes
		// over only from 1000 m or one mile: 2500 m gives 2.5 km or about 1.55 miles.
		double[] ret;
		int measIdx;

		if (measuringUnit == 1) {
			// metrical
			if ((! preferLargeUnit) || (meters < 1000)) {
				// meter
				measIdx = 0;
				ret = new double[] { meters };
			} else {
				measIdx = 1;
				ret = new double[] { meters / 1000 };
			}
		} else {
			// foot or yard	
			if ((! preferLargeUnit) || (meters < 1609.344)) {
				measIdx = (measuringUnit == 2 ? 2 : 3);
				ret = new double[] { (measuringUnit == 2 ? metersToFeet(meters) : metersToYards(meters)) };
			} else {
				measIdx = 4;
				ret = new double[] { metersToMiles(meters) };
			}
		}

		// The string resource receives one double argument.
		return appContext.getString(resIds[measIdx], ret[0]);
	}
	

	// format a distance with appropriate unit
	public static String formatDistance(double meters, int measuringUnit, boolean preferLargeUnit) {
		return formatDistanceWithUnits(meters, measuringUnit, new int[] { R.string.measMeters, R.string.measKm, R.string.measFoot, R.string.measYard, R.string.measMiles }, preferLargeUnit);
	}
	
	
	// format a speed with appropriate unit
	public static String formatSpeed(double meterPerSecond, int measuringUnit, boolean preferLargeUnit) {
		// Same unit codes as for distances, but here the unit depends only on preferLargeUnit, not
		// on the size. 10 m/s gives 36 km/h or about 22.37 mph, and otherwise 10 m/s, about 32.8
		// ft/s or 10.9 yd/s.
		double[] ret;
		// Every branch below assigns measIdx, so this start value is never used.
		int measIdx = 4;
		
		if (measuringUnit == 1) {
			// metrical
			if (preferLargeUnit) {
				measIdx = 1;
				ret = new double[] { meterPerSecond * 3.6 };
			} else {
				measIdx = 0;
				ret = new double[] { meterPerSecond };
			}
		} else {
			if (measuringUnit == 2) {
				// imperial, foot
				measIdx = (preferLargeUnit ? 4 : 2);
				ret = new double[] { (preferLargeUnit ? metersToMiles(meterPerSecond * 3600) : metersToFeet(meterPerSecond)) };
			} else {					
				// imperial, yard
				measIdx = (preferLargeUnit ? 4 : 3);
				ret = new double[] { (preferLargeUnit ? metersToMiles(meterPerSecond * 3600) : metersToYards(meterPerSecond)) };
			}
		}
		
		// Array order must stay m/s, km/h, ft/s, yd/s, mph to match measIdx.
		return appContext.getString(new int[] { R.string.measMetersPerSecond, R.string.measKmPerHour, R.string.measFootPerSecond, R.string.measYardPerSecond, R.string.measMilesPerHour }[measIdx], ret[0]);
	}
	
	
	// convert dp value to pixels for the appropriate devices density
	public static float dpToPx(float dp) {
		// Example: at density 2.0, 10 dp become 20 px.
		return dp * appContext.getResources().getDisplayMetrics().density;
	}

	
	// scale dp value to pixels for the appropriate devices density
	public static float scaleDpToPx(float dp, float factor) {
		return dpToPx(dp) * factor;
	}

	
	// scale a float value to appropriate density
	public static float scaleFactor(float value, float refValue) {
		// Uses the smaller of value and refValue over a base of 480, so (720, 1080) and (1080,
		// 720) both give 1.5.
		if (value <= refValue) { refValue = value; }

		return (1 * (refValue / 480.0f));
	}

	
	// get empty string if given string is null
	public static String nullToEmpty(String value) {
		return (value == null ? "" : value);
	}


	// pops up a message
	public static void showMessage(String text, String msg) {
		// With msg null only a short toast of text appears, or nothing when text is null too.
		// Otherwise text becomes the dialog title above msg.
		if (msg == null) {
			if (text != null) { Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show(); }
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(appContext); 
			bld.setTitle(text); bld.setMessage(msg);
			bld.create().show();
		}
	}
	
	
	// get the text from clipboard
	@SuppressWarnings("deprecation")
	public static String getClipboardText() {
		// Before Honeycomb only the older text clipboard exists. Both checks below must match so
		// the manager being used is the non-null one. Returns "" when no text is present.
		String strVal = "";
		
		android.text.ClipboardManager clipboardOld = null;
		ClipboardManager clipboardNew = null;

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			clipboardOld = (android.text.ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		} else {
			clipboardNew = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		// get text from clipboard
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (clipboardOld.hasText())
				strVal = clipboardOld.getText().toString();
		} else {
			ClipData clip = clipboardNew.getPrimaryClip();
			// A clip without text, such as a copied URI, also gives "".
			if (clip != null && clip.getItemAt(0).getText() != null) {
				strVal = clip.getItemAt(0).getText().toString();
			} else {
				strVal = "";
			}
		}
		
		return strVal;
	}
	

	public interface Callable<I, O> { O call(I param); }
	
	// class to hold the Application Settings
	public static class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {
		// members for settings values []
		int geoFormat = 1;
		/**
		 * These initial values hold only until the constructor calls loadPreferences, whose
		 * defaults replace them.
		 */
		int textColor = 0;
		int theme = 2;
		boolean displayLock = true;
		boolean keepScreenOn = false;
		int measureUnit = 1;
		int language = 0;
		int storageType = 0;
		String storageDir = null;
		String osmdDir = null;
		int worldmapType = 0;
		int mapMaxZoom = 14;
		int mapInternetBehavior = 2;
		int speedometerMax = 200;
		boolean useOsmUpload = false;

		// private members []
		private String[] listKeys = new String[] { "display_theme_list", "language_list", "storage_dir", "geo_format_list" };
		/**
		 * Any preference change sets listChanged, but only a key in listKeys sets listKeyChanged.
		 * No method here clears listKeyChanged once it is true.
		 */
		private boolean listChanged = false,listKeyChanged = false;
		int savedVersionCode = 0;

		int gpxListVersion = 0;

		// application-global elements [] 
		int currMapZoom = 3;
		float compassRotation = 0.0f;

		// constructor [public]
		public Settings(final Context context) {
			// Keep this order. Defaults are written before loading so they are read back, and
			// loading fills the fields that the later steps read. upgradeVersion may rewrite
			// storageDir before it is checked. The listener comes last so these writes raise no
			// change flags. The preferences hold listeners only weakly, so this object must stay
			// referenced to keep receiving changes.
			appContext = context;

			// check preferences for default values
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

			migrateDefaults(prefs);
			
			// load values from [stored] preferences
			loadPreferences(prefs);

			// upgrade setup, if needed []
			upgradeVersion();
			
			// ensures that a storage-dir is set [] 
			ensureStorageDir();
			
			// set up listener to listen for changes in preferences []
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		
		// load preferences []
		public void loadPreferences(SharedPreferences prefs) {
			// A null prefs falls back to the default preferences. List values are stored as
			// strings and parsed, so a non-numeric value throws NumberFormatException.
			// worldmap_type and map_max_zoom are stored as ints.
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			}

			// update settings in class [] 
			geoFormat = Integer.parseInt(prefs.getString("geo_format_list", "1"));
			measureUnit = Integer.parseInt(prefs.getString("measure_list", "1"));
			displayLock = prefs.getBoolean("display_lock", true);
			theme = Integer.parseInt(prefs.getString("display_theme_list", "2"));
			language = Integer.parseInt(prefs.getString("language_list", "0"));
			storageType = Integer.parseInt(prefs.getString("storage_type", "0"));
			// A missing storage_dir loads as "", never null, which upgradeVersion and
			// ensureStorageDir rely on.
			storageDir = prefs.getString("storage_dir", "");
			osmdDir = prefs.getString("storage_osmd_dir", "");
			worldmapType = prefs.getInt("worldmap_type", 0);
			mapMaxZoom = prefs.getInt("map_max_zoom", 14);
			mapInternetBehavior = Integer.parseInt(prefs.getString("map_internet_behavior", "2"));
			keepScreenOn = prefs.getBoolean("keep_screen_on", false);
			gpxListVersion = prefs.getInt("gpx_list_version", 0);
			speedometerMax = Integer.parseInt(prefs.getString("speedometer_max", "200"));
			useOsmUpload = prefs.getBoolean("use_osm_upload", false);
			// This is 0 when the key is missing, so a first run counts as an upgrade.
			savedVersionCode = prefs.getInt("versionCode", 0);
		}

		
		// [OnSharedPreferenceChangeListener] >>
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			listChanged = true;

			if (Arrays.asList(listKeys).contains(key)) {
				listKeyChanged = true;
			}
		}

		
		// checks the status of the change-flag, resets the flag if desired []
		public boolean consumePreferenceChange(boolean reset) {
			// Returns the flag as it was before any reset.
			boolean stat = listChanged;
			if (reset) { listChanged = false; }

			return stat;
		}
		
		
		// check if one of the "list" values really has been changed []
		public boolean hasListChanged() {
			return listKeyChanged;
		}
		

		// save all "stateful" settings (preferences) []
		public void saveState(Bundle b) {
			b.putInt("CurrMapZoom", currMapZoom);
			b.putFloat("CompassRotation", compassRotation);
		}

		
		// restore all "stateful" settings (state) []
		public void restoreState(Bundle b) {
			// Missing keys read back as 0 and 0.0.
			currMapZoom = b.getInt("CurrMapZoom");
			compassRotation = b.getFloat("CompassRotation");
		}

		
		// get a value from boolean-shared-preferences []
		public boolean getBooleanPreference(String key) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			
			return prefs.getBoolean(key, false);
		}
		
		
		// set a value at boolean-shared-preferences []
		public boolean setBooleanPreference(String key, boolean value) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = prefs.edit();
		
			editor.putBoolean(key, value);
			
			// commit writes synchronously and returns whether the write succeeded.
			return editor.commit();
		}
		
		// function to load from and store into a string-bundle []
		public Bundle getStringBundle(String ... keys) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			Bundle b = new Bundle();
			
			for (String key: keys) {
				// Missing keys come back as "", not null.
				b.putString(key, prefs.getString(key, ""));
			}
			
			return b;
		}


		/**
		 * Writes every bundle entry as a string preference. A null string removes that key.
		 */
		public boolean saveStringBundle(Bundle b) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = prefs.edit();
			
			for (String key: b.keySet()) {
				editor.putString(key, b.getString(key));
			}
			
			return editor.commit();
		}

		// -----
		// private functions 
		// -----

		// fill already existing settings with [default] values []
		private void migrateDefaults(SharedPreferences prefs) {
			// Only absent keys are filled in, so stored choices are never overwritten. Without a
			// stored unit, US and GB locales get unit 2 (feet). Every other locale keeps the key
			// absent and loads as metric.
			SharedPreferences.Editor editor = prefs.edit();

			boolean needsSetting = false;
			HashMap<String, String> defaults = new HashMap<String, String>();

			// check if measure-unit is set
			if (! prefs.contains("measure_list")) {
				// determine, if country isn't a metric country []
				if (Arrays.asList(new String[] { "US", "GB" }).contains(Locale.getDefault().getCountry().toUpperCase())) {
					defaults.put("measure_list", "2");
				}
			}

			// save changes if needed []
			if (defaults.size() > 0) {
				needsSetting = true;
				for (String key: defaults.keySet()) { editor.putString(key, defaults.get(key)); }
			}

			// if no osmdroid tile dir is set yet, use the default one on external storage []
			if (! prefs.contains("storage_osmd_dir")) {
				// No osmdroid directory is stored if external storage reports no path.
				File dir = Environment.getExternalStorageDirectory();
				if (dir != null) {
					editor.putString("storage_osmd_dir", dir.getAbsolutePath() + "/osmdroid/tiles");
					needsSetting = true;
				}
			}
			
			// save changes
			if (needsSetting) {
				// Commits only when at least one key was added.
				editor.commit();
			}
		}


		// determine, whether the installed version has been previously run []
		private void upgradeVersion() {
			// Acts only when the installed versionCode exceeds the stored one. If package info
			// cannot be read, nothing changes and the check repeats on the next start.
			PackageInfo pInfo = null;
			
			try {
				pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
			
			if (savedVersionCode < pInfo.versionCode) {
				/*
				 * do version-changes here []
				 */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				SharedPreferences.Editor editor = prefs.edit();

				// adjust storage-dir saved by version 18 or older []
				if (savedVersionCode <= 18) {
					// Empty paths are left to ensureStorageDir. A 5-character "user:" prefix is
					// dropped, so "user:/data/x" becomes "/data/x". Any other path is treated as a
					// storage root, and "/sdcard" becomes "/sdcard/Android/data/<package>/files".
					if (storageDir.length() > 0) {
						if (storageDir.indexOf("user:") == 0) {
							storageDir = storageDir.substring(5);
						} else {
							storageDir = String.format("%s/Android/data/%s/files", storageDir, appContext.getPackageName());
						}
					
						editor.putString("storage_dir", storageDir);
					}
				}

				// world-map upgrade []
				if (worldmapType > 1) {
					// World map types above 1 are reset to 0.
					worldmapType = 0;
					editor.putInt("worldmap_type", worldmapType);
				}

				// update version-code []
				editor.putInt("versionCode", pInfo.versionCode);

				editor.commit();
				// Keeps the field in step with the value just stored.
				savedVersionCode = pInfo.versionCode;
			}
		}
		

		// ensure that a storage dir has been set
		private void ensureStorageDir() {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				@SuppressWarnings("unused")
				File[] f = appContext.getExternalFilesDirs(null);
			}

			// A blank directory is replaced by the internal files directory and persisted.
			if (storageDir.trim().equals("")) {
				storageDir = appContext.getFilesDir().getAbsolutePath();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);;
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString("storage_dir", storageDir);
				editor.commit();
			}

			// check if storage dir is writable []
			File store = new File(storageDir);
			// The warning appears when either check fails, and the path itself is kept.
			if ((! store.canWrite()) || (! Utils.isDirectoryWritable(store))) {
				AlertDialog.Builder bld = new AlertDialog.Builder(appContext);
				bld.setTitle(R.string.popupInfoTitle);
				bld.setMessage(appContext.getString(R.string.storageDirNoAccess, storageDir));
				bld.setPositiveButton(android.R.string.ok, null);
				bld.show();
			}
		}
	}
}
