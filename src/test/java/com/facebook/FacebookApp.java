package com.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.robolectric.Robolectric;

/** The device's Facebook app: a new account signs in on its login screen (the FacebookActivity stand-in). */
public final class FacebookApp {
    /** Signs a new account in; the token the screen issued becomes the current one, as LoginManager makes it. */
    public static AccessToken signInNewAccount() throws JSONException {
        FacebookActivity.ACCOUNT.put("id", Long.toString(System.nanoTime()));
        Intent result = shadowOf(Robolectric.buildActivity(FacebookActivity.class, new Intent(LoginManager.ACTION_LOGIN))
                .setup().get()).getResultIntent();
        AccessToken token = new AccessToken(result.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN), null,
                result.getStringExtra(LoginManager.EXTRA_USER_ID), null, null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
