/*
 * Keeps a local database cache of the signed-in user's data: users and contacts, achievements,
 * leaderboards with cached score pages, gifts, applications, and groups with their members,
 * invites, applications and blocks. Every DAO is fetched from the mediator's DaoSession on each
 * call, so the class holds no state besides the mediator. Most save methods take a list from the
 * server and load the cached rows. They match the two by a natural key such as key or uuid, update
 * matches in place and insert new items. When the list is complete they also delete or unlink the
 * rest. Reads are thin query wrappers that return a list, or the first match or null.
 */
package co.midalor.sdk.internal.cache;

import android.os.AsyncTask;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.core.RaveCoreLeaderboards;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.ApplicationDao;
import co.midalor.sdk.internal.dao.ContactSource;
import co.midalor.sdk.internal.dao.ContactSourceDao;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.Group;
import co.midalor.sdk.internal.dao.GroupApplication;
import co.midalor.sdk.internal.dao.GroupApplicationDao;
import co.midalor.sdk.internal.dao.GroupDao;
import co.midalor.sdk.internal.dao.GroupInvite;
import co.midalor.sdk.internal.dao.GroupInviteDao;
import co.midalor.sdk.internal.dao.GroupMember;
import co.midalor.sdk.internal.dao.GroupMemberBlock;
import co.midalor.sdk.internal.dao.GroupMemberBlockDao;
import co.midalor.sdk.internal.dao.GroupMemberDao;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ResourcesDao;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserApplication;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.groups.DeleteGroup;
import co.midalor.sdk.internal.net.action.v2.groups.GetGroupApplications;
import co.midalor.sdk.internal.net.action.v2.groups.GetGroupBlockedUsers;
import co.midalor.sdk.internal.net.action.v2.groups.GetGroupJoinInvites;
import co.midalor.sdk.internal.net.action.v2.groups.GetGroupMember;
import co.midalor.sdk.internal.net.action.v2.groups.GetGroupMembers;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RaveMeCache {
	
	/**
	 * Sentinel for a value that was not given. loadLeaderboardByKeyAndVersion reads it as "latest
	 * version". saveLeaderboardView stores it for page, page size, adjacent or score when the
	 * request's query map omitted them.
	 */
	public static final int NOT_SPECIFIED = -1;
	
	private static final String TAG = "RaveMeCache";
	
	/**
	 * Source of the DaoSession; each private DAO getter asks it again rather than keeping a DAO
	 * reference.
	 */
	private RaveSessionMediator mMediator;
	
	public RaveMeCache( RaveSessionMediator mediator )
	{
		mMediator = mediator;
	}
	
	private UserDao getUserDao()
	{
		return mMediator.getDaoSession().getUserDao();
	}
	
	/**
	 * Upserts a user keyed by uuid. When a cached row exists, its primary key and third-party id
	 * are copied onto the incoming object. insertOrReplace then overwrites that row instead of
	 * adding a second row with the same uuid, and a third-party id stored earlier is kept.
	 */
	public void saveUser( UserKind kind, User user )
	{
		RaveLog.d( TAG, "Saving user (" + kind + ") [" + user.getUuid() + "]" );
		User existingEntry = loadUserByUuid( user.getUuid() );
		if ( existingEntry != null )
		{
			RaveLog.d( TAG, "Found cached user " + existingEntry.getId() );
			user.setId( existingEntry.getId() );
			user.setThirdPartyId( existingEntry.getThirdPartyId() );
		}
		// The kind is persisted as the enum ordinal, and the friend queries below compare against
		// UserKind.FRIEND.ordinal(), so reordering UserKind would change the meaning of stored
		// rows.
		user.setKind( kind.ordinal() );
		getUserDao().insertOrReplace( user );
	}
	
	/**
	 * Merges only uuid, username, name, display name, username state and profile image URL into an
	 * existing row, leaving id, kind and third-party fields as they were. With no cached row the
	 * whole object is inserted as given.
	 */
	public void saveUserPartial( User user )
	{
		RaveLog.d( TAG, "Saving user (partial) " + user.getUuid() );
		//first try to load the user
		User existingEntry = loadUserByUuid( user.getUuid() );
		
		if( existingEntry != null ) {
			existingEntry.setUuid( user.getUuid() );
			existingEntry.setUsername( user.getUsername() );
			existingEntry.setName( user.getName() );
			existingEntry.setDisplayName( user.getDisplayName() );
			existingEntry.setUsernameState( user.getUsernameState() );
			existingEntry.setPImageUrl( user.getPImageUrl() );
			
			// The loaded entity is mutated and written back through its own session, rather than
			// replacing the row with the argument.
			existingEntry.update();
		} else {
            getUserDao().insert( user );
        }
	}
	
	/**
	 * Does nothing beyond a warning when raveId is not cached. Otherwise it sets the id and goes
	 * through saveUser, which marks the user ACTIVE whatever kind it had before.
	 */
	public void saveUserThirdPartyToken( String raveId, String thirdPartyId )
	{
		User user = loadUserByUuid( raveId );
		if ( user == null )
		{
			RaveLog.w( TAG, "No user found for " + raveId );
			return;
		}
		user.setThirdPartyId( thirdPartyId );
		saveUser( UserKind.ACTIVE, user );
	}
	
	/**
	 * A null uuid yields null instead of a list, and loadUserByUuid treats that the same as no
	 * match.
	 */
	private List<User> loadUserListByUuid( String uuid )
	{
		if ( uuid == null )
		{
			return null;
		}
		return getUserDao().queryBuilder().where( UserDao.Properties.Uuid.eq( uuid ) ).build().list();
	}
	
	/**
	 * Returns the first row with this uuid, or null for a null uuid or when nothing matches. With
	 * several rows for one uuid, the pick follows query order.
	 */
	public User loadUserByUuid( String uuid )
	{
		List<User> uuuidResults = loadUserListByUuid( uuid );
        
        if ( uuuidResults != null && uuuidResults.size() >= 1 )
        {
            return uuuidResults.get( 0 );
        }
        return null;        
	}
	
	private AchievementDao getAchievementDao()
	{
		return mMediator.getDaoSession().getAchievementDao();
	}
	
	/**
	 * Save achievements from the server into the cache. This will do an insert, update 
	 * or delete as necessary.
	 * @param updatedList
	 * @param removeMissing whether cached achievements missing from updatedList are deleted
	 */
	public void saveAchievements( List<Achievement> updatedList, boolean removeMissing )
	{
		// The cached list is loaded once, before any change. The update loop below matches against
		// this snapshot, and rows deleted in the first loop cannot match because they were absent
		// from updatedList.
		List<Achievement> achievements = getAchievementDao().loadAll();
		
		// With removeMissing false the call only merges, so a partial server list leaves other
		// cached achievements alone. With removeMissing true, an empty updatedList deletes every
		// cached achievement.
		if ( removeMissing )
		{
			for ( Achievement a : achievements )
			{
				boolean delete = true;
				for ( Achievement updated : updatedList )
				{
					if ( a.getKey().equals( updated.getKey() ) )
					{
						//it's still valid
						delete = false;
						break;
					}
				}
				if ( delete )
				{
					RaveLog.d( TAG, "Deleting achievement from cache " + a.getKey() );
					getAchievementDao().delete( a );
				}
			}
		}
		
		//need to find out what is new/updated with a linear search.
		for ( Achievement updated : updatedList )
		{
			// Matching is by key with nested linear scans. A key that occurs twice in updatedList
			// updates the same cached row twice, while a new key that occurs twice is passed to
			// insert twice.
			Achievement existing = null;
			for ( Achievement a : achievements )
			{
				if ( updated.getKey().equals( a.getKey() ) )
				{
					existing = a;
					break;
				}
			}
			
			// Updating the loaded row keeps its primary key. The key itself is not copied because
			// it was the match criterion; name, description, sorter, unlocked flag, image URL and
			// uuid are.
			if ( existing != null )
			{
				//update existing
				existing.setName( updated.getName() );
				existing.setDescription( updated.getDescription() );
				existing.setSorter( updated.getSorter() );
				existing.setUnlocked( updated.getUnlocked() );
				existing.setImageUrl( updated.getImageUrl() );
				existing.setUuid( updated.getUuid() );
				getAchievementDao().update( existing );
			}
			else
			{
				//insert
				getAchievementDao().insert( updated );
			}	
		}
	}
	
	/**
	 * insertOrReplace works on the primary key, so an Achievement without an id becomes a new row
	 * rather than being merged by its key.
	 */
	public void updateAchievement( Achievement a )
	{
		getAchievementDao().insertOrReplace( a );
	}
	
	/**
	 * Looks up by uuid, not key; a uuid that is not cached is a no-op.
	 */
	public void deleteAchievement( String uuid )
	{
		Achievement a = loadAchievementByUuid( uuid );
		if ( a != null )
		{
			getAchievementDao().delete( a );
		}
	}
	
	public List<Achievement> loadAchievements()
	{
		return getAchievementDao().queryBuilder().build().list();
	}
	
	/**
	 * Filters on equality, so false returns only locked achievements, not all of them; the
	 * no-argument overload returns everything.
	 */
	public List<Achievement> loadAchievements( boolean onlyUnlockedAchievements )
	{
		return getAchievementDao().queryBuilder().where( AchievementDao.Properties.Unlocked.eq( onlyUnlockedAchievements ) ).build().list();
	}
	
	/**
	 * First achievement with this key, or null when none matches.
	 */
	public Achievement loadAchievementByKey( String key )
	{
		List<Achievement> results = getAchievementDao().queryBuilder().where( AchievementDao.Properties.Key.eq( key ) ).list();
        
        if ( results != null && results.size() >= 1 )
        {
            return results.get( 0 );
        }
        return null;			
	}
	
	public Achievement loadAchievementByUuid( String uuid )
	{
		List<Achievement> results = getAchievementDao().queryBuilder().where( AchievementDao.Properties.Uuid.eq( uuid ) ).list();
		
        if ( results != null && results.size() >= 1 )
        {
            return results.get( 0 );
        }
        return null;	
	}
	
	private LeaderboardDao getLeaderboardDao()
	{
		return mMediator.getDaoSession().getLeaderboardDao();
	}
	
	/**
	 * Insert/update/delete in the cache to match the full configuration in update list.
	 * All entires not found are deleted.
	 * @param updatedList
	 */
	public void saveLeaderboards( List<Leaderboard> updatedList )
	{
		// Unlike saveAchievements, the full-sync delete always runs, so an empty updatedList
		// removes every cached leaderboard.
		List<Leaderboard> leaderboards = getLeaderboardDao().loadAll();
		for ( Leaderboard l : leaderboards )
		{
			boolean delete = true;
			for ( Leaderboard updated : updatedList )
			{
				if ( l.getKey().equals( updated.getKey() ) )
				{
					//it's still valid
					delete = false;
					break;
				}
			}
			if ( delete )
			{
				RaveLog.d( TAG, "Deleting Leaderboard from cache " + l.getKey() );
				// Views and their scores are removed before the leaderboard row, so no cached
				// score pages remain for a key that is no longer in the list.
				deleteLeaderboardViews( l.getKey() );
				getLeaderboardDao().delete( l );
			}
		}
		
		//need to find out what is new/updated with a linear search.
		for ( Leaderboard updated : updatedList )
		{
			Leaderboard existing = null;
			for ( Leaderboard l : leaderboards )
			{
				if ( updated.getKey().equals( l.getKey() ) )
				{
					existing = l;
					break;
				}
			}
			
			// Only name, description, sorter and direction are merged here. High score, positions,
			// entries and version fields on the cached row are kept; saveLeaderboard is the method
			// that merges those.
			if ( existing != null )
			{
				//update existing
				existing.setName( updated.getName() );
				existing.setDescription( updated.getDescription() );
				existing.setSorter( updated.getSorter() );
				existing.setIsAsc( updated.getIsAsc() );
				getLeaderboardDao().update( existing );
			}
			else
			{
				//insert
				getLeaderboardDao().insert( updated );
			}
		}
	}
	
	/**
	 * Merges one server leaderboard into the cached row with the same key and reconciles the high
	 * score in both directions. A server score that is better or equal replaces the local one. A
	 * strictly better local score is submitted to the server instead. With several rows for the
	 * key, only the first is merged.
	 */
	public void saveLeaderboard( Leaderboard leaderboard )
	{
		List<Leaderboard> existingLeaderboard = getLeaderboardDao().queryBuilder()
				.where( LeaderboardDao.Properties.Key.eq( leaderboard.getKey() ) )
				.build()
				.list();
		
		if ( existingLeaderboard.size() > 0 )
		{
			Leaderboard existing = existingLeaderboard.get( 0 );
			
			existing.setName( leaderboard.getName() );
			existing.setDescription( leaderboard.getDescription() );
			existing.setSorter( leaderboard.getSorter() );
			existing.setIsAsc( leaderboard.getIsAsc() );
			
			// Both latest version and version come from the server, so
			// loadLeaderboardByKeyAndVersion can resolve NOT_SPECIFIED through getLatestVersion.
			existing.setLatestVersion( leaderboard.getLatestVersion() );
			existing.setVersion( leaderboard.getVersion() );

			// get the current ascending code
			boolean ascending = existing.getIsAsc();
						
			// check if server side score is better - update local if so
			if( leaderboard.getHighScore() != null ) {

				// The direction used for comparison is read after setIsAsc, so it is the incoming
				// leaderboard's direction. Example on a descending board: server 120 against local
				// 100 gives 120 >= 100, so the local row takes 120. Server 90 against local 100
				// makes the cached 100 and its timestamp get submitted.
				if( existing.getHighScore() != null ) { 				
					if( scoreIsBetter(ascending, leaderboard.getHighScore(), existing.getHighScore()) ) {
						// new score is great, update the local storage
						existing.setHighScore( leaderboard.getHighScore() );
						existing.setHighScoreTimestamp( leaderboard.getHighScoreTimestamp() );					
					} else {
						// old score is great, update the server
						RaveCoreLeaderboards leaderboardsImpl = (RaveCoreLeaderboards)MidaLor.leaderboardsManager;
						// The submission is asynchronous and its result is only logged. The cached
						// row keeps its local score and is still written below.
						leaderboardsImpl.submitScoreDirect(existing.getKey(), existing.getHighScore(), existing.getHighScoreTimestamp(), exception -> {
							if( exception != null ) {									 
								RaveLog.w( TAG, "Error posting the score to the server - " + exception.getMessage());
							} else {
								RaveLog.d( TAG, "Successfully posted score");
							}									
						});
					}	
								
				} else {	
					// No local score yet, so the server score and timestamp are taken without
					// comparison.
					existing.setHighScore( leaderboard.getHighScore() );
					existing.setHighScoreTimestamp( leaderboard.getHighScoreTimestamp() );
				}
			}
			
			// Positions and entries are overwritten only when present, so a response without them
			// keeps the cached values.
			if ( leaderboard.getGlobalPosition() != null ) {
				existing.setGlobalPosition( leaderboard.getGlobalPosition() );
			}
			
			if ( leaderboard.getContactsPosition() != null ) {
				existing.setContactsPosition( leaderboard.getContactsPosition() );
			}
			
			if ( leaderboard.getEntries() != null ) {
				existing.setEntries(  leaderboard.getEntries() );
			}

			getLeaderboardDao().update( existing );
		}
		else 
		{
			// A key not cached yet is inserted as given, including whatever high score it carries.
			getLeaderboardDao().insert( leaderboard );
		}
	}
	
	/**
	 * High score of the first cached row for this key. Returns null when the key is not cached or
	 * when no score is recorded.
	 */
	public Integer getHighScore(String leaderboardKey) {		
		List<Leaderboard> existingLeaderboard = getLeaderboardDao().queryBuilder()
				.where( LeaderboardDao.Properties.Key.eq( leaderboardKey ) )
				.build()
				.list();
		
		if ( existingLeaderboard.size() > 0 )
		{
			Leaderboard existing = existingLeaderboard.get( 0 );
		
			return existing.getHighScore();
			
		} else { 
			return null;
		}
		
	}

	/**
	 * Records a locally achieved score only if it beats the stored one. The latest version is read
	 * from the first row for the key, and the write goes to that exact version's row. If that row
	 * is missing, nothing is saved.
	 */
	public void saveScoreToLocalLB(String inLeaderboardKey, Integer inHighScore, Date inHighScoreTimestamp)
	{
		List<Leaderboard> leaderboards = getLeaderboardDao().queryBuilder()
				.where( LeaderboardDao.Properties.Key.eq( inLeaderboardKey ) )
				.build()
				.list();
		
		if ( leaderboards.size() > 0 )
		{
			Leaderboard existingLeaderboard = loadLeaderboardByKeyAndVersion(inLeaderboardKey,
					leaderboards.get( 0 ).getLatestVersion() );
			
			if( existingLeaderboard == null )
			{
				return;
			}
			
			// get the current ascending code
			boolean ascending = existingLeaderboard.getIsAsc();

			// check if new score is better
			if( existingLeaderboard.getHighScore() == null
					|| scoreIsBetter(ascending, inHighScore, existingLeaderboard.getHighScore()) ) {
				// inHighScore must be non-null because scoreIsBetter takes int. An equal score
				// counts as better, so it refreshes the timestamp.
				existingLeaderboard.setHighScore( inHighScore );
				existingLeaderboard.setHighScoreTimestamp( inHighScoreTimestamp );
				getLeaderboardDao().update( existingLeaderboard );
			}
		}
	}

	public List<Leaderboard> loadLeaderboards()
	{
		return getLeaderboardDao().loadAll();
	}
	
	/**
	 * NOT_SPECIFIED resolves to the latest version recorded on the first row for the key, and any
	 * other value is matched exactly. unique() returns null when no row has that key and version.
	 */
	public Leaderboard loadLeaderboardByKeyAndVersion( String leaderboardKey, int version)
	{
		if ( version == NOT_SPECIFIED )
		{
			//use latest version
			Leaderboard l = loadLeaderboardByKey( leaderboardKey );
			if ( l == null )
			{
				return null;
			}
			
			//just have to assume it is here.
			version = l.getLatestVersion();
		}
		
		//find the exact version
		Leaderboard leaderboard = getLeaderboardDao()
		.queryBuilder()
		.where( LeaderboardDao.Properties.Key.eq( leaderboardKey ) )
		.where( LeaderboardDao.Properties.Version.eq( version ) )
		.unique();
		
		return leaderboard;
	}
	
	/**
	 * First row for the key regardless of version, or null.
	 */
	public Leaderboard loadLeaderboardByKey( String leaderboardKey )
	{
		List<Leaderboard> results = getLeaderboardDao().queryBuilder().where( LeaderboardDao.Properties.Key.eq( leaderboardKey ) ).build().list();
		
        if ( results != null && results.size() > 0 )
        {
            return results.get( 0 );
        }
        return null;
	}
	
	private LeaderboardViewDao getLeaderboardViewDao()
	{
		return mMediator.getDaoSession().getLeaderboardViewDao();
	}
	
	/**
	 * Unpacks the request into the seven values that together identify a stored view.
	 */
	public LeaderboardView loadLeaderboardView(RaveLeaderboardsRequest request)
	{
		return loadLeaderboardView( request.getKey(), request.getPage(), request.getPageSize(), request.getUuid(), request.getScore(), request.getAdjacent(), request.isContacts() );
	}
	
	/**
	 * A view matches only when all seven values match. A null key or user uuid is matched with IS
	 * NULL, because an SQL equality test against NULL never matches. Example: page 0, pageSize 25,
	 * no user uuid, score -1, adjacent -1, not friends selects only the view stored with QUserUuid
	 * NULL and those exact numbers.
	 */
	public LeaderboardView loadLeaderboardView( String leaderboardKey, int page, int pageSize, String userUuid, int score, int adjacent, boolean isFriends )
	{
		RaveLog.d( TAG, "Attempting to load leaderboard view for"
				+ " key="+leaderboardKey
				+ " page="+page
				+ " pageSize="+pageSize
				+ " useruuid="+userUuid
				+ " score="+score
				+ " adjacent="+adjacent
				+ " isFriends="+isFriends );
		
		QueryBuilder<LeaderboardView> qb = getLeaderboardViewDao().queryBuilder();
		qb = ( leaderboardKey == null ) ? qb.where(  LeaderboardViewDao.Properties.LeaderboardKey.isNull()  ) :
											qb.where( LeaderboardViewDao.Properties.LeaderboardKey.eq( leaderboardKey ) );
											// QueryBuilder.where adds the condition to the same
											// builder and returns it, so these calls narrow the
											// query even without reassigning qb.
											qb.where( LeaderboardViewDao.Properties.QPage.eq( page ) )
											.where( LeaderboardViewDao.Properties.QPageSize.eq( pageSize ) );
		qb = ( userUuid == null ) ? qb.where(  LeaderboardViewDao.Properties.QUserUuid.isNull()  ) :
									qb.where( LeaderboardViewDao.Properties.QUserUuid.eq( userUuid ) );
									qb.where( LeaderboardViewDao.Properties.QScore.eq( score ) )
									.where( LeaderboardViewDao.Properties.QAdjacent.eq( adjacent ) )
									.where( LeaderboardViewDao.Properties.QIsFriends.eq( isFriends ) );	
									List<LeaderboardView> results = qb.build().list();
		
        // More than one match is tolerated with a warning and the first row wins;
        // saveLeaderboardView removes such extras on its next save for the same values.
        if ( results != null && results.size() > 0 )
        {
        	
        	if ( results.size() > 1 )
        	{
        		RaveLog.w( TAG, "Multiple leaderboard views found matching criteria!" );
        	}
            LeaderboardView result = results.get( 0 );
        	// getScoreList loads the related scores from the database here, so a returned view
        	// already has its score list loaded.
        	RaveLog.d( TAG, "Found view with " + result.getScoreList().size() + " scores" );
            RaveLog.d( TAG, "LB View ID is " + result.getId() );
            return result;
        }
        RaveLog.d( TAG, "No leaderboard view found for"
				+ " key="+leaderboardKey
				+ " page="+page
				+ " pageSize="+pageSize
				+ " useruuid="+userUuid
				+ " score="+score
				+ " adjacent="+adjacent
				+ " isFriends="+isFriends );
        return null;
	}
	
	/**
	 * Stores one page of leaderboard scores under a view whose identity is rebuilt from the
	 * request that fetched it. Any userData other than GetLeaderboardScores is ignored. The view
	 * row is found or created, and its previous scores are deleted. Users missing from the cache
	 * are added. The new scores are then bulk-inserted pointing at the view.
	 */
	public void saveLeaderboardView( GetLeaderboardScoresResponseEntity leaderboard, Object userData )
	{
		GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores cfs = leaderboard.getData();
		if ( userData instanceof GetLeaderboardScores )
		{
			GetLeaderboardScores req = (GetLeaderboardScores)userData;
			
			Map<String, String> params = req.getQueryMap();
			
			String leaderboardKey = req.getLeaderboardKey();
		
			//find existing view
			String userUuid = params.get( "user_uuid" );
			String pageStr = params.get( "page" );
			String pageSizeStr = params.get( "page_size" );
			String adjacentStr = params.get( "adjacent" );
			String scoreStr = params.get( "score" );
			
			// Parameters missing from the query map stay -1 and are stored that way. Example:
			// {"page":"2","page_size":"50"} gives page 2, pageSize 50, adjacent -1 and score -1. A
			// non-numeric value makes Integer.parseInt throw NumberFormatException.
			int page = NOT_SPECIFIED;
			int pageSize = NOT_SPECIFIED;
			int adjacent = NOT_SPECIFIED;
			int score = NOT_SPECIFIED;
			
			if ( pageStr != null )
			{
				page = Integer.parseInt( pageStr );
			}
			if ( pageSizeStr != null )
			{
				pageSize = Integer.parseInt( pageSizeStr );
			}
			if ( adjacentStr != null )
			{
				adjacent = Integer.parseInt( adjacentStr );
			}
			if ( scoreStr != null )
			{
				score = Integer.parseInt( scoreStr );
			}
			
			// Friends mode comes from the request object, not from the query map.
			boolean isFriends = req.getWithFriends();
			
			DaoSession session = mMediator.getDaoSession();
			
			LeaderboardView view = null;
			
			//delete extra entries for this view (there shouldn't ever be extras, but just in case we don't tolerate them
			LeaderboardViewDao dao = session.getLeaderboardViewDao();
			QueryBuilder<LeaderboardView> qb = getLeaderboardViewDao().queryBuilder();
			// Same matching rules as loadLeaderboardView, so a later read with identical values
			// finds the view saved here.
			qb = ( leaderboardKey == null ) ? qb.where(  LeaderboardViewDao.Properties.LeaderboardKey.isNull()  ) :
												qb.where( LeaderboardViewDao.Properties.LeaderboardKey.eq( leaderboardKey ) );
			qb = qb.where( LeaderboardViewDao.Properties.QPage.eq( page ) )
								.where( LeaderboardViewDao.Properties.QPageSize.eq( pageSize ) );
			qb = ( userUuid == null ) ? qb.where(  LeaderboardViewDao.Properties.QUserUuid.isNull()  ) :
										qb.where( LeaderboardViewDao.Properties.QUserUuid.eq( userUuid ) );
										qb.where( LeaderboardViewDao.Properties.QScore.eq( score ) )
										.where( LeaderboardViewDao.Properties.QAdjacent.eq( adjacent ) )
										.where( LeaderboardViewDao.Properties.QIsFriends.eq( isFriends ) );	
										List<LeaderboardView> results = qb.build().list();
			
	        // Duplicates are collapsed: the first row is kept as the view and every other match is
	        // deleted.
	        if ( results != null && results.size() > 1 )
	        {
	        	//delete all but the first (there should never be more than 1
	        	RaveLog.d( TAG, "Deleting " + ( results.size() - 1 ) + " extra leaderboard views" );
	        	for ( int i = 1; i < results.size(); i++ )
	        	{
	        		view = results.get( 0 );
	        		dao.delete( results.get( i ) );
	        	}
	        }
	        else if ( results != null && results.size() == 1 )
	        {
	        	view = results.get( 0 );
	        }
	        else if ( view == null )
	        {
	        	//insert
	        	view = new LeaderboardView();
	        	view.setLeaderboardKey( leaderboardKey );
	        	view.setQPage( page );
	        	view.setQPageSize( pageSize );
	        	view.setQUserUuid( userUuid );
	        	view.setQScore( score );
	        	view.setQAdjacent( adjacent );
	        	view.setQIsFriends( isFriends );
	        	dao.insert( view );
	        }
	        
        	RaveLog.d( TAG, "Saving leaderboard view for"
					+ " key="+leaderboardKey
					+ " page="+page
					+ " pageSize="+pageSize
					+ " useruuid="+userUuid
					+ " score="+score
					+ " adjacent="+adjacent
					+ " isFriends="+isFriends );
        	RaveLog.d( TAG, "LB View ID is " + view.getId() );
			
			//since we are working with outside data, update the cache and delete any that are left
			ScoreDao sDao = session.getScoreDao();
			// The view's old scores are deleted in one transaction. The entity's cached score list
			// is then reset, so a later getScoreList reloads from the database instead of
			// returning the deleted rows.
			sDao.deleteInTx( view.getScoreList() );
			view.resetScoreList();
			
			List<Score> scores = cfs.getScores();
			
			//first ensure all users are in the cache
			UserDao uDao = null;
			// Each score is tied to the view by id before the insert. A score whose user is not
			// cached gets a minimal User row with uuid, display name and image, so every score's
			// user uuid has a cached user afterwards. Users that are already cached are left
			// untouched.
			for ( Score s : scores )
			{
				s.setLeaderboardViewId( view.getId() );
				User user = loadUserByUuid( s.getUserUuid() );
				if ( user == null )
				{
					// The user DAO is fetched once, only when the first unknown user appears.
					if ( uDao == null )
					{
						uDao = session.getUserDao();
					}
					User newUser = new User();
					newUser.setUuid( s.getUserUuid() );
					newUser.setDisplayName( s.getUserDisplayName() );
					newUser.setPImageUrl( s.getUserProfileImageUrl() );
					uDao.insert( newUser );
				}
			}
			
			//now insert scores
			RaveLog.d( TAG, "Saving " + scores.size() + " scores" );
			// All scores go in one transaction, after their view id was set above.
			sDao.insertInTx( scores );
		}		
		
	}
	
	/**
	 * Deletes the scores of every view for the key first, then the views themselves, each in a
	 * transaction.
	 */
	private void deleteLeaderboardViews(String leaderboardKey)
	{
		RaveLog.d( TAG, "Deleting Leaderboard Views for key " + leaderboardKey );
		List<LeaderboardView> views = getLeaderboardViewDao().queryBuilder().where( LeaderboardViewDao.Properties.LeaderboardKey.eq( leaderboardKey ) ).build().list();
		
		//first delete all scores
		for ( LeaderboardView view : views )
		{
			getScoreDao().deleteInTx( view.getScoreList() );
		}
		//then delete the views
		getLeaderboardViewDao().deleteInTx( views );
	}
	
	private ScoreDao getScoreDao()
	{
		return mMediator.getDaoSession().getScoreDao();
	}
	
	/**
	 * Scores stored under one view id by saveLeaderboardView.
	 */
	public List<Score> loadScoresByLeaderboardViewId( Long leaderboardViewId )
	{
		QueryBuilder<Score> qb = getScoreDao().queryBuilder();
		qb = qb.where( ScoreDao.Properties.LeaderboardViewId.eq( leaderboardViewId ) );
		return qb.build().list();
	}
	
	private GiftDao getGiftDao()
	{
		return mMediator.getDaoSession().getGiftDao();
	}
	
	/**
	 * Replaces the whole gift table, treating the list as complete rather than as changes. An
	 * empty list leaves no gifts.
	 */
	public void saveGifts( List<Gift> gifts )
	{
		getGiftDao().deleteAll();
		getGiftDao().insertInTx( gifts );
	}
	
	/**
	 * Upserts by primary key.
	 */
	public void saveGift( Gift gift )
	{
		getGiftDao().insertOrReplaceInTx( gift );
	}
	
	public void deleteGift( String uuid )
	{
		Gift gift = loadGiftByUuid( uuid );
		if ( gift != null )
		{
			getGiftDao().delete( gift );
		}
	}
	
	public List<Gift> loadGifts()
	{
		return getGiftDao().loadAll();
	}
	
	/**
	 * First gift with this uuid, or null.
	 */
	public Gift loadGiftByUuid( String uuid )
	{
		QueryBuilder<Gift> qb = getGiftDao().queryBuilder();
		qb = qb.where( GiftDao.Properties.Uuid.eq( uuid ) );
        List<Gift> giftList = qb.build().list();
        Gift gift = null;
        if ( giftList != null &&  giftList.size() > 0 )
        {
        	gift = giftList.get( 0 );
        }
		
		return gift;
	}
	
	public long countGifts()
	{
		return getGiftDao().count();
	}
	
	private GiftRequestDao getGiftRequestDao()
	{
		return mMediator.getDaoSession().getGiftRequestDao();
	}
	
	/**
	 * Same full replacement as saveGifts, for gift requests.
	 */
	public void saveGiftRequests( List<GiftRequest> giftRequests )
	{
		getGiftRequestDao().deleteAll();
		getGiftRequestDao().insertInTx( giftRequests );
	}
	
	public void deleteGiftRequest( String uuid )
	{
		GiftRequest req = loadGiftRequestByUuid( uuid );
		if ( req != null )
		{
			getGiftRequestDao().delete( req );
		}
	}
	
	public List<GiftRequest> loadGiftRequests()
	{
		return getGiftRequestDao().loadAll();
	}
	
	/**
	 * First gift request with this uuid, or null.
	 */
	public GiftRequest loadGiftRequestByUuid( String uuid )
	{
		QueryBuilder<GiftRequest> qb = getGiftRequestDao().queryBuilder();
		qb = qb.where( GiftRequestDao.Properties.Uuid.eq( uuid ) );
        List<GiftRequest> rv = qb.build().list();
        if ( rv != null && rv.size() > 0 )
        {
        	return rv.get( 0 );
        }
        else
        {
        	return null;
        }
	}
	
	private ContactSourceDao getContactSourceDao()
	{
		return mMediator.getDaoSession().getContactSourceDao();
	}
	
	/**
	 * Pages over cached friends, meaning users whose kind is FRIEND, using SQL offset and limit.
	 * Example: offset 20 and limit 10 return the 21st to 30th friends in query order. Each
	 * friend's source strings come from ContactSource, whose UserId column holds the user's uuid
	 * rather than the numeric id; this costs one extra query per user.
	 */
	public List<Contact> loadContacts( int limit, int offset )
	{
		QueryBuilder<User> qb = getUserDao().queryBuilder();
		qb = qb.where( UserDao.Properties.Kind.eq( UserKind.FRIEND.ordinal() ) );
        qb = qb.offset( offset ).limit( limit );
        List<User> users = qb.build().list();
        
        List<Contact> contacts = new ArrayList<Contact>( users.size() );
        for ( User u : users )
        {
        	Contact c = new Contact();
        	c.user = u;
        	c.source = getSourceStrings( getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( u.getUuid() ) ).build().list() );
        	c.third_party_source = u.getThirdPartySource();
        	contacts.add( c );
        }
        
        return contacts;
	}
	
	/**
	 * Same as the paged overload, without offset or limit.
	 */
	public List<Contact> loadContacts()
	{
		QueryBuilder<User> qb = getUserDao().queryBuilder();
		qb = qb.where( UserDao.Properties.Kind.eq( UserKind.FRIEND.ordinal() ) );
        List<User> users = qb.build().list();
        
        List<Contact> contacts = new ArrayList<Contact>( users.size() );
        for ( User u : users )
        {
        	Contact c = new Contact();
        	c.user = u;
        	c.source = getSourceStrings( getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( u.getUuid() ) ).build().list() );
        	c.third_party_source = u.getThirdPartySource();
        	contacts.add( c );
        }
        
        return contacts;
	}
	
    /**
     * Replaces the cached friend list with contactList on an AsyncTask. The method returns before
     * any write, so the cache shows the new contacts only after the background work finishes. Each
     * contact is upserted as FRIEND with its sources rebuilt. Afterwards every FRIEND row whose id
     * was not collected is deleted by one raw SQL statement.
     */
    public void saveContacts( final List<Contact> contactList )
    {       
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground( Void... params )
            {
                // Sized for every contact, but only the first cnt slots are filled. A contact
                // whose id stays null adds no entry, so getIdSQLList reads just cnt values.
                long[] idList = new long[contactList.size()];
                
                int cnt = 0;
                
                for ( Contact c : contactList )
                {
                    // Reusing the cached id makes insertOrReplace overwrite the existing row. A
                    // null id lets the database assign one, which the DAO writes back to the
                    // entity.
                    Long id = getUserIdByUuid( c.user.getUuid() );
                    c.user.setId( id );
                                        
                    //mark the udpated users and keep a reference to their id
                    c.user.setKind( UserKind.FRIEND.ordinal() );
                    c.user.setThirdPartySource( c.third_party_source );
                    getUserDao().insertOrReplaceInTx( c.user );
                    
                    // Read back after the write so that newly inserted users also add their fresh
                    // id to the keep list.
                    id = c.user.getId();
                    
                    if (id != null ) {
                        idList[cnt++] = id; 
                        
                    } else {
                        RaveLog.e( TAG, "Expected user " + c.user.getUuid() + " to have ID after insert into db" );
                    }
                    
                    //delete the prior sources
                    List<ContactSource> priorSources = getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( c.user.getUuid() ) ).build().list();
                    // Sources are fully replaced: every row for this uuid is deleted, then one row
                    // per entry in c.source is inserted. A null source list leaves the contact
                    // with none.
                    getContactSourceDao().deleteInTx( priorSources );   
                    
                    if ( c.source != null)
                    {
                        for ( String s:c.source )
                        {
                            ContactSource cs = new ContactSource();
                            cs.setSource( s );
                            cs.setUserId( c.user.getUuid() );
                            getContactSourceDao().insert( cs );
                        }  
                    }
                }
                
                // empty IDList means delete all contacts
                String selectionClause = getIdSQLList(idList, cnt);
                
                // Deletes FRIEND-kind rows of the USER table whose id is not in the kept list.
                // Example: kept ids 4, 9 and 12 give "NOT IN (4,9,12)". With no kept ids the
                // clause becomes "NOT IN ()".
                getUserDao().getDatabase().delete( "USER", UserDao.Properties.Kind.columnName + "=" + UserKind.FRIEND.ordinal() + " AND " + UserDao.Properties.Id.columnName + " NOT IN (" + selectionClause + ")" , null );
                
                return null;
            }
        }.execute();
    }
    
    
    /**
     * Joins the first count ids with commas for an SQL IN list. Example: {4, 9, 12, 0} with count
     * 3 gives "4,9,12", and count 0 gives an empty string. Only longs are appended, so no quoting
     * is involved.
     */
    private String getIdSQLList(long[] idList, int count) {
        
        String selectionList = null;
        
        // empty IDList means delete all contacts
        StringBuilder deleteSelection = new StringBuilder();
        
        for (int i = 0; i < count; i++) {
            if ( i != 0 ) {
                deleteSelection.append( "," );
            }
            
            deleteSelection.append( idList[i] );
        }
        
        selectionList = deleteSelection.toString();
        
        return selectionList;
    }	
	
	/**
	 * Deletes by the entity's primary key, so contact.user must carry its id.
	 */
	public void deleteContact( Contact contact )
	{
		getUserDao().delete( contact.user );
	}
	
	/**
	 * Looks the user up by uuid first and does nothing when it is not cached.
	 */
	public void deleteContact( String raveId )
	{
		User user = loadUserByUuid( raveId );
		if ( user != null )
		{
			getUserDao().delete( user );
		}
	}
	
	/**
	 * Loads the friend contacts that have a Facebook source.
	 */
	public List<FacebookContact> loadFacebookContacts()
	{
		// Takes all FRIEND users and keeps those with a "facebook" source row. The result's single
		// source field is set to that string, so other sources do not appear.
		QueryBuilder<User> qb = getUserDao().queryBuilder();
		qb = qb.where( UserDao.Properties.Kind.eq( UserKind.FRIEND.ordinal() ) );
		
		List<User> users = qb.build().list();
		
        List<FacebookContact> contacts = new ArrayList<FacebookContact>( users.size() );
        for ( User u : users )
        {
        	FacebookContact c = new FacebookContact();
        	c.user = u;
        	List<ContactSource> sources = getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( u.getUuid() ) ).build().list();
        	List<String> sourceStrings = getSourceStrings( sources );
        	//strip out all but Facebook
        	if( sources!= null && sourceStrings.contains( "facebook" ) ) {
                c.source = "facebook";
                contacts.add(c);
        	}
        }
        
        return contacts;
	}
	
	/**
	 * Save Facebook contacts received from FB server into the DB, will modify existing DB contacts. Friends not in updatedList
	 * will automatically be deleted.
	 * @param updatedList
	 */
	public void saveFacebookContacts( List<FacebookContact> updatedList )
	{
		// The current Facebook friends are captured before any write, so the delete step compares
		// the update against the state before this call.
		List<FacebookContact> facebookFriends = loadFacebookContacts();
		//make sure only checked entries remain
		HashSet<Long> checkedList = new HashSet<Long>(); 
		for ( FacebookContact updated : updatedList )
		{
			//save the contact
			Long id = getUserIdByUuid( updated.user.getUuid() );
			updated.user.setId( id );
			updated.user.setKind( UserKind.FRIEND.ordinal() );
			getUserDao().insertOrReplaceInTx( updated.user );
			id = updated.user.getId();
			if ( id != null )
			{
				checkedList.add( id );
			}
			else
			{
				RaveLog.e( TAG, "Expected user " + updated.user.getUuid() + " to have ID after insert into db" );
			}
			
			//save the source if needed
			String source = updated.source;
			// Adds the source row only when this uuid does not already have it. Other sources of
			// the user are kept.
			if ( source != null )
			{
				List<ContactSource> existingSrc = getContactSourceDao().queryBuilder()
						.where( ContactSourceDao.Properties.UserId.eq( updated.user.getUuid() ),
								ContactSourceDao.Properties.Source.eq( source ) )
						.build().list();
				if ( existingSrc.size() == 0 )
				{
					ContactSource cs = new ContactSource();
					cs.setSource( source );
					cs.setUserId( updated.user.getUuid() );
					getContactSourceDao().insert( cs );
				}
			}
		}
		
		//delete contacts that are no longer valid
		Long idsToDelete[] = new Long[facebookFriends.size()];
		int cnt = 0;
		for ( FacebookContact existing : facebookFriends )
		{
			// Earlier Facebook friends whose id was not touched above are marked for deletion as
			// whole user rows. Example: before {4, 7}, update touched {4, 9}, so only 7 is
			// deleted.
			if ( !checkedList.contains( existing.user.getId() ) )
			{
				idsToDelete[ cnt++ ] = existing.user.getId();
			}
		}
		// copyOf trims the array to the cnt ids actually collected, since the trailing slots are
		// null.
		if ( cnt > 0 )
		{
			getUserDao().deleteByKeyInTx( Arrays.copyOf( idsToDelete, cnt ) );
		}
	}
	
	/**
	 * Copies each source name in order; an empty input gives an empty list.
	 */
	private List<String> getSourceStrings( List<ContactSource> in )
	{
		ArrayList<String> rv = new ArrayList<String>();
		for ( ContactSource s : in )
		{
			rv.add( s.getSource() );
		}
		return rv;
	}
	
	private UserApplicationDao getUserApplicationDao()
	{
		return mMediator.getDaoSession().getUserApplicationDao();
	}
	
	/**
	 * Returns FRIEND users linked to the given application through USER_APPLICATION. queryRaw
	 * appends this text after its own SELECT over the USER table aliased T. The leading comma
	 * therefore adds a second table to an implicit join, and appUuid is bound as the ? parameter.
	 */
	public List<Contact> loadFriends( String appUuid )
	{
		List<User> users = getUserDao().queryRaw( ", USER_APPLICATION WHERE T." + UserDao.Properties.Kind.columnName + " = " + UserKind.FRIEND.ordinal()
				+ " AND T._id = USER_APPLICATION." + UserApplicationDao.Properties.UserId.columnName + 
				" AND USER_APPLICATION." + UserApplicationDao.Properties.ApplicationUuid.columnName + " = ?", String.valueOf( appUuid ) );
		
		List<Contact> contacts = new ArrayList<Contact>( users.size() );
        for ( User u : users )
        {
        	Contact c = new Contact();
        	c.user = u;
        	c.source = getSourceStrings( getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( u.getUuid() ) ).build().list() );
        	c.third_party_source = u.getThirdPartySource();
        	contacts.add( c );
        }
        
        return contacts;
	}
	
	/**
	 * Syncs the friend set of one application. Each incoming contact is upserted as FRIEND and its
	 * sources are replaced, and a USER_APPLICATION link to appUuid is added if missing. Friends
	 * linked before but absent now lose only their link to this app. Their user rows stay, unlike
	 * in saveFacebookContacts, which deletes users.
	 */
	public void saveFriends( List<Contact> updatedList, String appUuid )
	{
		// Loaded before any write so the unlink step sees the links as they were before this call.
		List<Contact> existingFriends = loadFriends( appUuid );
		
		//make sure only checked entries remain
		HashSet<Long> checkedList = new HashSet<Long>(); 
		for ( Contact updated : updatedList )
		{
			//mark the updated as having a FRIEND kind
			updated.user.setKind( UserKind.FRIEND.ordinal() );
			
			//get the ID since that is the primary key
			Long id = getUserIdByUuid( updated.user.getUuid() );
			// With no cached row the id stays null and the insert assigns one. It is read back
			// below for the link and the keep set.
			if ( id != null )
			{
				updated.user.setId( id );
			}
			
			//delete the prior sources and persist new ones
			updated.user.setThirdPartySource( updated.third_party_source );
			getUserDao().insertOrReplaceInTx( updated.user );
			id = updated.user.getId();
			checkedList.add( id );
			List<ContactSource> priorSources = getContactSourceDao().queryBuilder().where( ContactSourceDao.Properties.UserId.eq( updated.user.getUuid() ) ).build().list();
			getContactSourceDao().deleteInTx( priorSources );
			List<String> newSources = updated.source;
			if ( newSources != null )
			{
				for ( String s:newSources )
				{
					ContactSource cs = new ContactSource();
					cs.setSource( s );
					cs.setUserId( updated.user.getUuid() );
					getContactSourceDao().insert( cs );
				}
			}
			
			//test to see if new user application exists for this user
			List<UserApplication> existing = getUserApplicationDao().queryBuilder()
				.where( UserApplicationDao.Properties.UserId.eq( id ), UserApplicationDao.Properties.ApplicationUuid.eq( appUuid ) )
				.build().list();
			
			List<UserApplication> userApplications = null;
			// The new link is also added to the entity's related list, so the in-memory user
			// reflects it without a reload.
			if ( existing.size() == 0 )
			{
				//insert new user application
				userApplications = updated.user.getUserApplications();
				UserApplication ua = new UserApplication();
				ua.setUserId( updated.user.getId() );
				ua.setApplicationUuid( appUuid );
				getUserApplicationDao().insert( ua );
				userApplications.add( ua );
			}
		}
		
		//delete contacts that are no longer valid
		Long idsToDelete[] = new Long[existingFriends.size()];
		int cnt = 0;
		for ( Contact existing : existingFriends )
		{
			if ( !checkedList.contains( existing.user.getId() ) )
			{
				idsToDelete[ cnt++ ] = existing.user.getId();
			}
		}
		// Deletes only the link to appUuid; links to other applications and the user row are left.
		// Example: friends {4, 7} before, update {4, 9}, so link (7, appUuid) is deleted.
		for ( int i = 0; i < cnt; i++ )
		{
			Long id = idsToDelete[i];
			//delete all user applications with the user going away
			List<UserApplication> uappsToDelete = getUserApplicationDao().queryBuilder()
				.where( UserApplicationDao.Properties.UserId.eq( id ), UserApplicationDao.Properties.ApplicationUuid.eq( appUuid ) )
				.build().list();
			getUserApplicationDao().deleteInTx( uappsToDelete );
		}
	}
	
	/**
	 * Primary key of the first user with this uuid, or null when none is cached. The save methods
	 * use it to turn an incoming object into a replace of the existing row.
	 */
	private Long getUserIdByUuid( String uuid )
	{
		List<User> result = getUserDao().queryBuilder().where( UserDao.Properties.Uuid.eq( uuid ) ).build().list();
		if ( result.size() > 0 )
		{
			return result.get( 0 ).getId();
		}
		
		return null;
	}
	
	private ApplicationDao getApplicationDao()
	{
		return mMediator.getDaoSession().getApplicationDao();
	}
	
	/**
	 * Pages applications by offset and limit in query order.
	 */
	public List<Application> loadApps( int offset, int limit )
	{
		return getApplicationDao().queryBuilder().offset( offset ).limit( limit ).list();
	}
	
	//inserts or replaces each application together with its resources
	public void saveApps( List<Application> apps )
	{
		// For each app the resources row is written first. The row id returned by insertOrReplace
		// is stored as the app's resId before the app itself is saved, so the app points at its
		// resources row.
		Application app = null;
		ResourcesDao resDao = mMediator.getDaoSession().getResourcesDao();
		ApplicationDao appDao = mMediator.getDaoSession().getApplicationDao();
		for ( int i=0; i<apps.size(); i++ )	
		{
			app = apps.get( i );
			app.setResId( resDao.insertOrReplace(app.getResources()) );
			appDao.insertOrReplace( app );
		}
		
	}

	/**
	 * Deletes all rows from the user, contact source, achievement, leaderboard, leaderboard view,
	 * group, application and gift tables. Each deleteAll runs on its own, in this order.
	 */
	public void clear()
	{
		RaveLog.d( TAG, "Clearing user cache" );
		getUserDao().deleteAll();	
		getContactSourceDao().deleteAll();
		getAchievementDao().deleteAll();
		getLeaderboardDao().deleteAll();
		getLeaderboardViewDao().deleteAll();
		getGroupInviteDao().deleteAll();
		getGroupMemberBlockDao().deleteAll();
		getGroupApplicationDao().deleteAll();
		getGroupMemberDao().deleteAll();
		getGroupDao().deleteAll();
		getApplicationDao().deleteAll();
		getGiftDao().deleteAll();
		getGiftRequestDao().deleteAll();
		RaveLog.v( TAG, "Me Cache cleared" );
	}
	
	/**
	 * Like clear, but keeps the one user whose uuid equals exceptUuid and leaves the group tables
	 * as they are. Users are deleted one by one through the entity. Because a null uuid never
	 * matches, a null exceptUuid removes every user.
	 */
	public void clearExcept( String exceptUuid )
	{
		RaveLog.d( TAG, "Clearing user cache except " + exceptUuid );

		//delete every user except the given one
		List<User> users = getUserDao().loadAll();
		for ( User user:users )
		{
			if ( user.getUuid() != null && user.getUuid().equals( exceptUuid ) )
			{
				continue;
			}
			user.delete();
		}
		
		getContactSourceDao().deleteAll();
		getAchievementDao().deleteAll();
		getLeaderboardDao().deleteAll();
		getLeaderboardViewDao().deleteAll();
		getApplicationDao().deleteAll();
		getGiftDao().deleteAll();
		getGiftRequestDao().deleteAll();
		RaveLog.v( TAG, "Me Cache cleared" );
	}
	
	/**
	 * Builds a contact for a cached user, with its sources and third-party source. The uuid must
	 * be cached, since dbUser is used without a null check.
	 */
	public RaveContact getContactByRaveId( String uuid ) {
		User dbUser = loadUserByUuid(uuid);

		Contact contact = new Contact();
		contact.user = dbUser;
		List<ContactSource> sources =
				getContactSourceDao().queryBuilder().where(ContactSourceDao.Properties.UserId.eq(dbUser.getUuid())).build().list();
		contact.source = getSourceStrings(sources);
		contact.third_party_source = dbUser.getThirdPartySource();

		return new RaveContactImpl(contact);
	}

	public List<Group> loadGroups() {
		List<Group> entireList = getGroupDao().loadAll();

		return entireList;
	}

	/**
	 * Substring search: wrapping the query in % lets LIKE match it anywhere in the display name or
	 * key, and % or _ inside the query act as wildcards too. Example: "war" matches display name
	 * "Star Wars", since SQLite LIKE ignores ASCII case.
	 */
	public List<Group> loadGroupsByQuery(String query) {
		query = "%" + query + "%";
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb.whereOr(GroupDao.Properties.DisplayName.like(query), GroupDao.Properties.Key.like(query));
		List<Group> entireList = qb.list();

		return entireList;
	}

	/**
	 * Groups flagged IsUserMember, that is, the ones the user belongs to.
	 */
	public List<Group> loadMyGroups() {
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb.where(GroupDao.Properties.IsUserMember.eq(true));
		List<Group> myList = qb.build().list();

		return myList;
	}

	public List<Group> loadMyGroupsByQuery(String query) {
		query = "%" + query + "%";
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb.whereOr(GroupDao.Properties.DisplayName.like(query), GroupDao.Properties.Key.like(query));
		// The membership condition is combined by AND with the OR of the two LIKE tests.
		qb.where(GroupDao.Properties.IsUserMember.eq(true));
		List<Group> myList = qb.list();

		return myList;
	}

	/**
	 * Updates membership flags from the user's group list. With partial false, cached member
	 * groups missing from the list lose IsUserMember but keep their rows. Every listed group is
	 * then merged into a cached row with the same key, or inserted, and flagged as a member.
	 */
	public void saveMyGroups(List<Group> updatedList, boolean partial) {
		List<Group> oldList = loadMyGroups();
		if (partial == false) {
			for (Group oldGroup : oldList) {
				boolean foundMatch = false;
				for (Group updatedGroup : updatedList) {
					if (oldGroup.getKey().equals(updatedGroup.getKey())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					oldGroup.setIsUserMember(false);
					getGroupDao().update(oldGroup);
				}
			}
		}

		// The merge matches against all groups, not only member ones, so a group cached earlier by
		// saveGroups is reused instead of duplicated.
		List<Group> entireList = loadGroups();
		for (Group updatedGroup : updatedList) {
			Group savedGroup = null;
			for (Group entireGroup : entireList) {
				if (updatedGroup.getKey().equals(entireGroup.getKey())) {
					savedGroup = entireGroup;
					break;
				}
			}

			if (savedGroup != null) {
				savedGroup.setIsUserMember(true);
				updateGroupFromNew(savedGroup, updatedGroup);

				getGroupDao().update(savedGroup);
			} else {
				updatedGroup.setIsUserMember(true);
				getGroupDao().insert(updatedGroup);
			}
		}
	}

	/**
	 * Merges a group list by key without changing IsUserMember on existing rows, because
	 * updateGroupFromNew does not copy it. With partial false, cached groups missing from the list
	 * are deleted, including member groups.
	 */
	public void saveGroups(List<Group> updatedList, boolean partial) {
		List<Group> oldList = loadGroups();
		if (partial == false) {
			for (Group oldGroup : oldList) {
				boolean foundMatch = false;
				for (Group updatedGroup : updatedList) {
					if (oldGroup.getKey().equals(updatedGroup.getKey())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					getGroupDao().delete(oldGroup);
				}
			}
		}

		// Matching uses the snapshot loaded before the deletes. Deleted groups were absent from
		// updatedList, so they cannot match.
		for (Group updatedGroup : updatedList) {
			Group savedGroup = null;
			for (Group oldGroup : oldList) {
				if (updatedGroup.getKey().equals(oldGroup.getKey())) {
					savedGroup = oldGroup;
					break;
				}
			}

			if (savedGroup != null) {
				updateGroupFromNew(savedGroup, updatedGroup);

				getGroupDao().update(savedGroup);
			} else {
				getGroupDao().insert(updatedGroup);
			}
		}
	}

	/**
	 * Upserts one group by key; unique() expects at most one row per key.
	 */
	public void saveGroup(Group updatedGroup) {
		Group savedGroup = null;
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb.where(GroupDao.Properties.Key.eq(updatedGroup.getKey()));
		savedGroup = qb.build().unique();

		if (savedGroup != null) {
			updateGroupFromNew(savedGroup, updatedGroup);

			getGroupDao().update(savedGroup);
		} else {
			getGroupDao().insert(updatedGroup);
		}
	}

	/**
	 * userData must be the DeleteGroup request that was sent, or the cast throws
	 * ClassCastException. Nothing happens when the group is not cached.
	 */
	public void deleteGroup(Object userData) {
		DeleteGroup request = (DeleteGroup)userData;
		String groupKey = request.getGroupKey();

		Group savedGroup = null;
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb.where(GroupDao.Properties.Key.eq(groupKey));
		savedGroup = qb.build().unique();
		
		if (savedGroup != null) {
			getGroupDao().delete(savedGroup);
		}
	}

	/**
	 * Copies the server fields onto the cached entity. IsUserMember and the primary key keep their
	 * values.
	 */
	private void updateGroupFromNew(Group savedGroup, Group updatedGroup) {
		savedGroup.setDisplayName(updatedGroup.getDisplayName());
		savedGroup.setIsPrivate(updatedGroup.getIsPrivate());
		savedGroup.setIsVisible(updatedGroup.getIsVisible());
		savedGroup.setAccountHandle(updatedGroup.getAccountHandle());
		savedGroup.setAppId(updatedGroup.getAppId());
		savedGroup.setKey(updatedGroup.getKey());
		savedGroup.setIsAdmin(updatedGroup.getIsAdmin());
		savedGroup.setGroupId(updatedGroup.getGroupId());
		savedGroup.setScope(updatedGroup.getScope());
		savedGroup.setIsClosed(updatedGroup.getIsClosed());
	}

	/**
	 * Syncs the invite list of one group, named by the GetGroupJoinInvites request, matching on
	 * both uuid and group key. Invites of that group missing from the update are deleted, and the
	 * rest are merged or inserted. Other userData types are ignored.
	 */
	public void saveGroupJoinInvites(List<GroupInvite> updatedList, Object userData) {
		if (userData instanceof GetGroupJoinInvites) {
			GetGroupJoinInvites request = (GetGroupJoinInvites) userData;
			String groupKey = request.getGroupKey();

			List<GroupInvite> oldList = getGroupInviteDao()
				.queryBuilder()
				.where(GroupInviteDao.Properties.Key.eq(groupKey))
				.list();

			// An empty updatedList deletes every cached invite of the group.
			for (GroupInvite oldGroupInvite : oldList) {
				boolean foundMatch = false;
				for (GroupInvite updatedGroupInvite : updatedList) {
					// The group key is stamped on each incoming invite before comparing, because
					// matching checks the key too.
					updatedGroupInvite.setKey(groupKey);

					if (oldGroupInvite.getUuid().equals(updatedGroupInvite.getUuid()) && oldGroupInvite.getKey().equals(updatedGroupInvite.getKey())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					getGroupInviteDao().delete(oldGroupInvite);
				}
			}

			for (GroupInvite updatedGroupInvite : updatedList) {
				// Stamped again here, since the delete loop stops at the first match and never
				// runs when oldList is empty.
				updatedGroupInvite.setKey(groupKey);
				
				GroupInvite savedGroupInvite = null;
				for (GroupInvite oldGroupInvite : oldList) {
					if (updatedGroupInvite.getUuid().equals(oldGroupInvite.getUuid()) && updatedGroupInvite.getKey().equals(oldGroupInvite.getKey())) {
						savedGroupInvite = oldGroupInvite;
						break;
					}
				}

				if (savedGroupInvite != null) {
					updateGroupInvitesFromNew(savedGroupInvite, updatedGroupInvite);

					getGroupInviteDao().update(savedGroupInvite);
				} else {
					getGroupInviteDao().insert(updatedGroupInvite);
				}
			}
		}
	}

	/**
	 * Copies every invite field except the primary key; key and uuid already equal the matched
	 * row's values.
	 */
	private void updateGroupInvitesFromNew(GroupInvite savedGroupInvite, GroupInvite updatedGroupInvite) {
		savedGroupInvite.setKey(updatedGroupInvite.getKey());
		savedGroupInvite.setDisplayName(updatedGroupInvite.getDisplayName());
		savedGroupInvite.setName(updatedGroupInvite.getName());
		savedGroupInvite.setSentAt(updatedGroupInvite.getSentAt());
		savedGroupInvite.setProfileImageUrl(updatedGroupInvite.getProfileImageUrl());
		savedGroupInvite.setUsername(updatedGroupInvite.getUsername());
		savedGroupInvite.setUuid(updatedGroupInvite.getUuid());
	}

	/**
	 * Same sync as saveGroupJoinInvites, for the join applications of the group named by the
	 * GetGroupApplications request.
	 */
	public void saveGroupApplications(List<GroupApplication> updatedList, Object userData) {
		if (userData instanceof GetGroupApplications) {
			GetGroupApplications request = (GetGroupApplications) userData;
			String groupKey = request.getGroupKey();

			List<GroupApplication> oldList = getGroupApplicationDao()
				.queryBuilder()
				.where(GroupApplicationDao.Properties.Key.eq(groupKey))
				.list();

			for (GroupApplication oldGroupApplication : oldList) {
				boolean foundMatch = false;
				for (GroupApplication updatedGroupApplication : updatedList) {
					// Key stamped before the comparison, which checks uuid and key.
					updatedGroupApplication.setKey(groupKey);

					if (oldGroupApplication.getUuid().equals(updatedGroupApplication.getUuid()) && oldGroupApplication.getKey().equals(updatedGroupApplication.getKey())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					getGroupApplicationDao().delete(oldGroupApplication);
				}
			}

			for (GroupApplication updatedGroupApplication : updatedList) {
				// Stamped again, since the delete loop may not have reached every item.
				updatedGroupApplication.setKey(groupKey);

				GroupApplication savedGroupApplication = null;
				for (GroupApplication oldGroupApplication : oldList) {
					if (updatedGroupApplication.getUuid().equals(oldGroupApplication.getUuid()) && updatedGroupApplication.getKey().equals(oldGroupApplication.getKey())) {
						savedGroupApplication = oldGroupApplication;
						break;
					}
				}

				if (savedGroupApplication != null) {
					updateGroupApplicationsFromNew(savedGroupApplication, updatedGroupApplication);

					getGroupApplicationDao().update(savedGroupApplication);
				} else {
					getGroupApplicationDao().insert(updatedGroupApplication);
				}
			}
		}
	}

	/**
	 * Copies every application field except the primary key.
	 */
	private void updateGroupApplicationsFromNew(GroupApplication savedGroupApplication, GroupApplication updatedGroupApplication) {
		savedGroupApplication.setKey(updatedGroupApplication.getKey());
		savedGroupApplication.setDisplayName(updatedGroupApplication.getDisplayName());
		savedGroupApplication.setName(updatedGroupApplication.getName());
		savedGroupApplication.setSentAt(updatedGroupApplication.getSentAt());
		savedGroupApplication.setProfileImageUrl(updatedGroupApplication.getProfileImageUrl());
		savedGroupApplication.setUsername(updatedGroupApplication.getUsername());
		savedGroupApplication.setUuid(updatedGroupApplication.getUuid());
	}

	/**
	 * Same sync for the blocked members of one group, but matching is on uuid only, since oldList
	 * already holds just this group's rows.
	 */
	public void saveGroupMemberBlocks(List<GroupMemberBlock> updatedList, Object userData) {
		if (userData instanceof GetGroupBlockedUsers) {
			GetGroupBlockedUsers request = (GetGroupBlockedUsers) userData;
			String groupKey = request.getGroupKey();

			List<GroupMemberBlock> oldList = getGroupMemberBlockDao()
			.queryBuilder()
			.where(GroupMemberBlockDao.Properties.Key.eq(groupKey))
			.list();

			for (GroupMemberBlock oldGroupMemberBlock : oldList) {
				boolean foundMatch = false;
				for (GroupMemberBlock updatedGroupMemberBlock : updatedList) {
					if (oldGroupMemberBlock.getUuid().equals(updatedGroupMemberBlock.getUuid())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					getGroupMemberBlockDao().delete(oldGroupMemberBlock);
				}
			}

			for (GroupMemberBlock updatedGroupMemberBlock : updatedList) {
				// The key is set so that loadGroupBlockedMembers finds the row.
				updatedGroupMemberBlock.setKey(groupKey);

				GroupMemberBlock savedGroupMemberBlock = null;
				for (GroupMemberBlock oldGroupMemberBlock : oldList) {
					if (updatedGroupMemberBlock.getUuid().equals(oldGroupMemberBlock.getUuid())) {
						savedGroupMemberBlock = oldGroupMemberBlock;
						break;
					}
				}

				if (savedGroupMemberBlock != null) {
					updateGroupBlockedMemberFromNew(savedGroupMemberBlock, updatedGroupMemberBlock);

					getGroupMemberBlockDao().update(savedGroupMemberBlock);
				} else {
					getGroupMemberBlockDao().insert(updatedGroupMemberBlock);
				}
			}
		}
	}

	private void updateGroupBlockedMemberFromNew(GroupMemberBlock savedGroupMemberBlock, GroupMemberBlock updatedGroupMemberBlock) {
		savedGroupMemberBlock.setKey(updatedGroupMemberBlock.getKey());
		savedGroupMemberBlock.setDisplayName(updatedGroupMemberBlock.getDisplayName());
		savedGroupMemberBlock.setName(updatedGroupMemberBlock.getName());
		savedGroupMemberBlock.setProfileImageUrl(updatedGroupMemberBlock.getProfileImageUrl());
		savedGroupMemberBlock.setUsername(updatedGroupMemberBlock.getUsername());
		savedGroupMemberBlock.setUuid(updatedGroupMemberBlock.getUuid());
	}

	/**
	 * Same uuid-only sync for the members of the group named by the GetGroupMembers request. An
	 * empty updatedList deletes every cached member of that group.
	 */
	public void saveGroupMembers(List<GroupMember> updatedList, Object userData) {
		if (userData instanceof GetGroupMembers) {
			GetGroupMembers request = (GetGroupMembers) userData;
			String groupKey = request.getGroupKey();
			
			List<GroupMember> oldList = getGroupMemberDao()
				.queryBuilder()
				.where(GroupMemberDao.Properties.Key.eq(groupKey))
				.list();

			for (GroupMember oldGroupMember : oldList) {
				boolean foundMatch = false;
				for (GroupMember updatedGroupMember : updatedList) {
					if (oldGroupMember.getUuid().equals(updatedGroupMember.getUuid())) {
						foundMatch = true;
						break;
					}
				}
				if (foundMatch == false) {
					getGroupMemberDao().delete(oldGroupMember);
				}
			}

			for (GroupMember updatedGroupMember : updatedList) {
				updatedGroupMember.setKey(groupKey);//this key need to be available as we fetching using that
				
				GroupMember savedGroupMember = null;
				for (GroupMember oldGroupMember : oldList) {
					if (updatedGroupMember.getUuid().equals(oldGroupMember.getUuid())) {
						savedGroupMember = oldGroupMember;
						break;
					}
				}

				if (savedGroupMember != null) {
					updateGroupMemberFromNew(savedGroupMember, updatedGroupMember);

					getGroupMemberDao().update(savedGroupMember);
				} else {
					getGroupMemberDao().insert(updatedGroupMember);
				}
			}
		}
	}


	/**
	 * Upserts one member, found by the group key and uuid from the GetGroupMember request; other
	 * userData is ignored.
	 */
	public void saveGroupMember(GroupMember updatedGroupMember, Object userData) {
		if (userData instanceof GetGroupMember) {
			GetGroupMember request = (GetGroupMember) userData;
			String groupKey = request.getGroupKey();
			String uuid = request.getUuid();

			GroupMember savedGroupMember = null;
			savedGroupMember = getGroupMemberDao()
				.queryBuilder()
				.where(GroupMemberDao.Properties.Key.eq(groupKey))
				.where(GroupMemberDao.Properties.Uuid.eq(uuid))
				.unique();

			if (savedGroupMember != null) {
				updateGroupMemberFromNew(savedGroupMember, updatedGroupMember);

				getGroupMemberDao().update(savedGroupMember);
			} else {
				getGroupMemberDao().insert(updatedGroupMember);
			}
		}
	}

	/**
	 * Copies every member field except the primary key.
	 */
	private void updateGroupMemberFromNew(GroupMember savedGroupMember, GroupMember updatedGroupMember) {
		savedGroupMember.setUuid(updatedGroupMember.getUuid());
		savedGroupMember.setKey(updatedGroupMember.getKey());
		savedGroupMember.setName(updatedGroupMember.getName());
		savedGroupMember.setProfileImageUrl(updatedGroupMember.getProfileImageUrl());
		savedGroupMember.setRole(updatedGroupMember.getRole());
		savedGroupMember.setDisplayName(updatedGroupMember.getDisplayName());
		savedGroupMember.setUsername(updatedGroupMember.getUsername());
	}

	private GroupDao getGroupDao()
	{
		return mMediator.getDaoSession().getGroupDao();
	}
	
	private GroupMemberDao getGroupMemberDao()
	{
		return mMediator.getDaoSession().getGroupMemberDao();
	}
	
	private GroupMemberBlockDao getGroupMemberBlockDao()
	{
		return mMediator.getDaoSession().getGroupMemberBlockDao();
	}
	
	private GroupApplicationDao getGroupApplicationDao()
	{
		return mMediator.getDaoSession().getGroupApplicationDao();
	}
	
	private GroupInviteDao getGroupInviteDao()
	{
		return mMediator.getDaoSession().getGroupInviteDao();
	}

	/**
	 * unique() returns null when no group has the key.
	 */
	public Group loadGroupByKey( String key )
	{
		QueryBuilder<Group> qb = getGroupDao().queryBuilder();
		qb = qb.where(GroupDao.Properties.Key.eq( key ) );
		Group group = qb.build().unique();
		
		return group;
	}

	/**
	 * Members cached under a group key by saveGroupMembers or saveGroupMember.
	 */
	public List<GroupMember> loadGroupMembers( String key )
	{
		QueryBuilder<GroupMember> qb = getGroupMemberDao().queryBuilder();
		qb = qb.where(GroupMemberDao.Properties.Key.eq( key ) );
		List<GroupMember> groupMemberList = qb.build().list();
		return groupMemberList;
	}

	/**
	 * unique() returns null when no member has both this key and this uuid.
	 */
	public GroupMember loadGroupMember( String key, String uuid )
	{
		QueryBuilder<GroupMember> qb = getGroupMemberDao().queryBuilder();
		qb = qb.where(GroupMemberDao.Properties.Key.eq( key ) );
		qb = qb.where(GroupMemberDao.Properties.Uuid.eq( uuid ) );
		GroupMember groupMember = qb.build().unique();
		return groupMember;
	}

	public List<GroupApplication> loadGroupApplications( String key )
	{
		QueryBuilder<GroupApplication> qb = getGroupApplicationDao().queryBuilder();
		qb = qb.where(GroupApplicationDao.Properties.Key.eq( key ) );
		List<GroupApplication> groupApplicationList = qb.build().list();
		return groupApplicationList;
	}

	public List<GroupInvite> loadGroupInvites( String key )
	{
		QueryBuilder<GroupInvite> qb = getGroupInviteDao().queryBuilder();
		qb = qb.where(GroupInviteDao.Properties.Key.eq( key ) );
		List<GroupInvite> groupInviteList = qb.build().list();
		return groupInviteList;
	}
	
	/**
	 * The invite table also holds invites addressed to the current user, as rows whose Uuid is the
	 * user's own id. A current user is required.
	 */
	public List<GroupInvite> loadMyGroupInvites()
	{
		String ownRaveId = MidaLor.getCurrentUser().getRaveId();
		QueryBuilder<GroupInvite> qb = getGroupInviteDao().queryBuilder();
		qb = qb.where(GroupInviteDao.Properties.Uuid.eq( ownRaveId ) );
		List<GroupInvite> groupInviteList = qb.build().list();
		return groupInviteList;
	}
	
	/**
	 * Syncs the current user's own invites by group key. Cached own invites whose key is not in
	 * the update are deleted. Each incoming invite is stamped with the user's id and then merged
	 * or inserted. Example: cached invites to groups A and B and an update listing B and C give A
	 * deleted, B updated and C inserted.
	 */
	public void saveMyGroupInvites(List<GroupInvite> updatedList) {
		String ownRaveId = MidaLor.getCurrentUser().getRaveId();
		List<GroupInvite> oldList = getGroupInviteDao()
		.queryBuilder()
		.where(GroupInviteDao.Properties.Uuid.eq(ownRaveId))
		.list();

		for (GroupInvite oldGroupInvite : oldList) {
			boolean foundMatch = false;
			for (GroupInvite updatedGroupInvite : updatedList) {
				// oldList holds only own rows, so the uuid test always holds and matching reduces
				// to the group key.
				if (oldGroupInvite.getUuid().equals(ownRaveId) && oldGroupInvite.getKey().equals(updatedGroupInvite.getKey())) {
					foundMatch = true;
					break;
				}
			}
			if (foundMatch == false) {
				getGroupInviteDao().delete(oldGroupInvite);
			}
		}

		for (GroupInvite updatedGroupInvite : updatedList) {
			// Stamped before matching, because the match below compares uuid as well as key.
			updatedGroupInvite.setUuid(MidaLor.getCurrentUser().getRaveId());
			
			GroupInvite savedGroupInvite = null;
			for (GroupInvite oldGroupInvite : oldList) {
				if (updatedGroupInvite.getUuid().equals(oldGroupInvite.getUuid()) && updatedGroupInvite.getKey().equals(oldGroupInvite.getKey())) {
					savedGroupInvite = oldGroupInvite;
					break;
				}
			}

			if (savedGroupInvite != null) {
				updateGroupInvitesFromNew(savedGroupInvite, updatedGroupInvite);

				getGroupInviteDao().update(savedGroupInvite);
			} else {
				getGroupInviteDao().insert(updatedGroupInvite);
			}
		}
	}
	
	/**
	 * Same sync as saveMyGroupInvites, for applications sent by the current user.
	 */
	public void saveMyGroupApplications(List<GroupApplication> updatedList) {
		String ownRaveId = MidaLor.getCurrentUser().getRaveId();
		List<GroupApplication> oldList = getGroupApplicationDao()
		.queryBuilder()
		.where(GroupApplicationDao.Properties.Uuid.eq(ownRaveId))
		.list();

		for (GroupApplication oldGroupApplication : oldList) {
			boolean foundMatch = false;
			for (GroupApplication updatedGroupApplication : updatedList) {
				if (oldGroupApplication.getUuid().equals(ownRaveId) && oldGroupApplication.getKey().equals(updatedGroupApplication.getKey())) {
					foundMatch = true;
					break;
				}
			}
			if (foundMatch == false) {
				getGroupApplicationDao().delete(oldGroupApplication);
			}
		}

		for (GroupApplication updatedGroupApplication : updatedList) {
			// Stamped before matching, which compares uuid and key.
			updatedGroupApplication.setUuid(MidaLor.getCurrentUser().getRaveId());

			GroupApplication savedGroupApplication = null;
			for (GroupApplication oldGroupApplication : oldList) {
				if (updatedGroupApplication.getUuid().equals(oldGroupApplication.getUuid()) && updatedGroupApplication.getKey().equals(oldGroupApplication.getKey())) {
					savedGroupApplication = oldGroupApplication;
					break;
				}
			}

			if (savedGroupApplication != null) {
				updateGroupApplicationsFromNew(savedGroupApplication, updatedGroupApplication);

				getGroupApplicationDao().update(savedGroupApplication);
			} else {
				getGroupApplicationDao().insert(updatedGroupApplication);
			}
		}
	}

	/**
	 * Blocked members cached under a group key by saveGroupMemberBlocks.
	 */
	public List<GroupMemberBlock> loadGroupBlockedMembers( String key )
	{
		QueryBuilder<GroupMemberBlock> qb = getGroupMemberBlockDao().queryBuilder();
		qb = qb.where(GroupMemberBlockDao.Properties.Key.eq( key ) );
		List<GroupMemberBlock> groupBlockedList = qb.build().list();
		return groupBlockedList;
	}
	
	/**
	 * Applications sent by the current user, stored with the user's own id in Uuid.
	 */
	public List<GroupApplication> loadMyPendingGroupApplications()
	{
		String ownRaveId = MidaLor.getCurrentUser().getRaveId();
		QueryBuilder<GroupApplication> qb = getGroupApplicationDao().queryBuilder();
		qb = qb.where(GroupApplicationDao.Properties.Uuid.eq( ownRaveId ) );
		List<GroupApplication> groupApplicationList = qb.build().list();
		return groupApplicationList;
	}

	/**
	 * On ascending boards lower scores rank higher, so a new score wins when it is at most the old
	 * one; otherwise it wins when it is at least the old one. Ties count as better. Examples:
	 * ascending with new 40 and old 55 gives true; descending with new 90 and old 100 gives false;
	 * either direction with 70 and 70 gives true.
	 */
	private boolean scoreIsBetter(boolean ascending, int newScore, int oldScore)
	{
		if (ascending) {
			return oldScore >= newScore;
		} else {
			return newScore >= oldScore;
		}
	}
}
