/*
 * Static access point to the process-wide Context, to the registrations kept by HostStore and to
 * the session ids in the shared preferences file obretor_session. init must run before any other
 * call, because session() and HostStore both read the stored context. Removing a registration
 * notifies the single listener, if one is set.
 */
package com.obretor.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * the registrations this process knows and the push session's ids
 */
public final class AppRegistry {
    private static Context context;
    private static PushListener listener;

    public static void init(Context appContext) {
        // Prefers the application context so a short-lived component is not held, falling back to
        // the given one when getApplicationContext returns null.
        Context application = appContext.getApplicationContext();
        context = application == null ? appContext : application;
    }

    public static Context getContext() {
        return context;
    }

    public static AppRegistration find(String packageName) {
        return HostStore.find(packageName);
    }

    public static void remove(String packageName) {
        HostStore.remove(packageName);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public static void setListener(PushListener pushListener) {
        listener = pushListener;
    }

    public static void suspend(String packageName) {
        ContentValues values = new ContentValues();
        // Sets the flag to 1; updating a package with no row changes nothing.
        values.put("is_suspend", 1);
        HostStore.update(packageName, values);
    }

    public static boolean isSuspended(String packageName) {
        return HostStore.isSuspended(packageName);
    }

    static SharedPreferences session() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("obretor_session", 0);
    }

    public static String getClientId() {
        return session().getString("client_id", null);
    }

    public static String getToken() {
        return session().getString("token", null);
    }

    public static String getUserId() {
        return session().getString("user_id", null);
    }

    public static String getAlias() {
        return session().getString("alias", null);
    }

    /** @return the key of the first registered app */
    public static String getAppKey() {
        // First means the first row SQLite returns with no ORDER BY; null when nothing is
        // registered.
        List<AppRegistration> apps = HostStore.allApps();
        return apps.isEmpty() ? null : apps.get(0).appKey;
    }
}
