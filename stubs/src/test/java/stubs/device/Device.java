// Device stand-in (Robolectric): what a test or the start command feeds to the app, as the
// phone's GPS receiver and compass would.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

public final class Device {

    private Device() {}

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location fix(double latitude, double longitude, double altitude, float speed, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The receiver drops a fix less than its minimum time after the last one, by this clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    public static void feedFix(Location fix) {
        shadowOf(locationManager()).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** GPS satellites with PRN 1 to total; the first used ones are used in the fix. */
    public static void feedSatellites(int used, int total) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < total; i++)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 20 + 3 * i, 10 + 8 * i, 40 * i,
                    true, true, i < used, false, 0, false, 0);
        ((DeviceLocationManager) Shadow.extract(locationManager())).feedSatellites(builder.build());
        ShadowLooper.idleMainLooper();
    }

    /** Readings of a device lying flat whose top points the given degrees east of north. */
    public static void feedHeading(double degrees) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        double a = Math.toRadians(degrees);
        float[] magnetic = { (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40 };
        // The app smooths the readings, so a steady heading takes several samples.
        for (int i = 0; i < 40; i++) {
            send(sensors, Sensor.TYPE_ACCELEROMETER, new float[] { 0, 0, 9.81f });
            send(sensors, Sensor.TYPE_MAGNETIC_FIELD, magnetic);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void send(SensorManager sensors, int type, float[] values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }
}
