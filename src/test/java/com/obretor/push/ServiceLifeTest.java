/*
 * Tests how the service lives alongside Android. A boot broadcast starts it, and a second instance
 * stops itself. Removing a registered package sends a type-6 request with its appId and drops it
 * from AppRegistry. Removing the host package moves hosting to an installed package and tells that
 * package with a relocate_service command. Losing the network stops the worker. Package removal
 * goes through the receiver the manifest declares, and every service start goes through pump.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.obretor.plugin.PushService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import unnamed.PushWorker;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest extends SdkTestBase {
    /**
     * In the relocation test, the sdkVersion set here is what the expected winner differs by.
     */
    private static AppRegistration registration(String packageName, int appId, int sdkVersion) {
        AppRegistration reg = new AppRegistration();
        reg.packageName = packageName;
        reg.appId = appId;
        reg.appKey = "key";
        reg.appSecret = "secret";
        reg.sdkVersion = sdkVersion;
        return reg;
    }

    /**
     * Adds the package to the shadow package manager, so the SDK finds it installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Android's broadcast, to the receiver that the manifest declares for it */
    private void removePackage(String packageName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
        // Exactly one manifest receiver must take the intent. It is built by reflection and called
        // directly, a new instance per broadcast as Android does for manifest receivers, and pump
        // then runs any service it started.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        Class.forName(receivers.get(0).activityInfo.name).asSubclass(BroadcastReceiver.class)
                .getDeclaredConstructor().newInstance().onReceive(app, intent);
        pump();
    }

    @Test
    public void bootStartsTheServiceAndASecondInstanceStopsItself() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
        assertNotNull(service);
        // Built outside pump, so it is a second instance beside the one the boot broadcast
        // started.
        ServiceController<PushService> second = Robolectric.buildService(PushService.class).create();
        second.startCommand(0, 1);
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removedAppIsUnregisteredAtTheServer() throws Exception {
        registerApp();
        PushCommand command = new PushCommand();
        command.name = "register";
        command.packageName = "com.other";
        command.payload = registration("com.other", 9, 11300);
        IntentFactory.sendCommandTo(app, command, app.getPackageName());
        // The test expects two type-5 requests, one for app 7 and one for com.other's app 9.
        await(() -> countReceived(5) == 2);

        removePackage("com.other");
        await(() -> countReceived(6) == 1);
        assertEquals(9, server.await(6).body.getInt("appId"));
        assertEquals(null, AppRegistry.find("com.other"));
    }

    @Test
    public void removingTheHostRelocatesToTheInstalledHostWithHighestPriority() throws Exception {
        AppRegistry.init(app);
        // Only com.low and com.high get installed, and com.host is the one removed. com.high must
        // win with sdkVersion 20000 against 12000, while com.gone at 25000 ranks higher but is
        // never installed.
        HostStore.addHost(registration("com.host", 1, 30000));
        HostStore.addHost(registration("com.low", 2, 12000));
        HostStore.addHost(registration("com.high", 3, 20000));
        HostStore.addHost(registration("com.gone", 4, 25000));
        install("com.low");
        install("com.high");
        HostStore.setHost("com.host");

        removePackage("com.host");
        assertEquals("com.high", HostStore.getHost());
        boolean relocated = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.high".equals(intent.getPackage())) {
                PushCommand sent = new PushCommand();
                sent.parse(intent.getStringExtra(IntentFactory.PAYLOAD));
                // The new host must get a relocate_service command whose value names the old host.
                relocated |= "relocate_service".equals(sent.name) && "com.host".equals(sent.value);
            }
        }
        assertTrue(relocated);
    }

    @Test
    public void noNetworkSuspendsTheWorker() throws Exception {
        registerApp();
        assertTrue(PushWorker.isRunning());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the broadcast and pump let the SDK's receiver
        // see this before the worker is checked.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
        assertFalse(PushWorker.isRunning());
    }
}
