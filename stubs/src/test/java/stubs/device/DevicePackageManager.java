// Device stand-in (Robolectric): the device reports a GPS receiver and a compass.
package stubs.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    public DevicePackageManager() {
        setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
    }
}
