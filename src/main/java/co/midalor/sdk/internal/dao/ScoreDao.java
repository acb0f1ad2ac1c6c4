package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ScoreDao extends AbstractDao<Score, Long> {

    public static final String TABLENAME = "SCORE";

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
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String userUuid = entity.getUserUuid();
        if (userUuid != null) {
            stmt.bindString(2, userUuid);
        }
        String userDisplayName = entity.getUserDisplayName();
        if (userDisplayName != null) {
            stmt.bindString(3, userDisplayName);
        }
        String userProfileImageUrl = entity.getUserProfileImageUrl();
        if (userProfileImageUrl != null) {
            stmt.bindString(4, userProfileImageUrl);
        }
        Integer score = entity.getScore();
        if (score != null) {
            stmt.bindLong(5, score);
        }
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(6, position);
        }
        Long leaderboardViewId = entity.getLeaderboardViewId();
        if (leaderboardViewId != null) {
            stmt.bindLong(7, leaderboardViewId);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Score readEntity(Cursor cursor, int offset) {
        Score entity = new Score();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Score entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setUserUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserProfileImageUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setScore(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setPosition(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLeaderboardViewId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Score entity, long rowId) {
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
