package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;

/**
 * the push service as the plug-in host runs it
 */
public interface IPushService {
    void init(Service service);

    void onCreate();

    void onDestroy();

    int onStartCommand(Intent intent, int flags, int startId);
}
