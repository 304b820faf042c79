/*
 * Queue of statistics entries, stored as JSON text in the "stats" table of HostStore's database.
 * readNext looks at the row with the lowest id without removing it, and consume deletes that same
 * row. Callers therefore read and then consume; a row that is read but not consumed is returned
 * again.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obretor.push.HostStore;

/**
 * statistics entries waiting to be sent, oldest first
 */
public final class StatStore {
    public static void add(Context context, LogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("data", entry.toJson());
        HostStore.db(context).insert("stats", null, values);
    }

    public static boolean readNext(Context context, LogEntry entry) {
        try (Cursor cursor = HostStore.db(context).query("stats", new String[]{"data"}, null, null, null, null, "id", "1")) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // A malformed row makes fromJson throw IllegalArgumentException, and the row stays at
            // the head of the queue.
            entry.fromJson(cursor.getString(0));
            return true;
        }
    }

    public static void consume(Context context) {
        HostStore.db(context).execSQL("DELETE FROM stats WHERE id = (SELECT MIN(id) FROM stats)");
    }
}
