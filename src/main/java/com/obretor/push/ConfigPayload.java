package com.obretor.push;

import unnamed.Logger;
import unnamed.PacketBody;

/**
 * a CONFIGURE broadcast's settings: action and extra, each Base64
 */
public class ConfigPayload extends PacketBody {
    public String action;
    public String extra;

    public void parse(String json) {
        try {
            fromJson(json);
        } catch (IllegalArgumentException e) {
            Logger.log("obretor_receiver", "invalid configure: " + json);
        }
    }
}
