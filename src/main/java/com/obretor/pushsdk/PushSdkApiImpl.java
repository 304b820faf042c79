/*
 * Client-side API that turns an app's calls into push commands sent to the service through
 * IntentFactory. Every public method first requires a non-null context. register, addTags and
 * deleteTags build a PushCommand with the caller's package name and a typed payload. The other
 * calls send a named command, except configure, which broadcasts an intent carrying the raw
 * configuration string.
 */
package com.obretor.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obretor.plugin.IPushSdkApi;
import com.obretor.push.AppRegistration;
import com.obretor.push.IntentFactory;
import com.obretor.push.PushCommand;

import java.util.ArrayList;
import java.util.List;

import unnamed.ShortGroup;

/**
 * API exposed to apps
 */
public class PushSdkApiImpl implements IPushSdkApi {

    /**
     * make sure context is not null
     *
     * @param context context to check
     */
    private static void checkContext(Context context) {
        // A null context throws RuntimeException before any command is built; each path then reads
        // the package name or builds an intent from it.
        if (context == null) {
            throw new RuntimeException("context should not be null");
        }
    }

    public void register(Context context, int appId, String pushSecret, String pushKey) {
        checkContext(context);

        // An appId of 0, or a null or empty secret or key, is rejected with RuntimeException
        // before anything is sent.
        if (appId == 0 || TextUtils.isEmpty(pushSecret) || TextUtils.isEmpty(pushKey)) {
            throw new RuntimeException("invalid args");
        }

        PushCommand command = new PushCommand();
        command.name = "register";

        // The registration carries the calling package and fixed debug and sdkVersion values; the
        // service casts this payload to AppRegistration.
        AppRegistration reg = new AppRegistration();
        reg.appId = appId;
        reg.appKey = pushKey;
        reg.appSecret = pushSecret;
        reg.debug = false;
        reg.packageName = context.getPackageName();
        reg.sdkVersion = 11300;

        command.packageName = reg.packageName;
        command.payload = reg;
        IntentFactory.send(context, command);
    }

    public void resumePush(Context context) {
        checkContext(context);
        IntentFactory.sendCommand(context, "resume_push");
    }

    public void suspendPush(Context context) {
        checkContext(context);
        IntentFactory.sendCommand(context, "suspend_push");
    }

    /**
     * generate tags intent from tag list
     *
     * @param context    context to use
     * @param tags       tags to handle
     * @param actionName action to invoke
     */
    private void sendTagIntent(Context context, List<Short> tags, String actionName) {
        checkContext(context);

        // A null or empty tag list sends nothing. Otherwise the tags go into a new list in the
        // group, and appId is left unset for the service to fill from the sender's registration.
        if (tags != null && !tags.isEmpty()) {
            PushCommand command = new PushCommand();
            command.name = actionName;
            command.packageName = context.getPackageName();

            ShortGroup group = new ShortGroup();
            group.tags = new ArrayList<Short>();
            group.tags.addAll(tags);
            command.payload = group;

            IntentFactory.send(context, command);
        }
    }

    public void addTags(Context context, List<Short> tags) {
        sendTagIntent(context, tags, "add_tag");
    }

    public void deleteTags(Context context, List<Short> tags) {
        sendTagIntent(context, tags, "delete_tag");
    }

    public void listTags(Context context) {
        checkContext(context);
        IntentFactory.sendCommand(context, "list_tag");
    }

    public void isSuspended(Context context) {
        checkContext(context);
        IntentFactory.sendCommand(context, "is_suspended");
    }

    public void configure(Context context, String configure) {
        checkContext(context);

        // configure does not use PushCommand: the string goes into a "configure" extra of a
        // CONFIGURE intent that is sent as a broadcast.
        Intent intent = IntentFactory.buildIntent(context, "com.obretor.action.CONFIGURE");
        intent.putExtra("configure", configure);
        context.sendBroadcast(intent);
    }
}
