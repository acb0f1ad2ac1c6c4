/*
 * Keeps the SDK's user identity in step with a cross-app login record that CALBroadcastSupport
 * reads and writes, and does so only while the AutoCrossAppLogin setting is on. update reads the
 * shared record and rejects it unless its uuid is 32 letters or digits. It then compares the
 * record with the caller's uuid and state, and toResult decides whether needsNewSID is set. save
 * first runs update with the user's own identity, then writes a fresh CALData stamped with the
 * time and package name. It skips the write when a non-authenticated user would replace a
 * non-anonymous shared record in default mode. CALData and CALResult are the plain records passed
 * between these steps.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUser.RaveUserState;
import co.midalor.sdk.internal.cal.CALBroadcastSupport;
import co.midalor.util.logger.RaveLog;

import java.util.regex.Pattern;

/**
 * This class manages Cross App Login of Rave SDK
 **/
public class RaveCrossAppLoginManager {
    private static final String TAG = "RaveCrossAppLoginManager";

    /**
     * Performs the actual reading, writing and clearing of the shared record; the public methods
     * here delegate that work to it.
     */
    private CALBroadcastSupport calSupport;

    public RaveCrossAppLoginManager(Context context) {
        calSupport = new CALBroadcastSupport(context);

    }

    public void setContext(Context context) {
        calSupport.setContext(context);
    }

    /**
     * update cross login data if exists
     *
     * @param currentUUID The current UUID of SDK
     * @param currentState The current state of a RaveUser
     * @param isCALDeferred Whether the cross login is deferred
     */
    public CALResult update(String currentUUID, RaveUserState currentState, boolean isCALDeferred) {
        // An empty result has uuid "", isAnonymous true and needsNewSID false, which is what
        // callers get when the feature is off or the shared data is missing or rejected.
        CALResult result = new CALResult();
        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            CALData calData = calSupport.readCALData();

            if (calData == null || TextUtils.isEmpty(calData.uuid)) {
                return result;
            }

            // Requires exactly 32 ASCII letters or digits, so a hyphenated 36-character UUID is
            // logged and ignored.
            boolean match = Pattern.matches("[0-9a-zA-Z]{32}", calData.uuid);
            if (!match) {
                RaveLog.e(TAG, "Ignoring Invalid CAL UUID:" + calData.uuid);

                return result;
            }
            RaveLog.d(TAG, "Using CAL data");
            result = toResult(currentUUID, currentState, calData, isCALDeferred);
        }

