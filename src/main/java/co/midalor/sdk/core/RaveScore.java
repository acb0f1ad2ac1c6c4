/*
 * One leaderboard entry: the user's Rave id, their score and their position.
 */
package co.midalor.sdk.core;

public interface RaveScore {
    String getUserRaveId();

    Integer getScore();

    Integer getPosition();
}
