/*
 * Classifies the active network. No manager, no active network or no connection gives
 * NOT_CONNECTED, Wi-Fi gives WIFI_CONNECTED, and any other connected type counts as mobile.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NOT_CONNECTED;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI_CONNECTED : NetworkType.MOBILE_CONNECTED;
    }
}
