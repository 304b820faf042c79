/*
 * Runs the host side of a push long-connection service and dispatches the commands that client
 * apps send it through service intents. onCreate must run after init. It takes a singleton lock,
 * revives the registered apps, loads the push store, and launches the watchdog and the scheduler.
 * An instance that fails to get the lock is stopped through ServiceLauncher.stopDuplicate and
 * again by stopSelf in onStartCommand. For the lock holder, onStartCommand does a one-time setup
 * once the network and the app list allow it: the push worker, the statistics thread, the alarms
 * and the listeners. It then routes INVOKE intents to handleWorkerCommand and CONTROL intents to
 * the inline control switch. onDestroy tears down only what the lock holder set up.
 */
package com.obretor.push;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.obretor.plugin.IPushService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ComponentHelper;
import unnamed.LogEntry;
import unnamed.Logger;
import unnamed.LongConnection;
import unnamed.NetworkType;
import unnamed.NetworkUtils;
import unnamed.PushAckBody;
import unnamed.PushWorker;
import unnamed.ResultBroadcaster;
import unnamed.ResultMessage;
import unnamed.Scheduler;
import unnamed.ServiceLauncher;
import unnamed.ShortGroup;
import unnamed.SingletonLock;
import unnamed.StatStore;
import unnamed.StatThread;

/**
 * Core implement of a push long connection service
 */
public class PushServiceImpl implements IPushService {

    /**
     * Host Android service set by init; onCreate already uses it, so init must be called first.
     */
    private Service service;
    /**
     * Fetched in onCreate only when the lock is won; startWorker and handleWorkerCommand are
     * reached only while singletonLock is set, so they see it assigned.
     */
    private PushStore pushStore;
    /**
     * Statistics thread, non-null only between startWorkerThread and stopWorkerThread.
     */
    private StatThread worker;
    /**
     * makes sure only one service instance is running
     */
    private SingletonLock singletonLock;

    /**
     * Connection handed to the worker by the latest successful startWorker; onStartCommand reads
     * it only to log link status, so it can still be null there.
     */
    private LongConnection connection;
    /**
     * True once startWorker succeeded and the alarms and receivers were set up; it gates that
     * one-time setup and the receiver unregistration in onDestroy.
     */
    private boolean started = false;

    /**
     * listener for app registration and unregistration
     */
    PushListener listener = new ServiceListener(this);

    /**
     * listener for receiving SCREEN_ON/SCREEN_OFF events
     */
    BroadcastReceiver screenReceiver = new ScreenReceiver(this);

    /**
     * run a location task on its own background thread
     */
    static void startLocationTask(PushServiceImpl impl, String location) {
        // A null or empty location starts no thread.
        if (!TextUtils.isEmpty(location)) {
            // Each call creates its own HandlerThread and posts one LocationTask to its looper, so
            // the task runs off the calling thread.
            HandlerThread thread = new HandlerThread("push_location");
            thread.start();
            new Handler(thread.getLooper()).post(new LocationTask(impl, location));
        }
    }

    public void init(Service service) {
        this.service = service;
    }

