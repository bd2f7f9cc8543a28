/*
 * Reports which network kinds are connected as a bit mask and turns that, together with the map
 * internet setting, into a pass/fail check with an optional toast.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class InternetCheck {

    /**
     * Bits: 1 ethernet, 2 WiFi, 4 mobile. Each connected network sets its bit by type name, so
     * WiFi plus mobile gives 6, and none gives 0.
     */
    public static int getConnectionTypes(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connManager.getAllNetworkInfo();
        int connectionTypes = 0;
        for(NetworkInfo networkInfo : networkInfos) {
            if(networkInfo.isConnected()) {
                String type = networkInfo.getTypeName();
                type = type.toUpperCase();
                if (type.contains("ETHERNET")) {
                    connectionTypes |= 1;
                } else if (type.contains("WIFI")) {
                    connectionTypes |= 2;
                } else if (type.contains("MOBILE")) {
                    connectionTypes |= 4;
                }
            }
        }
        return connectionTypes;
    }

    /**
     * result holds the string id of the first problem found; 0 means none. mapInternetBehavior 0
     * always fails. Setting 1 needs the mask to be exactly 2, so WiFi together with mobile (6)
     * still reports connNoWiFi.
     */
    public static boolean checkConnection(MainActivity context, boolean showToast) {
        int result = 0;
        if (context == null) {
            result = R.string.connProblem;
        } else if (Misc.settings.mapInternetBehavior == 0) {
            result = R.string.connNoPermissions;
        } else {
            int connectionTypes = getConnectionTypes(context);
            if (connectionTypes == 0) {
                result = R.string.connNoInternet;
            } else if (Misc.settings.mapInternetBehavior == 1 && connectionTypes != 2) {
                result = R.string.connNoWiFi;
            }
        }

        // With a null context no toast can be built, so only the false result reports the problem.
        if (showToast && (result != 0) && (context != null)) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }
        return (result == 0);
    }
}
