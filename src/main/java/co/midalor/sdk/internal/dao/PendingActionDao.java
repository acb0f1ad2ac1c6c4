package co.midalor.sdk.internal.dao;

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
        public final static Property Sent = new Property(1, Boolean.class, "sent", false, "SENT");
        public final static Property Action = new Property(2, String.class, "action", false, "ACTION");
    }

    public PendingActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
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
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Boolean sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(2, sent ? 1L : 0L);
        }
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(3, action);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected PendingAction readEntity(Cursor cursor, int offset) {
        PendingAction entity = new PendingAction();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PendingAction entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setSent(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setAction(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(PendingAction entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PendingAction entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
