/*
 * Tests the tag, suspend and query commands of PushSdkApiImpl through the RESULT broadcasts that
 * results() reads. Adding and deleting tags send type-8 and type-9 requests and change what
 * list_tag reports. Too many tags, a missing tag, an unregistered app and a lost network each give
 * their own error code.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obretor.pushsdk.PushSdkApiImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsTest extends SdkTestBase {
    private final PushSdkApiImpl api = new PushSdkApiImpl();

    @Test
    public void tagsAreAddedListedAndDeleted() throws Exception {
        registerApp();
        api.addTags(app, Arrays.asList((short) 1, (short) 2));
        await(() -> !results("add_tag").isEmpty());
        assertEquals(0, results("add_tag").get(0).code);
        // The server gets the tags as a JSON array in a type-8 request, while list_tag below
        // returns them comma-joined.
        assertEquals("[1,2]", server.await(8).body.getJSONArray("tags").toString());

        api.listTags(app);
        // The list result is expected after a single pump, with no wait on the server.
        pump();
        assertEquals("1,2", results("list_tag").get(0).result);

        api.deleteTags(app, Arrays.asList((short) 1));
        await(() -> !results("delete_tag").isEmpty());
        assertEquals(7, server.await(9).body.getInt("appId"));
        api.listTags(app);
        pump();
        assertEquals("2", results("list_tag").get(1).result);
    }

    @Test
    public void tooManyOrAbsentTagsGiveTheirErrorCodes() throws Exception {
        registerApp();
        List<Short> tags = new ArrayList<>();
        // 17 tags, 0 through 16, must give code 2.
        for (short i = 0; i < 17; i++) {
            tags.add(i);
        }
        api.addTags(app, tags);
        await(() -> !results("add_tag").isEmpty());
        assertEquals(2, results("add_tag").get(0).code);

        api.deleteTags(app, Arrays.asList((short) 3));
        await(() -> !results("delete_tag").isEmpty());
        assertEquals(3, results("delete_tag").get(0).code);
        // Neither failing call may send a type-8 or type-9 request.
        assertEquals(0, countReceived(8) + countReceived(9));
    }

    @Test
    public void suspendIsSuspendedAndResume() throws Exception {
        registerApp();
        api.suspendPush(app);
        api.isSuspended(app);
        api.resumePush(app);
        api.isSuspended(app);
        // One pump handles all four calls, and results come in call order, so is_suspended reads
        // true, then false.
        pump();
        assertEquals(1, results("suspend_push").size());
        assertEquals(1, results("resume_push").size());
        assertEquals("true", results("is_suspended").get(0).result);
        assertEquals("false", results("is_suspended").get(1).result);
    }

    @Test
    public void unregisteredAppAndNoNetworkGetErrors() {
        AppRegistry.init(app);
        api.listTags(app);
        pump();
        assertEquals(4, results("list_tag").get(0).code);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        api.register(app, 7, "secret", "key");
        pump();
        assertEquals(1, results("register").get(0).code);
        assertEquals(null, HostStore.getHost());
    }
}
