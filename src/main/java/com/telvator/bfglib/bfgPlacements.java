package com.telvator.bfglib;

/**
 * The game's entry to placements: named moments (level started, ...) at which a provider may
 * present something.
 */
public class bfgPlacements {
    public static bfgPlacements sharedInstance() {
        return bfgPlacementsInternal.sharedInstance();
    }

    public void logPlacement(String placement) {
        bfgPlacementsInternal.sharedInstance().logPlacementWithProviders(placement);
    }

    public void setSuppressPlacement(boolean suppress) {
        bfgPlacementsInternal.sharedInstance().setSuppressed(suppress);
    }
}
