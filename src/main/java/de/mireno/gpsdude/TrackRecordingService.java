/*
 * Runs GPS track recording as a sticky foreground service. A start command (CMD 1) loads the entry
 * named by ID from the database, asks for GPS updates and schedules a repeating runnable. A stop
 * command (CMD 2), or a missing job, tears all of that down and stops the service. Location
 * callbacks only keep the newest fix and raise a flag. On each tick the runnable writes that fix
 * as a waypoint and raises the entry's point count. The job is saved to shared preferences so a
 * system restart can resume it, and a bound activity can pass in a Messenger to get status codes 1
 * to 3.
 */
package de.mireno.gpsdude;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class TrackRecordingService extends Service implements LocationListener {

	// Status
	private static boolean recording = false;
	/**
	 * Static flag, set by every start command and cleared in onDestroy, so it can be read without
	 * binding.
	 */
	public static boolean isRecording() { return recording; }
	// Messaging an die Activity
	private Messenger messenger;
	/**
	 * The runnable sends its status messages here; onUnbind clears it again.
	 */
	public void setMessenger(Messenger m) { messenger = m; }
	// Verbindung zur Activity
	private IBinder binder = new TRSBinder();
	@Override
	public IBinder onBind(Intent intent) { return binder; }
	@Override 
	public void onRebind (Intent intent) { super.onRebind(intent); }
	@Override
	public boolean onUnbind(Intent intent) {
		// With no messenger the runnable creates no Message, so sendMessage sends nothing.
		messenger = null;
		return super.onUnbind(intent);
	}
	// Hilfsvariablen
	private LocationManager locationManager;
	private Handler handler;
	private TRSScheduleRunnable scheduleRunnable;
	private GpxListHandler gpxListHandler;
	/**
	 * CMD, ID, SEG and TIMER come from the intent or preferences, and loadEntry adds NAME, DESC
	 * and CWPT; null while not recording.
	 */
	private Bundle job;
	/**
	 * Holds the latest fix, copied in place after the first one; it is null until GPS delivers.
	 */
	private Location lastLocation;
	/**
	 * Cleared only after a successful write, so a failed write is tried again on the next tick
	 * with the newest fix.
	 */
	private boolean hasNewLocation;

	// Service
	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		gpxListHandler = new GpxListHandler(this);
		handler = new Handler();
		scheduleRunnable = new TRSScheduleRunnable();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		recording = false;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set before the command is read, even for a stop command; stopSelf then leads to
		// onDestroy, which clears it.
		recording = true;
		Bundle data = null;
		// A null intent means the system restarted the sticky service. loadJob then yields only a
		// start job (CMD 1) or null, so the restart resumes recording or stops the service.
		if (intent != null) {
			// Normaler Start
			data = intent.getExtras();
		} else {
			// Neustart durch das System, gespeicherten Auftrag laden
			data = loadJob();
		}
		// An intent without extras also gives null and stops the service; CMD values other than 1
		// and 2 change nothing.
		if (data != null) {
			switch (data.getInt("CMD")) {
			case 1:
				startRecording(data);
				break;
			case 2:
				stopRecording();
				break;
			}
		} else
			stopRecording();
		// START_STICKY makes the system recreate a killed service and call this again with a null
		// intent.
		return START_STICKY;
	}

	// Location-Listener
	@Override
	public void onLocationChanged(Location location) {
		// Copies into the held object, so lastLocation never aliases the caller's Location.
		if (lastLocation != null) lastLocation.set(location);
		else lastLocation = new Location(location);
		hasNewLocation = true;
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {} // leer
	@Override
	public void onProviderEnabled(String provider) {} // leer
	@Override
	public void onProviderDisabled(String provider) {} // leer

	/**
	 * Returns the live bundle, or null when no job runs.
	 */
	public Bundle getJob() { return job; }

	// -- private Funktionen
	
	// Notification anzeigen
	private void showNotification(String jobName) {
		// Benachrichtigungsleiste
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_notify)
		.setContentTitle(getText(R.string.recServiceNfcTitel))
		.setContentText(getString(R.string.recServiceNfcMessage1, jobName))
		.setSubText(getText(R.string.recServiceNfcMessage2))
		.setTicker(getText(R.string.recServiceNfcText));
		// Pending Intent
		Intent contentIntent = new Intent(this, MainActivity.class);
		// Zurück zur App
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(contentIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose back stack leads
		// through MainActivity's declared parents.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// Service im Vordergrund ausführen
		startForeground(1304, mBuilder.build());
	}
	// Notification entfernen
	private void removeNotification() {
		// true also removes the notification posted by startForeground.
		stopForeground(true);
	}
	/**
	 * Stores only the four command keys, because the entry fields are read from the database
	 * again; a null job stores CMD -1, which loadJob treats as nothing to resume.
	 */
	private void saveJob(Bundle job) {
		SharedPreferences settings = getSharedPreferences("service_job", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (job != null) {
			editor.putInt("CMD", job.getInt("CMD"));
			editor.putLong("ID", job.getLong("ID"));
			editor.putInt("SEG", job.getInt("SEG"));
			editor.putInt("TIMER", job.getInt("TIMER"));
		} else {
			editor.putInt("CMD", -1);
		}
		// commit writes synchronously, before location updates are requested.
		editor.commit();
	}
	/**
	 * Rebuilds a start job only when CMD 1 is stored; a missing key comes back as -1.
	 */
	private Bundle loadJob() {
		Bundle job = null;
		SharedPreferences settings = getSharedPreferences("service_job", Context.MODE_PRIVATE);
		if (settings.getInt("CMD", -1) == 1) {
			job = new Bundle();
			job.putInt("CMD", 1);
			job.putLong("ID", settings.getLong("ID", -1));
			job.putInt("SEG", settings.getInt("SEG", -1));
			job.putInt("TIMER", settings.getInt("TIMER", -1));
		}
		return job;
	}
	private void startRecording(Bundle data) {
		// The job must be set before loadEntry, which writes NAME, DESC and CWPT into it. If the
		// entry row is missing, no updates, timer or notification are started and the service
		// stops.
		job = data;
		if (loadEntry(job.getLong("ID"))) {
			saveJob(job);
			// GPS fixes at most every 1000 ms and only after 1 m of movement.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
			// The first tick runs after 1 s, and each tick posts the next one TIMER ms later.
			handler.postDelayed(scheduleRunnable, 1000); // Startverzögerung
			showNotification(job.getString("NAME"));
		} else
			stopRecording();
	}
	/**
	 * Does the full teardown whether or not recording started, so it also serves the failed-load
	 * and no-job paths.
	 */
	private void stopRecording() {
		job = null;
		saveJob(job);
		handler.removeCallbacks(scheduleRunnable);
		locationManager.removeUpdates(this);
		removeNotification();
		stopSelf();
	}
	private boolean loadEntry(long id) {
		boolean isOK = false;
		if (gpxListHandler.openDatabase(true)) {
			Cursor cursor = gpxListHandler.rawQuery("SELECT name,desc,cwpt FROM entries WHERE id="+id, null);
			// isOK records whether the query returned a row.
			if (isOK = (cursor != null && cursor.moveToFirst())) {
				job.putString("NAME", Misc.nullToEmpty(cursor.getString(0)));
				job.putString("DESC", Misc.nullToEmpty(cursor.getString(1)));
				job.putInt("CWPT", cursor.getInt(2));
			}
			// Cursor and database are closed on both outcomes.
			if (cursor != null) cursor.close();
			gpxListHandler.closeDatabase();
		}
		return isOK;
	}
	// Aktuelle Position als Trackpunkt speichern
	private boolean recordTrackPoint() {
		// Returns false if the database does not open, the waypoint insert gives a negative id, or
		// no entry row is updated.
		boolean result;
		if (result = gpxListHandler.openDatabase(false)) {
			long id = job.getLong("ID");
			int seg = job.getInt("SEG");
			// The insert and the count update commit together; endTransaction without
			// setTransactionSuccessful rolls both back.
			gpxListHandler.getDatabase().beginTransaction();
			long wId = gpxListHandler.insertWaypoint(id, 2, seg, "", lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(), lastLocation.hasAltitude(), System.currentTimeMillis()); 
			result = wId >= 0;
			if (result) {
				int cwpt = job.getInt("CWPT");
				ContentValues values = new ContentValues();
				values.put("cseg", seg);
				// With CWPT 4 the row gets 5, and job takes 5 only after the update succeeds.
				values.put("cwpt", ++cwpt);
				// The point counts only once the entry row took the new count.
				if (result = gpxListHandler.updateRows("entries", values, "id="+id) > 0) {
					job.putInt("CWPT", cwpt);
					gpxListHandler.getDatabase().setTransactionSuccessful();
				}
			}
			// Runs on every path once the transaction has begun.
			gpxListHandler.getDatabase().endTransaction();
			gpxListHandler.closeDatabase();
		}
		return result;
	}
	// Nachricht an die Activity senden
	private void sendMessage(Message msg, int code) {
		// msg is null when no messenger was set at tick time, which skips the send.
		if (msg != null) {
			msg.what = code;
			try {
				messenger.send(msg);
			} catch (RemoteException e) { e.printStackTrace(); }
		}
	}
	
	// -- Runnable zum Buchen --
	private class TRSScheduleRunnable implements Runnable {
		/**
		 * Each tick sends code 1 while no fix has arrived yet. After a stored point it sends code
		 * 2 with SEG in arg1 and the new CWPT in arg2, and code 3 when storing fails. Nothing is
		 * sent when no new fix came since the last write.
		 */
		@Override
		public void run() {
			// Wiederholen
			handler.postDelayed(this, job.getInt("TIMER"));
			// The next tick is already posted, so a failed write does not end the loop; only
			// removeCallbacks in stopRecording does.
			Message msg = null;
			if (messenger != null) msg = new Message();
			if (lastLocation == null) {
				sendMessage(msg, 1);
			} else if (hasNewLocation) {
				if (recordTrackPoint()) {
					hasNewLocation = false;
					if (msg != null) {
						msg.arg1 = job.getInt("SEG");
						msg.arg2 = job.getInt("CWPT");
						sendMessage(msg, 2);
					}
				} else {
					sendMessage(msg, 3);
				}
			}
		}
	}
	
	// Handle für den Service
	public class TRSBinder extends Binder {
		/**
		 * Returns the running service object itself.
		 */
		public TrackRecordingService getService() {
			return TrackRecordingService.this;
		}
	}
}
