/*
 * Robolectric tests of the push connection against SdkTestBase's test server. Each test registers
 * an app first. It then forces a dropped connection, an expired session or an idle worker, and
 * waits for the packets the server counts by header code. The alarm helper finds a scheduled alarm
 * by the action of its saved intent, so a test can fire it by hand.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.obretor.pushsdk.PushSdkApiImpl;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.PushWorker;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends SdkTestBase {
    /** the scheduled alarm that broadcasts this action, or null */
    private PendingIntent alarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = scheduled.operation;
            // Alarms without an operation are skipped, and the first match is returned.
            if (operation != null && action.equals(shadowOf(operation).getSavedIntent().getAction())) {
                return operation;
            }
        }
        return null;
    }

    @Test
    public void reconnectsWithTheRetryAlarmAfterTheServerDrops() throws Exception {
        registerApp();
        server.drop();
        // The drop should lead the SDK to schedule the retry alarm; the test fires it by hand
        // instead of waiting for it.
        await(() -> alarm("com.obretor.action.RETRY_CONNECT_ALARM") != null);
        alarm("com.obretor.action.RETRY_CONNECT_ALARM").send();
        await(() -> countReceived(2) == 2);
        // After the retry, code 2 must have been seen twice but code 1 only once.
        assertEquals(1, countReceived(1));
    }

    @Test
    public void expiredSessionClearsTheTokenAndRegistersAgain() throws Exception {
        registerApp();
        String clientId = AppRegistry.getClientId();
        server.expireSession();
        new PushSdkApiImpl().addTags(app, Arrays.asList((short) 1));
        // Adding a tag meets the expired session. The wait needs codes 1 and 2 each a second time,
        // and the client id must then differ.
        await(() -> countReceived(1) == 2 && countReceived(2) == 2);
        assertNotEquals(clientId, AppRegistry.getClientId());
    }

    @Test
    public void wakeUpAlarmSendsAHeartbeatWhenIdle() throws Exception {
        registerApp();
        // the worker's clock is the real one: make its last send 271 s old
        Field instance = PushWorker.class.getDeclaredField("instance");
        Field lastSendTime = PushWorker.class.getDeclaredField("lastSendTime");
        instance.setAccessible(true);
        lastSendTime.setAccessible(true);
        // Reflection sets the private field on the running instance to 271 s ago, just past the
        // 270 s keep-alive period.
        lastSendTime.setLong(instance.get(null), System.currentTimeMillis() - 271000L);
        // Up to 100 tries, 100 ms apart, fire the wake-up alarm and call pump until a packet with
        // code 4, the heartbeat request's header code, arrives.
        for (int i = 0; i < 100 && countReceived(4) == 0; i++) {
            alarm("com.obretor.action.WAKEUP_ALARM").send();
            pump();
            Thread.sleep(100);
        }
        // Exactly one heartbeat is expected, so the repeated alarms must not have sent a second
        // one.
        assertEquals(1, countReceived(4));
    }
}
