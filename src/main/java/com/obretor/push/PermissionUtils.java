package com.obretor.push;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {
    /** @return whether the app may hold a wake lock */
    public static boolean hasPermission(Context context) {
        return context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED;
    }
}
