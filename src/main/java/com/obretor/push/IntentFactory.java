package com.obretor.push;

import android.content.Context;
import android.content.Intent;

import unnamed.ComponentHelper;

/**
 * the intents between apps, receivers and the service; a command travels encrypted in extra com.obretor.PAYLOAD
 */
public final class IntentFactory {
    public static final String PAYLOAD = "com.obretor.PAYLOAD";
    private static final String RECEIVER = "com.obretor.plugin.PushReceiver";

    /** a broadcast that every app with the SDK gets */
    public static Intent buildIntent(Context context, String action) {
        return new Intent(action);
    }

    /** a broadcast to this app's own receiver, as alarms send it */
    public static Intent createIntent(Context context, String action) {
        return new Intent(action).setClassName(context.getPackageName(), RECEIVER);
    }

    public static void send(Context context, PushCommand command) {
        deliverCommandTo(context, command, null);
    }

    /** a command answered in this app's own receiver */
    public static void sendCommand(Context context, String name) {
        deliverCommandTo(context, ownCommand(context, name), context.getPackageName());
    }

    /** a command to the host's service */
    public static void sendCommand(Context context, PushCommand command) {
        String host = HostStore.getHost();
        sendCommandTo(context, command, host == null ? context.getPackageName() : host);
    }

    public static void sendCommandTo(Context context, PushCommand command, String packageName) {
        startService(context, "com.obretor.action.INVOKE", command, packageName);
    }

    /** a command to the receiver of one package, or of every app with the SDK when packageName is null */
    public static void deliverCommandTo(Context context, PushCommand command, String packageName) {
        Intent intent = buildIntent(context, "com.obretor.action.BROADCAST");
        intent.setPackage(packageName);
        intent.putExtra(PAYLOAD, ComponentHelper.encrypt(command.serialize()));
        context.sendBroadcast(intent);
    }

    /** a command to this app's own service */
    public static void sendAction(Context context, String name) {
        sendCommandTo(context, ownCommand(context, name), context.getPackageName());
    }

    /** a control command (alarms, network) to this app's own service */
    public static void scheduleAction(Context context, String name) {
        startService(context, "com.obretor.action.CONTROL", ownCommand(context, name), context.getPackageName());
    }

    private static PushCommand ownCommand(Context context, String name) {
        PushCommand command = new PushCommand();
        command.name = name;
        command.packageName = context.getPackageName();
        return command;
    }

    private static void startService(Context context, String action, PushCommand command, String packageName) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.putExtra(PAYLOAD, ComponentHelper.encrypt(command.serialize()));
        context.startService(intent);
    }
}
