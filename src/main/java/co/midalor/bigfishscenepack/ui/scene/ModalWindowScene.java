package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishNewsletterOptInListener;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveNewsletterOptInScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

public abstract class ModalWindowScene extends RaveSceneContext
{
	/**
	 * Scene Pack State
	 */
	private static final String TAG = "ModalWindowScene";
	private Activity mActivity;
	private static final Object _mutex = new Object();
	private BigFishSceneCompleteListener mCompletionListener;

	/**
	 * If the scene is engaged in a major task (sending email, logging in, etc)
	 * we should lock things down to keep the player from doing irregular things.
	 */
	private static boolean sSceneIsBusy;
	
	/**
	 * Views and widgets
	 */
	protected View mInvalidEmailErrorDialog; // The email error dialog that states the format is invalid.
	protected View mAccountValidityErrorDialog; // The email error dialog that states that the account is invalid.
	protected View mInvalidPasswordErrorDialog; // The password error dialog that states the format is invalid.
	protected EditText mEmailTextField;
	protected EditText mPasswordTextField;
	protected Button mClearEmailEntry;
	protected Button mClearPasswordEntry;
	private String mPluginKeyNameSavedInstance; // The plugin key name that may be present if a dialog exists.
	private RaveException mExceptionSavedInstance; // The RaveException may be saved if a dialog is needed to show an error.
	private ArrayList<DialogMeta> mDialogMetas;

	/**
	 * TextInputState defines whether the input box is currently not being used
	 * ("inactive"), is currently receiving input ("active"), or there has been
	 * an error with the contents of the text box ("error").
	 */
	protected static final int BFG_EDIT_BOX_INACTIVE = 0;
	protected static final int BFG_EDIT_BOX_ACTIVE = 1;
	protected static final int BFG_EDIT_BOX_ERROR = 2;
	
	/**
	 * TextFieldType defines the different kinds of text fields in the view.
	 */
	protected static final int BFG_EMAIL_TEXT_FIELD = 0;
	protected static final int BFG_PASSWORD_TEXT_FIELD = 1;
	
	/**
	 * Error state defines whether the dialog is showing the generic error
	 * message or an error message that is caused by the credentials entered.
	 */
	protected static boolean sHasPrimaryEmailError = false;
	/**
	 * These error flags are static, so they survive from one scene instance to the next.
	 * initializeViews reads them to restore the red boxes and error texts when a scene is built
	 * again. Back, dismiss and any keystroke reset all three.
	 */
	protected static boolean sHasSecondaryEmailError = false;
	protected static boolean sHasPrimaryPasswordError = false;
	
	/**
	 * A global password cache so that fields are remembered across different
	 * instances of this class.
	 */
	protected static String sCachedPassword;
	
	/**
	 * Displays the progress dialog when it is time to authenticate.
	 */
	private static BigFishProgressDialog sDialog = null;
	
	protected static final String BFG_GENERIC_AUTH_EXCEPTION_MESSAGE = "An Unexpected error occurred while authenticating user";
	protected static final String BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY = "Unknown error occurred. Please contact developers.";
	protected static final long BFG_PROGRESS_DIALOG_LOCK_TIMEOUT = 4 * 1000; // 4 second timeout on the progress dialog window
	protected static final long BFG_DELAYED_APP_FOREGROUND_OFFSET = 1 * 1000; // 1 sec
	protected BigFishNewsletterOptInListener mNewsletterOptInListener;

