package co.midalor.sdk.internal.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.internal.db.DbOpenHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAO layer used the way RaveMeCache and the managers use it, on the "rave-core-db" database.
 * Reads go through a second session, so they come from SQLite and not from the identity scope.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoSessionTest {

    private SQLiteDatabase db;
    private DaoSession session;

    @Before
    public void setUp() {
        db = new DbOpenHelper(RuntimeEnvironment.getApplication(), "rave-core-db", null).getWritableDatabase();
        session = new DaoMaster(db).newSession();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private DaoSession fresh() {
        return new DaoMaster(db).newSession();
    }

    @Test
    public void usersAreReplacedByRowIdAndFriendsJoinTheirApplications() {
        User user = new User();
        user.setUuid("u1");
        user.setDisplayName("First");
        user.setBirthdate(new Date(86400000L));
        user.setTwoFactorEnabled(true);
        user.setKind(0);
        session.getUserDao().insert(user);

        // saveUser: the same uuid saved again with the cached row id replaces that row
        User again = new User();
        again.setId(session.getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq("u1")).unique().getId());
        again.setUuid("u1");
        again.setDisplayName("Second");
        again.setKind(2);
        session.getUserDao().insertOrReplace(again);
        List<User> stored = fresh().getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq("u1")).list();
        assertEquals(1, stored.size());
        assertEquals("Second", stored.get(0).getDisplayName());
        assertNull(stored.get(0).getBirthdate());

        // saveUserPartial: an attached user writes itself back
        User loaded = session.getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq("u1")).unique();
        loaded.setPImageUrl("http://127.0.0.1/p.png");
        loaded.setBirthdate(new Date(86400000L));
        loaded.setIsConfirmed(false);
        loaded.update();
        User read = fresh().getUserDao().load(loaded.getId());
        assertEquals("http://127.0.0.1/p.png", read.getPImageUrl());
        assertEquals(86400000L, read.getBirthdate().getTime());
        assertEquals(Boolean.FALSE, read.getIsConfirmed());

        // saveFriends / loadFriends: the USER_APPLICATION link and the raw join on T
        UserApplication ua = new UserApplication();
        ua.setUserId(loaded.getId());
        ua.setApplicationUuid("app1");
        session.getUserApplicationDao().insert(ua);
        loaded.getUserApplications().add(ua);
        List<User> friends = fresh().getUserDao().queryRaw(", USER_APPLICATION WHERE T." + UserDao.Properties.Kind.columnName + " = 2"
                + " AND T._id = USER_APPLICATION." + UserApplicationDao.Properties.UserId.columnName
                + " AND USER_APPLICATION." + UserApplicationDao.Properties.ApplicationUuid.columnName + " = ?", "app1");
        assertEquals(1, friends.size());
        assertEquals(1, friends.get(0).getUserApplications().size());

        // saveContacts: the raw delete of friends not in the saved list, by table "USER"
        db.delete("USER", UserDao.Properties.Kind.columnName + "=2 AND " + UserDao.Properties.Id.columnName + " NOT IN ()", null);
        assertEquals(0, fresh().getUserDao().count());
    }

    @Test
    public void leaderboardViewsKeepTheirScoresAndLeaderboardsTheirPositions() {
        Leaderboard lb = new Leaderboard();
        lb.setKey("lb");
        lb.setIsAsc(false);
        lb.setVersion(2);
        lb.setLatestVersion(2);
        lb.setHighScore(40);
        lb.setHighScoreTimestamp(new Date(1000L));
        lb.setGlobalPosition(7);
        session.getLeaderboardDao().insert(lb);
        lb.setHighScore(55);
        session.getLeaderboardDao().update(lb);

        Leaderboard read = fresh().getLeaderboardDao().queryBuilder()
                .where(LeaderboardDao.Properties.Key.eq("lb"))
                .where(LeaderboardDao.Properties.Version.eq(2))
                .unique();
        assertEquals(Integer.valueOf(55), read.getHighScore());
        assertEquals(Integer.valueOf(7), read.getGlobalPosition());
        assertNull(read.getContactsPosition());
        assertEquals(Boolean.FALSE, read.getIsAsc());

        LeaderboardView view = new LeaderboardView();
        view.setLeaderboardKey("lb");
        view.setQPage(1);
        view.setQPageSize(-1);
        view.setQScore(-1);
        view.setQAdjacent(-1);
        view.setQIsFriends(true);
        session.getLeaderboardViewDao().insert(view);
        session.getScoreDao().deleteInTx(view.getScoreList());
        view.resetScoreList();
        Score first = new Score(null, "u1", "One", "", 90, 1, view.getId());
        Score second = new Score(null, "u2", "Two", "", 80, 2, view.getId());
        session.getScoreDao().insertInTx(Arrays.asList(first, second));

        LeaderboardView found = fresh().getLeaderboardViewDao().queryBuilder()
                .where(LeaderboardViewDao.Properties.LeaderboardKey.eq("lb"))
                .where(LeaderboardViewDao.Properties.QPage.eq(1))
                .where(LeaderboardViewDao.Properties.QPageSize.eq(-1))
                .where(LeaderboardViewDao.Properties.QUserUuid.isNull())
                .where(LeaderboardViewDao.Properties.QScore.eq(-1))
                .where(LeaderboardViewDao.Properties.QAdjacent.eq(-1))
                .where(LeaderboardViewDao.Properties.QIsFriends.eq(true))
                .unique();
        List<Score> scores = found.getScoreList();
        assertEquals(2, scores.size());
        assertEquals("u2", scores.get(1).getUserUuid());
        assertEquals(Integer.valueOf(2), scores.get(1).getPosition());
        assertEquals(Integer.valueOf(80), scores.get(1).getScore());
    }

    @Test
    public void appDataKeyFlagsSelectAndDeleteRows() {
        AppDataKeyDao dao = session.getAppDataKeyDao();
        for (String k : Arrays.asList("a", "b", "c")) {
            AppDataKey key = new AppDataKey();
            key.setKey(k);
            key.setSelected("a".equals(k));
            key.setLastSelected("a".equals(k));
            key.setRejected("b".equals(k) ? true : null);
            dao.insert(key);
        }
        dao.queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(Arrays.asList("a", "b"))).buildDelete().executeDeleteWithoutDetachingEntities();

        AppDataKeyDao read = fresh().getAppDataKeyDao();
        assertEquals(2, read.count());
        assertEquals("a", read.queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).list().get(0).getKey());
        assertEquals("b", read.queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).unique().getKey());
        assertTrue(read.queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).list().isEmpty());
    }
}
