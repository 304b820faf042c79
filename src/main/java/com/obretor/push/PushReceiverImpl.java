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

public class PushReceiverImpl implements IPushReceiver {
    private static final String TAG = "obretor_receiver";

    public void onReceive(Context appContext, Intent intent) {
        AppRegistry.init(appContext);

        String action = intent.getAction();
        Logger.log(TAG, "Receiver received action: " + action);

        if (action != null) {
            if (action.equals("com.obretor.action.BROADCAST")) {
                String payload = intent.getStringExtra("com.obretor.PAYLOAD");
                if (payload == null)
                    return;

                boolean validPush = false;

                PushCommand command_obj = new PushCommand();
                command_obj.parse(payload);
                String command = command_obj.name;

                if (TextUtils.isEmpty(command))
                    return;

                Logger.log(TAG, "Receiver received intent: " + command_obj.serialize() + " Current package: " + appContext.getPackageName());

                if (command.equals("register")
                        || command.equals("add_tag")
                        || command.equals("delete_tag")){
                    validPush = true;
                }

                if (validPush) {
                    if (NetworkUtils.getNetworkType(appContext) == NetworkType.NOT_CONNECTED) {
                        ResultMessage result = new ResultMessage();
                        result.command = command_obj.name;
                        result.packageName = command_obj.packageName;
                        result.code = 1;
                        result.message = "Network not available";
                        ResultBroadcaster.sendResult(appContext, result);
                    } else if (command_obj.name.equals("register")) {
                        boolean needStart = false;
                        String target = HostStore.getHost();
                        if (target != null) {
                            if (!ComponentHelper.isPackageInstalled(appContext, target)) {
                                HostStore.setHost(null);
                            }
                        }
                        if (HostStore.getHost() == null) {
                            target = appContext.getPackageName();
                            needStart = true;
                        } else
                            target = HostStore.getHost();

                        command_obj.value = needStart ? "start" : null;
                        AppRegistration reg = (AppRegistration) command_obj.payload;

                        if (appContext.getPackageName().equals(reg.packageName)) {
                            ComponentHelper.revive(appContext, HostStore.getHost());
                            HostStore.addHost(reg);
                        }
                        if (needStart || isCurrentHost(appContext.getPackageName()))
                            IntentFactory.sendCommandTo(appContext, command_obj, target);
                    } else {
                        if (HostStore.getHost() == null) {
                            throw new RuntimeException("Service package error, make sure calling other api afeter register successfully!");
                        }

                        if (appContext.getPackageName().equals(HostStore.getHost()))
                            IntentFactory.sendCommand(appContext, command_obj);
                    }
                } else {
                    boolean selfPush = !TextUtils.isEmpty(command_obj.packageName)
                            && command_obj.packageName.equals(appContext.getPackageName())
                            && (command.equals("list_tag")
                            || command.equals("is_suspended")
                            || command.equals("suspend_push")
                            || command.equals("resume_push"));
                    if (selfPush) {
                        if (appContext.getPackageName().equals(command_obj.packageName)) {
                            AppRegistration reg = AppRegistry.find(command_obj.packageName);
                            if (reg == null) {
                                ResultBroadcaster.sendUnregisterError(appContext,
                                        command_obj.packageName,
                                        command_obj.name);
                            } else if (command_obj.name.equals("suspend_push")) {
                                AppRegistry.suspend(command_obj.packageName);
                                ResultMessage result = new ResultMessage();
                                result.command = "suspend_push";
                                result.packageName = command_obj.packageName;
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (command_obj.name.equals("resume_push")) {
                                String packageName = command_obj.packageName;
                                ContentValues values = new ContentValues();
                                values.put("is_suspend", 0);
                                HostStore.update(packageName, values);
                                ResultMessage result = new ResultMessage();
                                result.command = "resume_push";
                                result.packageName = command_obj.packageName;
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (command_obj.name.equals("is_suspended")) {
                                ResultMessage result = new ResultMessage();
                                result.command = "is_suspended";
                                result.packageName = command_obj.packageName;
                                result.result = AppRegistry.isSuspended(command_obj.packageName) ? "true" : "false";
                                ResultBroadcaster.sendResult(appContext, result);
                            } else if (command_obj.name.equals("list_tag")) {
                                ResultMessage result = new ResultMessage();
                                result.command = "list_tag";
                                result.packageName = command_obj.packageName;
                                result.result = ComponentHelper.encodeShortSet(
                                        getRegisteredTags(
                                                command_obj.packageName));
                                ResultBroadcaster.sendResult(appContext, result);
                            }
                        }
                    } else {
                        validPush = command.equals("sync_service_data")
                                || command.equals("sync_requests");
                        if (validPush) {
                            if (appContext.getPackageName().equals(command_obj.packageName)) return;

                            if (command_obj.name.equals("sync_service_data")) {
                                if (command_obj.value != null) {
                                    String source = command_obj.value;
                                    String packageName = AppRegistry.getContext().getPackageName();
                                    boolean backup = AppRegistry.isSuspended(packageName);

                                    HostStore.removeHost(source);

                                    // Re-apply the suspended state after syncing
                                    if (backup) {
                                        AppRegistry.suspend(packageName);
                                    }
                                }
                            } else if (command_obj.name.equals("sync_requests")) {
                                if (command_obj.value != null) {
                                    SyncRequestHandler.handle(command_obj.value);
                                }
                            }
                        } else {
                            validPush = command.equals("push");
                            if (validPush) {
                                if (AppRegistry.isSuspended(appContext.getPackageName())) {
                                    Logger.log(TAG, "App push is suspended, do not show it. " + command_obj.payload.describe());
                                } else {
                                    PushMessageBody message_obj = (PushMessageBody) command_obj.payload;
                                    Logger.log("obretor", "show notification: " + message_obj.describe());

                                    NotificationPayload notificationPayload = new NotificationPayload();
                                    notificationPayload.parse(message_obj.payload);

                                    String ticker = notificationPayload.ticker;

                                    if (ticker != null) {
                                        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
                                        builder.setSmallIcon(applicationInfo.icon);
                                        builder.setTicker(ticker);
                                        builder.setWhen(System.currentTimeMillis());

                                        String title = TextUtils.isEmpty(notificationPayload.title) ? appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString() : notificationPayload.title;
                                        builder.setContentTitle(title);
                                        builder.setContentText(ticker);
                                        builder.setAutoCancel(true);

                                        int defaults = 0;
                                        if (notificationPayload.sound)
                                            defaults |= Notification.DEFAULT_SOUND;
                                        if (notificationPayload.vibrate)
                                            defaults |= Notification.DEFAULT_VIBRATE;
                                        builder.setDefaults(defaults);
                                        builder.setOngoing(notificationPayload.ongoing);

                                        Intent innerIntent = new Intent("com.obretor.action.BROADCAST");
                                        PushCommand clickCommand = new PushCommand();
                                        clickCommand.name = "intercept_push";
                                        clickCommand.payload = message_obj;
                                        clickCommand.packageName = appContext.getPackageName();

                                        innerIntent.setPackage(appContext.getPackageName());
                                        innerIntent.putExtra("com.obretor.PAYLOAD", ComponentHelper.encrypt(clickCommand.serialize()));

                                        builder.setContentIntent(PendingIntent.getBroadcast(appContext, (int) message_obj.id, innerIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                                        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);


                                        if (notificationPayload.group == null) {
                                            notificationManager.notify((int) message_obj.id, builder.build());
                                        } else {
                                            notificationManager.notify(notificationPayload.group, (int) message_obj.id, builder.build());
                                        }
                                    }
                                }
                            } else {
                                validPush = command.equals("relocate_service");
                                if (validPush) {
                                    if (command_obj.value == null) {
                                        IntentFactory.sendAction(appContext, "start");
                                    } else {
                                        command_obj.name = "unregister";
                                        command_obj.packageName = appContext.getPackageName();
                                        command_obj.payload = null;
                                        IntentFactory.sendCommandTo(appContext, command_obj, appContext.getPackageName());
                                    }
                                } else {
                                    validPush = command.equals("intercept_push")
                                            && command_obj.packageName.equals(appContext.getPackageName());

                                    if (validPush) {
                                        PushMessageBody message_obj = (PushMessageBody) command_obj.payload;
                                        if (message_obj != null) {
                                            NotificationPayload notificationPayload = new NotificationPayload();
                                            notificationPayload.parse(message_obj.payload);

                                            String ticker = notificationPayload.ticker;

                                            Intent c_intent = null;
                                            if (ticker != null) {
                                                if (notificationPayload.launcherFlag) {
                                                    c_intent = new Intent();
                                                    c_intent.setClassName(appContext.getPackageName(), getLauncherActivityName(appContext));
                                                    c_intent.setAction("android.intent.action.MAIN");
                                                    c_intent.addCategory("android.intent.category.LAUNCHER");
                                                } else if (notificationPayload.url == null ? false : true) {
                                                    c_intent = new Intent("android.intent.action.VIEW");
                                                    if (notificationPayload.url != null) {
                                                        c_intent.setData(Uri.parse(notificationPayload.url));
                                                    } else {
                                                        c_intent = null;
                                                    }
                                                } else if (!TextUtils.isEmpty(notificationPayload.intentUri)) {
                                                    try {
                                                        c_intent = Intent.parseUri(notificationPayload.intentUri, 0);
                                                        c_intent.setSelector(null);
                                                        c_intent.setFlags(c_intent.getFlags()
                                                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                                    } catch (URISyntaxException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                if (c_intent != null) {
                                                    try {
                                                        c_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        appContext.startActivity(c_intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        // Tell the app about the click, then report it to the service
                                        String packageName = command_obj.packageName;
                                        String baseInfo = message_obj.payload;
                                        Intent innerIntent = new Intent("com.obretor.action.notification.CLICK");

                                        if (packageName == null) {
                                            throw new RuntimeException("no target to send");
                                        }
                                        NotificationPayload notification = new NotificationPayload();
                                        notification.parse(baseInfo);
                                        innerIntent.setPackage(packageName);
                                        innerIntent.putExtra("com.obretor.MESSAGE", notification.serialize());

                                        appContext.sendBroadcast(innerIntent);

                                        command_obj.name = "click";
                                        command_obj.packageName = appContext.getPackageName();
                                        IntentFactory.sendCommand(appContext, command_obj);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (action.equals("com.obretor.action.STAT_ALARM")) {
                IntentFactory.sendAction(appContext, "log_statistics");
            } else if (action.equals("com.obretor.action.WAKEUP_ALARM")) {
                IntentFactory.scheduleAction(appContext, "wake_up_alarm");
            } else if (action.equals("com.obretor.action.RETRY_CONNECT_ALARM")) {
                IntentFactory.scheduleAction(appContext, "retry_connect");
            } else if (action.equals("com.obretor.action.KILL_ALARM")) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (action.equals("com.obretor.action.CONFIGURE")) {
                ConfigPayload config = new ConfigPayload();
                String configure = intent.getStringExtra("configure");
                Logger.log(TAG, "config is: " + configure);
                if (configure != null) {
                    config.parse(configure);

                    if (!TextUtils.isEmpty(config.action)) {
                        config.action = HexUtils.bytesToString(Base64.decode(config.action, Base64.DEFAULT));
                        if (!TextUtils.isEmpty(config.extra)) {
                            config.extra = HexUtils.bytesToString(Base64.decode(config.extra, Base64.DEFAULT));
                        }
                    }

                    if ("send_stat".equals(config.action)) {
                        if (isCurrentHost(appContext.getPackageName())) {
                            IntentFactory.sendAction(appContext, "log_statistics");
                        }
                    }
                }
            } else if (action.equals("com.obretor.action.PICKUP")) {
                if (isCurrentHost(appContext.getPackageName())) {
                    IntentFactory.sendAction(appContext, "start");
                }
            } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                IntentFactory.sendAction(appContext, "start");
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (isCurrentHost(appContext.getPackageName())) {
                    if (NetworkUtils.getNetworkType(appContext) == NetworkType.NOT_CONNECTED) {
                        IntentFactory.scheduleAction(appContext, "suspend_worker");
                    } else {
                        IntentFactory.scheduleAction(appContext, "resume_worker");
                    }
                }
            } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                String deleted = intent.getData().getSchemeSpecificPart();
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
                if (!replacing) {
                    if (isCurrentHost(appContext.getPackageName())) {
                        AppRegistration registration = AppRegistry.find(deleted);
                        if (registration != null) {
                            PushCommand pushCommnad = new PushCommand();
                            pushCommnad.name = "unregister";
                            pushCommnad.packageName = appContext.getPackageName();
                            pushCommnad.value = deleted;
                            IntentFactory.sendCommand(appContext, pushCommnad);
                        }
                    }
                }
            } else {
                Logger.log(TAG, "Received unknown action:" + action);
            }
        }
    }

    private static boolean isCurrentHost(String packageName){
        return HostStore.getHost() == null ? false : HostStore.getHost().equals(packageName);
    }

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

    private Set<String> getRegisteredTags(String packageName){
        Set<String> result = new HashSet<>();
        AppRegistration appRegistration = AppRegistry.find(packageName);
        if(appRegistration == null || appRegistration.tags == null){
            return null;
        }

        result.addAll(appRegistration.tags);
        return result;
    }

    private static String getLauncherActivityName(Context context) {
        Intent intent = new Intent();
        String cls = null;
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo != null)
                return info.activityInfo.name;
        }

        return cls;
    }
}
