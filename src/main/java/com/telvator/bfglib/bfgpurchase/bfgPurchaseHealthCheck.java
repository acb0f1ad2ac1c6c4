/*
 * Runs a server health check for the purchase service and records the server time it reports.
 * sendHealthCheckRequest creates a random client seed once, puts it as the last path segment of
 * the request URL, and queues a Volley request. The response's "result" field is Base64-decoded,
 * passed to bfgCrypto.decryptData and read as UTF-8 text, which parseResponse accepts only when
 * its first colon-separated field equals the seed. A match stores the second field as the epoch
 * time and posts the success notification carrying it. Decoding, decryption or seed-match failures
 * post the failure notification instead. The seed and epoch time are static, so all calls in the
 * process share them.
 */
package com.telvator.bfglib.bfgpurchase;

import android.os.Build;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A lazily created singleton: the constructor is private and sharedInstance builds the one
 * instance under the class lock.
 */
public class bfgPurchaseHealthCheck {
	private static final String TAG = "bfgPurchaseHealthCheck";
	
	public static final String NOTIFICATION_HEALTH_CHECK_FAILED = "NOTIFICATION_HEALTH_CHECK_FAILED";
	public static final String NOTIFICATION_HEALTH_CHECK_SUCCEEDED = "NOTIFICATION_HEALTH_CHECK_SUCCEEDED";
	
	/**
	 * Raw Base64 "result" string from the latest response; it is only read inside the response
	 * listener.
	 */
	private String mResponseData = null;
	private static bfgPurchaseHealthCheck sInstance = null;
	/**
	 * -1 means no seed yet; once generateClientSeed replaces it, the same seed is reused for every
	 * later request in the process.
	 */
	private static int mClientSeed = -1;
	/**
	 * Stays empty until a response with a matching seed is parsed; getEpochTime returns it and
	 * parseResponse posts it as the notification object.
	 */
	private static String mEpochTime = "";
	private static final SecureRandom sSeedRandom = new SecureRandom();
	
	private bfgPurchaseHealthCheck() {
	}
	
	public static synchronized bfgPurchaseHealthCheck sharedInstance() {
		if( null == sInstance ) {
			sInstance = new bfgPurchaseHealthCheck();
		}
		return sInstance;
	}
	
