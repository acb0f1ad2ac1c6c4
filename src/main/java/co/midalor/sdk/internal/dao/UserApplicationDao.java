/*
 * Maps UserApplication objects to the USER_APPLICATION table for greenDAO's AbstractDao, with a
 * Long key in _id. USER_ID holds the owning user's id, and User.getUserApplications queries on
 * that column through Properties.UserId. No foreign key or cascade is declared here, so the link
 * exists only through matching values.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class UserApplicationDao extends AbstractDao<UserApplication, Long> {

    public static final String TABLENAME = "USER_APPLICATION";

    /**
     * Ordinal i is read at cursor offset + i and bound at index i + 1. For example,
     * APPLICATION_UUID has ordinal 2 and is bound at index 3.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property ApplicationUuid = new Property(2, String.class, "applicationUuid", false, "APPLICATION_UUID");
    }

    public UserApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'USER_APPLICATION' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'USER_ID' INTEGER,"
                + "'APPLICATION_UUID' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_APPLICATION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserApplication entity) {
        // Clears values left by the previous entity on this reused statement before all three
        // columns are bound again.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getUserId());
        bind(stmt, 3, entity.getApplicationUuid());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected UserApplication readEntity(Cursor cursor, int offset) {
        UserApplication entity = new UserApplication();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, UserApplication entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setUserId(readLong(cursor, offset + 1));
        entity.setApplicationUuid(readString(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(UserApplication entity, long rowId) {
        // Stores the row id SQLite assigned as the entity's key, so the entity can be updated or
        // deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserApplication entity) {
        // A null entity yields a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
