/*
 * Groups manager that adds no members of its own; its constructor only hands the context to
 * RaveCoreSupport.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.core.RaveGroupsManager;

/**
 * The groups of the current user.
 */
public class RaveGroupsManagerImpl extends RaveCoreSupport implements RaveGroupsManager {

    public RaveGroupsManagerImpl(Context context) {
        super(context);
    }
}
