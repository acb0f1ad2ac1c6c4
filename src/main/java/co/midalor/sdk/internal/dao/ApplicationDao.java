/*
 * Maps Application objects to the APPLICATION table, which holds only the key and RES_ID. It also
 * gives each attached entity this DAO's session, which is what lets Application.getResources load
 * the linked Resources row by RES_ID. Parameters 1 and 2 and cursor offsets 0 and 1 follow the
 * column order of createTable.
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

public class ApplicationDao extends AbstractDao<Application, Long> {

    public static final String TABLENAME = "APPLICATION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ResId = new Property(1, Long.class, "resId", false, "RES_ID");
    }

    private final DaoSession daoSession;

    public ApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // RES_ID is a plain INTEGER; nothing in the schema ties it to a row of the RESOURCES
        // table.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'APPLICATION' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'RES_ID' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APPLICATION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Application entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getResId());
    }

    @Override
    protected void attachEntity(Application entity) {
        // The base attach runs first. Setting the session afterwards gives each entity the base
        // class attaches a session for its lazy Resources lookup.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected Application readEntity(Cursor cursor, int offset) {
        Application entity = new Application();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Application entity, int offset) {
        entity.setId(readLong(cursor, offset));
        // Only the id is read here. The Resources object itself is loaded later, on demand, by
        // getResources.
        entity.setResId(readLong(cursor, offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Application entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Application entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
