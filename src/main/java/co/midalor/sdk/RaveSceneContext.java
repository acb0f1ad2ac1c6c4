/*
 * Builds and runs one scene from an XML layout file. The static block registers custom attributes
 * and tag builders with MidaLor. loadSceneXML builds the view tree through LayoutFactory, swaps it
 * into a parent, gives every XML id a stable Android id and loads the CSS files named on views
 * into this context's CSSEngine. The lifecycle methods gate click handling, hold activity results
 * back until the scene is resumed and report completion once to a RaveSceneListener. Launches from
 * an overlay go through RaveUniversalActivity and get their results from a static listener list,
 * and dialogs are recorded so recreateDialogs can show them again.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.ProtectedClickListener;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.google.GoogleLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.attr.AnimationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSClassSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSFilesAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSIdSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ConnectedMessageAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ContactsAddedMessage;
import co.midalor.sdk.ui.xmlscene.attr.HtmlBodyAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PluginKeyNameAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PresentationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.SubjectAttribute;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddFacebookFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddGoogleFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddPhoneContactsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangePasswordWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangeUserNameWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameCenterWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GoogleConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.TwoFactorAuthenticationWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import com.valrabex.cssengine.CSSEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * A general purpose context used in all Rave scenes.
 */

public class RaveSceneContext {
    // static initializer
    static {
        // Runs once, when the class is first loaded, so every scene built later sees these
        // registrations.
        CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());

        // Each name on the left is an attribute key accepted in scene XML, mapped to the attribute
        // class that handles it.
        MidaLor.addCustomViewAttribute("id", CSSIdSelectorAttribute.class);
        MidaLor.addCustomViewAttribute("class", CSSClassSelectorAttribute.class);
        MidaLor.addCustomViewAttribute("cssFiles", CSSFilesAttribute.class);
        MidaLor.addCustomViewAttribute("presentationDuration", PresentationDurationAttribute.class);
        MidaLor.addCustomViewAttribute("animationDuration", AnimationDurationAttribute.class);
        MidaLor.addCustomViewAttribute("subject", SubjectAttribute.class);
        MidaLor.addCustomViewAttribute("htmlBody", HtmlBodyAttribute.class);
        MidaLor.addCustomViewAttribute("connectedMessage", ConnectedMessageAttribute.class);
        MidaLor.addCustomViewAttribute("contactsAddedMessage", ContactsAddedMessage.class);
        MidaLor.addCustomViewAttribute("pluginKeyName", PluginKeyNameAttribute.class);

