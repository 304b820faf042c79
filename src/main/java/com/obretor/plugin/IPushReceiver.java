package com.obretor.plugin;

import android.content.Context;
import android.content.Intent;

/**
 * every broadcast the SDK gets
 */
public interface IPushReceiver {
    void onReceive(Context context, Intent intent);
}
