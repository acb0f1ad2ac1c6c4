/*
 * Decides whether the Graph API friend list differs from the last one seen, so the caller knows
 * whether contacts need syncing. checkNeedsSync first checks that the Facebook connect plugin
 * holds a token, then fetches friends asynchronously and passes the array to
 * facebookCacheIsOutOfDate. That method compares the friend ids with a static set and replaces the
 * set whenever it reports a change. Because the sets are static, every instance and call shares
 * one friend snapshot for the life of the process.
 */
package co.midalor.sdk.internal.plugin;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveContactsDecorator implements RaveLiveContactsDecorator {

  private static final String TAG = "FacebookLiveContactsDecorator";
  /**
   * Stays null until the first non-null friend array arrives, and that null state makes the first
   * comparison report a change.
   */
  private static HashSet<String> cachedFBFriendIds = null;
  /**
   * Scratch set that cacheEquals reuses for the newest ids; it is cleared at the start of each
   * comparison.
   */
  private static HashSet<String> latestFBFriendIds = new HashSet<>();

  public FacebookLiveContactsDecorator(Context context) {
  }

  @Override
  public void checkNeedsSync(final RaveLiveContactsDecorator.NeedsSyncCallback callback) {

    // Without a connected plugin holding a token, no request is made and the answer is false
    // straight away.
    if (isValidFacebookPlugin()) {
      GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
          new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray objects, GraphResponse response) {
              // An error is only logged and the comparison still runs; a null array there yields
              // false.
              if (response.getError() != null) {
                RaveLog.e(TAG, "Error getting FB friends" + response.getError().getErrorMessage());
              }
              RaveLog.d(TAG, "Objects: " + objects);
              if (facebookCacheIsOutOfDate(objects)) {
                callback.needsSync(true);
              } else {
                callback.needsSync(false);
              }
            }
          });
      request.executeAsync();
    } else {
      callback.needsSync(false);
    }
  }

  public boolean isValidFacebookPlugin() {
    RaveConnectPlugin fbPlugin = (RaveConnectPlugin) MidaLor.authenticationManager
        .getConnectPlugin(RaveFacebookConnectPlugin.TYPE);
    if (fbPlugin != null && fbPlugin.getCurrentToken() != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns true and re-caches on any change. Example: with {1,2} cached, an incoming
   * [{id:1},{id:3}] has the same length, the set comparison fails, the cache becomes {1,3} and the
   * result is true; a second call with the same array then returns false.
   */
  public static boolean facebookCacheIsOutOfDate(JSONArray objects) {
    if (objects == null) {
      RaveLog.w(TAG, "Null list of users from FB when checking for live FB contacts");
      return false;
    } else {
      if (cachedFBFriendIds == null) {
        cachedFBFriendIds = new HashSet<>();
        cache(objects);
        return true;
      } else {
        // First do a size check
        int length = objects.length();
        // length counts raw entries while the set holds distinct parsed ids, so duplicate ids or
        // entries without an id make the sizes differ and report a change.
        if (length != cachedFBFriendIds.size()) {
          cache(objects);
          return true;
        } else {
          if (cacheEquals(objects)) {
            return false;
          } else {
            cache(objects);
            return true;
          }
        }
      }
    }
  }

  /**
   * Rebuilds the shared cache from scratch and requires cachedFBFriendIds to be non-null; entries
   * without a string id are logged and skipped.
   */
  private static void cache(JSONArray jsonFBContacts) {
    cachedFBFriendIds.clear();

    for (int i = 0; i < jsonFBContacts.length(); i++) {
      try {
        JSONObject friendObject = jsonFBContacts.getJSONObject(i);
        cachedFBFriendIds.add(friendObject.getString("id"));
      } catch (JSONException e) {
        RaveLog.e(TAG, "Error parsing FB user", e);
      }
    }
  }

  private static boolean cacheEquals(JSONArray fbObjects) {

    if (cachedFBFriendIds == null && fbObjects == null) {
      return true;
    }

    if (cachedFBFriendIds == null || fbObjects == null) {
      return false;
    }

    latestFBFriendIds.clear();

    for (int i = 0; i < fbObjects.length(); i++) {
      try {
        JSONObject friendObject = fbObjects.getJSONObject(i);
        latestFBFriendIds.add(friendObject.getString("id"));
      } catch (JSONException e) {
        RaveLog.e(TAG, "Error parsing FB user", e);
      }
    }

    // Checking containsAll both ways amounts to set equality, so the order of the array does not
    // matter.
    boolean ret = cachedFBFriendIds.containsAll(latestFBFriendIds);
    if (!ret) {
      return false;
    }

    ret = latestFBFriendIds.containsAll(cachedFBFriendIds);
    if (!ret) {
      return false;
    }

    return ret;
  }
}
