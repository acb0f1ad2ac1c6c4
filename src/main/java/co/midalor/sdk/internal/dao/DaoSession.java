/*
 * Builds one instance of every DAO over a shared database and identity-scope type, and hands them
 * out through getters. Each DAO gets its own copy of the master's DaoConfig, with an identity
 * scope set up for this session, so sessions do not share entity caches. Each DAO also receives
 * this session, which ApplicationDao passes on to Application entities for their lazy Resources
 * lookup. The registerDao calls map every entity class to its DAO, so the base session can route
 * generic calls such as insert or load by entity class.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Each DAO is built once in the constructor and never replaced, so a getter returns the same
     * DAO for the life of the session.
     */
    private final UserDao userDao;
    private final UserApplicationDao userApplicationDao;
    private final ContactSourceDao contactSourceDao;
    private final AchievementDao achievementDao;
    private final LeaderboardDao leaderboardDao;
    private final LeaderboardViewDao leaderboardViewDao;
    private final ScoreDao scoreDao;
    private final GiftDao giftDao;
    private final GiftRequestDao giftRequestDao;
    private final GiftTypeDao giftTypeDao;
    private final ApplicationDao applicationDao;
    private final ResourcesDao resourcesDao;
    private final GroupDao groupDao;
    private final GroupInviteDao groupInviteDao;
    private final GroupApplicationDao groupApplicationDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMemberBlockDao groupMemberBlockDao;
    private final AppDataKeyDao appDataKeyDao;
    private final FriendDao friendDao;
    private final FollowerDao followerDao;
    private final PendingActionDao pendingActionDao;

    /**
     * type sets the identity scope of every DAO in this session. daoConfigMap is the master's map
     * and is only read here, never changed.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Every DAO takes its config from the config method, so daoConfigMap must hold an entry
        // for each class listed here; DaoMaster's constructor registers them.
        userDao = new UserDao(config(daoConfigMap, UserDao.class, type), this);
        userApplicationDao = new UserApplicationDao(config(daoConfigMap, UserApplicationDao.class, type), this);
        contactSourceDao = new ContactSourceDao(config(daoConfigMap, ContactSourceDao.class, type), this);
        achievementDao = new AchievementDao(config(daoConfigMap, AchievementDao.class, type), this);
        leaderboardDao = new LeaderboardDao(config(daoConfigMap, LeaderboardDao.class, type), this);
        leaderboardViewDao = new LeaderboardViewDao(config(daoConfigMap, LeaderboardViewDao.class, type), this);
        scoreDao = new ScoreDao(config(daoConfigMap, ScoreDao.class, type), this);
        giftDao = new GiftDao(config(daoConfigMap, GiftDao.class, type), this);
        giftRequestDao = new GiftRequestDao(config(daoConfigMap, GiftRequestDao.class, type), this);
        giftTypeDao = new GiftTypeDao(config(daoConfigMap, GiftTypeDao.class, type), this);
        applicationDao = new ApplicationDao(config(daoConfigMap, ApplicationDao.class, type), this);
        resourcesDao = new ResourcesDao(config(daoConfigMap, ResourcesDao.class, type), this);
        groupDao = new GroupDao(config(daoConfigMap, GroupDao.class, type), this);
        groupInviteDao = new GroupInviteDao(config(daoConfigMap, GroupInviteDao.class, type), this);
        groupApplicationDao = new GroupApplicationDao(config(daoConfigMap, GroupApplicationDao.class, type), this);
        groupMemberDao = new GroupMemberDao(config(daoConfigMap, GroupMemberDao.class, type), this);
        groupMemberBlockDao = new GroupMemberBlockDao(config(daoConfigMap, GroupMemberBlockDao.class, type), this);
        appDataKeyDao = new AppDataKeyDao(config(daoConfigMap, AppDataKeyDao.class, type), this);
        friendDao = new FriendDao(config(daoConfigMap, FriendDao.class, type), this);
        followerDao = new FollowerDao(config(daoConfigMap, FollowerDao.class, type), this);
        pendingActionDao = new PendingActionDao(config(daoConfigMap, PendingActionDao.class, type), this);

        // Pairs each entity class with its DAO in the base session, so a generic call made with an
        // entity object, such as insert or delete, finds the right table. Such a call fails for an
        // entity class that has no entry here.
        registerDao(User.class, userDao);
        registerDao(UserApplication.class, userApplicationDao);
        registerDao(ContactSource.class, contactSourceDao);
        registerDao(Achievement.class, achievementDao);
        registerDao(Leaderboard.class, leaderboardDao);
        registerDao(LeaderboardView.class, leaderboardViewDao);
        registerDao(Score.class, scoreDao);
        registerDao(Gift.class, giftDao);
        registerDao(GiftRequest.class, giftRequestDao);
        registerDao(GiftType.class, giftTypeDao);
        registerDao(Application.class, applicationDao);
        registerDao(Resources.class, resourcesDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupInvite.class, groupInviteDao);
        registerDao(GroupApplication.class, groupApplicationDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMemberBlock.class, groupMemberBlockDao);
        registerDao(AppDataKey.class, appDataKeyDao);
        registerDao(Friend.class, friendDao);
        registerDao(Follower.class, followerDao);
        registerDao(PendingAction.class, pendingActionDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's config untouched. Without the copy, sessions would share one
        // identity scope and see each other's cached entities. If the DAO class is missing from
        // the map, get returns null and the clone throws.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // Example: with IdentityScopeType.Session the clone gets a fresh cache keyed by id. With
        // None it gets no cache, and every load builds a new object.
        config.initIdentityScope(type);
        return config;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public UserApplicationDao getUserApplicationDao() {
        return userApplicationDao;
    }

    public ContactSourceDao getContactSourceDao() {
        return contactSourceDao;
    }

    public AchievementDao getAchievementDao() {
        return achievementDao;
    }

    public LeaderboardDao getLeaderboardDao() {
        return leaderboardDao;
    }

    public LeaderboardViewDao getLeaderboardViewDao() {
        return leaderboardViewDao;
    }

    public ScoreDao getScoreDao() {
        return scoreDao;
    }

    public GiftDao getGiftDao() {
        return giftDao;
    }

    public GiftRequestDao getGiftRequestDao() {
        return giftRequestDao;
    }

    public GiftTypeDao getGiftTypeDao() {
        return giftTypeDao;
    }

    /**
     * Entities that pass through this DAO get this session attached, which Application needs to
     * resolve its Resources.
     */
    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    /**
     * Application.getResources uses this DAO to load the row named by RES_ID.
     */
    public ResourcesDao getResourcesDao() {
        return resourcesDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupInviteDao getGroupInviteDao() {
        return groupInviteDao;
    }

    public GroupApplicationDao getGroupApplicationDao() {
        return groupApplicationDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMemberBlockDao getGroupMemberBlockDao() {
        return groupMemberBlockDao;
    }

    public AppDataKeyDao getAppDataKeyDao() {
        return appDataKeyDao;
    }

    public FriendDao getFriendDao() {
        return friendDao;
    }

    public FollowerDao getFollowerDao() {
        return followerDao;
    }

    public PendingActionDao getPendingActionDao() {
        return pendingActionDao;
    }
}
