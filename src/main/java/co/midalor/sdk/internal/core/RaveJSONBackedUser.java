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
        return userData.isNull(key) ? null : userData.optString(key);
    }

    public String getRaveId() {
        return get("uuid");
    }

    public String getUsername() {
        return get("username");
    }

    public String getDisplayName() {
        return get("display_name");
    }

    public String getEmail() {
        return get("email");
    }

    public String getPictureURL() {
        return get("profile_image_url");
    }

    public String getFacebookId() {
        return get("fb_uid");
    }

    public String getGoogleId() {
        return get("google_uid");
    }

    public String getThirdPartyId() {
        return get("third_party_id");
    }

    public RaveUserState getAccountState() {
        return RaveUserImpl.accountState(get("state"));
    }

    public boolean isGuest() {
        return getAccountState() == RaveUserState.ANONYMOUS;
    }
}
