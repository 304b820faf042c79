/*
 * Carries the pending request queue as a JSON array: snapshot() writes each packet's type name and
 * body as a PushCommand string, and handle() turns each entry back into a packet queued with no
 * result message.
 */
package com.obretor.push;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.Packet;
import unnamed.PacketType;

/**
 * the host's waiting requests, copied to the other apps so that a new host can send them
 */
final class SyncRequestHandler {
    static String snapshot() {
        JSONArray array = new JSONArray();
        for (Packet packet : PushStore.get().snapshot()) {
            PushCommand item = new PushCommand();
            // The enum name is what lets PacketType.valueOf restore the type in handle().
            item.name = packet.getType().name();
            item.payload = packet.getBody();
            array.put(item.serialize());
        }
        return array.toString();
    }

    static void handle(String requests) {
        try {
            JSONArray array = new JSONArray(requests);
            for (int i = 0; i < array.length(); i++) {
                PushCommand item = new PushCommand();
                // Entries are plain JSON from serialize(), which parse accepts without decryption.
                item.parse(array.getString(i));
                // An unknown type name throws IllegalArgumentException from valueOf; entries
                // before a failing one stay queued.
                PushStore.get().queue(Packet.createPacket(PacketType.valueOf(item.name), item.payload), null);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
