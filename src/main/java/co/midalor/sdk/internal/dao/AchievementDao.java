/*
 * Maps Achievement objects to the ACHIEVEMENT table for the greenDAO base class. A write binds the
 * eight getters to statement parameters 1 to 8, and a read fills the setters from cursor columns
 * offset to offset+7. Both follow the column order of the CREATE TABLE statement and the
 * Properties ordinals. Null fields go through the shared DaoColumns helpers, so they stay NULL in
 * the table.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readBoolean;
import static co.midalor.sdk.internal.dao.DaoColumns.readInteger;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class AchievementDao extends AbstractDao<Achievement, Long> {

    public static final String TABLENAME = "ACHIEVEMENT";

    /**
     * The ordinals are cursor offsets from the start of the row and must match the CREATE TABLE
     * column order; "_id" is the key column.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorter = new Property(5, Integer.class, "sorter", false, "SORTER");
        public final static Property Unlocked = new Property(6, Boolean.class, "unlocked", false, "UNLOCKED");
        public final static Property ImageUrl = new Property(7, String.class, "imageUrl", false, "IMAGE_URL");
    }

    public AchievementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails if the table already exists. The '_id'
        // column is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid, so a row inserted
        // with a null id gets a new rowid.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'ACHIEVEMENT' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'UUID' TEXT,"
                + "'NAME' TEXT,"
                + "'DESCRIPTION' TEXT,"
                + "'SORTER' INTEGER,"
                + "'UNLOCKED' INTEGER,"
                + "'IMAGE_URL' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACHIEVEMENT'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Achievement entity) {
        // The bind helpers skip null values. Clearing first makes a null field bind as NULL;
        // without it the parameter would keep the value bound for the entity written before on
        // this reused statement.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getUuid());
        bind(stmt, 4, entity.getName());
        bind(stmt, 5, entity.getDescription());
        bind(stmt, 6, entity.getSorter());
        bind(stmt, 7, entity.getUnlocked());
        bind(stmt, 8, entity.getImageUrl());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, the same column as Properties.Id at ordinal 0.
        return readLong(cursor, offset);
    }

    @Override
    protected Achievement readEntity(Cursor cursor, int offset) {
        Achievement entity = new Achievement();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Achievement entity, int offset) {
        // Offsets add the Properties ordinals to the row start, for example offset + 6 for
        // UNLOCKED.
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setUuid(readString(cursor, offset + 2));
        entity.setName(readString(cursor, offset + 3));
        entity.setDescription(readString(cursor, offset + 4));
        entity.setSorter(readInteger(cursor, offset + 5));
        entity.setUnlocked(readBoolean(cursor, offset + 6));
        entity.setImageUrl(readString(cursor, offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Achievement entity, long rowId) {
        // Because _id is the rowid, the new row id is the key. Storing it on the entity lets later
        // updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Achievement entity) {
        // Returns null both for a null entity and for one not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
