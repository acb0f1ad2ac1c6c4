package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLocaleUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Entry point for the sign-in, forgot-password and newsletter requests. Each request runs on an
 * AsyncTask, and its result is delivered through mHandler.
 */
public class SusiAPI {

	private static final String TAG = "SusiAPI";

	private static final String BFG_SUSI_SIGN_IN_ENDPOINT = "/sallig/signin";
	private static final String BFG_SUSI_FORGOT_PASSWORD_ENDPOINT = "/sallig/forgotpass";

	private static final String BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT = "/api/rave/newsletter/status";

	private static SusiAPI sInstance;

	private Handler mHandler;

	/**
	 * Gets the single instance of SusiAPI.
	 *
	 * @return single instance of SusiAPI
	 */
	public static synchronized SusiAPI getInstance() {
		if (sInstance == null) {
			sInstance = new SusiAPI();
		}
		return sInstance;
	}

	/**
	 * Instantiates a new SusiAPI.
	 */
	private SusiAPI() {
		// new Handler() binds to the looper of the thread that builds the singleton. The first
		// getInstance call must therefore come from a thread with a looper, and all listener
		// callbacks run on that thread.
		mHandler = new Handler();
	}

	/**
	 * Performs the Forgot Password request to server asynchronously.
	 *
	 * @param email    the an email address of the user
	 * @param listener the listener{@link ForgotPasswordListener} to send response to. No response will be sent if null.
	 */
	public void forgotPassword(final String email, final ForgotPasswordListener listener) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				ForgotPasswordResponse response = null;
				// Only a timeout is passed on as an exception. Every other server failure arrives
				// as a null response with a null exception.
				SocketTimeoutException soe = null;

				try {
					SusiServer server = SusiServer.getInstance();

					response = server.postXml(BFG_SUSI_FORGOT_PASSWORD_ENDPOINT,
							prepareForgotPasswordData(email), ForgotPasswordResponse.class);

				} catch (SocketTimeoutException ste) {
					soe = ste;
				}

				// Reached in every case, so a non-null listener gets exactly one callback per
				// request.
				sendResponse(response, soe, listener);
			}
		};

		runTask(r);
	}

	/**
	 * Performs the Sign In request to server asynchronously.
	 *
	 * @param email    the an email address of the user
	 * @param password user account password
	 * @param listener the listener{@link SignInListener} to send response to. No response will be sent if null.
	 */
	public void signIn(final String email, final String password, final SignInListener listener) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				SignInResponse response = null;
				SocketTimeoutException soe = null;

				try {
					SusiServer server = SusiServer.getInstance();

					response = server.postXml(BFG_SUSI_SIGN_IN_ENDPOINT,
							prepareSignInData(email, password), SignInResponse.class);

				} catch (SocketTimeoutException ste) {
					soe = ste;
				}

				sendResponse(response, soe, listener);
			}
		};

		runTask(r);
	}

	public void subscribeToNewsletter(final boolean subscribe, final NewsletterSubscriptionListener listener) {

		// hmid is read on the calling thread before the task is queued, so the value current at
		// call time is the one sent.
		final String hmid = bfgRaveInternal.sharedInstance().hmid();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				NewsletterSubscriptionResponse response = null;
				SocketTimeoutException soe = null;

				try {
					SusiServer server = SusiServer.getInstance();

					// This request sends a JSON body, whereas sign-in and forgot-password send
					// form-encoded bodies through postXml.
					response = server.post(BFG_SUSI_NEWSLETTER_SUBSCRIPTION_ENDPOINT,
							prepareNewsletterSubscriptionData(hmid, subscribe), NewsletterSubscriptionResponse.class);

				} catch (SocketTimeoutException ste) {
					soe = ste;
				}

				sendResponse(response, soe, listener);
			}

		};

		runTask(r);
	}

	/*************************************
	 *           Helpers                 *
	 *************************************/

	/**
	 * Performs the task in a background thread.
	 *
	 * @param task the task to perform.
	 */
	public void runTask(final Runnable task) {
		// On current platform versions, AsyncTask.execute runs tasks one at a time on a shared
		// executor. These requests therefore queue behind each other and behind any other
		// AsyncTask in the process.
		AsyncTask<Void, Void, Void> backgrondTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				task.run();
				return null;
			}
		};

		backgrondTask.execute();
	}


	/**
	 * Creates the data for Sign In request parameters.
	 *
	 * @param email    the an email address of the user
	 * @param password password of the user's account
	 * @return the parameters list
	 */
	private List<NameValuePair> prepareSignInData(String email, String password) {
		// These keys become the form-encoded body fields. The password travels in the POST body,
		// not in the URL.
		List<NameValuePair> data = new ArrayList<NameValuePair>();

		data.add(new BasicNameValuePair("email_login", email));
		data.add(new BasicNameValuePair("action", "login"));
		data.add(new BasicNameValuePair("pass", password));

		return data;
	}

	/**
	 * Creates the data for Forgot Password request parameters.
	 *
	 * @param email the an email address of the user
	 * @return the parameters list
	 */
	private List<NameValuePair> prepareForgotPasswordData(String email) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();

		data.add(new BasicNameValuePair("email_forgot", email));
		data.add(new BasicNameValuePair("action", "forgot_pass"));

		return data;
	}

	/**
	 * Prepare newsletter subscription data.
	 *
	 * @param hmid      the hmid
	 * @param subscribe the subscribe
	 * @return the jSON object
	 */
	private JSONObject prepareNewsletterSubscriptionData(String hmid, boolean subscribe) {
		// If any put fails, the error is logged and null is returned. SusiServer.post then sends
		// the request with no body.
		JSONObject data = new JSONObject();

		try {
			data.put("hmid", hmid);
			data.put("locale", bfgLocaleUtils.getFormattedLocale());
			// The newsletter name comes from RaveSettings, not from the caller.
			data.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
			data.put("subscribe", subscribe);

			return data;
		} catch (Throwable e) {
			RaveLog.e(TAG, "Error creating request JSON", e);
		}

		return null;
	}

	/**
	 * Sends the response to the listener if not null.
	 *
	 * @param response      the response
	 * @param exception     the exception
	 * @param responseListener the response listener to send the response to
	 */
	private <T> void sendResponse(final T response, final SocketTimeoutException exception, final ResponseListener<T> responseListener) {
		// With a null listener the request is still made, but its result is dropped.
		if(responseListener == null) {
			return;
		}

		// Posting to mHandler moves the callback off the background thread onto the handler's
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onResponse(response, exception);
			}
		});
	}
}
