package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

public class LeaderboardDao extends AbstractDao<Leaderboard, Long> {

    public static final String TABLENAME = "LEADERBOARD";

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
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        Integer sorter = entity.getSorter();
        if (sorter != null) {
            stmt.bindLong(5, sorter);
        }
        Boolean isAsc = entity.getIsAsc();
        if (isAsc != null) {
            stmt.bindLong(6, isAsc ? 1L : 0L);
        }
        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(7, version);
        }
        Integer latestVersion = entity.getLatestVersion();
        if (latestVersion != null) {
            stmt.bindLong(8, latestVersion);
        }
        Integer highScore = entity.getHighScore();
        if (highScore != null) {
            stmt.bindLong(9, highScore);
        }
        Date highScoreTimestamp = entity.getHighScoreTimestamp();
        if (highScoreTimestamp != null) {
            stmt.bindLong(10, highScoreTimestamp.getTime());
        }
        Integer globalPosition = entity.getGlobalPosition();
        if (globalPosition != null) {
            stmt.bindLong(11, globalPosition);
        }
        Integer contactsPosition = entity.getContactsPosition();
        if (contactsPosition != null) {
            stmt.bindLong(12, contactsPosition);
        }
        Integer entries = entity.getEntries();
        if (entries != null) {
            stmt.bindLong(13, entries);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Leaderboard readEntity(Cursor cursor, int offset) {
        Leaderboard entity = new Leaderboard();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Leaderboard entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSorter(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setIsAsc(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLatestVersion(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setHighScore(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setHighScoreTimestamp(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
        entity.setGlobalPosition(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setContactsPosition(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setEntries(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(Leaderboard entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Leaderboard entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
