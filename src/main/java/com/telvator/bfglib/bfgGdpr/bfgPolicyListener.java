package com.telvator.bfglib.bfgGdpr;

/**
 * Told when the consent policies are about to show and when the player has completed them.
 */
public interface bfgPolicyListener {
    void willShowPolicies();

    void onPoliciesCompleted();
}
