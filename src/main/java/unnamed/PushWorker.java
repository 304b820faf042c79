/*
 * Runs the push client's single connection on its own HandlerThread, where every handler message
 * is processed in order. Messages either go to a StateMachine that gets this worker as its
 * WorkerCallback (send, receive, request done) or trigger a reconnect (20000) or a shutdown
 * (20001). Static methods manage one shared instance, a partial wake lock held while packets are
 * handled, and retry timing. Separate send and receive ciphers are reset on every new connection.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import java.util.Random;

import com.obretor.push.AppRegistry;
import com.obretor.push.IntentFactory;
import com.obretor.push.PermissionUtils;

public final class PushWorker extends HandlerThread implements Handler.Callback, WorkerCallback {
    /**
     * Created once, not reference-counted, and acquired with a 60-second timeout, so a missed
     * release still ends within a minute.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private final SessionManager session;

    protected final Connection connection;
    protected Cipher sendCipher;
    protected Cipher receiveCipher;

    protected StateMachine state;
    protected Handler handler;
    protected volatile boolean quitting;

    /**
     * True while the worker is in an idle wait with no expected response. Set on the worker thread
     * and read from other threads by keepAlive, hence volatile.
     */
    private volatile boolean receiveTimedOut;
    private long lastSendTime;

    /**
     * lastReason and retryCount together track how many reconnects in a row had the same cause,
     * which decides whether handleMessage waits before reconnecting.
     */
    private ReconnectReason lastReason;
    private int retryCount;

    static volatile PushWorker instance = null;

    private PushWorker(String name, Connection connection, SessionManager session) {
        super(name);
        this.retryCount = 0;
        this.quitting = false;
        this.connection = connection;
        this.session = session;
        this.sendCipher = Cipher.create();
        this.receiveCipher = Cipher.create();
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Refreshes keep-alive only on a live connection, and holds the wake lock so the thread can
     * run through the next read.
     */
    public static synchronized void wakeConnection(Context context) {
        if(instance != null && instance.connection != null) {
            if(instance.connection.isConnected()) {
                acquireWakeLock(context);
                instance.connection.updateKeepAlive();
            }
        }
    }

    private static synchronized void acquireWakeLock(Context context) {
        if(PermissionUtils.hasPermission(context)) {
            if(wakeLock == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
                wakeLock.setReferenceCounted(false);
            }

            if(wakeLock != null && !wakeLock.isHeld()) {
                Logger.log("obretor_worker", "acquireWakeLock invoked.");
                wakeLock.acquire(60000L);
            }

        }
    }

    private static synchronized void releaseWakeLock() {
        Context context = AppRegistry.getContext();
        if(PermissionUtils.hasPermission(context) && wakeLock != null && wakeLock.isHeld()) {
            Logger.log("obretor_worker", "releaseWakeLock invoked.");
            wakeLock.release();
        }

    }

    /**
     * Any running worker is stopped first. getLooper blocks until the new thread has its looper,
     * so the handler exists before anything is posted. The init task runs before the keep-alive
     * task because the handler processes posts in order.
     */
    public static synchronized void startWork(Connection connection, SessionManager session) {
        stopWork();
        instance = new PushWorker("push_connection", connection, session);
        instance.start();
        instance.handler = new Handler(instance.getLooper(), instance);
        instance.handler.post(new InitConnectionTask());
        instance.handler.post(new KeepAliveTask());
    }

    /**
     * quitting is set first so that messages already queued are ignored. Closing the connection
     * unblocks a pending read, and interrupt ends a retry wait in handleMessage.
     */
    public static synchronized void stopWork() {
        Logger.log("obretor_worker", "stopWork invoked!");
        if(instance != null && instance.isAlive()) {
            instance.quitting = true;
            releaseWakeLock();
            instance.handler.sendEmptyMessage(20001);
            instance.connection.close();
            instance.interrupt();
        }
    }

    /**
     * Not synchronized. It reads instance once for the null check and again for the field access.
     */
    public static void keepAlive() {
        if(instance != null && instance.receiveTimedOut) {
            instance.connection.updateKeepAlive();
        }
    }

    public static synchronized boolean isRunning() {
        return instance != null && instance.isAlive() && !instance.quitting;
    }

    @Override
    public final boolean quit() {
        if(this.connection != null) {
            this.connection.close();
        }

        return super.quit();
    }

    @Override
    public final void sendPacket(Object outgoing) {
        if(outgoing == null) {
            Logger.log("obretor_worker", "packet to send is null");
            this.sendReconnect(false, ReconnectReason.LogicalError);
        } else {
            Packet packet = (Packet)outgoing;
            Logger.log("obretor_worker", "sending packet type: " + packet.getType());
            if(packet != null && packet.body != null) {
                Logger.log("obretor_worker", "send param:" + packet.body.toJson());
            }

            boolean sendSuccess = packet.writePacket(this.connection, this.sendCipher);
            if(!sendSuccess) {
                Logger.log("obretor_worker", "packet send error caused by NetworkError");
                this.sendReconnect(false, ReconnectReason.NetworkError);
            } else {
                this.lastSendTime = System.currentTimeMillis();
                if(packet.getCategory() == PacketCategory.RESPONSE) {
                    this.handler.sendEmptyMessage(WorkerMessage.REQUEST_DONE.getWhat());
                } else if(packet.getCategory() == PacketCategory.REQUEST) {
                    Message message = this.handler.obtainMessage();
                    message.what = WorkerMessage.RECEIVE.getWhat();
                    // For an ack this sends the awaited response type that receivePacket saved, so
                    // the worker goes back to waiting for the reply it was expecting before the
                    // push arrived.
                    if(packet.getType() == PacketType.PushMessageAck) {
                        message.obj = ((PushMessageAckPacket)packet).ackType;
                    } else {
                        message.obj = packet.getType();
                    }

                    this.handler.sendMessage(message);
                }
            }
        }
    }

    private void enqueueSend(Packet packet) {
        Message message = this.handler.obtainMessage();
        message.what = WorkerMessage.SEND.getWhat();
        message.obj = packet;
        this.handler.sendMessage(message);
    }

    /**
     * Clears the session when asked, updates the retry tracking, and posts 20000 so the reconnect
     * runs on the worker thread. For example, the first LogicalError sets retryCount to 0, and
     * consecutive repeats take it to 1, 2, 3 and then 4. At 4 the reason is switched to
     * NetworkError, so the fifth consecutive logical failure gets a delayed retry.
     */
    private void sendReconnect(boolean isClearToken, ReconnectReason reason) {
        Logger.log("obretor_worker", "receive reconnect isClearToken=" + isClearToken + " reason=" + (reason != null?reason.name():null));
        if(isClearToken) {
            this.session.clear();
        }

        if(this.lastReason == reason) {
            ++this.retryCount;
        } else {
            this.retryCount = 0;
            this.lastReason = reason;
        }

        if(this.lastReason == ReconnectReason.LogicalError && this.retryCount > 3) {
            this.retryCount = 0;
            this.lastReason = ReconnectReason.NetworkError;
        }

        Logger.log("obretor_worker", "sendReconnect mRetry=" + this.retryCount + " mReason=" + (this.lastReason != null?this.lastReason.name():null));
        this.handler.sendEmptyMessage(20000);
    }

    @Override
    public final void receivePacket(Object waitType) {
        this.receiveTimedOut = waitType == null;
        if(this.receiveTimedOut) {
            releaseWakeLock();
        }

        this.connection.setTimeout(this.receiveTimedOut?600000:10000);
        PacketType waitPacketType = this.receiveTimedOut?null:(PacketType)waitType;
        Logger.log("obretor_worker", "receiving data with type:" + waitPacketType);
        Packet packet = Packet.parsePacket(this.connection, waitPacketType, this.receiveCipher);
        if(this.connection.hasError()) {
            this.sendReconnect(false, ReconnectReason.NetworkError);
        } else if(packet == null) {
            // An idle read with nothing to parse counts as a timeout rather than an error. If more
            // than 270000 ms (4.5 minutes) have passed since the last send, a heartbeat is handed
            // along with REQUEST_DONE so that scheduleNext sends it.
            if(this.receiveTimedOut) {
                Message message = this.handler.obtainMessage();
                message.what = WorkerMessage.REQUEST_DONE.getWhat();
                if(System.currentTimeMillis() - this.lastSendTime > 270000L) {
                    message.obj = Packet.createPacket(PacketType.HeartBeat, null);
                }

                this.handler.sendMessage(message);
                this.receiveTimedOut = false;
            } else {
                this.sendReconnect(false, ReconnectReason.LogicalError);
            }
        } else {
            acquireWakeLock(AppRegistry.getContext());
            PacketHeader header = packet.header;
            PacketBody packetBody = packet.body;
            Logger.log("obretor_worker", "receive=>type:" + (header == null?"null":header.type) + " data:" + (packetBody == null?"null":packetBody.toJson()));
            // A push that arrives while a response is awaited is acknowledged with the push's own
            // sequence number, and the awaited type goes into ackType so the wait can resume after
            // the ack is sent.
            if(packet.getCategory() == PacketCategory.PUSH) {
                PushAckBody ackBody = new PushAckBody();
                PushMessageBody pushBody = (PushMessageBody)packet.body;
                ackBody.taskId = pushBody.taskId;
                ackBody.appId = pushBody.appId;
                ackBody.messageId = pushBody.messageId;
                PushMessageAckPacket ackPacket = (PushMessageAckPacket)Packet.createPacket(PacketType.PushMessageAck, ackBody);
                // createPacket returns null if fillPacket failed, so the missing ack is treated as
                // a logical error.
                if(ackPacket == null) {
                    this.sendReconnect(false, ReconnectReason.LogicalError);
                    return;
                }

                ackPacket.setSeq(packet.getHeader().seq);
                if(waitPacketType != null && waitPacketType != packet.getType()) {
                    ackPacket.ackType = waitPacketType;
                }

                this.session.onPushMessage(pushBody);
                this.enqueueSend(ackPacket);
            } else if(packet.getCategory() == PacketCategory.RESPONSE) {
                Logger.log("obretor_worker", "receive response type: " + packet.getType());
                if(packet.getType() == PacketType.RegisterResponse) {
                    if(packet.getHeader().type != 1) {
                        this.sendReconnect(false, ReconnectReason.LogicalError);
                        return;
                    }

                    RegisterResponseBody registerBody = (RegisterResponseBody)packet.body;
                    this.session.onRegisterResponse(registerBody);
                } else if(packet.getType() == PacketType.LoginResponse) {
                    if(packet.getHeader().type != 2) {
                        this.sendReconnect(false, ReconnectReason.LogicalError);
                        return;
                    }

                    LoginResponseBody body = (LoginResponseBody)packet.body;
                    this.session.onLoginResponse(body.token);
                } else if(packet.getType() != PacketType.Ack) {
                    boolean handled = this.session.handlePacket(packet);
                    if(!handled) {
                        this.sendReconnect(false, ReconnectReason.LogicalError);
                        return;
                    }
                }

                this.handler.sendEmptyMessage(WorkerMessage.REQUEST_DONE.getWhat());
            } else if(packet.getCategory() == PacketCategory.ERROR) {
                this.sendReconnect(false, ReconnectReason.LogicalError);
            } else if(packet.getCategory() == PacketCategory.SESSION_EXPIRED) {
                // A session-expired reply clears the stored session before reconnecting, so
                // initConnection checks registration again from a cleared session.
                this.sendReconnect(true, ReconnectReason.LogicalError);
            }

        }
    }

    @Override
    public final void onRegistered() {
        Logger.log("obretor_worker", "register done, close");
        this.initConnection();
    }

    @Override
    public final void scheduleNext(Object heartBeat) {
        Packet packet;
        if(this.connection.hasIncoming()) {
            Logger.log("obretor_worker", "schedule receiving push");
            this.handler.sendEmptyMessage(WorkerMessage.RECEIVE.getWhat());
        } else {
            packet = this.session.pollPending();
            if(packet == null && heartBeat != null) {
                packet = (Packet)heartBeat;
            }

            if(packet == null) {
                Logger.log("obretor_worker", "schedule wait push");
                this.handler.sendEmptyMessage(WorkerMessage.RECEIVE.getWhat());
            } else {
                Logger.log("obretor_worker", "schedule send heart beat or request: " + packet.getType());
                this.enqueueSend(packet);
            }
        }
    }

    /**
     * Does nothing once quitting. A failed open schedules a NetworkError reconnect, while a good
     * open clears any NetworkError retry tracking. A fresh StateMachine and reset ciphers are
     * needed for each connection, and the first packet sent is a register or a login depending on
     * the session.
     */
    protected final void initConnection() {
        Logger.log("obretor_worker", "initConnection invoked");
        if(!this.quitting) {
            this.connection.close();
            if(!this.connection.open()) {
                this.sendReconnect(false, ReconnectReason.NetworkError);
            } else {
                if(this.lastReason == ReconnectReason.NetworkError) {
                    this.retryCount = 0;
                    this.lastReason = null;
                }

                this.sendCipher.reset();
                this.receiveCipher.reset();
                if(!this.quitting) {
                    Packet packet;
                    if(!this.session.isRegistered()) {
                        this.state = new StateMachine(this, RegisterState.UNREGISTERED);
                        packet = Packet.createPacket(PacketType.RegisterRequest, null);
                        Logger.log("obretor_worker", "[initConnection] Send register request!");
                    } else {
                        this.state = new StateMachine(this, RegisterState.REGISTERED);
                        packet = Packet.createPacket(PacketType.LoginRequest, null);
                        Logger.log("obretor_worker", "[initConnection] Send login request!");
                    }

                    // If createPacket returned null, sendPacket later receives null and starts a
                    // LogicalError reconnect.
                    this.enqueueSend(packet);
                }
            }
        }
    }

    /**
     * Wakes the retry wait in handleMessage before its timeout, because that wait runs inside
     * synchronized(this) on the same instance.
     */
    public static synchronized void notifyWorker() {
        if(instance != null) {
            synchronized(instance) {
                instance.notifyAll();
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        Logger.log("obretor_worker", "Message is % " + msg.what);
        // 20001 quits even while quitting is set. Every other message is dropped once quitting is
        // true.
        if(msg.what == 20001) {
            return this.quit();
        } else if(this.quitting) {
            return true;
        } else {
            if(msg.what == 20000) {
                boolean shouldRetry = this.lastReason == ReconnectReason.NetworkError;
                if(shouldRetry) {
                    // Gives a delay of 60 to 179 seconds, for example 250 % 120 + 60 = 70. The
                    // RTC_WAKEUP alarm and the thread wait both use this delay, and the alarm can
                    // wake the device after the wake lock is released.
                    int delaySeconds = Math.abs(new Random().nextInt()) % 120 + 60;
                    Logger.log("obretor_worker", "error sleeping before retry: " + delaySeconds * 1000);
                    releaseWakeLock();
                    long triggerAt = delaySeconds * 1000;
                    Context context = AppRegistry.getContext();
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = IntentFactory.createIntent(context, "com.obretor.action.RETRY_CONNECT_ALARM");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAt, pendingIntent);

                    try {
                        synchronized(this) {
                            this.wait(triggerAt);
                        }
                    } catch (InterruptedException e) {
                    }
                }

                Logger.log("obretor_worker", "sleep finished. mIsQuitting:" + this.quitting);
                if(this.quitting) {
                    return true;
                }

                this.initConnection();
            } else {
                // quitting is checked again here before the state machine is called.
                WorkerMessage what = WorkerMessage.fromWhat(msg.what);
                if(this.quitting) {
                    return true;
                }

                this.state.handle(what, msg.obj);
            }

            return true;
        }
    }
}
