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
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getName());
        bind(stmt, 4, entity.getCanGift());
        bind(stmt, 5, entity.getCanRequest());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected GiftType readEntity(Cursor cursor, int offset) {
        GiftType entity = new GiftType();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GiftType entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setName(readString(cursor, offset + 2));
        entity.setCanGift(readBoolean(cursor, offset + 3));
        entity.setCanRequest(readBoolean(cursor, offset + 4));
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