        // Each name on the left is an XML element name, mapped to the builder class that creates
        // that widget when a scene file uses the element.
        MidaLor.addCustomViewBuilder("sign-in-with-facebook-widget", FacebookLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("sign-in-with-google-widget", GoogleLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("edit-profile-picture-widget", EditProfilePictureWidget.class);
        MidaLor.addCustomViewBuilder("user-profile-picture-widget", UserProfilePictureWidget.class);
        MidaLor.addCustomViewBuilder("change-user-name-widget", ChangeUserNameWidget.class);
        MidaLor.addCustomViewBuilder("change-password-widget", ChangePasswordWidget.class);
        MidaLor.addCustomViewBuilder("facebook-connect-widget", FacebookConnectWidget.class);
        MidaLor.addCustomViewBuilder("rave-connect-friends-widget", RaveConnectFriendsWidget.class);
        MidaLor.addCustomViewBuilder("rave-connect-widget", RaveConnectWidget.class);
        MidaLor.addCustomViewBuilder("google-connect-widget", GoogleConnectWidget.class);
        MidaLor.addCustomViewBuilder("game-center-widget", GameCenterWidget.class);
        MidaLor.addCustomViewBuilder("add-fb-friends-widget", AddFacebookFriendsWidget.class);
        MidaLor.addCustomViewBuilder("add-google-friends-widget", AddGoogleFriendsWidget.class);
        MidaLor.addCustomViewBuilder("add-phone-contacts-widget", AddPhoneContactsWidget.class);
        MidaLor.addCustomViewBuilder("phone-book-connect-widget", PhoneBookConnectWidget.class);
        MidaLor.addCustomViewBuilder("welcome-back-toast-widget", WelcomeBackToastWidget.class);
        MidaLor.addCustomViewBuilder("email-recommend-widget", EmailRecommendWidget.class);
        MidaLor.addCustomViewBuilder("game-recommend-widget", GameRecommendWidget.class);
        MidaLor.addCustomViewBuilder("two-factor-authentication-widget", TwoFactorAuthenticationWidget.class);
    }

    /**
     * Log tag for every RaveLog call in this class.
     */
    private static final String TAG = "RaveSceneContext";
    // ONLY PERMIT SINGLE SPACE CHARACTER FOR SEPARATOR... NO TABS OR NEWLINES, PLEASE!
    private static final String CSS_FILES_SEPARATOR = " ";
    /**
     * Compiled once and used to split the cssFiles value. "a.css b.css" gives two names, while two
     * spaces in a row give an empty name between them.
     */
    private static final Pattern CSS_FILES_SEPARATOR_PATTERN = Pattern.compile(CSS_FILES_SEPARATOR);

    // keep track of indexes for view ids
    private static int nextId = 1;
    /**
     * Static, so the map from XML id to Android id is shared by every scene in the process. Once
     * an XML id is mapped, every later scene reuses that number for it.
     */
    private static HashMap<String, Integer> idMap = new HashMap<>();
    // listeners notified of results delivered through the proxy activity
    private static final List<ProxyResultListener> proxyResultListeners = new ArrayList<>();

    /**
     * Replaced by setContext; used for dialogs, asset lookups, proxy launches and the soft
     * keyboard service.
     */
    private Context context;

    /**
     * Holds the CSS rules loaded for this scene. Files are added by applyCSSFromAttributes and
     * applyCSS, and only applyCSS applies the rules to views.
     */
    private CSSEngine cssEngine;

    /**
     * The list of views with a tag specified.
     */
    private HashMap<String, View> tagIdViews;

    /**
     * Creates the XML scene view builder for a scene name in loadSceneViewBuilder.
     */
    private LayoutFactory factory;
    /**
     * Given to the root builder so that tap listener names in scene XML are looked up in the
     * listeners map.
     */
    private IOnTapListenerProvider tapListenerProvider;
    /**
     * Keyed by the name passed to addOnTapListener and read by tapListenerProvider.
     */
    private final HashMap<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();
    /**
     * Null until loadSceneXML builds a scene; while it is null, findBuildersById returns an empty
     * list.
     */
    private BuildingResult sceneBuildResult;
    /**
     * Views that allowClicks enables on every resume and stopClicks disables.
     */
    private List<View> clickProtectedViews;
    private List<ProtectedClickListener> protectedClickListeners;
    /**
     * Non-null only while the scene runs as an overlay view. isViewOverlay, finish, clearFocus,
     * closeSoftKeyboard and the activity result routing all branch on it.
     */
    private SceneContextView scView;
    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog.
     */
    private ProgressDialog progressDialog;
    private boolean isFinished;

    private RaveSceneListener sceneListener;

    /**
     * True from onResume until onPause. Results that arrive while it is false wait in
     * callbackQueue.
     */
    private boolean readyForCallbacks;
    /**
     * Also serves as the lock for every read and write of the queue.
     */
    private ArrayList<Runnable> callbackQueue;

    /**
     * Created on the first showOkCancelDialog call; holds one entry per open dialog until that
     * dialog is answered.
     */
    private ArrayList<DialogMeta> dialogMetas;
    /**
     * Set by the first callbackSceneComplete call so the listener is told only once.
     */
    protected boolean completionCallbackDone;

    /**
     * Null when the context given to the constructor is not an Activity.
     */
    protected Activity activity;

    /**
     * Starts true, so onDestroy reports a cancelled scene unless finish() or finish(false) ran
     * first.
     */
    protected boolean isCanceled = true;

    private boolean isBusy;

    /**
     * Receives true when the dialog was closed with the negative button or cancelled, and false
     * for any other button.
     */
    public interface DismissHandler {
        void onDismiss(boolean cancelled);
    }

    /**
     * One instance serves as the click listener for both buttons and as the cancel listener, so
     * every way of closing the dialog calls the handler and then the removal step.
     */
    public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        private final DismissHandler dismissHandler;
        private Runnable removal;

        public DismissHandlerWrapper(DismissHandler dismissHandler, Runnable removal) {
            this.dismissHandler = dismissHandler;
            this.removal = removal;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (dismissHandler != null) {
                // Only BUTTON_NEGATIVE is reported as cancelled; the positive button gives false.
                dismissHandler.onDismiss(which == DialogInterface.BUTTON_NEGATIVE);
            }
            if (removal != null) {
                // Runs after the handler and removes the dialog's record, so recreateDialogs won't
                // show it again.
                removal.run();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (dismissHandler != null) {
                // Cancelling the dialog counts as cancelled, the same as the negative button.
                dismissHandler.onDismiss(true);
            }
            if (removal != null) {
                removal.run();
            }
        }
    }

    /**
     * Keeps the arguments of one showOkCancelDialog call so recreateDialogs can repeat the call
     * with the same values.
     */
    private static class DialogMeta {
        private DismissHandler dismissHandler;
        private CharSequence okText;
        private CharSequence cancelText;
        private CharSequence[] msg;

        private DialogMeta(DismissHandler handler, CharSequence okText, CharSequence cancelText, CharSequence... msg) {
            this.dismissHandler = handler;
            this.okText = okText;
            this.cancelText = cancelText;
            this.msg = msg;
        }
    }

    /**
     * @param context gets the current Context.
     */
    public RaveSceneContext(Context context) {
        this.context = context;
        // The cast is done only when the context really is an Activity; otherwise activity stays
        // null.
        this.activity = context instanceof Activity ? (Activity) context : null;
        CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());
        // Each context gets its own engine, so CSS loaded for one scene stays with that scene.
        cssEngine = new CSSEngine();

        tagIdViews = new HashMap<>();

        factory = new LayoutFactory();
        // Reads the listeners map at the moment of each lookup, so it returns whatever
        // addOnTapListener had stored by then, and null for an unknown name.
        tapListenerProvider = new IOnTapListenerProvider() {
            private static final long serialVersionUID = 9157019087581113486L;

            @Override
            public View.OnClickListener getListenerByName(String name) {
                return listeners.get(name);
            }
        };

        // Both lists start empty and are filled by addClickProtectedView and
        // addProtectedClickListener.
        this.clickProtectedViews = new ArrayList<View>();
        this.protectedClickListeners = new ArrayList<ProtectedClickListener>();

        this.scView = null;
        this.isFinished = false;

        // Results are queued until the first onResume.
        this.readyForCallbacks = false;
        this.callbackQueue = new ArrayList<Runnable>();
    }

