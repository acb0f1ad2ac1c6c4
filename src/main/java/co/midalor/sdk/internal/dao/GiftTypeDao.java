package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GiftTypeDao extends AbstractDao<GiftType, Long> {

    public static final String TABLENAME = "GIFT_TYPE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property CanGift = new Property(3, Boolean.class, "canGift", false, "CAN_GIFT");
        public final static Property CanRequest = new Property(4, Boolean.class, "canRequest", false, "CAN_REQUEST");
    }

    public GiftTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'GIFT_TYPE' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'NAME' TEXT,"
                + "'CAN_GIFT' INTEGER,"
                + "'CAN_REQUEST' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GIFT_TYPE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GiftType entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        Boolean canGift = entity.getCanGift();
        if (canGift != null) {
            stmt.bindLong(4, canGift ? 1L : 0L);
        }
        Boolean canRequest = entity.getCanRequest();
        if (canRequest != null) {
            stmt.bindLong(5, canRequest ? 1L : 0L);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected GiftType readEntity(Cursor cursor, int offset) {
        GiftType entity = new GiftType();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GiftType entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCanGift(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCanRequest(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(GiftType entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(GiftType entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
