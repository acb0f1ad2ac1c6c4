/*
 * Holds every parameter of one leaderboard-scores query; all fields are final, set once in the
 * constructor and only read back. RaveMeManager.getLeaderboardScores wraps it in a
 * GetLeaderboardScores action, and that action's handler passes the sent action to the cache
 * together with the response. The listener field is the one mutable-by-reference part, as it is
 * whatever object the caller supplied.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

/**
 * A page of a leaderboard's scores: global or among contacts, optionally around a user or a score
 * (adjacent entries). With a listener or requestUpdate the page is fetched again.
 */
public class RaveLeaderboardsRequest {
    private final String key;
    private final int version;
    private final int page;
    private final int pageSize;
    private final String uuid;
    private final int score;
    private final int adjacent;
    private final boolean contacts;
    private final boolean requestUpdate;
    private final RaveCompletionListener listener;

    /**
     * Takes every field positionally and checks none of them, so swapping two ints such as page
     * and pageSize still compiles and only changes the query.
     */
    public RaveLeaderboardsRequest(String key, int version, int page, int pageSize, String uuid, int score, int adjacent,
                                   boolean contacts, boolean requestUpdate, RaveCompletionListener listener) {
        this.key = key;
        this.version = version;
        this.page = page;
        this.pageSize = pageSize;
        this.uuid = uuid;
        this.score = score;
        this.adjacent = adjacent;
        this.contacts = contacts;
        this.requestUpdate = requestUpdate;
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    public int getVersion() {
        return version;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getUuid() {
        return uuid;
    }

    public int getScore() {
        return score;
    }

    public int getAdjacent() {
        return adjacent;
    }

    public boolean isContacts() {
        return contacts;
    }

    public boolean requestUpdate() {
        return requestUpdate;
    }

    public RaveCompletionListener getListener() {
        return listener;
    }
}
