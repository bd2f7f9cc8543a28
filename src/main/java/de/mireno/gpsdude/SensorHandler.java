/*
 * Wraps GPS location and status plus an accelerometer-and-magnetometer compass, and passes their
 * updates on to registered Listener objects. Event type 1 is a GPS status change and carries a
 * Bundle with "gpsevent". Type 2 is a new location, and type 3 is new orientation data; both pass
 * null. The enabled flags are remembered apart from actual registration, so pauseAll and
 * resumeEnabled can stop and restart the sensors, and saveState and restoreState keep them along
 * with the last fix and orientation.
 */
package de.mireno.gpsdude;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

// Handles all Sensor-stuff that he APP needs
public class SensorHandler implements SensorEventListener, GpsStatus.Listener, LocationListener {
	private Context context;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private GpsStatus gpsStatus;

	private Location location; 
	/**
	 * orientation stays null until the first rotation matrix is computed. The other arrays are
	 * preallocated and reused for every sensor event.
	 */
	private float[] orientation,accelerometer = new float[3],magnetometer = new float[3],rotationMatrix = new float[9],inclinationMatrix = new float[9];
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	/**
	 * These flags decide which system managers are fetched. A missing feature leaves its manager
	 * null, which turns the matching setter into a no-op.
	 */
	private boolean hasGps = false,hasCompass = false;
	private boolean gpsEnabled = false,compassEnabled = false;
	
	public static SensorHandler instance;
	