    public void onStart() {
        RaveLog.d(TAG, "onStart " + getClass().getCanonicalName());
    }

    public Context getContext() {
        return context;
    }

    public CSSEngine getCSSEngine() {
        return cssEngine;
    }

    public void show() {

    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Returns a full-size PCustomLayout carrying the id from getSceneFragmentContentViewId, so
     * every root made here has that same id.
     */
    public ViewGroup createDefaultRootView() {
        final PCustomLayout root = new PCustomLayout(context);
        root.setLayoutParams(new PCustomLayout.LayoutParams(PCustomLayout.LayoutParams.MATCH_PARENT, PCustomLayout.LayoutParams.MATCH_PARENT));
        root.setId(getSceneFragmentContentViewId());
        return root;
    }

    public static int getSceneFragmentContentViewId() {
        return R.id.scene_fragment_content;
    }

    public void onViewAdded() {
    }

    /**
     * Builds the scene, replaces the parent's children with it, records tagged views, loads their
     * CSS files and finally prefixes content descriptions. If the build gives null, the parent is
     * left as it was, but descriptions of views already in tagIdViews are still prefixed.
     */
    public void loadSceneXML(String sceneName, ViewGroup parent) {
        // load the view
        sceneBuildResult = loadSceneViewBuilder(sceneName, parent);

        // if the view was loaded
        if (null != sceneBuildResult) {
            // clear the parent
            parent.removeAllViews();
            // add new scene
            sceneBuildResult.view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Attached before the view joins the parent, so the view repaints after every later
            // layout change.
            applyNewLayoutListener(sceneBuildResult.view);
            // The view is in the parent before ids are hashed and CSS files are loaded.
            parent.addView(sceneBuildResult.view);

            // iterate over views with ids, and hash their ids
            hashTaggedIds(sceneBuildResult.view);
            // apply CSS to views based on attributes
            applyCSSFromAttributes(sceneBuildResult.view);
        }

        // For "login.xml", a view described as "Submit" becomes "loginSubmit". Only the ".xml"
        // text is removed; the rest of the name is kept.
        String sceneBaseName = sceneName.replace(".xml", "");
        // Adjust content descriptions to include prefix
        for (View v : tagIdViews.values()) {
            // Views with a null or empty description are left unchanged.
            if (!TextUtils.isEmpty(v.getContentDescription())) {
                v.setContentDescription(sceneBaseName + v.getContentDescription());
            }
        }
    }

    /**
     * Property changing a view doesn't trigger a layout pass, so let's set up an
     * invalidate here to allow updates...
     */
    public boolean applyNewLayoutListener(View content2) {
        // Always returns true after adding the listener.
        content2.addOnLayoutChangeListener(getLayoutListener());
        return true;
    }

    /**
     * Each call returns a new listener that posts an invalidate whenever the view's layout
     * changes.
     */
    public View.OnLayoutChangeListener getLayoutListener() {
        return (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            v.postInvalidate();
        };
    }

    /**
     * Switches the view and, by recursion, every descendant to a software layer, and logs each
     * view at error level.
     */
    public void disableHwAccel(View v) {
        RaveLog.e(TAG, "Disabling HW acceleration for view " + v);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableHwAccel(group.getChildAt(i));
            }
        }
    }

    /**
     * Throws RuntimeException when the factory gives no builder for the name. Otherwise the scene
     * is built under the relative layout root from createRootViewBuilder, and loadSceneXML handles
     * a null result.
     */
    public BuildingResult loadSceneViewBuilder(String sceneName, ViewGroup parent) {
        RaveLog.d(TAG, "Loading Scene " + sceneName);

        XMLSceneViewBuilder viewProvider = factory.createViewBuilder(context, sceneName, RaveAssetsContext.getInstance());
        if (null == viewProvider) {
            throw new RuntimeException("Error parsing or missing XML file - " + sceneName);
        }

        return viewProvider.build(context, createRootViewBuilder(), parent);
    }

    /**
     * A null root is ignored, so the recursive helper never has to check for null.
     */
    public void hashTaggedIds(View rootView) {
        // check for null
        if (null == rootView) {
            return;
        }
        hashTaggedIdsUnchecked(rootView);
    }

    private void hashTaggedIdsUnchecked(View rootView) {
        // generate ids for views with an XML id
        Object tagValue = rootView.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);

        // Only views whose XML id tag is a String get an Android id and state saving. Android
        // saves view state by id, so every other view has saving turned off.
        if (tagValue instanceof String) {
            String xmlId = (String) tagValue;
            // add the view tag id to the map of the tag ids
            tagIdViews.put(xmlId, rootView);

            // check if xmlId is already in idMap
            Integer previousId = idMap.get(xmlId);
            Integer id;
            // If "username" and "password" are seen first, they get 1 and 2. A later scene with
            // "password" and "email" reuses 2 for password and gives email 3.
            if (null == previousId) {
                id = getNextAndroidId();
                idMap.put(xmlId, id);
            } else {
                id = previousId;
            }
            rootView.setId(id);
            // Saving is safe to enable here because this id is the same every time the XML id is
            // seen.
            rootView.setSaveEnabled(true);
        } else {
            rootView.setSaveEnabled(false);
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup vgCasted = (ViewGroup) rootView;

            int totalChildren = vgCasted.getChildCount();

            // Walks the whole tree depth first. A later view with the same XML id replaces the
            // earlier one in tagIdViews, and both get the same Android id.
            for (int i = 0; i < totalChildren; i++) {
                hashTaggedIdsUnchecked(vgCasted.getChildAt(i));
            }
        }
    }

    private void applyCSSFromAttributes(View rootView) {
        // check for null
        if (null == rootView) {
            return;
        }
        applyCSSFromAttributesUnchecked(rootView);
    }

    /**
     * Loads the files named in each view's css_attribute tag into cssEngine across the whole tree.
     * It only adds rules and applies none of them to views.
     */
    private void applyCSSFromAttributesUnchecked(View rootView) {
        // if the view has css css files specified
        Object tagValue = rootView.getTag(R.id.css_attribute);
        if (tagValue instanceof String) {
            String cssFileNames = (String) tagValue;

            // split the string
            String[] cssFiles = CSS_FILES_SEPARATOR_PATTERN.split(cssFileNames);

            // iterate over specified files, and load them into the CSS Engine
            for (String nextCssFile : cssFiles) {
                try {
                    cssEngine.loadFromAssetsContext(context, nextCssFile);
                } catch (NoSuchElementException e) {
                    RaveLog.e(TAG, e.getMessage(), e);
                }
            }
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup vgCasted = (ViewGroup) rootView;
            int totalChild = vgCasted.getChildCount();
            for (int i = 0; i < totalChild; i++) {
                View childView = vgCasted.getChildAt(i);
                applyCSSFromAttributesUnchecked(childView);
            }
        }
    }

    /**
     * Returns the current value and then advances it: the first call gives 1 and leaves nextId at
     * 2.
     */
    private static int getNextAndroidId() {
        // post increment is necessary
        return nextId++;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByXMLId(String xmlViewId) {
        View result = tagIdViews.get(xmlViewId);

        if (null == result) {
            return null;
        } else {
            return (T) result;
        }
    }

    /**
     * Applies CSS to the view hierarchy associated with the passed in view.
     *
     * @param view the view to apply CSS
     */
    public void applyCSS(View view) {
        // Loads no new file and applies only the rules already in cssEngine.
        applyCSS(null, view);
    }

    /**
     * Applies CSS to the view hierarchy associated with the passed in view.
     *
     * @param cssFileName the name of the css file to add to the CSS engine.
     * @param view        the view to apply CSS
     */
    public void applyCSS(String cssFileName, View view) {
        // if the css file name is not null or empty
        if (!TextUtils.isEmpty(cssFileName)) {
            RaveLog.i(TAG, "Applying CSS " + cssFileName);
            cssEngine.loadFromAssetsContext(context, cssFileName);
        }

        cssEngine.applyToHierarchy(view);
    }

    /**
     * Sets the onTap listener to the specified view tag id.
     *
     * @param id       the view tag id.
     * @param listener the listener to set.
     */
    public void addOnTapListener(String id, View.OnClickListener listener) {
        // A later call with the same id replaces the earlier listener.
        listeners.put(id, listener);
    }

    /**
     * The scene's root fills its parent in both directions and resolves tap names through
     * tapListenerProvider.
     */
    private IXMLSceneConcreteViewBuilder<PCustomLayout> createRootViewBuilder() {
        final PRelativeLayoutBuilder mainViewBuilder = new PRelativeLayoutBuilder();
        mainViewBuilder.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainViewBuilder.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
        mainViewBuilder.setOnTapListenerProvider(tapListenerProvider);
        return mainViewBuilder;
    }

    /**
     * Returns a new empty list before any scene is built, so callers can iterate without a null
     * check.
     */
    public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(String viewId) {
        if (null == sceneBuildResult) {
            return new ArrayList<IXMLSceneConcreteViewBuilder>(0);
        } else {
            return sceneBuildResult.findBuildersById(viewId);
        }
    }

    public void showProgressDialog() {
        // When the HidesRaveElements setting is on, no dialog is shown. Otherwise the title and
        // message are looked up by key through RaveAssetsContext.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) {
            RaveLog.w(TAG, "Attempting to show progress dialog, but these are disabled. If" +
                    "this is unintentional, change the RaveSettings.UI.HidesRaveElements to false.");
            return;
        }
        // Each call creates a new dialog and overwrites the field.
        progressDialog = new ProgressDialog(getContext());
        RaveAssetsContext ctx = RaveAssetsContext.getInstance();
        progressDialog.setTitle(ctx.getString(getContext(), "Please Wait"));
        progressDialog.setMessage(ctx.getString(getContext(), "Connecting to Server..."));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // The same setting also skips dismissal. Otherwise a missing dialog is tolerated and the
        // field is cleared either way.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) {
            RaveLog.w(TAG, "Attempting to show progress dialog, but these are disabled. If" +
                    "this is unintentional, change the RaveSettings.UI.HidesRaveElements to false.");
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Will clear the current focused element.
     */
    public void clearFocus() {
        // Does nothing without an overlay view. Otherwise it clears focus on the child of scView
        // that holds focus or contains the focused view.
        if (scView != null) {
            View focused = scView.getFocusedChild();
            if (focused != null) {
                focused.clearFocus();
            }
        }
    }

    /**
     * Closes the on screen soft keyboard.
     */
    public void closeSoftKeyboard() {
        // Needs scView's window token, so the keyboard is hidden only for an overlay scene.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && scView != null) {
            imm.hideSoftInputFromWindow(scView.getWindowToken(), 0);
        }
    }

    /**
     * When the new context is not an Activity, activity keeps its previous value.
     */
    public void setContext(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Uses RaveAssetContext to lookup a resource based on the provided name or key given
     *
     * @param name the name or key to lookup
     * @return the matching value in the mapped resource loaded into the assets context
     */
    public CharSequence getLocalizedString(CharSequence name) {
        // The name is used as the key into the strings loaded in the assets context.
        return RaveAssetsContext.getInstance().getString(getContext(), name);
    }

    public void onPause() {
        RaveLog.d(TAG, "onPause");
        // From here until onResume, activity results are queued rather than delivered.
        readyForCallbacks = false;
    }

    public void onStop() {
        RaveLog.d(TAG, "onStop " + getClass().getCanonicalName());
        closeSoftKeyboard();
    }

    public void onResume() {
        RaveLog.d(TAG, "onResume");
        // Clicks are re-enabled and protected listeners told first. Only then are queued results
        // released, and they are posted to run after onResume returns.
        allowClicks();
        for (ProtectedClickListener l : protectedClickListeners) {
            l.onResume();
        }
        readyForCallbacks = true;
        checkCallbacksSynchronous();
    }

    public void onDestroy() {
        RaveLog.d(TAG, "onDestroy");
        // Reports completion using the outcome recorded by finish, or cancelled if finish never
        // ran. callbackSceneComplete ignores any call after the first.
        callbackSceneComplete(isCanceled);
    }

    protected void allowClicks() {
        for (View v : clickProtectedViews) {
            v.setEnabled(true);
        }
    }

    /**
     * Disables every protected view until the next allowClicks, which onResume calls.
     */
    protected void stopClicks() {
        for (View v : clickProtectedViews) {
            v.setEnabled(false);
        }
    }

    public void addClickProtectedView(View v) {
        clickProtectedViews.add(v);
    }

    public void addProtectedClickListener(ProtectedClickListener l) {
        protectedClickListeners.add(l);
    }

    public void clearProtectedClickListeners() {
        protectedClickListeners.clear();
    }

    public void setSceneContextView(SceneContextView scView) {
        this.scView = scView;
    }

    public void onBackPressed() {
        // Leaving with back counts as a cancelled scene.
        finish(true);
    }

    public void finish() {
        finish(false);
    }

    /**
     * Records the outcome for onDestroy before closing. An overlay view is finished directly;
     * otherwise an Activity context is closed through its back handling, and any other context
     * only logs.
     */
    public void finish(boolean canceled) {
        RaveLog.d(TAG, "finish()");
        isCanceled = canceled;
        isFinished = true;
        if (scView != null) {
            scView.finish();
        } else if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        } else {
            RaveLog.w(TAG, "finish() called but no action taken");
        }
    }

    public void dismissAll() {
        MidaLor.getManager().getSceneViewManager().dismissAll();
    }

    public boolean isViewOverlay() {
        return scView != null;
    }

    /**
     * Without an overlay, an Activity context launches the intent itself and gets the result the
     * usual way. Otherwise the launch goes through the proxy activity, and a listener sends its
     * result back here.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        RaveLog.d(TAG, "SceneContext startActivityForResult");
        if (!isViewOverlay() && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
            return;
        }

        addProxyResultListener(new ProxyResultListener() {
            @Override
            public void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
                RaveLog.d(TAG, "Got activity result");
                // A result that arrives while the scene is paused is queued until onResume.
                if (readyForCallbacks) {
                    RaveLog.d(TAG, "Calling back immediately");
                    RaveSceneContext.this.onActivityResult(reqCode, resultCode, data);
                } else {
                    RaveLog.d(TAG, "Queuing");
                    queueCallback(() -> RaveSceneContext.this.onActivityResult(reqCode, resultCode, data));
                }
                // Only a result with this call's request code removes the listener. Results with
                // other codes still reach onActivityResult, and the listener stays registered.
                if (requestCode == reqCode) {
                    RaveSceneContext.removeProxyResultListener(this);
                }
            }
        });
        startProxyActivityForResult(intent, requestCode);
    }

    public void startIntentSenderForResult(final IntentSender intentSender, final int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        RaveLog.d(TAG, "SceneContext startIntentSenderForResult");
        // Same routing as startActivityForResult, but for an IntentSender.
        if (!isViewOverlay() && context instanceof Activity) {
            ((Activity) context).startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
            return;
        }
        addProxyResultListener(new ProxyResultListener() {
            @Override
            public void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
                RaveLog.d(TAG, "Got activity result");
                if (readyForCallbacks) {
                    RaveLog.d(TAG, "Calling back immediately");
                    RaveSceneContext.this.onActivityResult(reqCode, resultCode, data);
                } else {
                    RaveLog.d(TAG, "Queuing");
                    queueCallback(() -> RaveSceneContext.this.onActivityResult(reqCode, resultCode, data));
                }
                if (requestCode == reqCode) {
                    RaveSceneContext.removeProxyResultListener(this);
                }
            }
        });
        // Launched from MidaLor's current activity rather than from getContext().
        RaveSceneContext.startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    public void startProxyActivityForResult(Intent intent, int requestCode) {
        RaveSceneContext.startProxyActivityForResult(getContext(), intent, requestCode);
    }

    public static void startProxyActivityForResult(Context context, Intent intent, int requestCode) {
        // Wraps the real intent and request code as extras of a RaveUniversalActivity launch
        // marked as a proxy.
        Intent proxyIntent = new Intent(context, RaveUniversalActivity.class);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedIntent", intent);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);
        // Started with startActivity, so no result returns to the caller directly; the listeners
        // added above wait for fireProxiedActivityResult.
        context.startActivity(proxyIntent);
    }

    public static void startProxyIntentSenderForResult(Context context, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        Intent proxyIntent = new Intent(context, RaveUniversalActivity.class);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        // Carries the sender and its fill-in intent and flags in place of a plain intent.
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IntentSender", intentSender);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FillInIntent", fillInIntent);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsMask", flagsMask);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsValues", flagsValues);
        proxyIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);
        context.startActivity(proxyIntent);
    }

    public static void addProxyResultListener(ProxyResultListener prl) {
        // The list is static and shared by all contexts, so every change takes its lock.
        synchronized (proxyResultListeners) {
            proxyResultListeners.add(prl);
        }
    }

    public static void removeProxyResultListener(ProxyResultListener prl) {
        synchronized (proxyResultListeners) {
            proxyResultListeners.remove(prl);
        }
    }

    /**
     * Copies the list under the lock and calls listeners outside it, so a listener can remove
     * itself, as the ones above do, without disturbing the loop. Every registered listener gets
     * every result, whatever its request code.
     */
    public static void fireProxiedActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<ProxyResultListener> listeners;
        synchronized (proxyResultListeners) {
            listeners = new ArrayList<>(proxyResultListeners);
        }
        for (ProxyResultListener prl : listeners) {
            prl.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Outside an overlay the result is ignored here. In an overlay each connect plugin is
        // offered the result in order until one returns true.
        if (isViewOverlay()) {
            // Only specific scenes can handle activity results
            for (Object connectPlugin : MidaLor.authenticationManager.getConnectPlugins()) {
                // Each entry from getConnectPlugins is cast to RaveConnectPlugin before it is
                // asked to handle the result.
                RaveConnectPlugin plugin = (RaveConnectPlugin) connectPlugin;
                if (plugin.onActivityResult(requestCode, resultCode, data)) {
                    RaveLog.d(TAG, plugin.getDisplayName() + " consumed result");
                    break;
                }
            }
        }
    }

    /**
     * A Handler built with no looper argument binds to the calling thread's looper, so
     * runCallbacks runs later on that thread, after onResume returns.
     */
    private void checkCallbacksSynchronous() {
        synchronized (callbackQueue) {
            if (callbackQueue.size() > 0) {
                Handler handler = new Handler();
                handler.post(this::runCallbacks);
            }
        }
    }

    /**
     * Synchronized because proxy results and the runCallbacks drain can come from different call
     * sites.
     */
    private void queueCallback(Runnable r) {
        synchronized (callbackQueue) {
            callbackQueue.add(r);
        }
    }

    /**
     * Runs every queued callback in the order it was added while holding the queue lock, then
     * empties the queue.
     */
    private void runCallbacks() {
        synchronized (callbackQueue) {
            for (Runnable r : callbackQueue) {
                RaveLog.d(TAG, "Running activity result callback");
                r.run();
            }
            callbackQueue.clear();
        }
    }

    public void setListener(RaveSceneListener sceneListener) {
        this.sceneListener = sceneListener;
    }

    protected void callbackSceneComplete(boolean cancelled) {
        // The flag makes the listener hear completion at most once. The second argument is always
        // null, and anything the listener throws is logged and not rethrown.
        if (!completionCallbackDone) {
            completionCallbackDone = true;
            if (sceneListener != null) {
                try {
                    sceneListener.onSceneComplete(cancelled, null);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + sceneListener.getClass().getName() +
                            " listening to " + getClass().getName(), t);
                }
            }
        }
    }

    public SceneContextView getView() {
        return scView;
    }

    /**
     * Uses the same drawable for the pressed, disabled and default states and tells them apart
     * only through the color filter set in onStateChange.
     */
    class PressedEffectStateListDrawable extends StateListDrawable {
        private int selectionColor;
        private int disabledColor;

        public PressedEffectStateListDrawable(final Drawable drawable, final int selectionColor, final int disabledColor) {
            super();
            this.selectionColor = selectionColor;
            this.disabledColor = disabledColor;
            addState(new int[]{android.R.attr.state_pressed}, drawable);
            // A negated attribute matches when the view is not enabled.
            addState(new int[]{-1 * android.R.attr.state_enabled}, drawable);
            addState(new int[]{}, drawable);
        }

        @Override
        protected boolean onStateChange(final int[] states) {
            // enabled stays false unless state_enabled is in the array, so a state set without it
            // is drawn as disabled.
            boolean enabled = false;
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
            }
            // Disabled wins over pressed. The disabled color darkens the image, the selection
            // color lightens it, and any other state removes the filter.
            if (!enabled) {
                super.setColorFilter(this.disabledColor, PorterDuff.Mode.DARKEN);
            } else if (pressed) {
                super.setColorFilter(this.selectionColor, PorterDuff.Mode.LIGHTEN);
            } else {
                super.clearColorFilter();
            }
            // The parent still picks the drawable for the state; all of them are the same drawable
            // here.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the view pass its state changes to this drawable.
            return true;
        }
    }

    /**
     * Wraps the button's current background and passes the colors used for the pressed and
     * disabled filters.
     */
    protected void generateDefaultImageStates(final Button button) {
        Drawable bkgDrawable = button.getBackground();
        StateListDrawable drawable = new PressedEffectStateListDrawable(bkgDrawable, 0x77aaaaff, 0x33333333);
        button.setBackgroundDrawable(drawable);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Reads display metrics through getActivity(), so it requires the context to be an Activity.
     */
    public float toPx(float dp) {
        // The factor is densityDpi / 160. At 480 dpi it is 3, so 10 dp becomes 30 px.
        float px = dp * ((float) getActivity().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public float toDp(float px) {
        // The inverse of toPx: at 320 dpi the factor is 2, so 24 px becomes 12 dp.
        float dp = px / ((float) getActivity().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    public void showErrorAlertDialog(CharSequence... msg) {
        // No handler, so the only effect of closing is removing the dialog's record.
        showErrorAlertDialog(null, msg);
    }

    public void showErrorAlertDialog(DismissHandler handler, CharSequence... msg) {
        // Error and message dialogs look the same: a single OK button and no cancel button.
        showOkCancelDialog(handler, "Ok", null, msg);
    }

    public void showMessageAlertDialog(CharSequence... msg) {
        showMessageAlertDialog(null, msg);
    }

    public void showMessageAlertDialog(DismissHandler handler, CharSequence... msg) {
        showOkCancelDialog(handler, "Ok", null, msg);
    }

    /**
     * Records the call in dialogMetas, then builds the dialog. Several messages become a list of
     * items, one message becomes a padded, centered, link-aware text view, and no message leaves
     * the body empty. Each message and button text is localized and parsed as HTML.
     */
    public void showOkCancelDialog(DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg) {
        if (dialogMetas == null) {
            dialogMetas = new ArrayList<>();
        }
        DialogMeta meta = new DialogMeta(dismissHandler, okText, cancelText, msg);

        dialogMetas.add(meta);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Items are shown with a null click listener, so tapping an item doesn't close the dialog.
        if (msg.length > 1) {
            CharSequence[] message = new CharSequence[msg.length];
            for (int i = 0; i < msg.length; i++) {
                CharSequence charSequence = getLocalizedString(msg[i]);
                if (charSequence != null) {
                    message[i] = Html.fromHtml(charSequence.toString());
                } else {
                    // An entry with no localized string is shown as an empty line.
                    message[i] = "";
                }
            }
            builder.setItems(message, null);
        } else if (msg.length == 1) {
            String messageKey = msg[0].toString();
            TextView content = new TextView(getContext());
            // toPx(10) at 480 dpi gives 30.0, which becomes 30 px of padding on every side.
            int padding = (int) toPx(10);
            content.setPadding(padding, padding, padding, padding);
            CharSequence localizedMessage = getLocalizedString(messageKey);
            if (localizedMessage != null) {
                content.setText(Html.fromHtml(localizedMessage.toString()));
            } else {
                content.setText("");
            }
            // Needed so links inside the HTML message respond to taps.
            content.setMovementMethod(LinkMovementMethod.getInstance());
            content.setClickable(true);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            builder.setView(content);
        }

        // The removal lambda reads the dialogMetas field when it runs, so it acts on whatever list
        // the field holds at that moment.
        DismissHandlerWrapper wrapper = new DismissHandlerWrapper(dismissHandler, () -> dialogMetas.remove(meta));

        builder.setPositiveButton(getLocalizedString(okText), wrapper);
        // The cancel button appears only when cancelText is non-null.
        if (cancelText != null) {
            builder.setNegativeButton(getLocalizedString(cancelText), wrapper);
        }
        // The same wrapper handles cancel, so back or a cancel reports cancelled and also drops
        // the record.
        builder.setOnCancelListener(wrapper);


        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void recreateDialogs() {
        // Simply recreate all dialogs in sequence they were added. This is complicated to prevent Concurrent Modification Exceptions
        if (dialogMetas != null && dialogMetas.size() > 0) {
            // Setting the field to null first makes each showOkCancelDialog call start a new list
            // and record itself there, while the loop reads only the old list. Dialogs are shown
            // again in the order they were first opened.
            ArrayList<DialogMeta> oldMetas = dialogMetas;
            dialogMetas = null;
            for (DialogMeta meta : oldMetas) {
                showOkCancelDialog(meta.dismissHandler, meta.okText, meta.cancelText, meta.msg);
            }
        }
    }

    public static void initialize(Context context) {

    }
}
