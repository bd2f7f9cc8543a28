// Device stand-in (Robolectric): the network. The device has one connected Wi-Fi network whose
// type name is "WIFI"; tests may replace it through the ShadowConnectivityManager calls.
package stubs.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.Map;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(ConnectivityManager.class)
public class DeviceConnectivityManager extends ShadowConnectivityManager {

    public DeviceConnectivityManager() {
        // Robolectric's own shadow starts with a connected mobile network active; this one starts
        // with Wi-Fi alone.
        clearAllNetworks();
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
        addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
        setActiveNetworkInfo(wifi);
    }

    /** Also drops the networks by type, which getAllNetworkInfo lists. */
    @Override
    public void clearAllNetworks() {
        super.clearAllNetworks();
        // The map is static, so this also drops types listed by earlier instances.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo").clear();
    }

    /** Also lists the network by its type. */
    @Override
    public void addNetwork(Network network, NetworkInfo info) {
        super.addNetwork(network, info);
        setNetworkInfo(info.getType(), info);
    }

    /** A connected network of the given type. */
    public static NetworkInfo network(int type, String typeName) {
        // Robolectric skips NetworkInfo's static set-up, so its constructor cannot run here.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }
}
