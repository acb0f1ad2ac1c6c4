/*
 * Maps Resources entities to the RESOURCES table for greenDAO. The table has a single primary key
 * column, so binding, reading and the key all work on that one value. The id is bound at index 1
 * and read at the base offset, and greenDAO copies a new row id back after each insert.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ResourcesDao extends AbstractDao<Resources, Long> {

    public static final String TABLENAME = "RESOURCES";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public ResourcesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only the primary key column exists, so a row carries no other data.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'RESOURCES' ("
                + "'_id' INTEGER PRIMARY KEY);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RESOURCES'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Resources entity) {
        // Clears values left from a previous entity before the single bind.
        stmt.clearBindings();
        // Parameter 1 is the only parameter, the id at ordinal 0.
        bind(stmt, 1, entity.getId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the only column, read at the base offset.
        return readLong(cursor, offset);
    }

    @Override
    protected Resources readEntity(Cursor cursor, int offset) {
        Resources entity = new Resources();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Resources entity, int offset) {
        // The id is the whole row, so reading it fills the entity completely.
        entity.setId(readLong(cursor, offset));
    }

    @Override
    protected Long updateKeyAfterInsert(Resources entity, long rowId) {
        // Stores the new row id on the entity so that later deletes and updates can address the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Resources entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
