/*
 * Runnable that stores one statistics entry with the current time, network type and the given
 * location string.
 */
package com.obretor.push;

import unnamed.LogEntry;
import unnamed.NetworkUtils;
import unnamed.StatStore;

/**
 * records a statistics entry with the location
 */
final class LocationTask implements Runnable {
    private final PushServiceImpl service;
    private final String location;

    LocationTask(PushServiceImpl service, String location) {
        this.service = service;
        this.location = location;
    }

    @Override
    public void run() {
        LogEntry entry = new LogEntry();
        entry.time = System.currentTimeMillis();
        // Stores the enum's ordinal, so reordering the network-type constants changes what saved
        // entries mean.
        entry.networkType = NetworkUtils.getNetworkType(AppRegistry.getContext()).ordinal();
        entry.location = location;
        StatStore.add(AppRegistry.getContext(), entry);
    }
}