        return result;
    }

    /**
     * Convert data to cross app login result
     *
     * @param currentUUID The current UUID of SDK
     * @param currentState The current state of a RaveUser
     * @param data The Data used for conversion
     * @param isCALDeferred Whether the cross login is deferred
     */
    private CALResult toResult(String currentUUID, RaveUser.RaveUserState currentState,
            CALData data, boolean isCALDeferred) {
        CALResult result = new CALResult();
        result.username = data.username;
        result.displayName = data.displayName;
        result.uuid = data.uuid;
        result.isAnonymous = data.isAnonymous;
        result.twoFactorEnabled = data.twoFactorEnabled;

        // Branches are tried in order: an empty current uuid adopts the shared one, an identical
        // uuid needs nothing, and otherwise the shared record must rank higher or qualify for a
        // deferred merge. If none matches, needsNewSID keeps its default false. Because update
        // already rejects an empty shared uuid, the later branches only run with a non-empty
        // currentUUID.
        if (TextUtils.isEmpty(currentUUID) && !TextUtils.isEmpty(data.uuid)) {
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + data.uuid);
            result.needsNewSID = true;
        } else if (currentUUID != null && currentUUID.equals(data.uuid)) {
            result.needsNewSID = false;
        } else if (hasBetterState(currentState, data.isAnonymous)
                || shouldCALDeferred(currentState, data.isAnonymous, currentUUID, data.uuid,
                isCALDeferred)) {
            /* shared has better state than current */
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + data.uuid);
            result.needsNewSID = true;
        }

        return result;
    }

    /**
     * return if a CAL data has better state than current
     */
    private boolean hasBetterState(RaveUserState thisState, boolean thatIsAnonymous) {
        String calMode = RaveSettings.get(RaveSettings.General.CALMode);
        // In subscription mode the shared record always wins; otherwise it wins only when the
        // current user is not authenticated and the shared user is not anonymous, e.g. current
        // ANONYMOUS against a non-anonymous shared user gives true.
        return calMode.equals("subscription") ||
                (thisState != RaveUserState.AUTHENTICATED && !thatIsAnonymous);
    }

    /**
     * return if the CAL should deferred
     */
    private boolean shouldCALDeferred(RaveUserState thisState, boolean thatIsAnonymous,
            String currentUUID, String sharedUUID, boolean isCALDeferred) {
        // True only when the caller flagged a deferred login, MergeAnonOnDeferredCAL is on, and
        // both users are anonymous with different uuids.
        return isCALDeferred &&
                RaveSettings.getAsBoolean(RaveSettings.Android.MergeAnonOnDeferredCAL) &&
                thisState == RaveUserState.ANONYMOUS
                && thatIsAnonymous && !currentUUID.equals(sharedUUID);
    }

    /**
     * save cross login data to application
     *
     * @param context The Android Context
     * @param username The Rave Username
     * @param displayName The Rave display name
     * @param userUUID The Rave UUID
     * @param userState The RaveUserState
     * @param twoFactor Whether the user enables two factor authentication
     */
    public void save(Context context, String username, String displayName, String userUUID,
            RaveUserState userState, boolean twoFactor) {
        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            actuallySave(context, username, displayName, userUUID, userState, twoFactor);
        }
    }

    /**
     * Actually save cross login data to application
     */
    private void actuallySave(Context context, String username, String displayName, String userUUID,
            RaveUserState userState, boolean twoFactor) {
        // Reads the shared record against the user's own identity with isCALDeferred false; the
        // result's uuid and isAnonymous describe the stored record, not this user.
        CALResult result = update(userUUID, userState, false);

        // Keeps a non-authenticated user from overwriting a stored non-anonymous record in default
        // mode; when nothing valid is stored the result has isAnonymous true and an empty uuid, so
        // the write goes ahead.
        if (userState != RaveUserState.AUTHENTICATED
                && !result.isAnonymous
                && !TextUtils.isEmpty(result.uuid)
                && RaveSettings.get(RaveSettings.General.CALMode)
                .equals("default")) {
            return;
        }
        CALData data = new CALData();
        data.server = RaveSettings.get(RaveSettings.General.ServerURL);
        data.username = username;
        data.displayName = displayName;
        data.uuid = userUUID;
        // Only the ANONYMOUS state is stored as anonymous; any other non-authenticated state is
        // recorded as non-anonymous.
        data.isAnonymous = userState == RaveUserState.ANONYMOUS;
        data.twoFactorEnabled = twoFactor;
        data.lastModified = System.currentTimeMillis();
        data.app = context.getApplicationContext().getPackageName();

        calSupport.writeCALData(data);
    }

    /**
     * Like save, does nothing while AutoCrossAppLogin is off, whereas clearCALData below clears
     * regardless of that setting.
     */
    public void logOut() {
        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            calSupport.logOut();
        }
    }

    public void clearCALData() {
        calSupport.clearCALData();
    }

    /**
     * Returns whether t1 is not older than t2 by more than two seconds
     */
    public static boolean isNewerWithEpsilon(long t1, long t2) {
        // Lets t1 trail t2 by up to 2000 ms: t1=1000 with t2=3000 gives true, while t2=3001 gives
        // false.
        return t2 - 2000 <= t1;
    }

    /**
     * Fields default to empty strings and anonymous, so a fresh instance describes no user.
     */
    public static class CALData {
        public String server = "";
        public String username = "";
        public String uuid = "";
        public String displayName = "";
        public boolean isAnonymous = true;
        public boolean twoFactorEnabled = false;
        public long lastModified = 0;
        public String app = "";

        @Override
        public int hashCode() {
            // lastModified is left out here as in equals, so records differing only in write time
            // hash and compare alike.
            int hash = 31 + server.hashCode();
            hash = hash * 31 + username.hashCode();
            hash = hash * 31 + displayName.hashCode();
            hash = hash * 31 + uuid.hashCode();
            hash = hash * 31 + (isAnonymous ? 1 : 0);
            hash = hash * 31 + (twoFactorEnabled ? 1 : 0);
            hash = hash * 31 + app.hashCode();

            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (!(o instanceof CALData)) {
                return false;
            }

            CALData that = (CALData) o;

            // A null field on this side skips its comparison, so a null here matches any value in
            // that.
            if (this.server != null && !this.server.equals(that.server)) {
                return false;
            }

            if (this.username != null && !this.username.equals(that.username)) {
                return false;
            }

            if (this.displayName != null && !this.displayName.equals(that.displayName)) {
                return false;
            }

            if (this.uuid != null && !this.uuid.equals(that.uuid)) {
                return false;
            }

            if (this.isAnonymous != that.isAnonymous) {
                return false;
            }

            if (this.twoFactorEnabled != that.twoFactorEnabled) {
                return false;
            }

            if (this.app != null && !this.app.equals(that.app)) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return String.format("{uuid:%s, username:%s, displayName:%s, anon:%b, "
                            + "twoFactor:%b, server:%s, mod:%d, app:%s",
                    uuid,
                    username,
                    displayName,
                    isAnonymous,
                    twoFactorEnabled,
                    server, lastModified,
                    app);
        }
    }

    /**
     * toResult sets needsNewSID; noPermission is never set in this class and stays false.
     */
    public static class CALResult extends CALData {
        public boolean noPermission;
        public boolean needsNewSID;
    }
}
