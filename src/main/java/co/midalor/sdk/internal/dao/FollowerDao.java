/*
 * Maps Follower objects to the FOLLOWER SQLite table for greenDAO's AbstractDao, which calls the
 * protected overrides when it inserts, updates or loads rows. The static createTable and dropTable
 * manage the schema without needing a DAO instance. Writes pass through bindValues and loads
 * through readKey and readEntity. After an insert, updateKeyAfterInsert writes the new row id back
 * into the entity. All of these rely on one fixed column order with _id first.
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

public class FollowerDao extends AbstractDao<Follower, Long> {

    public static final String TABLENAME = "FOLLOWER";

    /**
     * Column metadata used to build queries. Each ordinal is the column's zero-based position in
     * the rows this DAO reads, and one less than its bind index. Reordering here needs the same
     * change in createTable, bindValues and readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ListKey = new Property(1, String.class, "listKey", false, "LIST_KEY");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property RaveId = new Property(3, String.class, "raveId", false, "RAVE_ID");
        public final static Property Username = new Property(4, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(5, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Realname = new Property(6, String.class, "realname", false, "REALNAME");
        public final static Property PImageUrl = new Property(7, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public final static Property Sources = new Property(8, String.class, "sources", false, "SOURCES");
    }

    public FollowerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing when
     * the table is present; with false, an existing table makes execSQL throw.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'FOLLOWER' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'LIST_KEY' TEXT,"
                + "'TYPE' TEXT,"
                + "'RAVE_ID' TEXT,"
                + "'USERNAME' TEXT,"
                + "'DISPLAY_NAME' TEXT,"
                + "'REALNAME' TEXT,"
                + "'P_IMAGE_URL' TEXT,"
                + "'SOURCES' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FOLLOWER'");
    }

    /**
     * Binding indices are one-based, so each value goes to its property ordinal plus one: RaveId,
     * ordinal 3, lands at index 4.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Follower entity) {
        // Drops values from the previously bound entity, since the base DAO reuses prepared
        // statements.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getListKey());
        bind(stmt, 3, entity.getType());
        bind(stmt, 4, entity.getRaveId());
        bind(stmt, 5, entity.getUsername());
        bind(stmt, 6, entity.getDisplayName());
        bind(stmt, 7, entity.getRealname());
        bind(stmt, 8, entity.getPImageUrl());
        bind(stmt, 9, entity.getSources());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected Follower readEntity(Cursor cursor, int offset) {
        Follower entity = new Follower();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * Fills an existing entity from the row, starting at offset. With offset 0, USERNAME comes
     * from column 4; a query that puts other columns first passes a larger offset.
     */
    @Override
    protected void readEntity(Cursor cursor, Follower entity, int offset) {
        entity.setId(readLong(cursor, offset));
        entity.setListKey(readString(cursor, offset + 1));
        entity.setType(readString(cursor, offset + 2));
        entity.setRaveId(readString(cursor, offset + 3));
        entity.setUsername(readString(cursor, offset + 4));
        entity.setDisplayName(readString(cursor, offset + 5));
        entity.setRealname(readString(cursor, offset + 6));
        entity.setPImageUrl(readString(cursor, offset + 7));
        entity.setSources(readString(cursor, offset + 8));
    }

    /**
     * Given rowId 42 from an insert, the entity's id becomes 42 and 42 is returned as the entity's
     * key.
     */
    @Override
    protected Long updateKeyAfterInsert(Follower entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Follower entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
