package com.obretor.push;

import java.util.Set;

import unnamed.PacketBody;

/**
 * an app's registration; the host list orders hosts by priority
 */
public class AppRegistration extends PacketBody {
    public int appId;
    public String appKey;
    public String appSecret;
    public boolean debug;
    public String packageName;
    public int sdkVersion;
    public int priority;
    public Set<String> tags;

    /**
     * @return the copy the server gets: no tags, no priority
     */
    public AppRegistration toRecord() {
        AppRegistration record = new AppRegistration();
        record.appId = appId;
        record.appKey = appKey;
        record.appSecret = appSecret;
        record.debug = debug;
        record.packageName = packageName;
        record.sdkVersion = sdkVersion;
        return record;
    }
}
