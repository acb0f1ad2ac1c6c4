/*
 * Checks that RaveMeCache writes users, leaderboards, friends, contacts and pages of scores into
 * SQLite and reads them back as expected. Each test writes through the cache made in setUp and
 * then reads through a fresh cache from newCache(). That fresh cache has its own DAO session on
 * the same open database, so a read cannot be answered from objects the writing session still
 * holds. The tests share only the database handle, which is opened before each test and closed
 * after it.
 */
package co.midalor.sdk.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;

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
 * RaveMeCache on the "rave-core-db" database. Reads go through a second cache on a new session,
 * so they come from SQLite and not from the identity scope of the writing session.
 */
@RunWith(RobolectricTestRunner.class)
public class RaveMeCacheTest {

    /**
     * Opened anew for each test and closed in tearDown; every cache made by newCache() shares this
     * one connection.
     */
    private SQLiteDatabase db;
    /**
     * The writing cache; reads in the tests go through other instances.
     */
    private RaveMeCache cache;

    @Before
    public void setUp() {
        // Opens the same database name for every test, so each test must not depend on rows left
        // by another.
        db = new DbOpenHelper(RuntimeEnvironment.getApplication(), "rave-core-db", null).getWritableDatabase();
        cache = newCache();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Each call wraps a new DAO session on the shared connection in a new mediator, so the
     * returned cache starts with an empty identity scope.
     */
    private RaveMeCache newCache() {
        RaveSessionMediator mediator = new RaveSessionMediator();
        mediator.setDaoSession(new DaoMaster(db).newSession());
        return new RaveMeCache(mediator);
    }

    /**
     * Builds a user with only uuid and display name set, leaving every other field null.
     */
    private static User user(String uuid, String displayName) {
        User user = new User();
        user.setUuid(uuid);
        user.setDisplayName(displayName);
        return user;
    }

    /**
     * Two full saves and one partial save of the same uuid must leave one row that mixes their
     * fields.
     */
    @Test
    public void usersAreStoredOncePerUuid() {
        User first = user("u1", "First");
        first.setThirdPartyId("tp1");
        first.setBirthdate(new Date(86400000L));
        cache.saveUser(UserKind.ACTIVE, first);
        cache.saveUser(UserKind.ACTIVE, user("u1", "Second"));
        User partial = user("u1", "Third");
        partial.setPImageUrl("http://127.0.0.1/p.png");
        cache.saveUserPartial(partial);

        // A fresh cache, so these values are the ones actually stored in SQLite.
        User read = newCache().loadUserByUuid("u1");
        // The partial save's name overwrites the one from the second full save.
        assertEquals("Third", read.getDisplayName());
        assertEquals("http://127.0.0.1/p.png", read.getPImageUrl());
        // The third-party id from the first save is still present although neither later save set
        // it.
        assertEquals("tp1", read.getThirdPartyId());
        // The kind is stored as the enum's ordinal, not its name.
        assertEquals(Integer.valueOf(UserKind.ACTIVE.ordinal()), read.getKind());
        // Unlike the third-party id, the birthdate from the first save is gone after the later
        // saves.
        assertNull(read.getBirthdate());
        // A null uuid yields null rather than an exception.
        assertNull(newCache().loadUserByUuid(null));
    }

    /**
     * A server update and two local scores on one descending board, read back through a fresh
     * cache.
     */
    @Test
    public void leaderboardsKeepPositionsAndTheBestLocalScore() {
        Leaderboard lb = new Leaderboard();
        lb.setKey("lb");
        lb.setName("Board");
        // Not ascending, so a larger score counts as better.
        lb.setIsAsc(false);
        lb.setVersion(1);
        lb.setLatestVersion(1);
        cache.saveLeaderboards(Arrays.asList(lb));

        Leaderboard update = new Leaderboard();
        update.setKey("lb");
        update.setIsAsc(false);
        update.setVersion(1);
        update.setLatestVersion(1);
        update.setHighScore(50);
        update.setGlobalPosition(3);
        update.setEntries(10);
        // Carries a server high score of 50, a global position of 3 and 10 entries for the same
        // key.
        cache.saveLeaderboard(update);

        // 70 beats the server's 50 and becomes the high score with timestamp 2000.
        cache.saveScoreToLocalLB("lb", 70, new Date(2000L));
        // 60 arrives later but is below 70, so neither the score nor the timestamp changes.
        cache.saveScoreToLocalLB("lb", 60, new Date(3000L));

        RaveMeCache reader = newCache();
        assertEquals(Integer.valueOf(70), reader.getHighScore("lb"));
        // Asking with NOT_SPECIFIED as the version still finds the board saved with version 1.
        Leaderboard read = reader.loadLeaderboardByKeyAndVersion("lb", RaveMeCache.NOT_SPECIFIED);
        assertEquals(2000L, read.getHighScoreTimestamp().getTime());
        assertEquals(Integer.valueOf(3), read.getGlobalPosition());
        assertEquals(Integer.valueOf(10), read.getEntries());
        // No save ever set a contacts position, so it stays null.
        assertNull(read.getContactsPosition());
    }

    /**
     * The contact's user takes the uuid as its display name too; the sources are kept in the order
     * given.
     */
    private static Contact contact(String uuid, String... sources) {
        Contact contact = new Contact();
        contact.user = user(uuid, uuid);
        contact.source = Arrays.asList(sources);
        return contact;
    }

    /**
     * Friend lists are stored per application id, and a new list for one id replaces only that
     * id's list.
     */
    @Test
    public void friendsAreKeptPerApplication() {
        cache.saveFriends(Arrays.asList(contact("a", "facebook"), contact("b", "google")), "app1");
        cache.saveFriends(Arrays.asList(contact("b", "google")), "app2");
        // Replaces app1's list: "b" drops out of it, and "a" gains a second source.
        cache.saveFriends(Arrays.asList(contact("a", "facebook", "google")), "app1");

        RaveMeCache reader = newCache();
        List<Contact> friends = reader.loadFriends("app1");
        assertEquals(1, friends.size());
        assertEquals("a", friends.get(0).user.getUuid());
        // The sources come back in the order they were saved.
        assertEquals(Arrays.asList("facebook", "google"), friends.get(0).source);
        // app2's list is untouched by the later save for app1.
        assertEquals("b", reader.loadFriends("app2").get(0).user.getUuid());
        // Only two distinct contacts, "a" and "b", exist across both applications.
        assertEquals(2, reader.loadContacts().size());
    }

    private static FacebookContact facebookContact(String uuid) {
        FacebookContact contact = new FacebookContact();
        contact.user = user(uuid, uuid);
        contact.source = "facebook";
        return contact;
    }

    @Test
    public void facebookContactsMissingFromANewListAreDeleted() {
        // "a", "b" and "c" are stored first.
        cache.saveFacebookContacts(Arrays.asList(facebookContact("a"), facebookContact("b"), facebookContact("c")));
        // The second list leaves out "b", which should then be removed.
        cache.saveFacebookContacts(Arrays.asList(facebookContact("a"), facebookContact("c")));

        List<FacebookContact> read = newCache().loadFacebookContacts();
        assertEquals(2, read.size());
        assertEquals("a", read.get(0).user.getUuid());
        assertEquals("c", read.get(1).user.getUuid());
        // Dropping "b" from the list removes its user row too, not only the contact.
        assertNull(newCache().loadUserByUuid("b"));
    }

    /**
     * Wraps the scores in the nested container that GetLeaderboardScores responses carry.
     */
    private static GetLeaderboardScoresResponseEntity scores(Score... scores) {
        GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores data =
                new GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores();
        data.setScores(Arrays.asList(scores));
        GetLeaderboardScoresResponseEntity response = new GetLeaderboardScoresResponseEntity();
        response.setData(data);
        return response;
    }

    /**
     * A page of scores is stored under the request that fetched it and found again only by an
     * equal request.
     */
    @Test
    public void aPageOfScoresIsFoundByTheRequestThatFetchedIt() {
        RaveLeaderboardsRequest request = new RaveLeaderboardsRequest("lb", RaveMeCache.NOT_SPECIFIED, 1, 2, null,
                RaveMeCache.NOT_SPECIFIED, RaveMeCache.NOT_SPECIFIED, true, false, null);
        // The Score fields passed here are user uuid, name, score and position, with every other
        // field null.
        cache.saveLeaderboardView(scores(new Score(null, "u1", "One", null, 90, 1, null),
                new Score(null, "u2", "Two", null, 80, 2, null)), new GetLeaderboardScores(request));
        // a second response for the same page replaces the first one's scores
        cache.saveLeaderboardView(scores(new Score(null, "u3", "Three", null, 95, 1, null),
                new Score(null, "u1", "One", null, 90, 2, null)), new GetLeaderboardScores(request));

        // Read back through a fresh cache so the page comes from SQLite.
        RaveMeCache reader = newCache();
        LeaderboardView view = reader.loadLeaderboardView(request);
        List<Score> page = view.getScoreList();
        // Two scores, not four: the second save replaced the first page rather than adding to it.
        assertEquals(2, page.size());
        assertEquals("u3", page.get(0).getUserUuid());
        // "u1" keeps its place in the list but takes the position of 2 from the newer response.
        assertEquals(Integer.valueOf(2), page.get(1).getPosition());
        // Saving the page also saved each score's user with its display name.
        assertEquals("Three", reader.loadUserByUuid("u3").getDisplayName());
        // Only the third constructor argument differs (2 instead of 1); nothing was saved under
        // that request, so the result is null.
        assertNull(reader.loadLeaderboardView(new RaveLeaderboardsRequest("lb", RaveMeCache.NOT_SPECIFIED, 2, 2, null,
                RaveMeCache.NOT_SPECIFIED, RaveMeCache.NOT_SPECIFIED, true, false, null)));
    }
}
