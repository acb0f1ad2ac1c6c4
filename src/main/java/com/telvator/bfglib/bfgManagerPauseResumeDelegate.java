/*
 * Callbacks through which the game is told to pause or resume.
 */
package com.telvator.bfglib;

public interface bfgManagerPauseResumeDelegate {
    void bfgManagerShouldPauseGame();

    void bfgManagerShouldResumeGame();
}