	/**
	 * Add the text watcher for the email fields
	 */
	private final TextWatcher mEmailTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateViewOnTextChanged(true);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * Add the text watcher for the password field
	 */
	private final TextWatcher mPasswordTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateViewOnTextChanged(false);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * Add the focus change listener for when the email field changes focus
	 */
	private final View.OnFocusChangeListener mEmailFocusChangeListener = new View.OnFocusChangeListener()
	{			
		@Override
		public void onFocusChange(View view, boolean hasFocus) 
		{
			// The input method manager may be null, so the keyboard calls are skipped then, but
			// the box state is still updated.
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!hasFocus)
			{
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), 0);
				}
				if (!sHasPrimaryEmailError && !sHasSecondaryEmailError)
				{
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
				}
				else
				{
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
			}
			else
			{
				if (imm != null)
				{
					imm.showSoftInput(mEmailTextField, InputMethodManager.SHOW_IMPLICIT);
				}
				if (!sHasPrimaryEmailError && !sHasSecondaryEmailError)
				{
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
					// Focusing the email field without an email error clears the password error
					// flag. This changes only the flag; the password box keeps its look until its
					// own next update.
					sHasPrimaryPasswordError = false;
				}
				else
				{
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
			}
		}
	};
	
	/**
	 * Add the focus change listener for when the password field changes focus
	 */
	private final View.OnFocusChangeListener mPasswordFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (!hasFocus)
			{
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(mPasswordTextField.getWindowToken(), 0);
				}
				if (sHasPrimaryPasswordError)
				{
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
				else
				{
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
				}
			}
			else
			{
				if (imm != null)
				{
					imm.showSoftInput(mPasswordTextField, InputMethodManager.SHOW_IMPLICIT);
				}
				if (sHasPrimaryPasswordError)
				{
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
				else
				{
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
					// This mirrors the email listener. A focused password field with no error
					// clears both email error flags' primary part, but not the secondary one.
					sHasPrimaryEmailError = false;
				}
			}
		}
	};
	
	/**
	 * Instantiate an instance of this class
	 * @param activity the Activity for this scene
	 */
	public ModalWindowScene(Activity activity)
	{
		// The order matters. The progress display is installed globally first, so the dismiss call
		// that follows reaches it and also clears the static busy flag left by an earlier scene.
		super(activity);
		mActivity = activity;
		
		// Setup the custom progress display for BFG.
		this.setupCustomProgressDisplay();
		
		// Ensure our progress is dismissed.
		this.dismissRaveProgressDialog();
		
		// Add onTap listeners for the onBackPressed and dismiss commands and 
		// the listeners for the clear text and focus request buttons.
		this.addOnClickListeners();
		
		// An uninitialized scene pack is only logged; construction carries on.
		if (!BigFishScenePack.isScenePackInitialized()) {
			RaveLog.e("Rave", "Unable to show scene.  Make sure the scene pack is initialized using an initialize method in BigFishScenePack instead of calling an initialize method in MidaLor directly.");
		}

		// Finalize the google login status, to ensure we are
		// consistent with our Google Login Status.
		bfgRave.finalizeGoogleLoginStatus();
	}

	/**
	 * Base method to show login success screen.
	 */
	protected void showLoginSuccessfulScene(final String pluginKeyName) 
	{
		// Check to see if we need to show Newsletter Opt in scene or the
		// WelcomeScene.
		final boolean isOptInSceneEnabled = RaveSettings.getAsBoolean("BigFishSettings.UI.ShowNewsletterOptInPostLogin");
		// The opt-in scene needs four things: the setting on, a non-null plugin key, a current
		// user with an email, and a key of "Facebook" or "Google" in any case. Otherwise the
		// welcome scene follows directly.
		if (isOptInSceneEnabled && bfgAssert.isNotNull(pluginKeyName, "Null Plugin Key provided. proceeding to Welcome Scene")) 
		{

			// Show newsletter opt in after user has signed in using one of the plugins.
			final RaveUser raveUser = MidaLor.getCurrentUser();
			if (bfgAssert.isNotNull(raveUser, "Rave User instance cannot be null. Proceeding to Welcome scene.")
					&& !TextUtils.isEmpty(raveUser.getEmail()) 
					&& (pluginKeyName.equalsIgnoreCase("Facebook")
					|| pluginKeyName.equalsIgnoreCase("Google"))) 
			{
				RaveNewsletterOptInScene newsletterOptIn = new RaveNewsletterOptInScene(
						getActivity());
				newsletterOptIn
						.setSceneCompleteListener(new BigFishNewsletterOptInListener() 
				{
					@Override
					public void onNewsletterChoice(
							boolean userWantsNewsletter) {
						if (mNewsletterOptInListener != null) {
							mNewsletterOptInListener
									.onNewsletterChoice(userWantsNewsletter);
						}
						// Show WelcomeScene
						showWelcomeScene();
					}

				});
				newsletterOptIn.show();
				// This return keeps the welcome scene from showing twice. In this path it is shown
				// only after the newsletter choice.
				return;
			}
		}

		// In default case we show welcome screen.
		showWelcomeScene();
	}
	
	/**
	 * Base method to show Welcome Screen of MidaLor UI process.
	 */
	private void showWelcomeScene()
	{
		final RaveWelcomeScene fs = new RaveWelcomeScene(getActivity());
		fs.setSceneCompleteListener(getDefaultSceneCompleteListener());
		fs.show();
	}
	
	private static FrameLayout.LayoutParams createWindowManagerLayoutParams(Context context)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		
		return params;
	}

	protected View.OnClickListener getBackButtonListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the back button is pressed, clear out any flags related
				// to any errors caused. This makes sure the error text fields do
				// not show up when moving between screens.
				resetErrorFlags();
				onBackPressed();
			}
		};
	}
	
	@Override
	public Activity getActivity()
	{
		return mActivity;
	}
	
	@Override
	public void setContext(Context context)
	{
		super.setContext(context);
		// A context that is not an Activity leaves mActivity at the previous activity.
		if (context instanceof Activity)
		{
			mActivity = (Activity)context;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mEmailTextField != null)
		{
			// Listeners are attached here and removed in onPause. addTextChangedListener adds to a
			// list, so each resume without a matching pause would stack another copy and fire
			// callbacks twice.
			mEmailTextField.addTextChangedListener(mEmailTextWatcher);
			mEmailTextField.setOnFocusChangeListener(mEmailFocusChangeListener);
			if (mClearEmailEntry != null)
			{
				// The watcher does not fire for text already in the field when it is attached, so
				// the clear button is synced to the current text here.
				mClearEmailEntry.setVisibility(TextUtils.isEmpty(mEmailTextField.getText().toString()) ? Button.GONE : Button.VISIBLE);
			}
		}
		if (mPasswordTextField != null)
		{
			mPasswordTextField.addTextChangedListener(mPasswordTextWatcher);
			mPasswordTextField.setOnFocusChangeListener(mPasswordFocusChangeListener);
			if (mClearPasswordEntry != null)
			{
				mClearPasswordEntry.setVisibility(TextUtils.isEmpty(mPasswordTextField.getText().toString()) ? Button.GONE : Button.VISIBLE);
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (mEmailTextField != null)
		{
			// The focus listener is set to null rather than removed, since a view holds only one.
			mEmailTextField.removeTextChangedListener(mEmailTextWatcher);
			mEmailTextField.setOnFocusChangeListener(null);
		}
		if (mPasswordTextField != null)
		{
			mPasswordTextField.removeTextChangedListener(mPasswordTextWatcher);
			mPasswordTextField.setOnFocusChangeListener(null);
		}
	}

	public abstract void onSceneViewCreated(ViewGroup viewGroup);

	protected abstract String getXmlResourceFileName();

	protected abstract String getCSSResourceFileName();

	public AbsPWidgetBuilder findWidgetById(String id, Class asClass)
	{
		AbsPWidgetBuilder result = null;
		// The raw cast turns the builder list into the wanted element type without copying it.
		List<IXMLSceneConcreteViewBuilder> builders = (List<IXMLSceneConcreteViewBuilder>) (List) findBuildersById(id);
		for (IXMLSceneConcreteViewBuilder baseWidget : builders)
		{
			// Only an exact class match is accepted; subclasses of asClass are skipped. It returns
			// the first match, or null when none match.
			if (baseWidget.getClass().equals(asClass))
			{
				result = (AbsPWidgetBuilder)baseWidget;
				break;
			}
		}
		return result;
	}
	
	@Override
	public ViewGroup createDefaultRootView()
	{
		ViewGroup frame = super.createDefaultRootView();
		
		// All modal window scenes should use the ModalWindowWidget.xml
		loadSceneXML("ModalWindowWidget.xml", frame);
		
		// All modal window scenes should use the ModalWindowWidget.css
		applyCSS("ModalWindowWidget.css", frame);
		
		// Load content for the subclass!
		final View contentView = findViewByXMLId("content-view");
		// When "content-view" is missing or is not a ViewGroup, neither subclass hook runs, and
		// every field found in initializeViews stays null.
		if (contentView instanceof ViewGroup)
		{
			onSetupContentView((ViewGroup)contentView);
			onSceneViewCreated((ViewGroup)contentView);
		}
		return frame;
	}
	
	@Override
	public void onViewAdded()
	{
		super.onViewAdded();
		if (mDialogMetas != null && mDialogMetas.size() > 0 )
		{
			// The list is detached before the loop because showOkCancelDialog appends each rebuilt
			// dialog's meta to mDialogMetas. Without this, the loop would add to the list it is
			// walking, and the old metas would stay next to their copies.
			ArrayList<DialogMeta> metas = mDialogMetas;
			mDialogMetas = null;
			for (DialogMeta meta : metas)
			{
				if (meta.getAlertDialog().isShowing())
				{
					meta.getAlertDialog().dismiss();
				}
				// Each dialog still open when the view is re-added is closed and built again
				// against the current context, with the same handler, button texts and messages.
				showOkCancelDialog(meta.mDismissHandler, meta.mOkText, meta.mCancelText, meta.mMsg);
			}
		}
	}
	
	/**
	 * XML and CSS must be loaded before initializeViews, because it finds its views by XML id.
	 */
	protected void onSetupContentView(ViewGroup viewGroup)
	{
		// Get the name of the xml resource.
		String xmlResourceFileName = getXmlResourceFileName();
		
		// Process the xml.
		loadSceneXML(xmlResourceFileName, viewGroup);
		
		// Get the name of the css resource.
		String cssResourceFileName = getCSSResourceFileName();
		
		// Process the css.
		applyCSS(cssResourceFileName, viewGroup);

		// NOTE: This is required to be called by every scene that uses the ModalWindowScene
		initializeViews();
	}
	
	@Override
	public void showErrorAlertDialog(CharSequence... msg)
	{
		showErrorAlertDialog((BigFishDialogScene.DismissHandler) null, msg);
	}
	
	public void showErrorAlertDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence... msg)
	{
		showOkCancelDialog(dismissHandler, "Ok", null, msg);
	}
	
	@Override
	public void showMessageAlertDialog(CharSequence... msg)
	{
		showMessageAlertDialog((BigFishDialogScene.DismissHandler) null, msg);
	}
	
	public void showMessageAlertDialog(BigFishDialogScene.DismissHandler dismissHandler, CharSequence... msg)
	{
		showOkCancelDialog(dismissHandler, "Ok", null, msg);
	}
	
	public void showOkCancelDialog(final BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg)
	{
		if (mDialogMetas == null) {
			mDialogMetas = new ArrayList<DialogMeta>();
		}
		final DialogMeta dialogMeta = new DialogMeta(dismissHandler, okText, cancelText, msg);
		mDialogMetas.add(dialogMeta);
		
		Context context = getContext();
		// Build & show dialog:
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		CharSequence[] msarr;
		if (msg != null && msg.length > 0)
		{
			msarr = msg;
		}
		else
		{
			// A null or empty message array still gives a dialog, with this fallback text.
			msarr = new CharSequence[]{"Unknown error occurred. Please contact developers."};
		}
		// Two or more messages are shown as a list of items, each localized and parsed as HTML. A
		// single message becomes a padded, centred TextView instead.
		if (msarr.length > 1)
		{
			CharSequence[] msgs = new CharSequence[msarr.length];
			for (int i=0;i<msarr.length;++i)
			{
				msgs[i] = Html.fromHtml(getLocalizedString(msarr[i]).toString());
			}
			builder.setItems(msgs, null);
		}
		else if (msarr.length == 1)
		{
			String stringMsg = msarr[0].toString();
			TextView tv = new TextView(context);
			// The 10 dp padding scales with density, e.g. 10 at 320 dpi gives 10 * 2.0 = 20 px.
			int padding = (int)toPx(10);
			tv.setPadding(padding, padding, padding, padding);
			tv.setText(Html.fromHtml(getLocalizedString(stringMsg).toString()));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			HtmlTextView.prepareTextView(tv, null);
			builder.setView(tv);
		}
		DismissHandlerWrapper dismissHandlerWrapper = new DismissHandlerWrapper(new BigFishDialogScene.DismissHandler()
		{
			@Override
			public void onDismiss(boolean cancelled)
			{
				setSceneIsBusy(false);
				if (dismissHandler != null) {
					dismissHandler.onDismiss(cancelled);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				setSceneIsBusy(false);
				// A meta leaves the list only through a button or a cancel. Whatever is left is
				// what onViewAdded rebuilds.
				mDialogMetas.remove(dialogMeta);
			}
		});
		builder.setPositiveButton(getLocalizedString(okText), dismissHandlerWrapper);
		if (cancelText != null)
		{
			builder.setNegativeButton(getLocalizedString(cancelText), dismissHandlerWrapper);
		}
		builder.setOnCancelListener(dismissHandlerWrapper);
		AlertDialog dialog = builder.create();
		dialog.show();
		// onViewAdded reads this dialog from every meta in the list, so it is stored right after
		// show and in the same call that added the meta.
		dialogMeta.setAlertDialog(dialog);
	}
	
	@Override
	public float toPx(float dp)
	{
		// 1. get dpi
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		// The ratio is densityDpi / 160, e.g. 480 dpi gives 3.0, so 10 dp becomes 30 px.
		int dpi = displayMetrics.densityDpi;
		// 2. calculate px/dp ratio (android defines pixel per point at a dpi of 160)
		float point = (float)dpi / DisplayMetrics.DENSITY_DEFAULT;
		return dp * point;
	}
	
	@Override
	public float toDp(float px)
	{
		// 1. get dpi
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		// This is the inverse of toPx, e.g. 30 px at 480 dpi becomes 30 / 3.0 = 10 dp.
		int dpi = displayMetrics.densityDpi;
		// 2. calculate px/dp ratio (android defines pixel per point at a dpi of 160)
		float point = (float)dpi / DisplayMetrics.DENSITY_DEFAULT;
		return px / point;
	}

	private void setupCustomProgressDisplay()
	{
		MidaLor.setProgressDisplay(new RaveProgressDisplay()
		{
			@Override
			public void show(final CharSequence message, final RaveProgressDisplay.CancelHandler callback)
			{
				synchronized (_mutex)
				{
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							// The shared dialog is reused only while its view is still in a
							// window. Otherwise a new one is built for the current activity.
							boolean sdialogNeedsNewMeyers = sDialog == null || sDialog.getView() == null || !sDialog.getView().isInWindow();
							if (sdialogNeedsNewMeyers)
							{
								sDialog = new BigFishProgressDialog(getActivity());
							}
							else
							{
								sDialog.setContext(getActivity());
							}
							sDialog.setMessage(getLocalizedString(message));
							sDialog.setListener(new RaveSceneListener(){
								@Override
								public void onSceneComplete(boolean cancelled, RaveException ex)
								{
									synchronized (_mutex)
									{
										// When the progress dialog finishes, the busy lock is
										// released and the static reference is dropped, so the
										// next show builds a fresh dialog.
										setSceneIsBusy(false);
										sDialog = null;
									}									
								}
							});
							sDialog.setCallback(callback);
							// Only a newly built dialog is shown. A reused one is already on
							// screen and just takes the new message, listener and callback.
							if (sdialogNeedsNewMeyers)
							{
								showSceneContextDialog(sDialog);
							}
						}
					};
					getActivity().runOnUiThread(r);
				}
			}

			@Override
			public void setMessage(final CharSequence message)
			{
				synchronized (_mutex)
				{
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							if (sDialog != null)
							{
								sDialog.setMessage(getLocalizedString(message));
							}
						}
					};
					getActivity().runOnUiThread(r);
				}
			}

			@Override
			public void dismiss()
			{
				// A dismiss is ignored while any scene is marked busy. Callers that mean to close
				// it go through dismissRaveProgressDialog, which clears the flag first.
				if (sceneIsBusy()) 
				{
	                return;
				}
				synchronized (_mutex)
				{
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							if (sDialog != null)
							{
								sDialog.finish();
							}
							sDialog = null;
						}
					};
					getActivity().runOnUiThread(r);
				}
			}
		});
	}
	
	/**
	 * This does nothing while no progress dialog exists.
	 */
	public void updateCancelButtonVisibility(int visibility)
	{
		if (sDialog != null)
		{
			sDialog.setCancelButtonVisibility(visibility);
		}
	}
	
	private void showSceneContextDialog(RaveSceneContext sceneContext)
	{
		SceneContextView sceneContextView = new SceneContextView(getActivity());
		sceneContextView.setIsDialog(true);
		sceneContextView.setSceneContext(sceneContext);
		sceneContext.setSceneContextView(sceneContextView);
		// The dialog is wrapped to its content and centred on both axes.
		sceneContextView.setSceneLayoutParams(createWindowManagerLayoutParams(mActivity));
		sceneContextView.show();
	}
	
	protected void showNoConnectionDialog()
	{
		showErrorAlertDialog("RSNoInternetConnectionErrorStr");
	}
	
	protected void showServerUnavailableDialog()
	{
		showErrorAlertDialog("BFServerUnavailableStr");
	}
	
	/**
	 * Shows a generic offline dialog.
	 */
	protected void showOfflineDialog() 
	{
		showErrorAlertDialog(getActivity().getString(R.string.no_connection));
	}
	
	@Override
	public void show()
	{
		// Every call builds a new SceneContextView for this scene.
		SceneContextView sceneContextView = new SceneContextView(getActivity());
		sceneContextView.setSceneContext(this);
		setSceneContextView(sceneContextView);		
		sceneContextView.show();
	}
	
	/**
	 * Sets up the appropriate view properties for the text boxes and text
	 * views when the dialog appears.
	 */
	private void initializeViews()
	{
		// Get the email field
		mEmailTextField = (EditText) findViewByXMLId("login-email-field");
		// Get the password field
		mPasswordTextField = (EditText) findViewByXMLId("login-password-field");
		
		// Get the error dialogs
		mInvalidEmailErrorDialog = findViewByXMLId("primary-email-error");
		mAccountValidityErrorDialog = findViewByXMLId("secondary-email-error");
		mInvalidPasswordErrorDialog = findViewByXMLId("primary-password-error");
		
		// Get the text field clear buttons from the main view
		mClearEmailEntry = (Button) findViewByXMLId("email-clear-text-button");
		mClearPasswordEntry = (Button) findViewByXMLId("password-clear-text-button");

		if (mEmailTextField != null)
		{
			mEmailTextField.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			
			// If it does have an error, it should show the red error box instead.
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			
			// Hide the error dialogs
			if (mInvalidEmailErrorDialog != null && mAccountValidityErrorDialog != null)
			{
				// Both email error texts are hidden only when both views exist. The error branches
				// below then make the right one visible again.
				mInvalidEmailErrorDialog.setVisibility(View.GONE);
				mAccountValidityErrorDialog.setVisibility(View.GONE);			
			}
			
			// If both dialogs are visible, the error text may not be visible,
			// so we should track the error showing to decide whether we need
			// to show an error box or not.
			if (sHasPrimaryEmailError && mInvalidEmailErrorDialog != null) 
			{	
				// The primary email error wins over the secondary one, so at most one email error
				// text is shown.
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
			}
			else if (sHasSecondaryEmailError && mAccountValidityErrorDialog != null)
			{
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
			}
			else if (mEmailTextField.hasFocus())
			{
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
			else
			{
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
		}
		
		if (mPasswordTextField != null)
		{
			mPasswordTextField.setHintTextColor(getContext().getColor(R.color.rave_pw_placeholder_text));
			mPasswordTextField.setTextColor(getContext().getColor(R.color.rave_pw_text));
			mPasswordTextField.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			
			// If it does have an error, it should show the red error box instead.
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			
			// Hide the error dialog
			if (mInvalidPasswordErrorDialog != null)
			{
				mInvalidPasswordErrorDialog.setVisibility(View.GONE);
			}
			
			// If it does have an error, it should show the red error box for passwords
			if (sHasPrimaryPasswordError)
			{
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				if (mInvalidPasswordErrorDialog != null)
				{
					mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
				}
			}
			else if (mPasswordTextField.hasFocus())
			{
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
			else
			{
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
		}
	}
	
	/**
	 * This method adds the onTap listeners for the scenes. It adds a listener for 
	 * when the onBackPressed and dismiss commands are sent.
	 */
	private void addOnClickListeners()
	{
		addOnTapListener("handleBack", getBackButtonListener());
		
		addOnTapListener("dismiss", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The flags are reset before dismissAll for the same reason, so the next scene
				// starts without errors.
				resetErrorFlags();
				dismissAll();
			}
		});
		
		// Add the onClick listener to the button next to the email field to clear
		// the entry in the field if any text is entered in the field.
		addOnTapListener("clearEmailText", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mEmailTextField != null)
				{
					mEmailTextField.setText("");
					mEmailTextField.requestFocus();
				}
			}
		});
		
		// Add the onClick listener to the button next to the password field to clear
		// the entry in the field if any text is entered in the field.
		addOnTapListener("clearPasswordText", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mPasswordTextField != null)
				{
					mPasswordTextField.setText("");
					mPasswordTextField.requestFocus();
				}
			}
		});
		
		// Add the onClick listener for when the user wants to give focus to the email
		// field
		addOnTapListener("requestEmailEntryFocus", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mEmailTextField.requestFocus();
			}
		});
		
		// Add the onClick listener for when the user wants to give focus to the password
		// field
		addOnTapListener("requestPasswordEntryFocus", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPasswordTextField.requestFocus();
			}
		});
	}
	
	/**
	 * Manages the appearance of the background box when input starts /
	 * stops and an error has occurred.
	 * @param fieldType which field to update the visibility
	 * @param state what state to update the field box
	 */
	public void updateTextBoxState(int fieldType, int state)
	{
		// Get the appropriate views depending on which state box you are updating
		ImageView inactiveView = null;
		ImageView activeView = null;
		ImageView errorView = null;
		
		// Set the inactive and active views for the appropriate text field
		switch (fieldType)
		{
		case BFG_PASSWORD_TEXT_FIELD:
			inactiveView = (ImageView) findViewByXMLId("password-input-inactive");
			activeView = (ImageView) findViewByXMLId("password-input-focused");
			errorView = (ImageView) findViewByXMLId("password-input-error");
			break;
		case BFG_EMAIL_TEXT_FIELD:
			inactiveView = (ImageView) findViewByXMLId("email-input-inactive");
			activeView = (ImageView) findViewByXMLId("email-input-focused");
			errorView = (ImageView) findViewByXMLId("email-input-error");
			break;
		}
		
		// Hide the views in case one is already visible
		if (activeView != null)
		{
			// All three backgrounds are hidden first, so exactly one is visible afterwards. An
			// unknown state falls back to inactive, and an unknown field type leaves every view
			// null, so nothing changes.
			activeView.setVisibility(View.GONE);
		}
		
		if (inactiveView != null)
		{
			inactiveView.setVisibility(View.GONE);
		}
		
		if (errorView != null)
		{
			errorView.setVisibility(View.GONE);
		}
		
		// Set the appropriate view visible depending on the desired text input state
		switch (state)
		{
		case BFG_EDIT_BOX_ACTIVE:
		if (activeView != null)
		{
			activeView.setVisibility(View.VISIBLE);
		}
		break;
		case BFG_EDIT_BOX_ERROR:
		if (errorView != null)
		{
			errorView.setVisibility(View.VISIBLE);
		}
		break;
		case BFG_EDIT_BOX_INACTIVE:
		default:
		if (inactiveView != null)
		{
			inactiveView.setVisibility(View.VISIBLE);
		}
		break;
		}

	}
	
	/**
	 * Hides the error dialogs and resets the error flags.
	 */
	private void hideErrorDialogs()
	{
		// Hide the error dialogs
		if (mInvalidEmailErrorDialog != null) {
			mInvalidEmailErrorDialog.setVisibility(View.GONE);
		}
		if (mAccountValidityErrorDialog != null) {
			mAccountValidityErrorDialog.setVisibility(View.GONE);			
		}
		if (mInvalidPasswordErrorDialog != null) {
			mInvalidPasswordErrorDialog.setVisibility(View.GONE);
		}
		
		// Reset the error flags when dialogs are hidden.
		resetErrorFlags();
	}
	
	/**
	 * Resets the error flags that are used when errors are shown
	 * in error modals. This makes sure a new instance does not
	 * remember an errored field from a prior instance.
	 */
	public void resetErrorFlags()
	{
		sHasPrimaryEmailError = false;
		sHasSecondaryEmailError = false;
		sHasPrimaryPasswordError = false;
	}
	
	/**
	 * Method to update the view when text has changed in either field
	 */
	private void updateViewOnTextChanged(boolean isTextChangeInEmailField)
	{
		// Hide any error dialogs that are potentially showing.
		hideErrorDialogs();
		
		// Any change in either field, including setText("") from a clear button or clearPassword,
		// first hides all error texts and resets all three flags.
		if (isTextChangeInEmailField) // if modifying the email entry field
		{
			// Make the email entry field look active if it is not already so
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
			
			// Make the password entry field appear inactive since we want the other entry field to look active
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			
			if (mClearEmailEntry != null)
			{
				// Email edits always make the email box active, even when the field becomes empty.
				if (!TextUtils.isEmpty(mEmailTextField.getText().toString()))
					mClearEmailEntry.setVisibility(View.VISIBLE);
				else
					mClearEmailEntry.setVisibility(View.GONE);
				
				// When the text changes, reset the error codes to
				// allow new errors to be holded. The flag is used
				// to show error boxes during xml load.
				sHasPrimaryEmailError = false;
				sHasSecondaryEmailError = false;
			}
		}
		else
		{
			boolean notEmpty = !TextUtils.isEmpty(mPasswordTextField.getText().toString());
			
			// Password edits turn the boxes only when text remains. Emptying the password leaves
			// both boxes as they were.
			if (notEmpty)
			{
				// Make the password entry field look active if it is not already so
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
				
				// Make the email entry field appear inactive since we want the other entry field to look active
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
			
			if (mClearPasswordEntry != null)
			{
				if (notEmpty)
					mClearPasswordEntry.setVisibility(View.VISIBLE);
				else
					mClearPasswordEntry.setVisibility(View.GONE);
				
				// When the text changes, reset the error codes to
				// allow new errors to be holded. The flag is used
				// to show error boxes during xml load.
				sHasPrimaryPasswordError = false;
			}
		}

	}
	
	/**
	 * allows the opening scene to listen for the scene completing
	 * @param listener an instance of BigFishSceneCompleteListener
	 */
	public void setSceneCompleteListener(final BigFishSceneCompleteListener listener)
	{
		mCompletionListener = listener;
		// The scene listener is replaced by a wrapper. A cancel takes precedence over an
		// exception, and only a call with neither counts as success.
		setListener(new RaveSceneListener()
		{
			@Override
			public void onSceneComplete(boolean cancelled, RaveException exception)
			{
				if (mCompletionListener != null)
				{
					try 
					{
						RaveCallbackResult result;
						if (cancelled)
						{
							result = RaveCallbackResult.RESULT_CANCELED;
						}
						else if (exception != null)
						{
							result = RaveCallbackResult.RESULT_ERROR;
						}
						else
						{
							result = RaveCallbackResult.RESULT_SUCCESSFUL;
						}
						raiseSceneCompleteEvent(result, exception);
					}
					catch (Throwable e)
					{
						RaveLog.e(TAG, "There was an error in the callback", e);
					}
					// The listener is cleared after the first completion, so it fires at most once
					// even if the callback threw.
					mCompletionListener = null;
				}
				// Clear the password field since we don't keep it around.
				clearPassword();
			}
		});
	}
	
	/**
	 * This listener forwards into this scene's own completion. A cancel is dropped entirely, so
	 * this scene does not complete then.
	 */
	public BigFishSceneCompleteListener getDefaultSceneCompleteListener() 
	{
		return new BigFishSceneCompleteListener() 
		{
			@Override
			public void onSceneComplete(RaveCallbackResult result, RaveException ex) 
			{
				// If the result is canceled just return since our listeners don't expect cancel callback.
				if (result == RaveCallbackResult.RESULT_CANCELED) 
				{
					return;
				}
				raiseSceneCompleteEvent(result, ex);
			}
		};
	}
	
	public void raiseSceneCompleteEvent(RaveCallbackResult result, RaveException ex) 
	{
		// The listener is cleared only after a callback that returns normally. If it throws, the
		// error is logged, the listener is kept, and the scene still completes below.
		if (mCompletionListener != null)
		{
			try 
			{
				mCompletionListener.onSceneComplete(result, ex);
				mCompletionListener = null;
			}
			catch (Throwable e) 
			{
				RaveLog.e(
						TAG,
						"An error occurred inside the onSceneComplete() callback of " + mCompletionListener.getClass().getName() + " listening to " + TAG,
						e);
			}
		}
		// Only RESULT_CANCELED counts as cancelled; an error result completes the scene as not
		// cancelled.
		boolean cancelled = (result == RaveCallbackResult.RESULT_CANCELED);
		callbackSceneComplete(cancelled);
	}
	
	/**
	 * Sets the specified listener to be called when the user makes a choice on
	 * the Newsletter OptIn scene.
	 * 
	 * @param listener the listener to notify of the newsletter choice
	 */
	public void setNewsletterOptInListener(BigFishNewsletterOptInListener listener) {
		mNewsletterOptInListener = listener;
	}
	
	/**
	 * Used to determine the current busy state of the Scene.
	 *
	 * @return a boolean telling you the scene state
	 */
	protected boolean sceneIsBusy()
	{
		return sSceneIsBusy;
	}
	
	/**
	 * Sets the scene's busy state.
	 *
	 * @param busy the boolean value of the busy state to set
	 */
	protected void setSceneIsBusy(boolean busy)
	{
		// The flag is static, so marking one scene busy locks every ModalWindowScene, and any
		// instance can release it.
		ModalWindowScene.sSceneIsBusy = busy;
	}
 
	/**
	 * Clears the password field.
	 */
	protected void clearPassword()
	{
		// The cached password is set to an empty string, not null, and the field is emptied only
		// when it exists.
		ModalWindowScene.sCachedPassword = "";
 
		if (mPasswordTextField != null)
		{
			mPasswordTextField.setText("");
		}
	}
 
	/**
	 * Displays the MidaLor Progress Dialog.
	 * 
	 * @param msg the message to show
	 * @param onCancel the handler called when the progress is cancelled
	 */
	protected void showRaveProgressDialog(String msg, RaveProgressDisplay.CancelHandler onCancel)
	{
		// Set the scene to busy to lock down interaction.
		setSceneIsBusy(true);
		// Busy is set before showing, so any dismiss request that arrives while the work runs is
		// ignored until dismissRaveProgressDialog is called.
		MidaLor.getProgress().show(msg, onCancel);
	}
 
	/**
	 * Dismisses the MidaLor Progress Dialog.
	 */
	protected void dismissRaveProgressDialog()
	{
		// Unlock any locked down widgets.
		setSceneIsBusy(false);
		// The busy flag must be cleared before this call, or the progress display's dismiss would
		// return without closing anything.
		MidaLor.getProgress().dismiss();
	}
	
	/**
	 * Stores values for the plugin key and the rave exception when the
	 * activity state changes.
	 *
	 * @param pluginKey the plugin key name to store
	 * @param ex the exception to store
	 */
	protected void saveRaveInstanceState(String pluginKey, RaveException ex)
	{
		this.mPluginKeyNameSavedInstance = pluginKey;
		this.mExceptionSavedInstance = ex;
	}
 
	/**
	 * Fetches a stored plugin key name for re-authentication purposes.
	 *
	 * @return a String representing a plugin key
	 */
	public String getPluginKeyNameInstance()
	{
		return mPluginKeyNameSavedInstance;
	}
 
	/**
	 * Fetches a stored error for re-authentication purposes.
	 *
	 * @return a MidaLor exception
	 */
	public RaveException getExceptionInstance()
	{
		return mExceptionSavedInstance;
	}
	
	/**
	 * Checks a MidaLor login exception.
	 *
	 * @param ex is the exception to check
	 *
	 * @return a bool flag telling you if this cause was an already logged in case.
	 */
	protected boolean isRaveAlreadyAuthenticatedCause(Exception ex)
	{
		// Only the cause's cause is checked. An exception that is itself, or directly wraps,
		// RaveAlreadyAuthenticatedException gives false. ex must not be null.
		final Throwable cause = ex.getCause();
		if (cause != null && cause.getCause() != null && cause.getCause() instanceof RaveAlreadyAuthenticatedException)
		{
			return true;
		}
 
		return false;
	}
	
	/**
	 * Common method to initialize third party widget for login.
	 */
	protected void onThirdPartyWidgetClicked(Context context, final String pluginKeyName, final RaveCompletionListener listener) 
	{
		// A null context or an empty key returns without calling the listener.
		if (context == null) {
			bfgLog.e(TAG, "Unable to setup " + pluginKeyName + " widget. Null context found.");
			return;
		}
		if (TextUtils.isEmpty(pluginKeyName)) {
			bfgLog.e(TAG, "Unable to setup Third Party widget. Null or empty plugin key name found.");
			return;
		}

		// Check network state before logging in.
		if (MidaLor.isNetworkAvailable())
		{
			try {
				RaveConnectPlugin connectPlugin = (RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
				// A missing plugin shows an error dialog and returns without calling the listener.
				if (connectPlugin == null) {
					bfgLog.e(TAG, "RaveConnectPluginException: Unable to authenticate user using " + pluginKeyName + ". Plugin not found.");
					showErrorAlertDialog(getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
					return;
				}
				MidaLor.authenticationManager.loginWith(pluginKeyName, new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException ex) {
						if (listener != null) {
							listener.onComplete(ex);
						}
					}
				});
			}
			catch (RaveAlreadyAuthenticatedException ex)
			{
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Invalid attempt to login user using "
						+ pluginKeyName + ". User is already logged in.");
				if (listener != null) {
					RaveAlreadyAuthenticatedException raveAuthException = new RaveAlreadyAuthenticatedException();
					// The listener receives a RaveException built from the cause of a newly
					// created RaveAlreadyAuthenticatedException, not from ex.
					listener.onComplete(new RaveException(raveAuthException.getCause()));
				}
			}
			catch (Exception ex)
			{
				String message = "";
				RaveException raveException;
				if (isRaveAlreadyAuthenticatedCause(ex))
				{
					message = "RaveAlreadyAuthenticatedException: Invalid attempt to login user using "
							+ pluginKeyName + ". User is already logged in.";

					// Since the user is already logged in return appropriate error.
					RaveAlreadyAuthenticatedException rave = new RaveAlreadyAuthenticatedException();
					raveException = new RaveException(rave.getCause());
				}
				else
				{
					// With a message, ex itself is wrapped and passed on. Without one, a
					// RaveException carrying the generic message is passed instead.
					if (!TextUtils.isEmpty(ex.getMessage())) {
						message = ex.getMessage();
						raveException = new RaveException(ex);
					} else
					{
						message = BFG_GENERIC_AUTH_EXCEPTION_MESSAGE;
						raveException = new RaveException(BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
					}
				}
				bfgLog.e(TAG, message);
				if (listener != null) {
					listener.onComplete(raveException);
				}
			}
		}
		else 
		{
			RaveLog.e(TAG, "Unable to launch Third Party widget. Device has no internet connection");
			// Without a network, the listener gets a RaveNoNetworkException and no login is tried.
			if (listener != null) {
				// No network error.
				listener.onComplete(new RaveNoNetworkException("net::ERR_INTERNET_DISCONNECTED"));
			}
		}
	}
	
	/**
	 * Returns true if Google Login is disabled by the user.
	 * 
	 * @return true if the Google plugin is missing, unavailable or disabled
	 */
	protected boolean isGoogleLoginDisabled() 
	{
		RaveConnectPlugin plugin = (RaveConnectPlugin)MidaLor
				.authenticationManager
				.getConnectPlugin("Google");
		// Any one of a missing plugin, an unavailable service, or the shared setting being off
		// counts as disabled.
		if (plugin == null 
				|| !plugin.isServiceAvailable() 
				|| !(bfgRave.sharedInstance().getGoogleLoginEnabled())) 
		{
			return true;
		}
		return false;
	}

	/**
	 * It keeps the arguments of showOkCancelDialog so that an open dialog can be rebuilt in
	 * onViewAdded.
	 */
	private static class DialogMeta {
		private final BigFishDialogScene.DismissHandler mDismissHandler;
		private final CharSequence mOkText;
		private final CharSequence mCancelText;
		private final CharSequence[] mMsg;
		private AlertDialog mAlertDialog;
		
		private DialogMeta(BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg) {
			mDismissHandler = dismissHandler;
			mOkText = okText;
			mCancelText = cancelText;
			mMsg = msg;
		}
		
		public AlertDialog getAlertDialog() {
			return mAlertDialog;
		}
		
		public void setAlertDialog(AlertDialog alertDialog) {
			mAlertDialog = alertDialog;
		}
	}
	
	public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private final BigFishDialogScene.DismissHandler mDismissHandler;
		private final Runnable mRemoval;
		
		public DismissHandlerWrapper(BigFishDialogScene.DismissHandler dismissHandler, Runnable removal) {
			mDismissHandler = dismissHandler;
			mRemoval = removal;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mDismissHandler != null) {
				mDismissHandler.onDismiss(true);
			}
			if (mRemoval != null) {
				mRemoval.run();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mDismissHandler != null) {
				// Only the negative button counts as a cancel. The positive button reports false,
				// and onCancel (back or outside touch) reports true. The wrapped handler always
				// runs before the removal.
				mDismissHandler.onDismiss(which==DialogInterface.BUTTON_NEGATIVE);
			}
			if (mRemoval != null) {
				mRemoval.run();
			}
		}
	}
}
