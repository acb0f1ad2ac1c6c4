/*
 * Converts between nullable Java values and SQLite columns for the DAOs in this package.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * Column reads and binds shared by the DAOs: a null value is a NULL column, booleans are 0/1 and
 * dates are milliseconds.
 */
final class DaoColumns {

    private DaoColumns() {
    }

    /**
     * Does nothing for null and leaves the parameter as it was. The callers run clearBindings
     * first, so such a parameter is NULL.
     */
    static void bind(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    static void bind(SQLiteStatement stmt, int index, Long value) {
        if (value != null) {
            stmt.bindLong(index, value);
        }
    }

    static void bind(SQLiteStatement stmt, int index, Integer value) {
        if (value != null) {
            // The Integer is widened to a long, and readInteger narrows it back with getInt.
            stmt.bindLong(index, value);
        }
    }

    static void bind(SQLiteStatement stmt, int index, Boolean value) {
        if (value != null) {
            // Example: true binds 1L and false binds 0L.
            stmt.bindLong(index, value ? 1L : 0L);
        }
    }

    static void bind(SQLiteStatement stmt, int index, Date value) {
        if (value != null) {
            stmt.bindLong(index, value.getTime());
        }
    }

    static String readString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long readLong(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Integer readInteger(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static Boolean readBoolean(Cursor cursor, int index) {
        // Any nonzero value reads as true, so 1 and 2 both give true and 0 gives false.
        return cursor.isNull(index) ? null : cursor.getShort(index) != 0;
    }

    static Date readDate(Cursor cursor, int index) {
        // The value is milliseconds since the epoch, as the Date bind writes it.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
