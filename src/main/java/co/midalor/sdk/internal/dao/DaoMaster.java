/*
 * Defines the database schema at version 1 and the greenDAO master that opens sessions over one
 * SQLite database. The same 21 DAO classes appear, in the same order, in createAllTables,
 * dropAllTables and the constructor's registrations, and DaoSession builds a DAO for each of them.
 * A new table has to be added in all four places. Sessions share the master's database and its
 * per-DAO configs, and each session gets its own identity scope.
 */
package co.midalor.sdk.internal.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base master. Raising it makes an existing database
     * go through the helper's onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each call runs one CREATE TABLE. With ifNotExists false, a table that already exists
        // makes execSQL throw, and the calls after it do not run.
        UserDao.createTable(db, ifNotExists);
        UserApplicationDao.createTable(db, ifNotExists);
        ContactSourceDao.createTable(db, ifNotExists);
        AchievementDao.createTable(db, ifNotExists);
        LeaderboardDao.createTable(db, ifNotExists);
        LeaderboardViewDao.createTable(db, ifNotExists);
        ScoreDao.createTable(db, ifNotExists);
        GiftDao.createTable(db, ifNotExists);
        GiftRequestDao.createTable(db, ifNotExists);
        GiftTypeDao.createTable(db, ifNotExists);
        ApplicationDao.createTable(db, ifNotExists);
        ResourcesDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupInviteDao.createTable(db, ifNotExists);
        GroupApplicationDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMemberBlockDao.createTable(db, ifNotExists);
        AppDataKeyDao.createTable(db, ifNotExists);
        FriendDao.createTable(db, ifNotExists);
        FollowerDao.createTable(db, ifNotExists);
        PendingActionDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws, and the drops after it do not run.
        UserDao.dropTable(db, ifExists);
        UserApplicationDao.dropTable(db, ifExists);
        ContactSourceDao.dropTable(db, ifExists);
        AchievementDao.dropTable(db, ifExists);
        LeaderboardDao.dropTable(db, ifExists);
        LeaderboardViewDao.dropTable(db, ifExists);
        ScoreDao.dropTable(db, ifExists);
        GiftDao.dropTable(db, ifExists);
        GiftRequestDao.dropTable(db, ifExists);
        GiftTypeDao.dropTable(db, ifExists);
        ApplicationDao.dropTable(db, ifExists);
        ResourcesDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        GroupInviteDao.dropTable(db, ifExists);
        GroupApplicationDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
        GroupMemberBlockDao.dropTable(db, ifExists);
        AppDataKeyDao.dropTable(db, ifExists);
        FriendDao.dropTable(db, ifExists);
        FollowerDao.dropTable(db, ifExists);
        PendingActionDao.dropTable(db, ifExists);
    }

    /**
     * Left abstract because SQLiteOpenHelper also requires onUpgrade, which this class does not
     * provide.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, so the plain CREATE TABLE
            // statements without IF NOT EXISTS meet no existing table.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registration builds the DaoConfig that DaoSession later clones for that DAO class.
        // DaoSession has no config to look up for a DAO that is not registered here.
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserApplicationDao.class);
        registerDaoClass(ContactSourceDao.class);
        registerDaoClass(AchievementDao.class);
        registerDaoClass(LeaderboardDao.class);
        registerDaoClass(LeaderboardViewDao.class);
        registerDaoClass(ScoreDao.class);
        registerDaoClass(GiftDao.class);
        registerDaoClass(GiftRequestDao.class);
        registerDaoClass(GiftTypeDao.class);
        registerDaoClass(ApplicationDao.class);
        registerDaoClass(ResourcesDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupInviteDao.class);
        registerDaoClass(GroupApplicationDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMemberBlockDao.class);
        registerDaoClass(AppDataKeyDao.class);
        registerDaoClass(FriendDao.class);
        registerDaoClass(FollowerDao.class);
        registerDaoClass(PendingActionDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default Session scope caches entities by key within one session, so loading the same
        // key twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
