// Device stand-in (Robolectric): the GPS receiver. Fixes reach requestLocationUpdates listeners
// through simulateLocation; satellites fed with feedSatellites reach GpsStatus listeners as
// GPS_EVENT_SATELLITE_STATUS, and getGpsStatus returns them, as a phone does for an app that
// targets SDK 30 or lower.
package stubs.device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
    private GnssStatus gnssStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!statusListeners.contains(listener)) statusListeners.add(listener);
        // No permission check here; the real call throws SecurityException without fine location.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Ignores the passed status, which the real method fills and returns.
        return gnssStatus == null ? null : GpsStatus.create(gnssStatus, 0);
    }

    public void feedSatellites(GnssStatus status) {
        gnssStatus = status;
        for (GpsStatus.Listener listener : new ArrayList<>(statusListeners))
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
