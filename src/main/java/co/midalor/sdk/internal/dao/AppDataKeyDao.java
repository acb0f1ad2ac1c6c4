/*
 * Maps AppDataKey objects to the APP_DATA_KEY table for the greenDAO base class. The key string is
 * stored as TEXT and the four Boolean flags as INTEGER columns holding 0 or 1. Parameter positions
 * 1 to 6 in bindValues and cursor offsets 0 to 5 in readEntity follow the same column order as
 * createTable and the Properties ordinals.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readBoolean;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class AppDataKeyDao extends AbstractDao<AppDataKey, Long> {

    public static final String TABLENAME = "APP_DATA_KEY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Selected = new Property(2, Boolean.class, "selected", false, "SELECTED");
        public final static Property Rejected = new Property(3, Boolean.class, "rejected", false, "REJECTED");
        public final static Property Unresolved = new Property(4, Boolean.class, "unresolved", false, "UNRESOLVED");
        public final static Property LastSelected = new Property(5, Boolean.class, "lastSelected", false, "LAST_SELECTED");
    }

    public AppDataKeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Nothing in this schema makes KEY unique, so more than one row may hold the same key
        // string.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'APP_DATA_KEY' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'SELECTED' INTEGER,"
                + "'REJECTED' INTEGER,"
                + "'UNRESOLVED' INTEGER,"
                + "'LAST_SELECTED' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_DATA_KEY'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AppDataKey entity) {
        // The bind helpers skip nulls. Without clearing, a flag set to null would keep the 0 or 1
        // bound for the entity written before.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getSelected());
        bind(stmt, 4, entity.getRejected());
        bind(stmt, 5, entity.getUnresolved());
        bind(stmt, 6, entity.getLastSelected());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected AppDataKey readEntity(Cursor cursor, int offset) {
        AppDataKey entity = new AppDataKey();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, AppDataKey entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        // Any nonzero stored value reads as true: 1 gives true, 0 gives false and NULL gives null.
        entity.setSelected(readBoolean(cursor, offset + 2));
        entity.setRejected(readBoolean(cursor, offset + 3));
        entity.setUnresolved(readBoolean(cursor, offset + 4));
        entity.setLastSelected(readBoolean(cursor, offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(AppDataKey entity, long rowId) {
        // _id is the rowid alias, so rowId is the key that SQLite assigned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(AppDataKey entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
