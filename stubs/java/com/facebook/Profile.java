// Stand-in for the Facebook SDK (a sign-in service, not available here): the profile of the signed-in
// local account (FacebookActivity), as MainActivity reads it.
package com.facebook;

public final class Profile {
    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String id = FacebookActivity.ACCOUNT.optString("id");
        return token != null && id.equals(token.getUserId()) ? new Profile(id, FacebookActivity.ACCOUNT.optString("name")) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
