/*
 * Lazily creates one shared manager and starts the Zendesk core and Support SDKs on demand, using
 * the app's base context and the URL and app ID from Config. getInstance runs initialization again
 * whenever the SDK reports it is not initialized, so an attempt that returned early is retried on
 * the next call. authenticateAnonymousUser is static and does not initialize the SDK itself.
 * showHelpCenterLandingPage checks connectivity and then either shows an alert or opens
 * ZendeskLandingActivity.
 */
package com.telvator.bfglib.zendesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.config.Config;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class ZendeskManager {
    private static final String TAG = ZendeskManager.class.getSimpleName();

    private static ZendeskManager sZendeskManagerInstance = null;

    private ZendeskManager() {
    }

    /**
     * Facade method to initialize Zendesk SDK synchronously, if uninitialized, and then
     * returns the instance of ZendeskManager.
     *
     * @return ZendeskManager instance
     */
    public static synchronized ZendeskManager getInstance() {
        // Checking the SDK state as well as the instance lets a later call retry an initialization
        // that gave up earlier.
        if (sZendeskManagerInstance == null || !Zendesk.INSTANCE.isInitialized()) {
            initializeZendesk();
        }
        return sZendeskManagerInstance;
    }

    // Initializes if null
    private static void initializeZendesk() {
        // The manager is created before the SDK check, so getInstance returns a non-null manager
        // even when SDK setup below returns early.
        if (sZendeskManagerInstance == null) {
            sZendeskManagerInstance = new ZendeskManager();
        }

        if (!Zendesk.INSTANCE.isInitialized()) {
            Context context =  bfgManagerInternal.getBaseContext() ;
            if (context == null) {
                bfgLog.e(TAG, "NullPointerException: Context cannot be null. Failed to initialize Zendesk SDK.");
                // Returning here leaves the SDK uninitialized, and the next getInstance call tries
                // again.
                return;
            }

            String zendeskUrl = Config.Companion.getInstance().getZendeskConfig().getZendeskUrl();
            String zendeskChannelKey = Config.Companion.getInstance().getZendeskConfig().getZendeskAppID();

            try {
                // Support is initialized second because it takes the already initialized
                // Zendesk.INSTANCE.
                Zendesk.INSTANCE.init(context, zendeskUrl, zendeskChannelKey, "YOUR_ZENDESK_OAUTH_CLIENT_ID");

                // Now init the Support SDK
                Support.INSTANCE.init(Zendesk.INSTANCE);
            } catch (Exception e) {
                bfgLog.e(TAG, "Failed to initialize Zendesk:\nMessage: " + e.getMessage());

                // Hack past the edge case that the url did not have a '/' at the end
                if (e.getMessage().toLowerCase().contains("baseurl must end in /")) {
                    zendeskUrl += "/";
                    Zendesk.INSTANCE.init(context, zendeskUrl, zendeskChannelKey, "YOUR_ZENDESK_OAUTH_CLIENT_ID");
                    Support.INSTANCE.init(Zendesk.INSTANCE);
                } else {
                    return;
                }
            }

            // Logs the SDK's own reported state rather than assuming success.
            bfgLog.debug(TAG, "Zendesk Initialization Successful: " +  Zendesk.INSTANCE.isInitialized());
        }
    }

    public static void authenticateAnonymousUser() {
        // With the empty default, no email identifier is attached when none was saved.
        String email = bfgSettings.getString("help_center_last_used_email", "");
        //Create anonymous identity, with the last used email if there is one
        AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();
        if(!bfgTextUtils.isEmpty(email)){
            identityBuilder.withEmailIdentifier(email);
        }
        //Set the identity
        Zendesk.INSTANCE.setIdentity(identityBuilder.build());
    }

    // Facade methods to forward to ZendeskLandingActivity
    public void showHelpCenterLandingPage(Activity activity) {
        int internetConnectStatus = bfgConnectivity
                .connectivityForInternetConnection();

        /*
         * If there is no Internet connection.
         */
        if (internetConnectStatus == 0) {
            bfgManagerInternal.sharedInstance().showAlert(false);
            return;
        }
        activity.startActivity(new Intent(activity, ZendeskLandingActivity.class));
    }
}
