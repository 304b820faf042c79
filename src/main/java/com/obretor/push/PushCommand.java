package com.obretor.push;

import unnamed.ComponentHelper;
import unnamed.PacketBody;

/**
 * a command between apps, receivers and the service; the payload keeps its type
 */
public class PushCommand extends PacketBody {
    public String name;
    public String packageName;
    public String value;
    public PacketBody payload;

    /**
     * @param data the command as serialize() gives it, or encrypted as an intent's payload extra carries it
     */
    public void parse(String data) {
        fromJson(data.startsWith("{") ? data : ComponentHelper.decrypt(data));
    }

    public String serialize() {
        return toJson();
    }
}
