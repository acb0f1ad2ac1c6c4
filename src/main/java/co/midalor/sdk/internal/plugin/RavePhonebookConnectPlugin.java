/*
 * Treats the device phone book as a connect source with no external account. The "token" is a
 * fixed marker cached once READ_CONTACTS is granted, and its presence alone means connected and
 * ready. syncFriends and syncContacts query the phone book asynchronously, extract email addresses
 * and post them to the contacts manager, saving the sync date on success. initialize migrates a
 * per-user flag from the "contacts_status" preferences into the token cache.
 */
package co.midalor.sdk.internal.plugin;

import android.Manifest.permission;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

import java.util.List;

public class RavePhonebookConnectPlugin extends RaveConnectPluginBase {
    private static final String TAG = "RavePhonebookConnectPlugin";

    /**
     * Only whether this marker is cached matters; its content is never read.
     */
    private static final String TOKEN = "PhonebookToken";
    private static final String TOKEN_KEY = "Phonebook";

    /**
     * Set in initialize; needed for the permission check and the content resolver, so initialize
     * must run first.
     */
    private Context context;

    @Override
    public String getKeyName() {
        return TOKEN_KEY;
    }

    @Override
    public String getDisplayName() {
        return "Phonebook";
    }

    @Override
    public void initialize(final Context applicationContext) {
        super.initialize(applicationContext);

        this.context = applicationContext;

        // Migration applies only with a current user, whose rave id keys the flag; clear then
        // removes every entry in that preferences file.
        if (MidaLor.getCurrentUser() != null) {
            SharedPreferences prefs = applicationContext.getSharedPreferences("contacts_status", Context.MODE_PRIVATE);
            if (prefs.getBoolean(MidaLor.getCurrentUser().getRaveId(), false)) {
                RaveLog.d(TAG, "Migrating token cache for Phonebook");
                cacheToken(TOKEN_KEY, TOKEN);

                // Clear the now defunct preferences
                prefs.edit().clear().apply();
            }
        }
    }

    @Override
    public void getNewToken(final RaveCompletionListener listener) {
        // If permission is already granted, the marker is cached at once without prompting.
        if (!RavePermissionManager.checkPermission(context, permission.READ_CONTACTS)) {
            RavePermissionManager.requestPermission(
                    MidaLor.getManager().getCurrentActivity(),
                    permission.READ_CONTACTS,
                            (permissions, grantResults) -> {

                        // An empty grantResults array counts as denial and is reported as a
                        // cancellation.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            cacheToken(TOKEN_KEY, TOKEN);
                            listener.onComplete(null);
                        } else {
                            listener.onComplete(new RaveCanceledException("Permission denied"));
                        }
                    });
            return;
        }
        cacheToken(TOKEN_KEY, TOKEN);
        listener.onComplete(null);
    }

    @Override
    public void logOut() {
        // Removing the marker makes getCurrentToken null, so sync and readiness report not
        // connected.
        cacheToken(TOKEN_KEY, null);
        super.logOut();
    }

    @Override
    public String getCurrentToken(final RaveConnectPlugin.RaveTokenType tokenType) {
        return getCachedToken(TOKEN_KEY);
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // Without the marker the sync fails without querying the phone book.
        if (getCurrentToken() == null) {
            listener.onComplete(new RaveException("No token available"));
            return;
        }

        PhoneBookContactsHelper.queryPhoneBookContacts(new AsyncQueryHandler(context.getContentResolver()) {

            @Override
            protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                List<String> email = PhoneBookContactsHelper.parseContactsCursor(cursor);

                // With no emails found the sync completes successfully without posting and without
                // saving a sync date.
                if (email.size() > 0) {
                    postPhoneBookContacts(email, listener);
                } else {
                    listener.onComplete(null);
                }
            }
        });
    }

    /**
     * The phone book's contacts sync is its friends sync: query the phone book, post the emails.
     */
    @Override
    public void syncContacts(final RaveCompletionListener listener) {
        syncFriends(listener);
    }

    /**
     * The listener always receives the result, but the sync date is saved only when the post
     * returned no error.
     */
    void postPhoneBookContacts(final List<String> emailList, final RaveCompletionListener listener) {
        MidaLor.contactsManager.addPhoneBookContactsByEmail(emailList, e -> {
                if (e == null) {
                    saveLastContactsSyncDate();
                }
                listener.onComplete(e);
        });
    }

    @Override
    public boolean getLastKnownReadiness() {
        // Readiness depends only on whether the marker is cached.
        return getCurrentToken() != null;
    }

    @Override
    public void checkReadiness(final RaveAuthenticationManager.RaveReadinessListener listener) {
        RaveLog.d(TAG, "Checking readiness of " + getDisplayName());
        if (getCurrentToken() == null) {
            RaveLog.d(TAG, "Not ready - not connected");
        }
        // Never reports an error; readiness is false exactly when no marker is cached.
        listener.onComplete(getCurrentToken() != null, null);
    }
}
