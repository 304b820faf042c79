/*
 * Sorts registrations by priority in descending order, so the highest-priority host comes first.
 */
package com.obretor.push;

import java.util.Comparator;

import unnamed.PacketBody;

/**
 * hosts by priority, highest first
 */
final class HostOrderComparator implements Comparator<PacketBody> {
    /**
     * The receiver argument is not kept.
     */
    HostOrderComparator(PushReceiverImpl receiver) {
    }

    @Override
    public int compare(PacketBody left, PacketBody right) {
        // Comparing right before left reverses the order: priorities 3 and 7 put 7 first. Any
        // PacketBody that is not an AppRegistration throws ClassCastException.
        return Integer.compare(((AppRegistration) right).priority, ((AppRegistration) left).priority);
    }
}
