/*
 * RaveUser whose getters each read one key of the wrapped JSON object at call time. The object is
 * held, not copied, so later changes to it show through.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;

import org.json.JSONObject;

/**
 * A user read straight from the server's JSON (a user the SDK does not cache, such as the other
 * account of a merge).
 */
public class RaveJSONBackedUser implements RaveUser {

    protected final JSONObject userData;

    public RaveJSONBackedUser(JSONObject userData) {
        this.userData = userData;
    }

    private String get(String key) {
        // A missing key or JSON null gives null rather than "" or "null"; any other value gives
        // its text, so a numeric uuid comes back as a string.
        return userData.isNull(key) ? null : userData.optString(key);
    }

    @Override
    public String getRaveId() {
        return get("uuid");
    }

    @Override
    public String getUsername() {
        return get("username");
    }

    @Override
    public String getDisplayName() {
        return get("display_name");
    }

    @Override
    public String getEmail() {
        return get("email");
    }

    @Override
    public String getPictureURL() {
        return get("profile_image_url");
    }

    @Override
    public String getFacebookId() {
        return get("fb_uid");
    }

    @Override
    public String getGoogleId() {
        return get("google_uid");
    }

    @Override
    public String getThirdPartyId() {
        return get("third_party_id");
    }

    @Override
    public RaveUserState getAccountState() {
        // State text is mapped by the same rule as cached users, so an unknown or missing state
        // gives NONE, and isGuest is then false.
        return RaveUserImpl.accountState(get("state"));
    }

    @Override
    public boolean isGuest() {
        return getAccountState() == RaveUserState.ANONYMOUS;
    }
}
