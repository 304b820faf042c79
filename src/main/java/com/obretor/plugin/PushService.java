/*
 * Android service that creates one PushServiceImpl with the service object and forwards each
 * lifecycle call to it.
 */
package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obretor.push.PushServiceImpl;

/**
 * the Android service that hands each call on to PushServiceImpl
 */
public class PushService extends Service {
    private final IPushService impl = new PushServiceImpl();

    @Override
    public void onCreate() {
        super.onCreate();
        // init runs before onCreate so the implementation already holds this Service when its own
        // start-up work begins.
        impl.init(this);
        impl.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; all work reaches the service through
        // startService intents.
        return null;
    }
}
