// Device stand-in (Robolectric): the compass sensors. The device has an accelerometer and a
// magnetometer; readings reach the registered listeners through sendSensorEventToListeners.
package stubs.device;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@Implements(SensorManager.class)
public class DeviceSensorManager extends ShadowSensorManager {

    public DeviceSensorManager() {
        addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }
}
