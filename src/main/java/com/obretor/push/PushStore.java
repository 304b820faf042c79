/*
 * Singleton that queues outgoing protocol packets and remembers, by sequence number, which result
 * to broadcast to an app when the matching response arrives. Requests enter through the public
 * methods, a sender drains them with pollPending, and handlePacket releases the waiting result for
 * each response. Session callbacks write the client id, token, user id and alias into
 * AppRegistry's session preferences, and a login re-queues a registration for each stored app not
 * already pending.
 */
package com.obretor.push;

import android.content.ContentValues;

import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.ComponentHelper;
import unnamed.LogEntry;
import unnamed.Packet;
import unnamed.PacketType;
import unnamed.PushAckBody;
import unnamed.PushMessageBody;
import unnamed.RegisterResponseBody;
import unnamed.ResultBroadcaster;
import unnamed.ResultMessage;
import unnamed.SessionManager;
import unnamed.ShortGroup;

/**
 * the worker's session: the requests waiting to be sent, and the results their responses release to the apps
 */
public final class PushStore implements SessionManager {
    /**
     * Checked against the merged set, after the new tags are added.
     */
    private static final int MAX_TAGS = 16;
    private static final PushStore INSTANCE = new PushStore();

    /**
     * Concurrent collections let queue and poll calls run on different threads without a lock.
     */
    private final Queue<Packet> pending = new ConcurrentLinkedQueue<>();
    private final Map<Integer, ResultMessage> waiting = new ConcurrentHashMap<>();

    public static PushStore get() {
        return INSTANCE;
    }

    Packet[] snapshot() {
        // A copy: later polls do not change the returned array.
        return pending.toArray(new Packet[0]);
    }

    void queue(Packet packet, ResultMessage result) {
        if (result != null) {
            // The result is stored before the packet is queued, so its entry exists by the time
            // the packet can be sent.
            waiting.put(packet.getHeader().seq, result);
        }
        pending.add(packet);
    }

    private void queue(PacketType type, Object body, String command, String packageName, String tags) {
        ResultMessage result = null;
        // Without a command there is nothing to broadcast, so no entry waits for the response.
        if (command != null) {
            result = new ResultMessage();
            result.command = command;
            result.packageName = packageName;
            result.tags = tags;
        }
        queue(Packet.createPacket(type, body), result);
    }

    /** sends the app to the server; the app gets its register result with the response */
    public void saveRecord(AppRegistration record) {
        queue(PacketType.AddAppRequest, record, "register", record.packageName, null);
    }

    /** @return false when the app would have more than 16 tags */
    public boolean addTags(ShortGroup group) {
        // group.appId must belong to a stored registration; reg is used without a null check.
        AppRegistration reg = HostStore.findById(group.appId);
        Set<String> tags = reg.tags == null ? new HashSet<String>() : reg.tags;
        for (Short tag : group.tags) {
            tags.add(String.valueOf(tag));
        }
        // Example: 14 stored tags plus 3 new ones make 17, so this returns false; the merged set
        // is dropped because reg is a fresh copy from the database.
        if (tags.size() > MAX_TAGS) {
            return false;
        }
        saveTags(reg, tags);
        // The result carries the requested tags sorted and comma separated.
        queue(PacketType.AddTagRequest, group, "add_tag", reg.packageName, ComponentHelper.encodeShortSet(group.tags));
        return true;
    }

    /** @return false when none of the tags is there */
    public boolean removeTags(ShortGroup group) {
        AppRegistration reg = HostStore.findById(group.appId);
        boolean removed = false;
        for (Short tag : group.tags) {
            // Non-short-circuit |= tries every tag; tags are stored as strings, so {"1","2"} minus
            // [2,5] removes "2" and sets removed.
            removed |= reg.tags != null && reg.tags.remove(String.valueOf(tag));
        }
        if (!removed) {
            return false;
        }
        saveTags(reg, reg.tags);
        queue(PacketType.DeleteTagRequest, group, "delete_tag", reg.packageName, ComponentHelper.encodeShortSet(group.tags));
        return true;
    }

    private static void saveTags(AppRegistration reg, Set<String> tags) {
        reg.tags = tags;
        ContentValues values = new ContentValues();
        values.put("data", reg.toJson());
        HostStore.update(reg.packageName, values);
    }

    public void removeApp(int appId) {
        ShortGroup body = new ShortGroup();
        body.appId = appId;
        // No result message, so no app is told when the server answers.
        queue(PacketType.DeleteAppRequest, body, null, null, null);
    }

    /** reports a notification's click */
    public void ack(PushAckBody message) {
        PushAckBody body = new PushAckBody();
        body.taskId = message.taskId;
        body.appId = message.appId;
        body.messageId = message.messageId;
        queue(PacketType.ClickMessageRequest, body, null, null, null);
    }

    public void saveLog(LogEntry entry) {
        queue(PacketType.LogStatisticsRequest, entry, null, null, null);
    }

    @Override
    public boolean isRegistered() {
        return AppRegistry.getClientId() != null;
    }

    @Override
    public void clear() {
        // Drops client_id and token but keeps user_id and alias.
        AppRegistry.session().edit().remove("client_id").remove("token").apply();
    }

    @Override
    public void onRegisterResponse(RegisterResponseBody body) {
        AppRegistry.session().edit().putString("client_id", body.clientId)
                .putString("user_id", body.userId).putString("alias", body.alias).apply();
    }

    /** a new session: each registered app that is not on its way already goes to the server again */
    @Override
    public void onLoginResponse(String token) {
        AppRegistry.session().edit().putString("token", token).apply();
        // Collects app ids already waiting as AddAppRequest so the loop below adds no duplicate.
        Set<Integer> queued = new HashSet<>();
        for (Packet packet : pending) {
            if (packet.getType() == PacketType.AddAppRequest) {
                queued.add(((AppRegistration) packet.getBody()).appId);
            }
        }
        for (AppRegistration reg : HostStore.allApps()) {
            if (!queued.contains(reg.appId)) {
                // toRecord strips tags and priority; these resends carry no result message.
                queue(PacketType.AddAppRequest, reg.toRecord(), null, null, null);
            }
        }
    }

    /** hands the message to its app's receiver as command push */
    @Override
    public void onPushMessage(PushMessageBody body) {
        AppRegistration reg = HostStore.findById(body.appId);
        // Messages for an app id with no registration are dropped.
        if (reg != null) {
            PushCommand command = new PushCommand();
            command.name = "push";
            command.packageName = reg.packageName;
            command.payload = body;
            IntentFactory.deliverCommandTo(AppRegistry.getContext(), command, reg.packageName);
        }
    }

    @Override
    public boolean handlePacket(Packet packet) {
        // remove() makes each result go out once; a response with no waiting entry is ignored, and
        // every packet is reported as handled.
        ResultMessage result = waiting.remove(packet.getHeader().seq);
        if (result != null) {
            ResultBroadcaster.sendResult(AppRegistry.getContext(), result);
        }
        return true;
    }

    @Override
    public Packet pollPending() {
        // Returns null when the queue is empty.
        return pending.poll();
    }
}
