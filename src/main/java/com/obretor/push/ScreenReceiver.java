/*
 * Receiver bound to a PushServiceImpl: screen on starts the statistics worker thread and calls
 * PushWorker.keepAlive, screen off stops the thread.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PushWorker;

/**
 * screen on: statistics thread and a keep-alive; screen off: no statistics thread
 */
final class ScreenReceiver extends BroadcastReceiver {
    private final PushServiceImpl service;

    ScreenReceiver(PushServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.startWorkerThread();
            PushWorker.keepAlive();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.stopWorkerThread();
        }
    }
}
