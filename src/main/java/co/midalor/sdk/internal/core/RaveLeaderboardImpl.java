package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.internal.dao.Leaderboard;

/**
 * A leaderboard of the application with the current user's standing, read from the cached row.
 */
public class RaveLeaderboardImpl implements RaveLeaderboard {

    private final Leaderboard leaderboard;

    public RaveLeaderboardImpl(Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @Override
    public Integer getHighScore() {
        return leaderboard.getHighScore();
    }

    @Override
    public Integer getGlobalPosition() {
        return leaderboard.getGlobalPosition();
    }

    @Override
    public Integer getFriendsPosition() {
        return leaderboard.getContactsPosition();
    }
}
