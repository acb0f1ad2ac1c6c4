/*
 * Mutable record of the signed-in user's ids, session id, state and flags, filled through its
 * setters. state starts as NONE rather than null, and didLogOut and twoFactorEnabled start as
 * false.
 */
package co.midalor.sdk.internal.core.auth;

import co.midalor.sdk.core.RaveUser;

/**
 * What the login system keeps about the signed-in user between runs: ids, session and state.
 */
public class RaveMetaUser {

    private String raveId;
    private String sid;
    private String username;
    private String displayName;
    /**
     * NONE by default, so getState returns null only after setState(null).
     */
    private RaveUser.RaveUserState state = RaveUser.RaveUserState.NONE;
    private boolean didLogOut;
    private boolean twoFactorEnabled;

    public RaveMetaUser() {
    }

    /**
     * A record carrying only the logged-out flag, with every other field at its default.
     */
    public RaveMetaUser(boolean didLogOut) {
        this.didLogOut = didLogOut;
    }

    public String getRaveId() {
        return raveId;
    }

    public void setRaveId(String raveId) {
        this.raveId = raveId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public RaveUser.RaveUserState getState() {
        return state;
    }

    public void setState(RaveUser.RaveUserState state) {
        this.state = state;
    }

    public boolean didLogOut() {
        return didLogOut;
    }

    public void setDidLogOut(boolean didLogOut) {
        this.didLogOut = didLogOut;
    }

    public void setTwoFactorEnabled(boolean twoFactorEnabled) {
        this.twoFactorEnabled = twoFactorEnabled;
    }

    @Override
    public String toString() {
        // Prints only whether a session id is set, never the sid itself, so this text can go to
        // logs without exposing the session.
        return "RaveMetaUser [raveId=" + raveId + ", username=" + username + ", displayName=" + displayName
                + ", state=" + state + ", didLogOut=" + didLogOut + ", twoFactorEnabled=" + twoFactorEnabled
                + ", hasSid=" + (sid != null) + "]";
    }
}
