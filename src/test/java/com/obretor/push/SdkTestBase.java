/*
 * Gives each test a fresh loopback server, whose port goes into a system property, plus helpers
 * that drive the SDK. pump idles the main looper and hands every started service intent to a
 * single PushService controller. await repeats pump with a keep-alive and a sleep until a
 * condition holds. results reads what the SDK broadcast and countReceived reads what the server
 * got. Static SDK state outlives a test, so setUp drains leftover pending requests and tearDown
 * stops the worker and closes the server.
 */
package com.obretor.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obretor.plugin.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.PushServer;
import unnamed.PushWorker;
import unnamed.ResultMessage;

/**
 * runs the SDK as Android would: broadcasts to the manifest's receiver, started services through the manifest's service
 */
public abstract class SdkTestBase {
    protected Application app;
    protected PushServer server;
    /**
     * Stays null until pump first sees a started service; tests check it to prove a start
     * happened. Later starts reuse it, as Android reuses a running service.
     */
    protected ServiceController<PushService> service;
    /**
     * Counts starts over the whole test, so each startCommand gets a new id, as Android gives.
     */
    private int startId;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port.
        server = new PushServer(0);
        System.setProperty("obretor.push.port", String.valueOf(server.getPort()));
        while (PushStore.get().pollPending() != null) {
            // a previous test's requests
        }
    }

    @After
    public void tearDownSdk() throws Exception {
        if (service != null) {
            service.destroy();
        }
        PushWorker.stopWork();
        server.close();
    }

    /** delivers broadcasts and runs started services until nothing is left */
    protected void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            ResolveInfo info = app.getPackageManager().resolveService(next, 0);
            // An intent that resolves to no service, or to another class, fails the test instead
            // of being skipped.
            if (info == null || !PushService.class.getName().equals(info.serviceInfo.name)) {
                throw new AssertionError("no service in the manifest for " + next);
            }
            if (service == null) {
                service = Robolectric.buildService(PushService.class, next).create();
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** pumps until the condition holds, waking the worker's idle wait as the keep-alive does */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about ten seconds; the pump after the loop gives the
        // condition one last chance.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            pump();
            PushWorker.keepAlive();
            Thread.sleep(50);
        }
        pump();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Scans every broadcast since the test began, in order, so a second result for the same
     * command is at index 1.
     */
    protected List<ResultMessage> results(String command) {
        List<ResultMessage> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.obretor.action.RESULT".equals(intent.getAction())) {
                ResultMessage result = new ResultMessage();
                result.fromJson(intent.getStringExtra("com.obretor.RESULT"));
                if (command.equals(result.command)) {
                    found.add(result);
                }
            }
        }
        return found;
    }

    protected int countReceived(int type) {
        int count = 0;
        for (PushServer.Request request : server.received()) {
            count += request.type == type ? 1 : 0;
        }
        return count;
    }

    /** registers app 7 and waits for its register result */
    protected void registerApp() throws InterruptedException {
        new com.obretor.pushsdk.PushSdkApiImpl().register(app, 7, "secret", "key");
        await(() -> !results("register").isEmpty());
    }
}
