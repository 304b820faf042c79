/*
 * Persists registrations in the SQLite table apps and host bookkeeping in the shared preferences
 * file obretor_host. Each row keeps the registration's JSON in data, keyed by package name, with
 * app_id for lookups by id and is_suspend as a flag. The preferences hold the current host
 * package, the time a service last started and the hosts list as a JSON array. serviceData()
 * exports all three as one string and removeHost() imports such a string in place of local state.
 * AppRegistry.init must have run, since every call reaches the context through it.
 */
package com.obretor.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.PacketBody;

/**
 * the registrations (SQLite table apps, with is_suspend) and the host: the package whose service runs the connection,
 * chosen from the hosts list of every app that registered here
 */
public final class HostStore {
    private static final String DB_NAME = "obretor_push.db";
    private static SQLiteDatabase database;
    private static String databasePath;

    /**
     * Caches one open database and reopens it only when the context's database path differs;
     * synchronized so two threads cannot open it at once.
     */
    public static synchronized SQLiteDatabase db(Context context) {
        String path = context.getDatabasePath(DB_NAME).getPath();
        if (database == null || !path.equals(databasePath)) {
            database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // package_name is the primary key, which is what makes add() ignore a second
            // registration of the same package.
            database.execSQL("CREATE TABLE IF NOT EXISTS apps (package_name TEXT PRIMARY KEY, app_id INTEGER, data TEXT, is_suspend INTEGER DEFAULT 0)");
            database.execSQL("CREATE TABLE IF NOT EXISTS stats (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
            databasePath = path;
        }
        return database;
    }

    private static SQLiteDatabase db() {
        return db(AppRegistry.getContext());
    }

    private static SharedPreferences prefs() {
        return AppRegistry.getContext().getSharedPreferences("obretor_host", 0);
    }

    /** @return whether the app was not registered before */
    public static boolean add(AppRegistration reg) {
        ContentValues values = new ContentValues();
        values.put("package_name", reg.packageName);
        values.put("app_id", reg.appId);
        values.put("data", reg.toJson());
        // With CONFLICT_IGNORE an existing row stays as it was and the insert returns -1, so
        // re-adding a package keeps the old data and yields false.
        return db().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public static void update(String packageName, ContentValues values) {
        db().update("apps", values, "package_name = ?", new String[]{packageName});
    }

    static void remove(String packageName) {
        db().delete("apps", "package_name = ?", new String[]{packageName});
    }

    public static List<AppRegistration> allApps() {
        return query(null, null);
    }

    public static AppRegistration findById(int appId) {
        // app_id is not unique in the schema, so the first matching row wins.
        List<AppRegistration> apps = query("app_id = ?", String.valueOf(appId));
        return apps.isEmpty() ? null : apps.get(0);
    }

    static AppRegistration find(String packageName) {
        List<AppRegistration> apps = query("package_name = ?", packageName);
        return apps.isEmpty() ? null : apps.get(0);
    }

    static boolean isSuspended(String packageName) {
        try (Cursor cursor = db().query("apps", new String[]{"is_suspend"}, "package_name = ?",
                new String[]{packageName}, null, null, null)) {
            // A package with no row counts as not suspended.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    /**
     * A null selection reads every row; each row's JSON becomes a fresh AppRegistration, so
     * callers may change the result without touching storage.
     */
    private static List<AppRegistration> query(String selection, String arg) {
        List<AppRegistration> result = new ArrayList<>();
        try (Cursor cursor = db().query("apps", new String[]{"data"}, selection,
                arg == null ? null : new String[]{arg}, null, null, null)) {
            while (cursor.moveToNext()) {
                AppRegistration reg = new AppRegistration();
                reg.fromJson(cursor.getString(0));
                result.add(reg);
            }
        }
        return result;
    }

    public static String getHost() {
        return prefs().getString("host", null);
    }

    public static void setHost(String host) {
        prefs().edit().putString("host", host).apply();
    }

    public static long timestamp() {
        // 0 until markStarted has run once.
        return prefs().getLong("timestamp", 0);
    }

    /**
     * adds or replaces the app in the hosts list; its priority is its SDK version unless it gives one
     */
    public static void addHost(AppRegistration reg) {
        List<PacketBody> hosts = getHosts();
        // Walks backwards so removing an entry does not skip the one after it; every entry for the
        // package goes, not just the first.
        for (int i = hosts.size() - 1; i >= 0; i--) {
            if (reg.packageName.equals(((AppRegistration) hosts.get(i)).packageName)) {
                hosts.remove(i);
            }
        }
        // Priority 0 counts as unset: sdkVersion 5 with priority 0 is stored as 5. This also
        // changes the caller's object.
        if (reg.priority == 0) {
            reg.priority = reg.sdkVersion;
        }
        // Appended at the end unsorted; order by priority is left to HostOrderComparator.
        hosts.add(reg);
        saveHosts(hosts);
    }

    public static List<PacketBody> getHosts() {
        List<PacketBody> hosts = new ArrayList<>();
        try {
            // A missing list reads as "[]", giving an empty list; malformed JSON becomes an
            // IllegalStateException.
            JSONArray array = new JSONArray(prefs().getString("hosts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                AppRegistration reg = new AppRegistration();
                // saveHosts stores each entry as its toJson string, so each element is read back
                // as a string.
                reg.fromJson(array.getString(i));
                hosts.add(reg);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return hosts;
    }

    private static void saveHosts(List<PacketBody> hosts) {
        JSONArray array = new JSONArray();
        for (PacketBody host : hosts) {
            array.put(host.toJson());
        }
        prefs().edit().putString("hosts", array.toString()).apply();
    }

    /** @return the host, the hosts list and the registrations, as JSON for the other apps */
    public static String serviceData() {
        try {
            JSONObject json = new JSONObject();
            json.put("host", getHost());
            // Embedded as a parsed array so the output holds the hosts as JSON, not as one quoted
            // string.
            json.put("hosts", new JSONArray(prefs().getString("hosts", "[]")));
            JSONArray apps = new JSONArray();
            try (Cursor cursor = db().query("apps", new String[]{"data", "is_suspend"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    // Each row carries its raw registration JSON together with its suspend flag.
                    apps.put(new JSONObject().put("data", cursor.getString(0)).put("is_suspend", cursor.getInt(1)));
                }
            }
            json.put("apps", apps);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * replaces this app's copy of the service data with the source's (serviceData() of the host)
     */
    public static void removeHost(String source) {
        try {
            JSONObject json = new JSONObject(source);
            // With the fallback, a missing host key stores null.
            setHost(json.optString("host", null));
            prefs().edit().putString("hosts", json.getJSONArray("hosts").toString()).apply();
            // Clears every row first, so packages absent from the source disappear here.
            db().delete("apps", null, null);
            JSONArray apps = json.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                AppRegistration reg = new AppRegistration();
                reg.fromJson(apps.getJSONObject(i).getString("data"));
                // add() never writes is_suspend, so the flag is copied with a separate update
                // afterwards.
                add(reg);
                ContentValues values = new ContentValues();
                values.put("is_suspend", apps.getJSONObject(i).getInt("is_suspend"));
                update(reg.packageName, values);
            }
        } catch (JSONException e) {
            // Malformed input throws, but steps already done (host, hosts list, deleted or added
            // rows) stay applied.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * this package's service runs the connection now: it is the host, and the registration that waited for it goes out again
     */
    public static void markStarted(String packageName) {
        // Host and timestamp go in one edit so they change together.
        prefs().edit().putString("host", packageName).putLong("timestamp", System.currentTimeMillis()).apply();
        for (PacketBody host : getHosts()) {
            AppRegistration reg = (AppRegistration) host;
            if (packageName.equals(reg.packageName)) {
                PushCommand command = new PushCommand();
                command.name = "register";
                command.packageName = packageName;
                command.payload = reg;
                // send() broadcasts with no target package, so every app with the SDK receives
                // this register command.
                IntentFactory.send(AppRegistry.getContext(), command);
            }
        }
    }
}
