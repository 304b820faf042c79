/*
 * Keeps update-check state in the "obretor_update" shared preferences, reached through
 * AppRegistry's context.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obretor.push.AppRegistry;

import java.util.Calendar;

/**
 * what the update check keeps: the last check, the plug-in version and the saved jar
 */
public final class VersionPrefs {
    private static SharedPreferences prefs() {
        return AppRegistry.getContext().getSharedPreferences("obretor_update", 0);
    }

    public static Calendar getLastCheckTime() {
        long time = prefs().getLong("check_time", 0);
        // A stored 0, which is also the default before any save, means no check has been recorded.
        if (time == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static void saveCheckTime() {
        // apply writes asynchronously, so a crash right after this call may lose the value.
        prefs().edit().putLong("check_time", System.currentTimeMillis()).apply();
    }

    public static int getVersion() {
        // Before any saveVersion, the version reads as 11300.
        return prefs().getInt("version", 11300);
    }

    public static void saveVersion(int version, String jarPath) {
        // Version and jar path go into one edit, so they are committed together.
        prefs().edit().putInt("version", version).putString("jar_path", jarPath).apply();
    }
}
