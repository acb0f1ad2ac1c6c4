/*
 * Maps LeaderboardView entities to the LEADERBOARD_VIEW table for greenDAO. The query parameters
 * are bound by 1-based index and read by cursor offset in the same column order as Properties.
 * Unlike the other DAOs it keeps the DaoSession and gives it to each entity greenDAO attaches.
 * That session is what lets LeaderboardView.getScoreList query the related Score rows; without it
 * the lazy getter throws.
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

public class LeaderboardViewDao extends AbstractDao<LeaderboardView, Long> {

    public static final String TABLENAME = "LEADERBOARD_VIEW";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LeaderboardKey = new Property(1, String.class, "leaderboardKey", false, "LEADERBOARD_KEY");
        public final static Property QPage = new Property(2, Integer.class, "qPage", false, "Q_PAGE");
        public final static Property QPageSize = new Property(3, Integer.class, "qPageSize", false, "Q_PAGE_SIZE");
        public final static Property QUserUuid = new Property(4, String.class, "qUserUuid", false, "Q_USER_UUID");
        public final static Property QScore = new Property(5, Integer.class, "qScore", false, "Q_SCORE");
        public final static Property QAdjacent = new Property(6, Integer.class, "qAdjacent", false, "Q_ADJACENT");
        /**
         * Q_IS_FRIENDS is the last column, ordinal 7, bound at index 8.
         */
        public final static Property QIsFriends = new Property(7, Boolean.class, "qIsFriends", false, "Q_IS_FRIENDS");
    }

    /**
     * Kept so that attachEntity can give each attached view the session that its getScoreList
     * needs.
     */
    private final DaoSession daoSession;

    public LeaderboardViewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Q_IS_FRIENDS holds a Boolean but is declared INTEGER.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'LEADERBOARD_VIEW' ("
                + "'_id' INTEGER PRIMARY KEY,"
                + "'LEADERBOARD_KEY' TEXT,"
                + "'Q_PAGE' INTEGER,"
                + "'Q_PAGE_SIZE' INTEGER,"
                + "'Q_USER_UUID' TEXT,"
                + "'Q_SCORE' INTEGER,"
                + "'Q_ADJACENT' INTEGER,"
                + "'Q_IS_FRIENDS' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LEADERBOARD_VIEW'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LeaderboardView entity) {
        // Clears values left from a previous entity on the reused statement.
        stmt.clearBindings();
        // The list of scores is not a column and is not bound; the rows are linked through
        // ScoreDao instead.
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getLeaderboardKey());
        bind(stmt, 3, entity.getQPage());
        bind(stmt, 4, entity.getQPageSize());
        bind(stmt, 5, entity.getQUserUuid());
        bind(stmt, 6, entity.getQScore());
        bind(stmt, 7, entity.getQAdjacent());
        bind(stmt, 8, entity.getQIsFriends());
    }

    @Override
    protected void attachEntity(LeaderboardView entity) {
        super.attachEntity(entity);
        // Runs the base attach and then sets the session, so that entities loaded or inserted
        // through this DAO can resolve their scores.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return readLong(cursor, offset);
    }

    @Override
    protected LeaderboardView readEntity(Cursor cursor, int offset) {
        // Builds a fresh view and reuses the in-place reader so that both paths share one mapping.
        LeaderboardView entity = new LeaderboardView();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, LeaderboardView entity, int offset) {
        // Fields are read at offset plus their ordinal; with offset 0 this covers cursor columns 0
        // to 7.
        entity.setId(readLong(cursor, offset));
        entity.setLeaderboardKey(readString(cursor, offset + 1));
        entity.setQPage(readInteger(cursor, offset + 2));
        entity.setQPageSize(readInteger(cursor, offset + 3));
        entity.setQUserUuid(readString(cursor, offset + 4));
        entity.setQScore(readInteger(cursor, offset + 5));
        entity.setQAdjacent(readInteger(cursor, offset + 6));
        // offset + 7 matches ordinal 7 and bind index 8 for Q_IS_FRIENDS.
        entity.setQIsFriends(readBoolean(cursor, offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(LeaderboardView entity, long rowId) {
        // Stores the new row id, which later serves as the key in the getScoreList query.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(LeaderboardView entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets greenDAO reload a row into an existing view through readEntity(cursor, entity,
        // offset).
        return true;
    }
}
