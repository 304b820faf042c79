/*
 * Reads three device identifiers through Android system services. The IMEI and MAC lookups return
 * null on any RuntimeException, such as a SecurityException when the permission is missing; the
 * Android ID lookup has no such guard.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * device ids sent to the server; null where the device refuses one
 */
public final class DeviceInfo {
    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // A null WifiManager or connection info raises a NullPointerException here, which the
            // catch also turns into null.
            return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
