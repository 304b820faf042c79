/*
 * Schedules the repeating alarm that starts the named service.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * the watchdog: an alarm that starts the service again every five minutes
 */
public final class ServiceLauncher {
    private static final long INTERVAL = 300000L;

    /**
     * counterPart is a flattened component name of the form package/class. Cancelling first, and
     * using request code 0 with FLAG_UPDATE_CURRENT, makes repeated calls replace the alarm rather
     * than add more; the first firing comes one interval after the call.
     */
    public static void launchCommand(Context context, String counterPart, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(ComponentName.unflattenFromString(counterPart));
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(operation);
        // RTC_WAKEUP wakes the device for each firing.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, operation);
    }

    public static void stopDuplicate(Service service) {
        // Ends only the given service instance.
        service.stopSelf();
    }
}
