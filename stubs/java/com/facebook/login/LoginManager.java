// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Login starts the login screen for a result; a RESULT_OK result carrying EXTRA_ACCESS_TOKEN and
 * EXTRA_USER_ID signs that user in, RESULT_CANCELED cancels, anything else fails.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, callback == null ? null
                : (resultCode, data) -> {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (resultCode == Activity.RESULT_OK && data != null
                            && data.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
                        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                                FacebookSdk.getApplicationId(), data.getStringExtra(EXTRA_USER_ID), null, null, null,
                                null, null, null, null);
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    } else {
                        callback.onError(new FacebookException("Login failed"));
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void reauthorizeDataAccess(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void resolveError(Activity activity, GraphResponse response) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
