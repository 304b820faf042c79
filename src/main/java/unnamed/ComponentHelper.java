/*
 * Static helpers shared by the SDK: payload encryption, tag encoding, package checks, enabling
 * components, commands that start a package's service, repeating alarms and next-hour times.
 * encrypt and decrypt each build a fresh Cipher, so every payload starts at the beginning of the
 * keystream and can be decoded on its own. Alarm scheduling relies on AppRegistry already holding
 * a context.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.push.AppRegistry;
import com.obretor.push.IntentFactory;
import com.obretor.push.PushCommand;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.TreeSet;

public final class ComponentHelper {
    /**
     * The two components that enableComponents switches on in the calling package.
     */
    private static final String[] COMPONENTS = {"com.obretor.plugin.PushService", "com.obretor.plugin.PushReceiver"};

    /** the payload extra of an intent: the command encrypted, in Base64 */
    public static String encrypt(String text) {
        // A fresh cipher per call keeps each string independent of earlier ones.
        byte[] data = Cipher.create().encrypt(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line, as decrypt expects.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        byte[] data = Cipher.create().decrypt(Base64.decode(text, Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }

    /** @return the tags, sorted and comma separated, or null */
    public static String encodeShortSet(Collection<?> tags) {
        if (tags == null) {
            return null;
        }
        // The TreeSet sorts as strings and drops duplicates: [10, 9, 10] becomes "10,9".
        TreeSet<String> sorted = new TreeSet<>();
        for (Object tag : tags) {
            sorted.add(String.valueOf(tag));
        }
        return TextUtils.join(",", sorted);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** asks the SDK in that package to start its service */
    public static void revive(Context context, String packageName) {
        // A null package does nothing.
        if (packageName != null) {
            Intent intent = new Intent("com.obretor.action.PICKUP");
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        }
    }

    public static void enableComponents(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String name : COMPONENTS) {
            // DONT_KILL_APP keeps the app's process running while the component state changes.
            pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), name),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static void startMediateService(Context context, String packageName) {
        PushCommand command = new PushCommand();
        command.name = "start";
        command.packageName = packageName;
        // Goes out as an INVOKE service intent to that package.
        IntentFactory.sendCommandTo(context, command, packageName);
    }

    public static void scheduleAlarm(long delay, long interval, String action) {
        Context context = AppRegistry.getContext();
        // Request code 0 with the same intent yields the same PendingIntent per action, so each
        // action has at most one alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                IntentFactory.createIntent(context, action), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any earlier schedule for this action before the new one is set.
        alarmManager.cancel(operation);
        // RTC_WAKEUP wakes the device; the first run is delay ms from now, then every interval ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, interval, operation);
    }

    /** @return the next time, today or tomorrow, at that hour */
    public static long nextRunTime(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: hour 8 at 09:30 moves to 08:00 tomorrow; with <=, exactly 08:00:00.000 also
        // moves to tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }
}
