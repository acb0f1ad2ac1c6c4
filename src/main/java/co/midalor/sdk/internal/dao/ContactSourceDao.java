/*
 * Maps ContactSource objects to the CONTACT_SOURCE table for the greenDAO base class. bindValues
 * writes id, source and user id to parameters 1 to 3, and readEntity reads them back from offsets
 * 0 to 2. Both use the order of the CREATE TABLE columns.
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

public class ContactSourceDao extends AbstractDao<ContactSource, Long> {

    public static final String TABLENAME = "CONTACT_SOURCE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Source = new Property(1, String.class, "source", false, "SOURCE");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
    }

    public ContactSourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Neither SOURCE nor USER_ID is unique or indexed, so the same pair can be stored in more
        // than one row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'CONTACT_SOURCE' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'SOURCE' TEXT,"
                + "'USER_ID' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT_SOURCE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ContactSource entity) {
        // Needed because the bind helpers leave a null field unbound. Clearing makes that field
        // NULL instead of the previous entity's value.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getSource());
        bind(stmt, 3, entity.getUserId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected ContactSource readEntity(Cursor cursor, int offset) {
        ContactSource entity = new ContactSource();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, ContactSource entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setSource(readString(cursor, offset + 1));
        entity.setUserId(readString(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(ContactSource entity, long rowId) {
        // The _id column is the rowid, so the row id of the insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(ContactSource entity) {
        // Returns null both for a null entity and for one not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