	/** Requests the purchase health check from the server.
	 *  Posts a success or failure notification once the response has been handled. */
	public void sendHealthCheckRequest() {
		// The seed must exist before the URL is built, since the URL carries it and parseResponse
		// later compares the decrypted reply against it.
		generateClientSeed();
		bfgLog.debug(TAG, "Generated the Client Seed: " + mClientSeed);
		
		MockableStringRequest mtsHealthCheckRequest = new MockableStringRequest(createHealthCheckURL(mClientSeed),
		    new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
					try {
						JSONObject jsonResponse = new JSONObject(response);
						// A missing or non-string "result" throws here and goes to the catch,
						// which posts the failure notification.
						mResponseData = (String) jsonResponse.get("result");
					} catch (Exception e) {
						bfgLog.e(TAG, "Error creating JSON object from response" + response);
						if( null != NSNotificationCenter.defaultCenter() ) {
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
						}
						return;
					}
					
					// The "result" object is a Base64 Encoded String-
					byte[] receivedData;
					try {
						// Malformed Base64 throws IllegalArgumentException and a null string
						// throws NullPointerException; each is caught below and posts the failure
						// notification.
						receivedData = Base64.decode(mResponseData, Base64.DEFAULT);
					} catch (java.lang.IllegalArgumentException e) {
		                bfgLog.w(TAG, "illegal argument in response: " + mResponseData);
						if( null != NSNotificationCenter.defaultCenter() ) {
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
						}
						return;
					} catch (java.lang.NullPointerException e) {
		                bfgLog.w(TAG, "null response.");
						if( null != NSNotificationCenter.defaultCenter() ) {
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
						}
						return;
					}
					
					// Decrypt the data with the health check key.
					bfgCrypto bfgCryptObj = new bfgCrypto();
					// The key passed to decryptData comes from genHealthCheck applied to the
					// constant key three times, turned into a char array.
					byte[] decryptData = bfgCrypto.decryptData(receivedData,new String(bfgCryptObj.genHealthCheck(bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY)).toCharArray());
					
					String parsedDate = null;
					// A null decryption result leaves parsedDate null, so the emptiness check
					// below posts the failure notification.
					if(decryptData != null) {	
						try {
							parsedDate = new String(decryptData,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							parsedDate = null;
							bfgLog.debug(TAG, "response failed to parse with error: " + e);
						}
					} else {
						bfgLog.d(TAG,"bfgCrypto.decryptData returned NULL data.");
					}
					
					//parse the response as needed to retrieve the required data-
					if(!bfgTextUtils.isEmpty(parsedDate))
						parseResponse(parsedDate);
					else
						if(null != NSNotificationCenter.defaultCenter() ) {
							NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
						}
				}
			},
			new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
					if( null != NSNotificationCenter.defaultCenter() ) {
					    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0);
					}
					bfgLog.debug(TAG,"connection didFailWithError: " + error.toString());
			    }
			});
			
		// 3000 ms timeout, zero retries and backoff multiplier 1.0, so the request gets a single
		// attempt.
		mtsHealthCheckRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1.0f));
		// Without a parent activity nothing is queued and no notification is posted.
		if(null == bfgManager.getParentViewController()) {
			bfgLog.e(TAG, "Unable to send health check request. Parent activity cannot be null.");
		} else {
			bfgVolley.getInstance().addToRequestQueue(mtsHealthCheckRequest);
		}
	}

	private void generateClientSeed() {
		if (mClientSeed == -1) {
            // nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE-1, so adding 1 yields 1 to MAX_VALUE
            // and never the -1 sentinel; a draw of 0 becomes seed 1.
            mClientSeed = sSeedRandom.nextInt(Integer.MAX_VALUE) + 1;
		}
	}
		
	public String getEpochTime() {
		return mEpochTime;
	}
	
	//Health Check Response Parsing Method
	private void parseResponse(final String response) {
		String notificationName = null;
		boolean healthCheckSucceeded = false;
        // For decrypted text "12345:900" the parts are "12345" and "900"; with seed 12345 the
        // epoch time becomes "900".
        final String[] healthCheckParts = response.split(":");
        // The length check runs first, so text without a colon fails before any number is parsed.
        if (healthCheckParts.length > 1 && mClientSeed == Integer.parseInt(healthCheckParts[0])) {
            mEpochTime  = healthCheckParts[1];
            healthCheckSucceeded = true;
        } else {
            bfgLog.debug(TAG, "Health check failed");
        }
		
		if( null != NSNotificationCenter.defaultCenter() ) {
			if (healthCheckSucceeded) {
				notificationName = NOTIFICATION_HEALTH_CHECK_SUCCEEDED;
			} else {
				notificationName = NOTIFICATION_HEALTH_CHECK_FAILED;
			}
			// A failure also carries mEpochTime, which is still the value from the last success,
			// or empty if none.
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, mEpochTime), 0);
		}
	}

	private String createHealthCheckURL(final int clientSeed) {
		// An empty configured domain falls back to the built-in default server.
		String server = Config.Companion.getInstance().getInternalSDKDebuggingConfig().getMtsServerDomain();
		String mtsApiVersion = "08150200";
		// Produces <server>/purchase/serviceCheck/v1/<store name>/<app id>/08150200/<Android
		// release>/<seed>; the store name follows "v1/" with no extra slash.
		return String.format(Locale.US, "%s%s%s%s/%s/%s/%s/%s",
							 server.isEmpty() ? "https://mobile.purchase.example" : server,
		                     "/purchase",
						     "/serviceCheck/v1/",
						     bfgAppUtils.getAppStoreName(),
						     bfgUtils.getAppIdentifier(),
		                     mtsApiVersion,
						     Build.VERSION.RELEASE,
						     clientSeed
		);
	}
}
