/*
 * Fetches one page of a leaderboard's scores, turning the request's fields into query parameters
 * and reading the reply into GetLeaderboardScoresResponseEntity. Unset numbers are skipped through
 * putParam, and the key and friends flag stay on the action for their getters.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;

/**
 * GET me/application/leaderboards/{key}/scores[?page&page_size&user_uuid&adjacent&score&friends]
 * Only the parameters the request gives are sent; the cache keys its view on the same ones.
 */
public class GetLeaderboardScores extends AbsNetworkAction<Void> {
    private static final long serialVersionUID = 1L;

    private String mLeaderboardKey;
    private boolean mWithFriends;

    public GetLeaderboardScores(RaveLeaderboardsRequest request) {
        super("application/leaderboards/" + request.getKey() + "/scores", ActionMethod.GET,
                GetLeaderboardScoresResponseEntity.class);
        mLeaderboardKey = request.getKey();
        mWithFriends = request.isContacts();
        putParam("page", request.getPage());
        putParam("page_size", request.getPageSize());
        putParam("adjacent", request.getAdjacent());
        putParam("score", request.getScore());
        // The uuid is sent only when the request has one.
        if (request.getUuid() != null) {
            pQueryMap.put("user_uuid", request.getUuid());
        }
        // Only true is sent; without friends the parameter is left out rather than set to false.
        if (mWithFriends) {
            pQueryMap.put("friends", "true");
        }
    }

    /**
     * Skips values equal to RaveMeCache.NOT_SPECIFIED; for example page 2 and page size 10 with
     * the others unset give page=2&page_size=10.
     */
    private void putParam(String name, int value) {
        if (value != RaveMeCache.NOT_SPECIFIED) {
            pQueryMap.put(name, Integer.toString(value));
        }
    }

    public String getLeaderboardKey() {
        return mLeaderboardKey;
    }

    public boolean getWithFriends() {
        return mWithFriends;
    }
}
