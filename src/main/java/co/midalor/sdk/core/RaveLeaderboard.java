/*
 * A leaderboard's high score and its global and friends positions.
 */
package co.midalor.sdk.core;

public interface RaveLeaderboard {
    Integer getHighScore();

    Integer getGlobalPosition();

    Integer getFriendsPosition();
}
