/*
 * Handles broadcasts for a push client that several apps share, where one installed package acts
 * as host and runs the service. onReceive dispatches on the intent action. The main broadcast
 * action carries a serialized PushCommand whose name picks a branch: registration and tag commands
 * are forwarded to the host, per-app commands are answered locally through ResultBroadcaster, sync
 * commands update stored host data, and push and click commands build and handle notifications.
 * Alarm, boot, connectivity and package-removal broadcasts become service actions through
 * IntentFactory, and every branch reads the shared host stored in HostStore.
 */
package com.obretor.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.plugin.IPushReceiver;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.Logger;
import unnamed.NetworkType;
import unnamed.NetworkUtils;
import unnamed.ComponentHelper;
import unnamed.HexUtils;
import unnamed.NotificationPayload;
import unnamed.PacketBody;
import unnamed.PushMessageBody;
import unnamed.ResultBroadcaster;
import unnamed.ResultMessage;

/**
 * Stateless receiver plugin; all lasting state lives in HostStore and AppRegistry, so each
 * onReceive call starts fresh.
 */
public class PushReceiverImpl implements IPushReceiver {
    private static final String TAG = "obretor_receiver";

    /**
     * Dispatches one broadcast by its action string; a null action does nothing, and unmatched
     * actions are only logged.
     */
    public void onReceive(Context appContext, Intent intent) {
        // Runs before any branch because later steps call AppRegistry.getContext, find, suspend
        // and isSuspended.
        AppRegistry.init(appContext);

        String action = intent.getAction();
        Logger.log(TAG, "Receiver received action: " + action);

        if (action != null) {
            if (action.equals("com.obretor.action.BROADCAST")) {
                String payload = intent.getStringExtra("com.obretor.PAYLOAD");
                // Without the payload extra there is no command to parse, so the broadcast is
                // dropped.
                if (payload == null)
                    return;

                boolean validPush = false;

                PushCommand pushCommand = new PushCommand();
                // Fills name, packageName, value and payload from the string; a command with an
                // empty name ends handling below.
                pushCommand.parse(payload);
                String command = pushCommand.name;

                if (TextUtils.isEmpty(command))
                    return;

                Logger.log(TAG, "Receiver received intent: " + pushCommand.serialize() + " Current package: " + appContext.getPackageName());

                // Only register, add_tag and delete_tag take this first branch, which needs the
                // network and a host.
                if (command.equals("register")
                        || command.equals("add_tag")
                        || command.equals("delete_tag")){
                    validPush = true;
                }

                if (validPush) {
                    // With no connection nothing is forwarded; the caller instead gets a result
                    // for its package with code 1 and a text reason.
                    if (NetworkUtils.getNetworkType(appContext) == NetworkType.NOT_CONNECTED) {
                        ResultMessage result = new ResultMessage();
                        result.command = pushCommand.name;
                        result.packageName = pushCommand.packageName;
                        result.code = 1;
                        result.message = "Network not available";
                        ResultBroadcaster.sendResult(appContext, result);
                    } else if (pushCommand.name.equals("register")) {
                        boolean needStart = false;
                        String target = HostStore.getHost();
                        // A stored host whose package is no longer installed is cleared, so the
                        // next check falls back to this app.
                        if (target != null) {
                            if (!ComponentHelper.isPackageInstalled(appContext, target)) {
                                HostStore.setHost(null);
                            }
                        }
                        // With no host, this app targets itself and sets needStart, which makes
                        // the forwarded value "start".
                        if (HostStore.getHost() == null) {
                            target = appContext.getPackageName();
                            needStart = true;
                        } else
                            target = HostStore.getHost();

                        pushCommand.value = needStart ? "start" : null;
                        // For register the payload is cast to AppRegistration; any other payload
                        // type throws ClassCastException here.
                        AppRegistration reg = (AppRegistration) pushCommand.payload;

                        // Only when the registering package is this app does it call revive on the
                        // stored host and record its own registration in HostStore.
                        if (appContext.getPackageName().equals(reg.packageName)) {
                            ComponentHelper.revive(appContext, HostStore.getHost());
                            HostStore.addHost(reg);
                        }
                        // Forwarded only when this app must start the service or is the host, so
                        // other apps hearing the same broadcast stay silent.
                        if (needStart || isCurrentHost(appContext.getPackageName()))
                            IntentFactory.sendCommandTo(appContext, pushCommand, target);
                    } else {
                        // Tag commands need a host; with none stored the RuntimeException leaves
                        // onReceive.
                        if (HostStore.getHost() == null) {
                            throw new RuntimeException("Service package error, make sure calling other api afeter register successfully!");
                        }

                        // Only the host's receiver forwards, so one broadcast heard by many apps
                        // yields one command to the service.
                        if (appContext.getPackageName().equals(HostStore.getHost()))
                            IntentFactory.sendCommand(appContext, pushCommand);
                    }
                } else {
                    // True only for list_tag, is_suspended, suspend_push or resume_push addressed
                    // to this package; commands from other packages fall through to the later
                    // branches.
                    boolean selfPush = !TextUtils.isEmpty(pushCommand.packageName)
                            && pushCommand.packageName.equals(appContext.getPackageName())
                            && (command.equals("list_tag")
                            || command.equals("is_suspended")
                            || command.equals("suspend_push")
                            || command.equals("resume_push"));
                    if (selfPush) {
                        if (appContext.getPackageName().equals(pushCommand.packageName)) {
                            AppRegistration reg = AppRegistry.find(pushCommand.packageName);
                            // A package with no registration gets an unregister error instead of
                            // any result.
                            if (reg == null) {
                                ResultBroadcaster.sendUnregisterError(appContext,
                                        pushCommand.packageName,
                                        pushCommand.name);
                            } else if (pushCommand.name.equals("suspend_push")) {
                                AppRegistry.suspend(pushCommand.packageName);
                                ResultMessage result = new ResultMessage();
                                result.command = "suspend_push";
                                result.packageName = pushCommand.packageName;
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (pushCommand.name.equals("resume_push")) {
                                String packageName = pushCommand.packageName;
                                // Resume writes is_suspend = 0 into the package's HostStore
                                // record, where suspend goes through AppRegistry.suspend.
                                ContentValues values = new ContentValues();
                                values.put("is_suspend", 0);
                                HostStore.update(packageName, values);
                                ResultMessage result = new ResultMessage();
                                result.command = "resume_push";
                                result.packageName = pushCommand.packageName;
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (pushCommand.name.equals("is_suspended")) {
                                ResultMessage result = new ResultMessage();
                                result.command = "is_suspended";
                                result.packageName = pushCommand.packageName;
                                // The answer travels as the text "true" or "false" in result.
                                result.result = AppRegistry.isSuspended(pushCommand.packageName) ? "true" : "false";
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (pushCommand.name.equals("list_tag")) {
                                ResultMessage result = new ResultMessage();
                                result.command = "list_tag";
                                result.packageName = pushCommand.packageName;
                                // The tags come from the stored registration; with no registration
                                // or no tags getRegisteredTags returns null and that null is
                                // passed to encodeShortSet.
                                result.result = ComponentHelper.encodeShortSet(
                                        getRegisteredTags(
                                                pushCommand.packageName));
                                ResultBroadcaster.sendResult(appContext, result);
                            }
                        }
                    } else {
                        // Sync commands are handled by every app except the one that sent them,
                        // which returns straight away.
                        validPush = command.equals("sync_service_data")
                                || command.equals("sync_requests");
                        if (validPush) {
                            if (appContext.getPackageName().equals(pushCommand.packageName)) return;

                            if (pushCommand.name.equals("sync_service_data")) {
                                if (pushCommand.value != null) {
                                    String source = pushCommand.value;
                                    String packageName = AppRegistry.getContext().getPackageName();
                                    // The suspended state is read before removeHost so it can be
                                    // put back afterwards.
                                    boolean backup = AppRegistry.isSuspended(packageName);

                                    HostStore.removeHost(source);

                                    // Re-apply the suspended state after syncing
                                    if (backup) {
                                        AppRegistry.suspend(packageName);
                                    }
                                }
                            } else if (pushCommand.name.equals("sync_requests")) {
                                if (pushCommand.value != null) {
                                    // The value string is passed unchanged to SyncRequestHandler.
                                    SyncRequestHandler.handle(pushCommand.value);
                                }
                            }
                        } else {
                            validPush = command.equals("push");
                            if (validPush) {
                                // A suspended app logs the message and shows no notification.
                                if (AppRegistry.isSuspended(appContext.getPackageName())) {
                                    Logger.log(TAG, "App push is suspended, do not show it. " + pushCommand.payload.describe());
                                } else {
                                    PushMessageBody message = (PushMessageBody) pushCommand.payload;
                                    Logger.log("obretor", "show notification: " + message.describe());

                                    NotificationPayload notificationPayload = new NotificationPayload();
                                    notificationPayload.parse(message.payload);

                                    String ticker = notificationPayload.ticker;

                                    // A payload without a ticker produces no notification; the
                                    // ticker also serves as the content text.
                                    if (ticker != null) {
                                        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
                                        builder.setSmallIcon(applicationInfo.icon);
                                        builder.setTicker(ticker);
                                        builder.setWhen(System.currentTimeMillis());

                                        // An empty title falls back to the app's label from the
                                        // package manager.
                                        String title = TextUtils.isEmpty(notificationPayload.title) ? appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString() : notificationPayload.title;
                                        builder.setContentTitle(title);
                                        builder.setContentText(ticker);
                                        builder.setAutoCancel(true);

                                        // Starts from 0 so only the effects the payload asks for
                                        // are set; sound true and vibrate false gives
                                        // DEFAULT_SOUND alone.
                                        int defaults = 0;
                                        if (notificationPayload.sound)
                                            defaults |= Notification.DEFAULT_SOUND;
                                        if (notificationPayload.vibrate)
                                            defaults |= Notification.DEFAULT_VIBRATE;
                                        builder.setDefaults(defaults);
                                        builder.setOngoing(notificationPayload.ongoing);

                                        // Tapping the notification sends an intercept_push command
                                        // carrying the same message back to this app's receiver;
                                        // setPackage limits delivery to this package.
                                        Intent innerIntent = new Intent("com.obretor.action.BROADCAST");
                                        PushCommand clickCommand = new PushCommand();
                                        clickCommand.name = "intercept_push";
                                        clickCommand.payload = message;
                                        clickCommand.packageName = appContext.getPackageName();

                                        innerIntent.setPackage(appContext.getPackageName());
                                        innerIntent.putExtra("com.obretor.PAYLOAD", ComponentHelper.encrypt(clickCommand.serialize()));

                                        // The id cast to int serves as both request code and
                                        // notification id; FLAG_CANCEL_CURRENT replaces an earlier
                                        // PendingIntent with the same id so a tap carries the
                                        // latest message.
                                        builder.setContentIntent(PendingIntent.getBroadcast(appContext, (int) message.id, innerIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                                        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);


                                        // With a group set, it becomes the notification tag, so
                                        // equal ids under different groups stay separate
                                        // notifications.
                                        if (notificationPayload.group == null) {
                                            notificationManager.notify((int) message.id, builder.build());
                                        } else {
                                            notificationManager.notify(notificationPayload.group, (int) message.id, builder.build());
                                        }
                                    }
                                }
                            } else {
                                validPush = command.equals("relocate_service");
                                if (validPush) {
                                    // No value means the host package was only replaced, so the
                                    // service is just started; a value means it was uninstalled,
                                    // and this app sends an unregister command for itself to its
                                    // own package.
                                    if (pushCommand.value == null) {
                                        IntentFactory.sendAction(appContext, "start");
                                    } else {
                                        pushCommand.name = "unregister";
                                        pushCommand.packageName = appContext.getPackageName();
                                        pushCommand.payload = null;
                                        IntentFactory.sendCommandTo(appContext, pushCommand, appContext.getPackageName());
                                    }
                                } else {
                                    // Clicks count only when addressed to this package; a null
                                    // packageName would throw here.
                                    validPush = command.equals("intercept_push")
                                            && pushCommand.packageName.equals(appContext.getPackageName());

                                    if (validPush) {
                                        PushMessageBody message = (PushMessageBody) pushCommand.payload;
                                        if (message != null) {
                                            NotificationPayload notificationPayload = new NotificationPayload();
                                            notificationPayload.parse(message.payload);

                                            String ticker = notificationPayload.ticker;

                                            Intent clickIntent = null;
                                            if (ticker != null) {
                                                // Click targets are tried in order, launcher
                                                // activity first, then URL, then intent URI, and the
                                                // first present wins.
                                                if (notificationPayload.launcherFlag) {
                                                    clickIntent = new Intent();
                                                    // Uses the first launcher activity resolved in this
                                                    // package.
                                                    clickIntent.setClassName(appContext.getPackageName(), getLauncherActivityName(appContext));
                                                    clickIntent.setAction("android.intent.action.MAIN");
                                                    clickIntent.addCategory("android.intent.category.LAUNCHER");
                                                } else if (notificationPayload.url != null) {
                                                    clickIntent = new Intent("android.intent.action.VIEW");
                                                    if (notificationPayload.url != null) {
                                                        clickIntent.setData(Uri.parse(notificationPayload.url));
                                                    } else {
                                                        clickIntent = null;
                                                    }
                                                } else if (!TextUtils.isEmpty(notificationPayload.intentUri)) {
                                                    try {
                                                        // The selector is cleared and all four URI grant
                                                        // flags are masked off, so the intent from the
                                                        // payload is started without a selector or any URI
                                                        // permission grant.
                                                        clickIntent = Intent.parseUri(notificationPayload.intentUri, 0);
                                                        clickIntent.setSelector(null);
                                                        clickIntent.setFlags(clickIntent.getFlags()
                                                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                                    } catch (URISyntaxException e) {
                                                        // A malformed URI leaves clickIntent null, so no
                                                        // activity is started.
                                                        e.printStackTrace();
                                                    }
                                                }

                                                if (clickIntent != null) {
                                                    try {
                                                        // NEW_TASK is required to start an activity from a
                                                        // non-activity context; any failure is caught so the
                                                        // click is still reported below.
                                                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        appContext.startActivity(clickIntent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        // Tell the app about the click, then report it to the service
                                        String packageName = pushCommand.packageName;
                                        String baseInfo = message.payload;
                                        // The app receives the click as a broadcast limited to its
                                        // package, with the notification parsed and serialized
                                        // again as the extra.
                                        Intent innerIntent = new Intent("com.obretor.action.notification.CLICK");

                                        if (packageName == null) {
                                            throw new RuntimeException("no target to send");
                                        }
                                        NotificationPayload notification = new NotificationPayload();
                                        notification.parse(baseInfo);
                                        innerIntent.setPackage(packageName);
                                        innerIntent.putExtra("com.obretor.MESSAGE", notification.serialize());

                                        appContext.sendBroadcast(innerIntent);

                                        // The same command, renamed click and stamped with this
                                        // package, then goes to the service, still carrying the
                                        // message payload.
                                        pushCommand.name = "click";
                                        pushCommand.packageName = appContext.getPackageName();
                                        IntentFactory.sendCommand(appContext, pushCommand);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (action.equals("com.obretor.action.STAT_ALARM")) {
                // Statistics alarms use sendAction, while wake-up and retry alarms go through
                // scheduleAction.
                IntentFactory.sendAction(appContext, "log_statistics");
            } else if (action.equals("com.obretor.action.WAKEUP_ALARM")) {
                IntentFactory.scheduleAction(appContext, "wake_up_alarm");
            } else if (action.equals("com.obretor.action.RETRY_CONNECT_ALARM")) {
                IntentFactory.scheduleAction(appContext, "retry_connect");
            } else if (action.equals("com.obretor.action.KILL_ALARM")) {
                // Ends this app's process at once.
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (action.equals("com.obretor.action.CONFIGURE")) {
                ConfigPayload config = new ConfigPayload();
                String configure = intent.getStringExtra("configure");
                Logger.log(TAG, "config is: " + configure);
                if (configure != null) {
                    config.parse(configure);

                    if (!TextUtils.isEmpty(config.action)) {
                        // Action and extra arrive Base64 encoded; extra is decoded only when
                        // action is present.
                        config.action = HexUtils.bytesToString(Base64.decode(config.action, Base64.DEFAULT));
                        if (!TextUtils.isEmpty(config.extra)) {
                            config.extra = HexUtils.bytesToString(Base64.decode(config.extra, Base64.DEFAULT));
                        }
                    }

                    // Only send_stat is acted on, and only by the host.
                    if ("send_stat".equals(config.action)) {
                        if (isCurrentHost(appContext.getPackageName())) {
                            IntentFactory.sendAction(appContext, "log_statistics");
                        }
                    }
                }
            } else if (action.equals("com.obretor.action.PICKUP")) {
                // Pickup starts the service only from the host, while boot completion starts it
                // from every app that receives it.
                if (isCurrentHost(appContext.getPackageName())) {
                    IntentFactory.sendAction(appContext, "start");
                }
            } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                IntentFactory.sendAction(appContext, "start");
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (isCurrentHost(appContext.getPackageName())) {
                    // The host pauses its worker when the connection drops and resumes it on any
                    // other network state.
                    if (NetworkUtils.getNetworkType(appContext) == NetworkType.NOT_CONNECTED) {
                        IntentFactory.scheduleAction(appContext, "suspend_worker");
                    } else {
                        IntentFactory.scheduleAction(appContext, "resume_worker");
                    }
                }
            } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                // EXTRA_REPLACING is true when the removal is part of an update of the same
                // package.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                String deleted = intent.getData().getSchemeSpecificPart();
                // If the removed package was the host, the best other installed registered package
                // becomes host and gets relocate_service; value carries the removed name only on a
                // real uninstall, so an update just restarts the service.
                if (isCurrentHost(deleted)) {
                    String newHost = findNewHost(deleted);
                    if (newHost != null) {
                        HostStore.setHost(newHost);
                        PushCommand pushCommand = new PushCommand();
                        pushCommand.name = "relocate_service";
                        if(!replacing) {
                            pushCommand.value = deleted;
                        }
                        pushCommand.packageName = appContext.getPackageName();
                        IntentFactory.deliverCommandTo(appContext,
                                pushCommand,
                                newHost);
                    }
                }
                // On a real uninstall the host asks the service to unregister the removed package
                // if it had a registration.
                if (!replacing) {
                    if (isCurrentHost(appContext.getPackageName())) {
                        AppRegistration registration = AppRegistry.find(deleted);
                        if (registration != null) {
                            PushCommand pushCommand = new PushCommand();
                            pushCommand.name = "unregister";
                            pushCommand.packageName = appContext.getPackageName();
                            pushCommand.value = deleted;
                            IntentFactory.sendCommand(appContext, pushCommand);
                        }
                    }
                }
            } else {
                Logger.log(TAG, "Received unknown action:" + action);
            }
        }
    }

    /**
     * True only when a host is stored and equals the given name; with no host every name gives
     * false.
     */
    private static boolean isCurrentHost(String packageName){
        return HostStore.getHost() == null ? false : HostStore.getHost().equals(packageName);
    }

    /**
     * Sorts the stored hosts with HostOrderComparator, then keeps the installed package whose
     * priority is strictly the largest and above 0, skipping excludedPackage. Uninstalled entries
     * are removed from AppRegistry along the way, and entries that fail the cast are logged and
     * skipped. For priorities 2 and 3 on installed apps and 5 on an uninstalled one, the 5 entry
     * is removed and the 3 one wins. Ties keep the first in sorted order, and the result is null
     * when hosts is null or nothing qualifies.
     */
    private String findNewHost(String excludedPackage){
        String result = null;
        List<PacketBody> hosts = HostStore.getHosts();
        if(hosts != null){
            Collections.sort(hosts, new HostOrderComparator(this));
            int order = 0;
            AppRegistration item = null;
            for(PacketBody host : hosts){
                try {
                    item = (AppRegistration) host;
                    if(!item.packageName.equals(excludedPackage)) {
                        if(ComponentHelper.isPackageInstalled(AppRegistry.getContext(), item.packageName)) {
                            if (item.priority > order) {
                                order = item.priority;
                                result = item.packageName;
                            }
                        }else{
                            AppRegistry.remove(item.packageName);
                        }
                    }
                }catch (Exception e){
                    Logger.log(TAG, e.toString());
                }
            }
            Logger.log(TAG, "found host: " + result);
        }
        return result;
    }

    /**
     * Returns a new HashSet copy of the stored tags, or null when the package has no registration
     * or no tag collection.
     */
    private Set<String> getRegisteredTags(String packageName){
        Set<String> result = new HashSet<>();
        AppRegistration appRegistration = AppRegistry.find(packageName);
        if(appRegistration == null || appRegistration.tags == null){
            return null;
        }

        result.addAll(appRegistration.tags);
        return result;
    }

    /**
     * Asks the package manager for MAIN and LAUNCHER activities in this package and returns the
     * first one with activityInfo, or null when there is none.
     */
    private static String getLauncherActivityName(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null)
                return info.activityInfo.name;
        }

        return null;
    }
}
