/*
 * Tests statistics upload and plug-in update. After registration, a STAT_ALARM broadcast must
 * bring one type-10 request with a positive time. A configure call whose action is the Base64 of
 * send_stat must bring a second one. A service start on Wi-Fi must fetch version 11400 over HTTPS,
 * save its jar and set the kill alarm, and a second check the same day must not ask again. Without
 * Wi-Fi no check is made; with a wrong sign the check is made but nothing is saved.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.obretor.pushsdk.PushSdkApiImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.UpdateServer;
import unnamed.LogEntry;
import unnamed.StatStore;
import unnamed.UpdateChecker;
import unnamed.VersionPrefs;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUpdateTest extends SdkTestBase {
    /** its MD5 begins with a zero nibble */
    private static final byte[] JAR = "plugin-jar-8".getBytes(StandardCharsets.UTF_8);

    /** the update server stand-in over TLS, trusted as a device trusts the real one */
    private static UpdateServer updateServer() throws Exception {
        // The port is fixed at 8095 rather than 0, so each test closes the server with
        // try-with-resources to free it for the next. The default socket factory is process-wide,
        // so every later HttpsURLConnection trusts this server's certificate.
        UpdateServer update = new UpdateServer(8095, 11400, JAR);
        HttpsURLConnection.setDefaultSSLSocketFactory(update.tls.getSocketFactory());
        return update;
    }

    private void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private boolean killAlarmSet() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms set with a listener have no PendingIntent, hence the null check before
            // reading the saved intent.
            found |= alarm.operation != null
                    && "com.obretor.action.KILL_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return found;
    }

    @Test
    public void statAlarmAndSendStatConfigureSendTheRecordedStatistics() throws Exception {
        registerApp();
        await(() -> StatStore.readNext(app, new LogEntry()));
        app.sendBroadcast(IntentFactory.createIntent(app, "com.obretor.action.STAT_ALARM"));
        await(() -> countReceived(10) == 1);
        assertTrue(server.await(10).body.getLong("time") > 0);

        LogEntry entry = new LogEntry();
        entry.time = 42;
        StatStore.add(app, entry);
        // NO_WRAP keeps line breaks out of the Base64; otherwise they would sit raw inside the
        // JSON string.
        String action = Base64.encodeToString("send_stat".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        new PushSdkApiImpl().configure(app, "{\"action\":\"" + action + "\"}");
        await(() -> countReceived(10) == 2);
    }

    @Test
    public void serviceStartOnWifiDownloadsTheNewerJarAndSetsTheKillAlarm() throws Exception {
        onWifi();
        try (UpdateServer update = updateServer()) {
            IntentFactory.sendAction(app, "start");
            await(() -> VersionPrefs.getVersion() == 11400);
            // The file name carries the version, and the content must equal the bytes the server
            // sent.
            File jar = app.getFileStreamPath("obretor_plugin_v11400.jar");
            assertEquals("plugin-jar-8", new String(Files.readAllBytes(jar.toPath()), StandardCharsets.UTF_8));
            await(() -> killAlarmSet());

            // The first check happened during the service start, so the count stays at 1.
            UpdateChecker.checkUpdate();
            assertEquals("a second check the same day asks nothing", 1, update.checks.get());
        }
    }

    @Test
    public void wrongSignSavesNothingAndNoWifiChecksNothing() throws Exception {
        AppRegistry.init(app);
        try (UpdateServer update = updateServer()) {
            // onWifi has not been called yet, so this check must not reach the server.
            UpdateChecker.checkUpdate();
            assertEquals(0, update.checks.get());

            onWifi();
            update.sign = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
            UpdateChecker.checkUpdate();
            assertEquals(1, update.checks.get());
            // The offered 11400 is not taken: the version stays 11300, yet the check time is
            // recorded and no jar file is written.
            assertEquals(11300, VersionPrefs.getVersion());
            assertNotNull(VersionPrefs.getLastCheckTime());
            assertTrue(!app.getFileStreamPath("obretor_plugin_v11400.jar").exists());
        }
    }
}
