package com.obretor.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obretor.push.PushReceiverImpl;

/**
 * the Android receiver that hands each broadcast on to PushReceiverImpl
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IPushReceiver impl = new PushReceiverImpl();
        impl.onReceive(context, intent);
    }
}
