/*
 * Wraps a cached User row and answers RaveUser reads from it. The setters write through to that
 * row, and setUserData swaps in another row so the same wrapper can follow a refreshed user.
 * accountState turns the server's state text into a RaveUserState and is shared with
 * RaveJSONBackedUser.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.dao.User;

/**
 * A user as the SDK shows it, read from the cached user row.
 */
public class RaveUserImpl implements RaveUser {

    private User user;

    public RaveUserImpl(User user) {
        this.user = user;
    }

    public User getDaoUser() {
        return user;
    }

    /**
     * Replaces the whole row, and later getters read the new one, while a caller still holding the
     * old row from getDaoUser keeps the old one.
     */
    public void setUserData(User user) {
        this.user = user;
    }

    @Override
    public String getRaveId() {
        return user.getUuid();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmail();
    }

    @Override
    public String getPictureURL() {
        return user.getPImageUrl();
    }

    @Override
    public String getFacebookId() {
        return user.getFbUid();
    }

    @Override
    public String getGoogleId() {
        return user.getGoogleUid();
    }

    @Override
    public String getThirdPartyId() {
        return user.getThirdPartyId();
    }

    @Override
    public RaveUserState getAccountState() {
        return accountState(user.getState());
    }

    @Override
    public boolean isGuest() {
        return getAccountState() == RaveUserState.ANONYMOUS;
    }

    public boolean isTwoFactorEnabled() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(user.getTwoFactorEnabled());
    }

    /**
     * Setters change the wrapped row itself, so anyone holding that row through getDaoUser sees
     * the change; nothing here saves it.
     */
    public void setRaveId(String raveId) {
        user.setUuid(raveId);
    }

    public void setUsername(String username) {
        user.setUsername(username);
    }

    public void setDisplayName(String displayName) {
        user.setDisplayName(displayName);
    }

    public void setRealName(String realName) {
        user.setName(realName);
    }

    public void setPictureURL(String pictureURL) {
        user.setPImageUrl(pictureURL);
    }

    /**
     * The server's state names ("anonymous", "personalized", "authenticated"); anything else is
     * NONE.
     */
    static RaveUserState accountState(String state) {
        for (RaveUserState value : RaveUserState.values()) {
            // Case is ignored, so "Anonymous" and "ANONYMOUS" both match; a null state matches
            // nothing, because equalsIgnoreCase returns false for null.
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        // Reached for null, empty or unrecognised text; for example "banned" gives NONE.
        return RaveUserState.NONE;
    }
}
