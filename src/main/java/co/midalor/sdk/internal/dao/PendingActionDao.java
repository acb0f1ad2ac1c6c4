/*
 * Maps PendingAction entities to the PENDING_ACTION table for greenDAO, with three columns: the
 * key, the sent flag and the action text. Writes bind them at indexes 1 to 3 and reads take them
 * from offset to offset + 2, in Properties order, so the three places must change together.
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

public class PendingActionDao extends AbstractDao<PendingAction, Long> {

    public static final String TABLENAME = "PENDING_ACTION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * SENT is ordinal 1: bind index 2, cursor offset + 1.
         */
        public final static Property Sent = new Property(1, Boolean.class, "sent", false, "SENT");
        public final static Property Action = new Property(2, String.class, "action", false, "ACTION");
    }

    public PendingActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // SENT is a Boolean on the entity but is declared as an INTEGER column.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'PENDING_ACTION' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'SENT' INTEGER,"
                + "'ACTION' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PENDING_ACTION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PendingAction entity) {
        // Clears values left from a previous entity on the reused statement.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        // Index 2 for SENT, one past its ordinal 1.
        bind(stmt, 2, entity.getSent());
        // ACTION is bound last at index 3, ordinal 2 plus one.
        bind(stmt, 3, entity.getAction());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, so it is read at the base offset.
        return readLong(cursor, offset);
    }

    @Override
    protected PendingAction readEntity(Cursor cursor, int offset) {
        // Builds a fresh PendingAction and fills it with the in-place reader.
        PendingAction entity = new PendingAction();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PendingAction entity, int offset) {
        entity.setId(readLong(cursor, offset));
        // offset + 1 matches ordinal 1 and bind index 2; with offset 0 this reads cursor column 1.
        entity.setSent(readBoolean(cursor, offset + 1));
        entity.setAction(readString(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(PendingAction entity, long rowId) {
        // greenDAO calls this after an insert with the new row id; writing it back lets later
        // updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PendingAction entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets greenDAO reload a row into an existing PendingAction.
        return true;
    }
}
