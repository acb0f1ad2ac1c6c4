/*
 * Exercises AppDataKeyDao directly: it inserts three keys with different flag values, deletes by a
 * key list, and then queries each flag. The delete runs on the writing session and skips detaching
 * cached entities, so the reads use a second session on the same database, where the results come
 * straight from SQLite.
 */
package co.midalor.sdk.internal.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.internal.db.DbOpenHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app data key table queried by its flags and deleted by key lists, the way
 * RaveAppDataKeysManagerImpl does, on the "rave-core-db" database. Reads go through a second
 * session, so they come from SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataKeyDaoTest {

    /**
     * A field initializer, so a new connection is opened for each test instance and closed in
     * tearDown.
     */
    private final SQLiteDatabase db =
            new DbOpenHelper(RuntimeEnvironment.getApplication(), "rave-core-db", null).getWritableDatabase();

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void flagsSelectRowsAndKeyListsDeleteThem() {
        AppDataKeyDao dao = new DaoMaster(db).newSession().getAppDataKeyDao();
        for (String k : Arrays.asList("a", "b", "c")) {
            AppDataKey key = new AppDataKey();
            key.setKey(k);
            key.setSelected("a".equals(k));
            key.setLastSelected("a".equals(k));
            // Only "b" is rejected; the others store a null rather than false.
            key.setRejected("b".equals(k) ? true : null);
            dao.insert(key);
        }
        // Deletes every key that is not in the list, which removes only "c"; the session's cached
        // copy of "c" is left in place, which is why the reads below use another session.
        dao.queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(Arrays.asList("a", "b"))).buildDelete().executeDeleteWithoutDetachingEntities();

        AppDataKeyDao read = new DaoMaster(db).newSession().getAppDataKeyDao();
        assertEquals(2, read.count());
        // Selected is true only for "a"; limit(1) takes the first match.
        assertEquals("a", read.queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).list().get(0).getKey());
        // unique() expects at most one row, so exactly one key may have LastSelected set.
        assertEquals("a", read.queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).unique().getKey());
        // The null Rejected values on "a" do not match eq(true).
        assertEquals("b", read.queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).unique().getKey());
        // Unresolved was never set on any key, so no row matches.
        assertTrue(read.queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).list().isEmpty());
    }
}
