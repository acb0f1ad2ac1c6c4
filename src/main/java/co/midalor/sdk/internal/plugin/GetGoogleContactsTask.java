/*
 * Fetches the contacts of one Google account off the main thread and reports them back on it.
 * doInBackground gets an OAuth token for the read-only contacts scope, then pages through the
 * People API connections. It turns each person into an external "google" contact. Any failure is
 * stored in error and the list is dropped. onPostExecute passes the list and the error to the
 * listener together.
 */
package co.midalor.sdk.internal.plugin;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.core.RaveContactImpl;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the signed-in Google account's contacts from the People API in the background and hands
 * them to the listener as Google contacts.
 */
class GetGoogleContactsTask extends AsyncTask<Void, Void, List<RaveContact>> {

    /**
     * The "oauth2:" prefix tells GoogleAuthUtil that the rest is a scope list.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/contacts.readonly";
    /**
     * Asks only for names and photos, with up to 1000 connections per page.
     */
    private static final String CONNECTIONS_URL =
            "https://people.googleapis.com/v1/people/me/connections?personFields=names,photos&pageSize=1000";

    private final Context context;
    private final Account account;
    private final RaveContactsManager.RaveContactsListener listener;
    /**
     * Set on the background thread and read in onPostExecute; it stays null on success.
     */
    private RaveException error;

    GetGoogleContactsTask(Context context, Account account, RaveContactsManager.RaveContactsListener listener) {
        this.context = context;
        this.account = account;
        this.listener = listener;
    }

    @Override
    protected List<RaveContact> doInBackground(Void... params) {
        try {
            // A blocking call, which is why it runs in doInBackground rather than on the main
            // thread.
            String token = GoogleAuthUtil.getToken(context, account, SCOPE);
            List<RaveContact> contacts = new ArrayList<RaveContact>();
            String pageToken = null;
            do {
                // The first page has no pageToken; later pages append the URL-encoded token from
                // the previous answer.
                String url = pageToken == null ? CONNECTIONS_URL
                        : CONNECTIONS_URL + "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8");
                Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // A failed page discards the contacts gathered from earlier pages and reports
                    // the HTTP code.
                    if (!response.isSuccessful()) {
                        error = new RaveException(response.code(), "Google contacts request failed");
                        return null;
                    }
                    JSONObject body = new JSONObject(response.body().string());
                    JSONArray connections = body.optJSONArray("connections");
                    // A page without "connections" adds nothing, but it may still carry a next
                    // page token.
                    for (int i = 0; connections != null && i < connections.length(); i++) {
                        JSONObject person = connections.getJSONObject(i);
                        // Example: resourceName "people/c123" gives the id "c123".
                        String id = person.getString("resourceName").replace("people/", "");
                        JSONArray names = person.optJSONArray("names");
                        JSONArray photos = person.optJSONArray("photos");
                        // Only the first name and the first photo are used. A missing displayName
                        // or url becomes null.
                        contacts.add(RaveContactImpl.external("google", id,
                                names == null ? null : names.getJSONObject(0).optString("displayName", null),
                                photos == null ? null : photos.getJSONObject(0).optString("url", null)));
                    }
                    // The loop stops when the answer has no nextPageToken, or an empty one.
                    pageToken = body.optString("nextPageToken", null);
                }
            } while (pageToken != null && !pageToken.isEmpty());
            return contacts;
        } catch (Exception e) {
            // Token, network and JSON failures all end here as a RaveException, with a null list.
            error = new RaveException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<RaveContact> contacts) {
        // Runs on the main thread. The listener gets either the full list with a null error, or
        // null with the error.
        listener.onComplete(contacts, error);
    }
}
