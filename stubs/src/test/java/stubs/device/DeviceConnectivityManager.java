// Device stand-in (Robolectric): the network. The device has one connected Wi-Fi network whose
// type name is "WIFI"; tests may replace it through the ShadowConnectivityManager calls.
package stubs.device;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@Implements(ConnectivityManager.class)
public class DeviceConnectivityManager extends ShadowConnectivityManager {

    public DeviceConnectivityManager() {
        clearAllNetworks();
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
        addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
        setActiveNetworkInfo(wifi);
    }

    /** A connected network of the given type. */
    public static NetworkInfo network(int type, String typeName) {
        NetworkInfo info = new NetworkInfo(type, 0, typeName, "");
        info.setIsAvailable(true);
        info.setDetailedState(NetworkInfo.DetailedState.CONNECTED, null, null);
        return info;
    }
}