    public void onCreate() {
        Logger.log("obretor_push_service", "service onCreate called!");

        // Components are enabled before the lock check, so a duplicate instance also enables them;
        // onStartCommand repeats this call on every start.
        ComponentHelper.enableComponents(this.service);

        this.singletonLock = new SingletonLock();
        // Only the instance that wins the lock does the setup; the losing branch nulls the field,
        // which is how onStartCommand and onDestroy tell the two cases apart.
        if (this.singletonLock.acquire()) {
            // The registry is initialised before registrations are read and before any listener is
            // attached to it.
            AppRegistry.init(this.service);

            //revive processes of registered apps
            List<AppRegistration> registrations = HostStore.allApps();
            if (registrations != null) {
                for (AppRegistration reg : registrations) {
                    try {
                        // An app that is no longer installed is removed from the registry instead
                        // of being revived.
                        if (!ComponentHelper.isPackageInstalled(this.service, reg.packageName)) {
                            AppRegistry.remove(reg.packageName);
                            continue;
                        }
                        if (reg.packageName == null) {
                            continue;
                        }
                        // The host's own package gets its mediate service started, and every other
                        // registered package is revived.
                        if (reg.packageName.equals(this.service.getPackageName())) {
                            ComponentHelper.startMediateService(this.service, reg.packageName);
                        } else {
                            ComponentHelper.revive(this.service, reg.packageName);
                        }
                    } catch (Exception e) {
                        // A failure for one app is logged, and the loop moves on to the next
                        // registration.
                        Logger.log("obretor_push_service", e.toString());
                    }
                }
            }

            // The worker's shared instance is cleared before the push store is fetched and before
            // any startWorker call.
            PushWorker.clearInstance();
            this.pushStore = PushStore.get();

            //start client watchdog
            String counterPart = this.service.getPackageName() + "/" + this.service.getClass().getName();
            // The counterpart is "package/class" of this service, e.g. package com.x with class
            // com.x.Svc gives "com.x/com.x.Svc"; it is sent a CONTROL action as the watchdog.
            ServiceLauncher.launchCommand(this.service, counterPart, "com.obretor.action.CONTROL");

            //start schedule
            Scheduler.instance().start();
        } else {
            this.singletonLock = null;
            Logger.log("obretor_push_service", "singleton lock occupied by other instance");

            // The duplicate is stopped here; because its singletonLock stays null, any later start
            // command also stops it.
            ServiceLauncher.stopDuplicate(this.service);
        }
    }

