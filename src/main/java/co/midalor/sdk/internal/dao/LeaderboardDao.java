/*
 * Maps Leaderboard entities to the LEADERBOARD table for greenDAO: the DDL to create and drop it,
 * binding an entity into an insert or update statement, and reading a cursor row back. One column
 * order is repeated in four places: the Properties ordinals, the CREATE column list, the 1-based
 * bind indexes and the 0-based cursor offsets. An added or moved column has to change all four
 * together, or values land in the wrong fields.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readBoolean;
import static co.midalor.sdk.internal.dao.DaoColumns.readDate;
import static co.midalor.sdk.internal.dao.DaoColumns.readInteger;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class LeaderboardDao extends AbstractDao<Leaderboard, Long> {

    public static final String TABLENAME = "LEADERBOARD";

    /**
     * Ordinals 0 to 12 follow the CREATE column order. A column with ordinal n is bound at index n
     * + 1 and read at offset + n.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorter = new Property(4, Integer.class, "sorter", false, "SORTER");
        public final static Property IsAsc = new Property(5, Boolean.class, "isAsc", false, "IS_ASC");
        public final static Property Version = new Property(6, Integer.class, "version", false, "VERSION");
        public final static Property LatestVersion = new Property(7, Integer.class, "latestVersion", false, "LATEST_VERSION");
        public final static Property HighScore = new Property(8, Integer.class, "highScore", false, "HIGH_SCORE");
        public final static Property HighScoreTimestamp = new Property(9, Date.class, "highScoreTimestamp", false, "HIGH_SCORE_TIMESTAMP");
        public final static Property GlobalPosition = new Property(10, Integer.class, "globalPosition", false, "GLOBAL_POSITION");
        public final static Property ContactsPosition = new Property(11, Integer.class, "contactsPosition", false, "CONTACTS_POSITION");
        public final static Property Entries = new Property(12, Integer.class, "entries", false, "ENTRIES");
    }

    public LeaderboardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IS_ASC and HIGH_SCORE_TIMESTAMP hold a Boolean and a Date, yet are declared INTEGER like
        // the numeric columns.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'LEADERBOARD' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'KEY' TEXT,"
                + "'NAME' TEXT,"
                + "'DESCRIPTION' TEXT,"
                + "'SORTER' INTEGER,"
                + "'IS_ASC' INTEGER,"
                + "'VERSION' INTEGER,"
                + "'LATEST_VERSION' INTEGER,"
                + "'HIGH_SCORE' INTEGER,"
                + "'HIGH_SCORE_TIMESTAMP' INTEGER,"
                + "'GLOBAL_POSITION' INTEGER,"
                + "'CONTACTS_POSITION' INTEGER,"
                + "'ENTRIES' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LEADERBOARD'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Leaderboard entity) {
        // Clears any values left from a previous entity before binding, since greenDAO reuses its
        // statements.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getKey());
        bind(stmt, 3, entity.getName());
        bind(stmt, 4, entity.getDescription());
        bind(stmt, 5, entity.getSorter());
        // Parameter 6 is IS_ASC, ordinal 5 plus one.
        bind(stmt, 6, entity.getIsAsc());
        bind(stmt, 7, entity.getVersion());
        bind(stmt, 8, entity.getLatestVersion());
        bind(stmt, 9, entity.getHighScore());
        // Parameter 10 is HIGH_SCORE_TIMESTAMP, ordinal 9 plus one.
        bind(stmt, 10, entity.getHighScoreTimestamp());
        bind(stmt, 11, entity.getGlobalPosition());
        bind(stmt, 12, entity.getContactsPosition());
        // The last parameter, 13, matches the thirteenth column ENTRIES at ordinal 12.
        bind(stmt, 13, entity.getEntries());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, so it is read at the base offset itself.
        return readLong(cursor, offset);
    }

    @Override
    protected Leaderboard readEntity(Cursor cursor, int offset) {
        // Builds a fresh Leaderboard and reuses the in-place reader, so both read paths share one
        // column mapping.
        Leaderboard entity = new Leaderboard();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Leaderboard entity, int offset) {
        // offset is where this row begins in the cursor. Each field is read at offset plus its
        // ordinal, so offset 0 reads columns 0 to 12.
        entity.setId(readLong(cursor, offset));
        entity.setKey(readString(cursor, offset + 1));
        entity.setName(readString(cursor, offset + 2));
        entity.setDescription(readString(cursor, offset + 3));
        entity.setSorter(readInteger(cursor, offset + 4));
        entity.setIsAsc(readBoolean(cursor, offset + 5));
        entity.setVersion(readInteger(cursor, offset + 6));
        entity.setLatestVersion(readInteger(cursor, offset + 7));
        entity.setHighScore(readInteger(cursor, offset + 8));
        // offset + 9 matches ordinal 9 and bind index 10; with offset 0 this reads cursor column
        // 9.
        entity.setHighScoreTimestamp(readDate(cursor, offset + 9));
        entity.setGlobalPosition(readInteger(cursor, offset + 10));
        entity.setContactsPosition(readInteger(cursor, offset + 11));
        // ENTRIES is the last column at offset + 12; reading past it would leave the row.
        entity.setEntries(readInteger(cursor, offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(Leaderboard entity, long rowId) {
        // greenDAO calls this after an insert with the new row id. Storing it on the entity lets
        // later updates and deletes address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Leaderboard entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets greenDAO reload a row into an existing Leaderboard through readEntity(cursor,
        // entity, offset).
        return true;
    }
}
