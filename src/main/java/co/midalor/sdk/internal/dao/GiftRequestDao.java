/*
 * Maps GiftRequest objects to the GIFT_REQUEST table, using the same two-column layout that
 * GiftDao uses for GIFT, so the two entity kinds never share rows. greenDAO's AbstractDao calls
 * bindValues on writes, readKey and readEntity on loads, and updateKeyAfterInsert after an insert.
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

public class GiftRequestDao extends AbstractDao<GiftRequest, Long> {

    public static final String TABLENAME = "GIFT_REQUEST";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
    }

    public GiftRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Passing false for ifNotExists makes execSQL throw if GIFT_REQUEST already exists; passing
     * true skips creation quietly.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'GIFT_REQUEST' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'UUID' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GIFT_REQUEST'");
    }

    /**
     * The reused statement is cleared before binding, so no uuid from an earlier entity stays
     * bound.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, GiftRequest entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getUuid());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    /**
     * Creates a fresh GiftRequest and fills it through the three-argument readEntity, so both load
     * paths share one column mapping.
     */
    @Override
    protected GiftRequest readEntity(Cursor cursor, int offset) {
        GiftRequest entity = new GiftRequest();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GiftRequest entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setUuid(readString(cursor, offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(GiftRequest entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity gives a null key rather than a NullPointerException.
     */
    @Override
    protected Long getKey(GiftRequest entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