    /**
     * start worker thread
     *
     * @return whether started or not
     */
    private boolean startWorker() {
        // Returns true only when a network is present and at least one app is registered; a null
        // or empty app list counts as no apps and leaves the worker unstarted.
        boolean ret = false;
        Logger.log("obretor_push_service", "start push worker invoked");
        if (NetworkUtils.getNetworkType(service) == NetworkType.NOT_CONNECTED) {
            Logger.log("obretor_push_service", "network disconnected, won't start push worker");
        } else {
            List<AppRegistration> registrations = HostStore.allApps();
            if (registrations == null || registrations.size() == 0) {
                Logger.log("obretor_push_service", "app list empty, won't start push worker");
            } else {
                // Each successful call replaces connection with a new LongConnection to the fixed
                // host, so the status logged in onStartCommand follows the latest one.
                connection = new LongConnection("push.service.example");
                PushWorker.startWork(connection, this.pushStore);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * start background thread
     */
    final void startWorkerThread() {
        // Any running statistics thread is halted first, so this object holds at most one
        // StatThread.
        stopWorkerThread();

        //start statistics thread
        worker = new StatThread(this.service);
        worker.start();
    }

    /**
     * stop background thread
     */
    final void stopWorkerThread() {
        // Does nothing when no thread is held; nulling the field lets startWorkerThread and
        // onDestroy call this again without halting a thread twice.
        if (worker != null) {
            worker.halt();
            worker = null;
        }
    }

    public void onDestroy() {
        // Teardown runs only in the lock holder; a duplicate instance only logs the destroy call.
        if (this.singletonLock != null) {
            this.singletonLock.release();
            this.singletonLock = null;
            Logger.log("obretor_push_service", "singleton lock released");

            //stop worker
            PushWorker.stopWork();

            //stop worker thread
            stopWorkerThread();

            //stop listening to registration changes
            AppRegistry.setListener(null);

            //unregister screen receiver
            if (started) {
                // The receiver is unregistered only when started shows it was registered; any
                // exception from the unregister call is swallowed.
                try {
                    this.service.unregisterReceiver(screenReceiver);
                } catch (Exception e) {
                }
            }
            // Clearing started lets the one-time setup in onStartCommand run again.
            started = false;
            Logger.log("obretor_push_service", "stop push service");
        }
        Logger.log("obretor_push_service", "service onDestroy called.");
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    public int onStartCommand(Intent intent, int flags, int startId) {
        ComponentHelper.enableComponents(this.service);

        // The lock holder returns START_STICKY; a duplicate returns START_NOT_STICKY after calling
        // stopSelf.
        int ret = Service.START_STICKY;

        if (singletonLock == null) {
            Logger.log("obretor_push_service", "stop self as there is another service running");

            service.stopSelf();

            ret = Service.START_NOT_STICKY;
        } else {
            //check long link status here
            if (intent != null && "com.obretor.action.CONTROL".equals(intent.getAction())) {
                // For CONTROL intents, the network and long-link state are logged first; the
                // command itself is handled further below.
                Logger.log("obretor_statistics", "obretor_statistics-onStartCommand");

                //check network status
                NetworkType networkType = NetworkUtils.getNetworkType(this.service);
                Logger.log("obretor_statistics", "obretor_statistics-network status=" + (networkType != NetworkType.NOT_CONNECTED ? "connected" : "disconnect"));

                //check long link status
                boolean isLongLinkConnected = connection != null && connection.isConnected();
                Logger.log("obretor_statistics", "obretor_statistics-long link status=" + (isLongLinkConnected ? "connected" : "disconnect"));
            }

            // start worker and register alarms
            if (!started) {
                // The setup runs only when startWorker succeeds; on failure started stays false,
                // and the next start command tries again.
                started = startWorker();

                if (started) {
                    //start async worker thread
                    startWorkerThread();

                    // schedule wake up alarm
                    ComponentHelper.scheduleAlarm(300000L, 300000L, "com.obretor.action.WAKEUP_ALARM");

                    // schedule stat alarm
                    long delay = ComponentHelper.nextRunTime(7) - System.currentTimeMillis();
                    // The stat alarm first fires after the delay from now until
                    // ComponentHelper.nextRunTime(7), then repeats every
                    // AlarmManager.INTERVAL_DAY.
                    ComponentHelper.scheduleAlarm(delay, AlarmManager.INTERVAL_DAY, "com.obretor.action.STAT_ALARM");

                    // listen to screen on/off broadcasts
                    this.service.registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                    // The same receiver object is registered once per screen action, so it gets
                    // both the on and off events.
                    this.service.registerReceiver(this.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

                    // listen to registration changed event
                    AppRegistry.setListener(listener);
                }
            }

            // check worker status
            if (!PushWorker.isRunning()) {
                // Apart from the one-time setup, a stopped worker is restarted on every start
                // command while a network exists; startWorker checks the app list itself.
                NetworkType type = NetworkUtils.getNetworkType(this.service);
                if (type != NetworkType.NOT_CONNECTED) {
                    startWorker();
                }
            }

            //handle intent
            if (intent != null) {
                Logger.log("obretor_push_service", "handle service intent: " + intent.getAction());
                String action = intent.getAction();
                if (action != null) {
                    // INVOKE intents carry client commands. CONTROL intents carry service commands
                    // parsed from the same payload extra.
                    if (action.equals("com.obretor.action.INVOKE")) {
                        handleWorkerCommand(intent);
                    } else if (action.equals("com.obretor.action.CONTROL")) {
                        String payload = intent.getStringExtra("com.obretor.PAYLOAD");
                        // A CONTROL intent without a payload only causes the status logging above.
                        if (payload != null) {
                            PushCommand command = new PushCommand();
                            command.parse(payload);
                            if (TextUtils.isEmpty(command.name)) {
                                Logger.log("obretor_push_service", "invalid command in handleControlCommand, command is null");
                            } else {
                                Logger.log("obretor_push_service", "handle control command:" + command.describe());
                                // suspend_worker stops the worker only while there is no network;
                                // with a connection present it has no effect.
                                if (command.name.equals("suspend_worker")) {
                                    NetworkType type = NetworkUtils.getNetworkType(this.service);
                                    if (type == NetworkType.NOT_CONNECTED) {
                                        PushWorker.stopWork();
                                    }
                                } else if (command.name.equals("resume_worker")) {
                                    // resume_worker starts a worker only if none is running,
                                    // through the same checks as startWorker.
                                    if (!PushWorker.isRunning()) {
                                        startWorker();
                                    }
                                } else if (command.name.equals("wake_up_alarm")) {
                                    // wake_up_alarm wakes the connection through the host service;
                                    // retry_connect only notifies the worker.
                                    PushWorker.wakeConnection(this.service);
                                } else if (command.name.equals("retry_connect")) {
                                    PushWorker.notifyWorker();
                                } else if (command.name.equals("restart_watchdog")) {
                                    // restart_watchdog sends the same CONTROL launch to this
                                    // service's counterpart that onCreate sends.
                                    String counterPart = this.service.getPackageName() + "/" + this.service.getClass().getName();
                                    ServiceLauncher.launchCommand(this.service, counterPart, "com.obretor.action.CONTROL");
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * ask apps to sync requests
     */
    public static void syncRequests(Context context) {
        // Builds a sync_requests command whose value is the current SyncRequestHandler snapshot,
        // tagged with this package, and sends it through IntentFactory.
        PushCommand command = new PushCommand();
        command.name = "sync_requests";
        command.value = SyncRequestHandler.snapshot();
        command.packageName = context.getPackageName();

        IntentFactory.send(context, command);
    }

    /**
     * keep alive and sync requests
     */
    private void restartPush() {
        // Called after each change to the push store: the worker is kept alive first, then apps
        // are asked to sync their requests.
        PushWorker.keepAlive();
        syncRequests(this.service);
    }

    /**
     * sync service configuration
     *
     * @param context context to use
     */
    public static void syncServiceData(Context context) {
        PushCommand command = new PushCommand();
        command.name = "sync_service_data";
        command.packageName = context.getPackageName();
        // The value is the host's service data; it is sent after a registration is added to or
        // removed from the host.
        command.value = HostStore.serviceData();
        IntentFactory.send(context, command);
    }

    /**
     * handle commands from other apps
     *
     * @param intent input intent
     */
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    private void handleWorkerCommand(Intent intent) {
        // Set only when at least one statistics entry was stored, so restartPush runs once after
        // the drain instead of once per entry.
        boolean logged = false;

        String payload = intent.getStringExtra("com.obretor.PAYLOAD");
        // An intent without a payload, or one whose parsed command has an empty name, is logged
        // and dropped.
        if (payload == null) {
            Logger.log("obretor_push_service", "invalid command in handleWorkerCommand, no payload");
        } else {
            PushCommand command = new PushCommand();
            command.parse(payload);
            if (TextUtils.isEmpty(command.name)) {
                Logger.log("obretor_push_service", "invalid command in handleWorkerCommand, command is null");
            } else {
                Logger.log("obretor_push_service", "handle command: " + command.describe());
                // Only these names get past the check; any other name is logged and ignored.
                boolean valid =
                        command.name.equals("register")
                        || command.name.equals("add_tag")
                        || command.name.equals("delete_tag")
                        || command.name.equals("unregister")
                        || command.name.equals("click")
                        || command.name.equals("log_statistics")
                        || command.name.equals("start");
                if (!valid) {
                    Logger.log("obretor_push_service", "invalid command in handleWorkerCommand, command=" + command.name);
                } else {
                    if (command.name.equals("register")) {
                        // Commands that carry a payload first check its type; a null payload or
                        // one of another type is ignored without a log.
                        if (command.payload != null && command.payload instanceof AppRegistration) {
                            AppRegistration reg = (AppRegistration) command.payload;

                            // A register whose value is "start" and whose sender is the host's own
                            // package only marks the host as started; nothing is stored.
                            boolean isStart =
                                    "start".equals(command.value)
                                    && command.packageName.equals(this.service.getPackageName());
                            if (isStart) {
                                HostStore.markStarted(this.service.getPackageName());
                            } else {
                                AppRegistration exist = AppRegistry.find(reg.packageName);
                                // An app that is already registered gets its register result sent
                                // again with the host timestamp; a new app is saved to the push
                                // store and restartPush sends the change out.
                                if (exist != null) {
                                    ResultBroadcaster.sendRegister(reg.packageName, HostStore.timestamp());
                                } else {
                                    pushStore.saveRecord(reg.toRecord());
                                    restartPush();
                                }

                                //save registration to host
                                if (HostStore.add(reg)) {
                                    // Reached only when HostStore.add returns true, so service
                                    // data is broadcast only when the host's list changed.
                                    syncServiceData(this.service);
                                }
                            }
                        }
                    } else if (command.name.equals("add_tag")) {
                        if (command.payload != null && command.payload instanceof ShortGroup) {
                            ShortGroup group = (ShortGroup) command.payload;

                            // The group's appId is always taken from the registration of the
                            // sending package, not from the payload.
                            AppRegistration exist = AppRegistry.find(command.packageName);
                            if (exist != null) {
                                group.appId = exist.appId;
                                // When addTags reports no change, the client gets result code 2
                                // with the 16-tag message, and its requested tags are echoed back.
                                boolean changed = pushStore.addTags(group);
                                if (changed) {
                                    restartPush();
                                } else {
                                    AppRegistration reg = HostStore.findById(group.appId);
                                    if (reg != null) {
                                        ResultMessage result = new ResultMessage();
                                        result.command = "add_tag";
                                        result.packageName = reg.packageName;
                                        result.code = 2;
                                        result.message = "It is not allowed to add more than 16 tags";

                                        // Duplicates are removed through the set, e.g. tags [3, 3,
                                        // 7] are encoded as {3, 7}; a null tag list encodes an
                                        // empty set.
                                        Set<Short> set = new HashSet<Short>();
                                        if (group.tags != null) {
                                            set.addAll(group.tags);
                                        }
                                        result.tags = ComponentHelper.encodeShortSet(set);

                                        ResultBroadcaster.sendResult(AppRegistry.getContext(), result);
                                    }
                                }
                            } else {
                                // A sender without a registration gets an unregister error that
                                // names the command it sent.
                                ResultBroadcaster.sendUnregisterError(this.service, command.packageName, command.name);
                            }
                        }
                    } else if (command.name.equals("delete_tag")) {
                        if (command.payload != null && command.payload instanceof ShortGroup) {
                            ShortGroup group = (ShortGroup) command.payload;

                            AppRegistration exist = AppRegistry.find(command.packageName);
                            if (exist != null) {
                                group.appId = exist.appId;
                                // delete_tag follows add_tag, but a result with no change uses
                                // code 3 and the message that none of the tags exist.
                                boolean changed = pushStore.removeTags(group);
                                if (changed) {
                                    restartPush();
                                } else {
                                    AppRegistration reg = HostStore.findById(group.appId);
                                    if (reg != null) {
                                        ResultMessage result = new ResultMessage();
                                        result.command = "delete_tag";
                                        result.packageName = reg.packageName;
                                        result.code = 3;
                                        result.message = "All tags to remove do not exist";

                                        Set<Short> set = new HashSet<Short>();
                                        if (group.tags != null) {
                                            set.addAll(group.tags);
                                        }
                                        result.tags = ComponentHelper.encodeShortSet(set);

                                        ResultBroadcaster.sendResult(AppRegistry.getContext(), result);
                                    }
                                }
                            } else {
                                ResultBroadcaster.sendUnregisterError(this.service, command.packageName, command.name);
                            }
                        }
                    } else if (command.name.equals("unregister")) {
                        // unregister looks the app up by command.value, not by the sender's
                        // package; an unknown app is only logged.
                        AppRegistration reg = AppRegistry.find(command.value);
                        if (reg == null) {
                            Logger.log("obretor_push_service", "try to unregister unexisted app: " + command.describe());
                        } else {
                            // The push store entry is removed by appId, then the registry entry by
                            // package; service data is then broadcast and push restarted.
                            pushStore.removeApp(reg.appId);
                            AppRegistry.remove(command.value);
                            syncServiceData(this.service);
                            restartPush();
                        }
                    } else if (command.name.equals("click")) {
                        if (command.payload != null && command.payload instanceof PushAckBody) {
                            PushAckBody body = (PushAckBody) command.payload;
                            if (body == null) {
                                Logger.log("obretor_push_service", "click invalid message: " + command.describe());
                            } else {
                                // A click acknowledges the message body in the push store and then
                                // restarts push.
                                pushStore.ack(body);
                                restartPush();
                            }
                        }
                    } else if (command.name.equals("log_statistics")) {
                        try {
                            LogEntry log;
                            // Each readNext fills a fresh LogEntry, and the loop ends when it
                            // returns false; each entry is saved and then consumed. An exception
                            // ends the drain and is logged, and entries already saved still count
                            // toward logged.
                            while (StatStore.readNext(AppRegistry.getContext(), log = new LogEntry())) {
                                Logger.log("obretor_push_service", "Add log stat, data is: "+log.describe());

                                pushStore.saveLog(log);
                                StatStore.consume(this.service);
                                logged = true;
                            }
                        } catch (Exception e) {
                            Logger.log("obretor_push_service", e.toString());
                        }

                        if (logged) {
                            restartPush();
                        }
                    }

                }
            }
        }
    }
}
