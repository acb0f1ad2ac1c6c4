/*
 * Maps Score objects to the SCORE table for greenDAO's AbstractDao, with a Long primary key in the
 * _id column. The base class sends every write and read through the overrides here. bindValues
 * fills statement parameters from an entity, readEntity fills an entity from a cursor row, and
 * updateKeyAfterInsert writes the new row id back. createTable and dropTable are static and need
 * only a database, not a DAO instance.
 */
package co.midalor.sdk.internal.dao;

import static co.midalor.sdk.internal.dao.DaoColumns.bind;
import static co.midalor.sdk.internal.dao.DaoColumns.readInteger;
import static co.midalor.sdk.internal.dao.DaoColumns.readLong;
import static co.midalor.sdk.internal.dao.DaoColumns.readString;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ScoreDao extends AbstractDao<Score, Long> {

    public static final String TABLENAME = "SCORE";

    /**
     * Column metadata for building queries. Each ordinal is also the column's place in the cursor
     * row, counted from offset, and one less than its statement bind index. For example, SCORE has
     * ordinal 4, is read at offset + 4 and is bound at index 5.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserUuid = new Property(1, String.class, "userUuid", false, "USER_UUID");
        public final static Property UserDisplayName = new Property(2, String.class, "userDisplayName", false, "USER_DISPLAY_NAME");
        public final static Property UserProfileImageUrl = new Property(3, String.class, "userProfileImageUrl", false, "USER_PROFILE_IMAGE_URL");
        public final static Property Score = new Property(4, Integer.class, "score", false, "SCORE");
        public final static Property Position = new Property(5, Integer.class, "position", false, "POSITION");
        public final static Property LeaderboardViewId = new Property(6, Long.class, "leaderboardViewId", false, "LEADERBOARD_VIEW_ID");
    }

    public ScoreDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists false, the statement fails if SCORE already exists.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'SCORE' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'USER_UUID' TEXT,"
                + "'USER_DISPLAY_NAME' TEXT,"
                + "'USER_PROFILE_IMAGE_URL' TEXT,"
                + "'SCORE' INTEGER,"
                + "'POSITION' INTEGER,"
                + "'LEADERBOARD_VIEW_ID' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SCORE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Score entity) {
        // Clearing first drops values left on this reused statement by the previous entity.
        // SQLiteStatement indexes start at 1, so each bind index is the Property ordinal plus one.
        stmt.clearBindings();
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getUserUuid());
        bind(stmt, 3, entity.getUserDisplayName());
        bind(stmt, 4, entity.getUserProfileImageUrl());
        bind(stmt, 5, entity.getScore());
        bind(stmt, 6, entity.getPosition());
        bind(stmt, 7, entity.getLeaderboardViewId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected Score readEntity(Cursor cursor, int offset) {
        Score entity = new Score();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Score entity, int offset) {
        // Positions follow the Property ordinals from offset, the first column of this entity in
        // the row. With offset 0, the id is column 0 and LEADERBOARD_VIEW_ID is column 6.
        entity.setId(readLong(cursor, offset));
        entity.setUserUuid(readString(cursor, offset + 1));
        entity.setUserDisplayName(readString(cursor, offset + 2));
        entity.setUserProfileImageUrl(readString(cursor, offset + 3));
        entity.setScore(readInteger(cursor, offset + 4));
        entity.setPosition(readInteger(cursor, offset + 5));
        entity.setLeaderboardViewId(readLong(cursor, offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Score entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later updates and deletes by
        // key reach the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Score entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
