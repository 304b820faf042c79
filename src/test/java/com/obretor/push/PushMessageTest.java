/*
 * Tests a pushed message from start to finish. After app 7 registers, the server pushes a JSON
 * message. The SDK must answer with a type-3 request and show a notification built from the
 * message. Clicking the notification must open the message's URL, broadcast the click action and
 * send one type-7 request for app 7. With push suspended, the message must still arrive but show
 * nothing.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obretor.pushsdk.PushSdkApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends SdkTestBase {
    /**
     * Each field is checked somewhere: ticker becomes tickerText, title the EXTRA_TITLE extra, and
     * url the data of the VIEW intent.
     */
    private static final String MESSAGE = "{\"ticker\":\"Hello\",\"title\":\"News\",\"url\":\"http://example.com/news\"}";

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushIsAckedShownAndItsClickReported() throws Exception {
        registerApp();
        server.push(7, MESSAGE);
        await(() -> shadowOf(notifications()).size() == 1);
        assertNotNull(server.await(3));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Hello", notification.tickerText.toString());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        pump();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/news", view.getDataString());
        boolean clickBroadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            clickBroadcast |= "com.obretor.action.notification.CLICK".equals(intent.getAction());
        }
        assertTrue(clickBroadcast);
        await(() -> countReceived(7) == 1);
        assertEquals(7, server.await(7).body.getInt("appId"));
    }

    @Test
    public void suspendedAppShowsNoNotification() throws Exception {
        registerApp();
        new PushSdkApiImpl().suspendPush(app);
        pump();
        server.push(7, MESSAGE);
        // Waiting for the type-3 request first proves the message reached the SDK, so the zero
        // count below means it was held back, not lost.
        assertNotNull(server.await(3));
        pump();
        assertEquals(0, shadowOf(notifications()).size());
    }
}
