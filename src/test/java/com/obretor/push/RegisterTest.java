/*
 * Tests start-up and registration. A start action must reach the manifest's service and schedule
 * an alarm. Registering app 7 must broadcast a code-0 register result for this package and make it
 * the host. It must also send exactly one request each of types 1 and 2, plus a type-5 request for
 * app 7, and leave a token behind.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ResultMessage;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SdkTestBase {
    @Test
    public void serviceStartsFromManifestOnInvoke() {
        IntentFactory.sendAction(app, "start");
        pump();
        assertNotNull(service);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue("watchdog scheduled", !shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void appRegistersLogsInAndGetsItsResult() throws Exception {
        registerApp();
        ResultMessage result = results("register").get(0);
        assertEquals(app.getPackageName(), result.packageName);
        assertEquals(0, result.code);
        assertEquals(app.getPackageName(), HostStore.getHost());
        assertTrue(countReceived(1) == 1 && countReceived(2) == 1);
        assertEquals(7, server.await(5).body.getInt("appId"));
        assertNotNull(AppRegistry.getToken());
    }
}