	// constructor
	public SensorHandler(Context ctx) {
		context = ctx;

		// check if phone has necessary sensors //
		if (context.getPackageManager() != null) {
			hasGps = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			hasCompass = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		}

		// generate messages for missing modules
		ArrayList<String> missingModules = new ArrayList<String>();

		// get system sensors //
		if (hasGps) { locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); }
		 else { missingModules.add(context.getString(R.string.snrNoGpsModule)); }
		if (hasCompass) { sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); }
		 else { missingModules.add(context.getString(R.string.snrNoCompass)); }
		
		// show message if either module is missing
		if (missingModules.size() > 0) {
			// Joins the missing-module texts with newlines, so a device lacking both gets two
			// lines in one dialog.
			String msg = null;
			for (String m: missingModules) {
				if (msg == null) { msg = m; }
				else { msg += "\n" + m; }
			}
				
			Misc.showMessage(context.getString(R.string.snrUsabilityLimited), msg);
		}
	}

	// [GpsStatus.Listener] >>
	@Override
	public void onGpsStatusChanged(int event) {
		// Only satellite-status events refresh the cached status, passing the old object so it can
		// be refilled. Every event still reaches listeners.
		switch (event) { case GpsStatus.GPS_EVENT_SATELLITE_STATUS: gpsStatus = locationManager.getGpsStatus(gpsStatus); break; }
		
		// fire to all listeners available (event type 1: gps status updated)
		Bundle b = new Bundle(); b.putInt("gpsevent", event);
		for (Listener l : listeners) {
			l.onEvent(1, b);
		}
	}	

	// [LocationListener] >>
	@Override
	public void onLocationChanged(Location l) {
		// The first fix is copied into a new object, and later fixes overwrite it in place, so a
		// Location returned by getLocation keeps following updates.
		if (location != null) {
			location.set(l);
		} else {
			location = new Location(l);
		}

		// event type 2: new gps location data
		for (Listener listener: listeners) {
			listener.onEvent(2, null);
		}
	}

	// [LocationListener] - dummies
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

	// [SensorEventListener] >>
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	@Override
	public void onSensorChanged(SensorEvent event) {
		// smoothen-out changes (low-pass)
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { for (int i=0; i<3; i++) { accelerometer[i] = (accelerometer[i]*4 + event.values[i])/5; } }
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) { for (int i=0; i<3; i++) { magnetometer[i] = (magnetometer[i]*4 + event.values[i])/5; } }

		// calculate new rotation values
		if ((accelerometer != null) && (magnetometer != null)) {
			// Returns false when no valid matrix can be derived. In that case the old orientation
			// stays and no compass event fires.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometer, magnetometer)) {
				if (orientation == null) { orientation = new float[3]; }
				// Fills the array with azimuth, pitch and roll in radians.
				SensorManager.getOrientation(rotationMatrix, orientation);
				
				// fire to all listeners available (event type 3: new compass data)
				for (Listener l : listeners) {
					l.onEvent(3, null);
				}
			}
		}
	}

	
	// addition / removal of listeners
	public void addListener(Listener listener) { if (! listeners.contains(listener)) { listeners.add(listener); } }
	public void removeListener(Listener listener) { if (listeners.contains(listener)) { listeners.remove(listener); } }

	
	// store and restore state
	public void saveState(Bundle b) {
		if (location != null) { b.putParcelable("Location", location); }
		if (orientation != null) { b.putFloatArray("OriValues", orientation); }

		b.putBoolean("Gps", gpsEnabled);
		b.putBoolean("Compass", compassEnabled);
	}

	
	// restore the state after a previous run
	public void restoreState(Bundle b) {
		if (b.containsKey("Location")) { location = (Location) b.getParcelable("Location"); }
		// The array is copied, so later sensor updates do not write into the Bundle's array.
		if (b.containsKey("OriValues")) { orientation = b.getFloatArray("OriValues").clone(); }

		// remember last-state components
		gpsEnabled = b.getBoolean("Gps");
		compassEnabled = b.getBoolean("Compass");
	}
	
	
	// getters for sensor-data
	public GpsStatus getGpsStatus() { return gpsStatus; }
	public Location getLocation() { return location; }
	public float[] getOrientation() { return orientation; }

	
	// [public]
	public void resumeEnabled() {
		setGpsEnabled(gpsEnabled);
		setCompassEnabled(compassEnabled);
	}

	
	// disable all components, keep enabled states
	public void pauseAll() {
		// The setters clear the flags, so they are saved first and put back afterwards, letting
		// resumeEnabled turn the same components on again.
		boolean[] enableStat = { gpsEnabled, compassEnabled };
		
		setGpsEnabled(false);
		setCompassEnabled(false);

		// re-implement stats
		gpsEnabled = enableStat[0];
		compassEnabled = enableStat[1];
	}

	
	// set global-settings for component-sensors
	public boolean isGpsEnabled() { return gpsEnabled; }
	public boolean setGpsEnabled(boolean enabled) {
		// Without a GPS module there is no location manager, so the current flag is returned
		// unchanged.
		if (locationManager == null) { return gpsEnabled; }
		
		if (enabled) {
			// If the provider is off, this shows a prompt and leaves GPS disabled. Enabling it in
			// system settings does not start updates; another call is needed.
			if (checkGpsProvider(true)) {
				locationManager.addGpsStatusListener(this);
				// Requests updates at most every 1000 ms and only after moving at least 1 m.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
				gpsEnabled = true;
			} else { gpsEnabled = false; }
		} else {
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			gpsEnabled = false;
		}
		
		return gpsEnabled;
	}
	
	// check gps-provider availability
	public boolean checkGpsProvider(boolean promptEnable) {
		boolean ret = false;
		
		if (locationManager != null) {
			ret = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
			// The dialog can't be cancelled by back or an outside touch. OK opens the system
			// location settings and the negative button just closes it.
			if ((! ret) && promptEnable) {
				AlertDialog.Builder bld = new AlertDialog.Builder(context);
				bld.setTitle(R.string.snrNotActivated); bld.setCancelable(false);
				bld.setMessage(R.string.snrNotActivatedText);
	
				bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(i);
					}
				});
	
				bld.setNegativeButton(android.R.string.no, null);
				bld.show();
			}
		}
		
		return ret;
	}

	
	public boolean isCompassEnabled() { return compassEnabled; }
	public boolean setCompassEnabled(boolean enabled) {
		if (sensorManager == null) { return compassEnabled; }

		if (enabled) {
			// Both sensors feed the same onSensorChanged, which tells them apart by sensor type.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		} else {
			sensorManager.unregisterListener(this);
		}
		
		compassEnabled = enabled;
		
		return compassEnabled;
	}

	
	// EventListener - class
	public interface Listener { public void onEvent(int type, Bundle data); }
}
