/*
 * Shows a modal account screen where the signed-in user sees their email, edits their display name
 * and picks a profile picture, then saves these through the users manager. Views are cached in
 * onSceneViewCreated, the text and focus listeners are attached in onResume and detached in
 * onPause, and tap handlers are registered by name in the constructor. A save runs save, which
 * checks the name, then saveProfile, which pushes the name change and, only if that succeeds,
 * uploads any pending picture and refreshes the user before closing. mPendingFields and
 * mPendingSaveMode carry an unsaved picture choice between the picker callback, the preview and
 * the back button.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also observes the current user, so any change to it refreshes the email label and picture while
 * the scene is resumed.
 */
public class RaveAccountInfoScene extends ModalWindowScene implements RaveUsersManager.RaveCurrentUserObserver
{
    private static final String TAG                     = RaveAccountInfoScene.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and stays set when the view is rebuilt;
     * onSceneViewCreated and the focus listener read it to restore the error look. It is set only
     * by a failed length check in save and cleared by any text change.
     */
    protected static boolean sHasDisplayNameError       = false;
    private static final String SCENE_NAME              = "AccountInfo";
    private static final String PROFILE_PICTURE_FIELD   = "profilePicture";
    private static final String SCREEN_NAME_FIELD       = "screenName";

    private TextView                   mEmailAddressLabel;
    private EditText mDisplayNameTextField;
    private ImageView              mDisplayNameInactiveBorder;
    private ImageView              mDisplayNameErrorBorder;
    private ImageView              mDisplayNameActiveBorder;
    private Button                  mClearDisplayNameEntry;
    private View                  mInvalidDisplayNameErrorDialog;
    private EditProfilePictureWidget   mProfilePictureWidget;
    /**
     * Unsaved edits keyed by PROFILE_PICTURE_FIELD or SCREEN_NAME_FIELD; the picture entry is a
     * local file path used both for the preview and for the upload after a successful save. cancel
     * clears it.
     */
    private final Map<String, String>  mPendingFields   = new HashMap<String, String>();
    private final boolean              mDisableEditProfilePicture;
    /**
     * True while a picture choice is unsaved or a push is in flight; it makes the back button
     * discard pending edits instead of closing the scene.
     */
    private boolean                     mPendingSaveMode = false;
    private Button mSaveAndCloseButton;
    /**
     * Returned by getXmlResourceFileName; setXmlFilename replaces it for later lookups.
     */
    private String  xmlFilename = "AccountInfoScene.xml";
    
    /**
     * Runs on every edit: it switches to the focused border, which also hides the invalid-name
     * message, shows the clear button only while there is text, and clears the shared error flag
     * so the next focus change does not bring the error look back.
     */
    private final TextWatcher mDisplayNameTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            highlightDisplayNameFocus();
            if (TextUtils.isEmpty(mDisplayNameTextField.getText().toString())) {
                mClearDisplayNameEntry.setVisibility(View.GONE);
            } else {
                mClearDisplayNameEntry.setVisibility(View.VISIBLE);
            }
            sHasDisplayNameError = false;
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        
        }

        public void afterTextChanged(Editable arg0) {
        
        }
    };
    
    /**
     * Shows the soft keyboard on gaining focus and hides it on losing focus; the border follows
     * sHasDisplayNameError, so an unfixed error keeps the error look whether focused or not.
     */
    private final View.OnFocusChangeListener mDisplayNameFocusChangeListener = new View.OnFocusChangeListener() {
        
        public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager manager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
            if (hasFocus) {
                if (manager != null) {
                    manager.showSoftInput(mDisplayNameTextField, InputMethodManager.SHOW_IMPLICIT);
                }
                if (sHasDisplayNameError) {
                    highlightDisplayNameError();
                } else {
                    highlightDisplayNameFocus();
                }
            } else {
                if (manager != null) {
                    manager.hideSoftInputFromWindow(mDisplayNameTextField.getWindowToken(), 0);
                }
                if (sHasDisplayNameError) {
                    highlightDisplayNameError();
                } else {
                    clearDisplayNameFocus();
                }
            }
        }
    };
    
    /**
     * Each of the three border helpers shows exactly one of the inactive, focused and error
     * borders; only the error state shows the invalid-name message.
     */
    private void clearDisplayNameFocus(){
        mDisplayNameInactiveBorder.setVisibility(View.VISIBLE);
        mDisplayNameActiveBorder.setVisibility(View.GONE);
        mDisplayNameErrorBorder.setVisibility(View.GONE);
        mInvalidDisplayNameErrorDialog.setVisibility(View.GONE);
    }
    
    private void highlightDisplayNameFocus(){
        mDisplayNameInactiveBorder.setVisibility(View.GONE);
        mDisplayNameActiveBorder.setVisibility(View.VISIBLE);
        mDisplayNameErrorBorder.setVisibility(View.GONE);
        mInvalidDisplayNameErrorDialog.setVisibility(View.GONE);
    }
    
    private void highlightDisplayNameError() {
        mDisplayNameInactiveBorder.setVisibility(View.GONE);
        mDisplayNameActiveBorder.setVisibility(View.GONE);
        mDisplayNameErrorBorder.setVisibility(View.VISIBLE);
        mInvalidDisplayNameErrorDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Same as passing false, so the picture stays editable.
     */
    public RaveAccountInfoScene(Activity activity) {
        this(activity, false);
    }
    
    /**
     * isForCreateProfile disables picture editing: once views exist, the upload labels are hidden
     * and the widget is made unclickable. Tap listeners are registered here before any view is
     * looked up, which works because their handlers read mDisplayNameTextField only when tapped.
     */
    public RaveAccountInfoScene(Activity activity, boolean isForCreateProfile) {
        super(activity);
        mDisableEditProfilePicture = isForCreateProfile;
        addOnTapListeners();
    }
    
    public void setXmlFilename(String filename) {
        xmlFilename = filename;
    }

    /**
     * Invoked when the observed current user changes.
     */
    @Override
    public void userChanged(Collection<String> properties)
    {
        // Ignores which properties changed and redraws both the email label and the picture.
        refreshControls();
    }

    @Override
    protected String getXmlResourceFileName()
    {
        return xmlFilename;
    }

    @Override
    protected String getCSSResourceFileName()
    {
        return "AccountScene.css";
    }

    /**
     * Called once the layout is inflated: caches views, hooks up the picture picker, restores the
     * border state, fills the name field and starts a user refresh whose completion updates the
     * email label.
     */
    @Override
    public void onSceneViewCreated(ViewGroup viewGroup)
    {
        // get views...
        mEmailAddressLabel = (TextView) findViewByXMLId("email-address-label");
        mDisplayNameTextField = (EditText) findViewByXMLId("display-name-field");
        mDisplayNameInactiveBorder = (ImageView) findViewByXMLId("display-name-input-inactive");
        mDisplayNameErrorBorder = (ImageView) findViewByXMLId("display-name-input-error");
        mDisplayNameActiveBorder = (ImageView) findViewByXMLId("display-name-input-focused");
        mClearDisplayNameEntry = (Button)findViewByXMLId("display-name-clear-text-button");
        mInvalidDisplayNameErrorDialog = findViewByXMLId("invalid-display-name-error");
        mSaveAndCloseButton = (Button) findViewByXMLId("save-button");

        // In create-profile mode the upload prompt is hidden; both lookups are expected to find
        // their views in the layout.
        if (mDisableEditProfilePicture)
        {
            View uploadLabelView = findViewByXMLId("upload-label-background-view");
            uploadLabelView.setVisibility(View.GONE);
            View uploadLabel = findViewByXMLId("upload-label");
            uploadLabel.setVisibility(View.GONE);
        }

        // The widget is optional; every later use of it checks for null.
        mProfilePictureWidget = (EditProfilePictureWidget) this.findWidgetById("profile-picture-widget", EditProfilePictureWidget.class);
        if (mProfilePictureWidget != null)
        {
            mProfilePictureWidget.setSceneContext(this);
            mProfilePictureWidget.setListener(new EditProfilePictureWidget.ProfilePictureListener()
            {
                // A picked picture is only stored and previewed here; it is uploaded after the
                // next successful save.
                @Override
                public void profilePictureSelected(String picturepath)
                {
                    //  Add this to the list of changes to be updated.
                    mPendingFields.put(PROFILE_PICTURE_FIELD, picturepath);
                    mPendingSaveMode = true;
                    updateProfilePicture();
                }
                
                @Override
                public void onError(RaveException e) {
                    // A no-network error opens the connection dialog, any other non-null error
                    // shows its message, and a null error shows nothing.
                    if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                        showNoConnectionDialog();
                    } else if (e != null) {
                        showErrorAlertDialog(e.getMessage());
                    }
                }
            });
        }
        
        // After the view is rebuilt, an outstanding error takes priority over focus when choosing
        // which border to show.
        if (sHasDisplayNameError) {
            highlightDisplayNameError();
        } else {
            if (mDisplayNameTextField.hasFocus()) {
                highlightDisplayNameFocus();
            } else {
                clearDisplayNameFocus();
            }
        }
        
        
        mDisplayNameTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mDisplayNameTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        mDisplayNameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key going down or the Done action clicks the save button, so keyboard
                // submit and tapping go through the same save listener; returning false also
                // leaves the event to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)		// Is the keyboard return key pressed or do we have an IME_ACTION_DONE
                   || actionId == EditorInfo.IME_ACTION_DONE) {
	                if (mSaveAndCloseButton != null) {
	                    mSaveAndCloseButton.performClick();
	                }
                }
                return false;
            }
        });
        
        String displayName = null;
        if (MidaLor.getCurrentUser() != null) {
            displayName = MidaLor.getCurrentUser().getDisplayName();
        }
        
        // The caret is placed after the loaded name; with no user or an empty name the field is
        // cleared.
        if (!TextUtils.isEmpty(displayName)) {
            mDisplayNameTextField.setText(displayName);
            mDisplayNameTextField.setSelection(displayName.length());
        } else {
            mDisplayNameTextField.setText("");
        }
        
        // A non-empty pending screen name takes precedence over the name loaded from the user.
        if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {
            final String screenName = mPendingFields.get(SCREEN_NAME_FIELD);
            
            if (!TextUtils.isEmpty(screenName)) {
                mDisplayNameTextField.setText(screenName);
                mDisplayNameTextField.setSelection(screenName.length());
            }
        }

        updateLabels();

        updateProfilePicture();

        // Labels are filled from cached data just above and again when this refresh finishes; an
        // error from the refresh is ignored.
        MidaLor.usersManager.updateCurrent(new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException e)
            {
                updateLabels();
            }
        });
        
        addTouchSupport();
    }

    /**
     * The sign-out and save buttons get alpha feedback on touch; the picture widget gets it only
     * when editable and is made unclickable otherwise.
     */
    private void addTouchSupport()
    {
        View signoutButton = this.findViewByXMLId("sign-out-button");
        if (signoutButton != null) {
            signoutButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        View saveButton = this.findViewByXMLId("save-button");
        if (saveButton != null) {
            saveButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        View profileWidget = this.findViewByXMLId("profile-picture-widget");

        if (profileWidget != null) {
            if (mDisableEditProfilePicture) {
                profileWidget.setClickable(false);
            } else {
                profileWidget.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
            }
        }
    }

    /**
     * Handlers are bound by name; "handleSave" comes from getSaveListener, so a subclass can
     * override saving.
     */
    private void addOnTapListeners()
    {
        this.addOnTapListener("requestDisplayNameEntryFocus", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDisplayNameTextField.requestFocus();
            }
        });
        this.addOnTapListener("clearText", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDisplayNameTextField.setText("");
                mDisplayNameTextField.requestFocus();
            }
        });
        this.addOnTapListener("handleSignOut", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sign-out runs in its own scene, and this scene finishes only when sign-out
                // reports RESULT_SUCCESSFUL, so a cancelled or failed sign-out leaves it open.
                RaveSignOutScene signOut = new RaveSignOutScene(getActivity());
                signOut.setSceneCompleteListener(new BigFishSceneCompleteListener()
                {
                    @Override
                    public void onSceneComplete(RaveCallbackResult result, RaveException exception) {
                        if (result == RaveCallbackResult.RESULT_SUCCESSFUL) {
                            finish();
                        }
                    }
                });
                signOut.show();
            }
        });
        this.addOnTapListener("handleSave", getSaveListener());
    }

    /**
     * The default listener runs the private save, which validates the name before saving.
     */
    protected View.OnClickListener getSaveListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RaveAccountInfoScene.this.save();
            }
        };
    }

    @Override
    public void onBackPressed()
    {
        // While edits are pending, back discards them and keeps the scene open; since cancel
        // resets mPendingSaveMode, a second back then closes it.
        if(mPendingSaveMode)
        {
            this.cancel();
        } else {
            this.finish();
        }
    }

    private void save()
    {
        // Without a network the save stops here and shows the connection dialog, leaving the field
        // and pending picture untouched.
        if (!MidaLor.isNetworkAvailable()) {
            this.showNoConnectionDialog();
            return;
        }
        
        RaveUser currentUser = MidaLor.usersManager.getCurrent();
        
        String displayName = mDisplayNameTextField.getText().toString().trim();

        // If current user is a guest and more info is needed to update profile, finish modal
        if (currentUser != null && currentUser.isGuest() && displayName.isEmpty()) {
            finish();
            return;
        }
        
        // Only a changed name, or any name when there is no user, must be 4 to 16 characters after
        // trimming. For example, with current name "Bob", a field of "bob " trims to "bob",
        // matches ignoring case and is saved despite its length; "Al" differs and has length 2, so
        // it is flagged.
        if ((currentUser == null || false == displayName.equalsIgnoreCase(currentUser.getDisplayName())) 
            && (displayName.length() < 4 || displayName.length() > 16)) {
            sHasDisplayNameError = true;
            highlightDisplayNameError();
            return;
        }
        
        saveProfile();
    }

    /**
     * Chains up to three requests, each started from the previous callback: push the name change,
     * upload any pending picture, then refresh the current user. The scene finishes only when
     * every step succeeds, or right after the push when no picture is pending.
     */
    private void saveProfile() {
        if (!MidaLor.isNetworkAvailable()) {
            RaveLog.e(TAG, "Unable to update profile. Device has no internet connection");
            this.showNoConnectionDialog();
            return;
        }

        RaveUsersManager.RaveUserChanges detailsUpdate = new RaveUsersManager.RaveUserChanges();
        
        String displayName = mDisplayNameTextField.getText().toString().trim();   
        // An empty name is left out of the changes rather than sent blank.
        if (!TextUtils.isEmpty(displayName)) {
            detailsUpdate.setDisplayName(displayName);
        }

        // Marks the push as in flight so back cancels rather than closes while it runs.
        mPendingSaveMode = true;
        showRaveProgressDialog("Saving Profile", null);

        MidaLor.usersManager.pushUserChanges(detailsUpdate, new RaveUsersManager.RaveUserUpdateListener()
        {
            @Override
            public void onComplete(List<String> updatedDetails, RaveException ex)
            {
                // The flag and dialog are reset before branching, so both the error and success
                // paths start with no progress dialog open.
                mPendingSaveMode = false;
                dismissRaveProgressDialog();
                if (ex != null)
                {
                    if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(ex)) {
                        showNoConnectionDialog();
                    } else if(ex.getErrorCode() == 440) {
                        boolean emailNotUnique = false;
                        for (String field : updatedDetails) {
                            if (field.contains("email")) {
                                emailNotUnique = true;
                                break;
                            } 
                        }
                        if (emailNotUnique) {
                            showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
                        } else {
                            showErrorAlertDialog(ex.getLocalizedMessage());
                        }
                    } else {
                        showErrorAlertDialog(ex.getLocalizedMessage());
                    }
                    
                    // Revert currentUser
                    revertUser();
                }
                else
                {
                    // If there were no errors, check to see if we need to upload a profile picture.
                    if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                        // The upload reads the path stored by the picker and shows a fresh
                        // progress dialog.
                        showRaveProgressDialog("Uploading Profile Picture", null);
                        mProfilePictureWidget.uploadPhoto(mPendingFields.get(PROFILE_PICTURE_FIELD), new RaveCompletionListener()
                        {
                            @Override
                            public void onComplete(RaveException e)
                            {
                                // On upload failure the dialog is dismissed and the scene stays
                                // open with the picture still in mPendingFields, so saving again
                                // pushes the name and retries the upload.
                                if (e != null) {
                                    dismissRaveProgressDialog();
                                    if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                                        showNoConnectionDialog();
                                    } else {
                                        showErrorAlertDialog(e.getLocalizedMessage());
                                    }
                                } else {
                                    // On success the open progress display is relabelled instead
                                    // of a new one being shown; the user is then refreshed before
                                    // the preview is redrawn and the scene finishes.
                                    MidaLor.getProgress().setMessage("Updating Profile");
                                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener()
                                    {
                                        @Override
                                        public void onComplete(RaveException e)
                                        {
                                            dismissRaveProgressDialog();
                                            if (e == null) {
                                                updateProfilePicture();
                                                finishFlow();
                                            } else {
                                                if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
                                                    showNoConnectionDialog();
                                                } else {
                                                    showErrorAlertDialog(e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        finishFlow();
                    }
                }
            }
        });
    }

    private void revertUser() {
    }

    private void finishFlow()
    {
        finish();
    }

    /**
     * Discards unsaved edits without closing: clears pending fields, restores the email label,
     * reloads the picture from the user's URL only if a local preview was showing, then drops
     * focus and the keyboard.
     */
    private void cancel()
    {
        mPendingSaveMode = false;
        boolean avatarChanged = mPendingFields.containsKey(PROFILE_PICTURE_FIELD);
        mPendingFields.clear();
        
        updateLabels();
        if (avatarChanged) {
            updateProfilePicture();
        }
        clearFocus();
        closeSoftKeyboard();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Observer and listeners are attached here and detached in onPause, so repeated resume and
        // pause cycles do not stack duplicate text watchers.
        super.onResume();
        MidaLor.usersManager.addCurrentUserObserver(this);
        refreshControls();
        updateUserInfo();
        
        mDisplayNameTextField.addTextChangedListener(mDisplayNameTextWatcher);
        mDisplayNameTextField.setOnFocusChangeListener(mDisplayNameFocusChangeListener);
        // Set here because the text watcher only reacts to later edits, not to the text already in
        // the field.
        mClearDisplayNameEntry.setVisibility(TextUtils.isEmpty(mDisplayNameTextField.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause()
    {
        // Mirrors onResume and also clears the authenticator on the "BigFish" connect plugin when
        // one is registered.
        RaveLog.i(TAG, "onPause");
        super.onPause();
        MidaLor.usersManager.removeCurrentUserObserver(this);
        BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (connectPlugin != null) {
            connectPlugin.setAuthenticator(null);
        }
        
        mDisplayNameTextField.removeTextChangedListener(mDisplayNameTextWatcher);
        mDisplayNameTextField.setOnFocusChangeListener(null);
    }

    private void updateUserInfo()
    {
        // Runs on the UI thread. When logged in, a progress dialog appears only if the scene is
        // not finished, the user is missing or not a guest, and the network is up; the refresh is
        // requested either way, and its callback dismisses the dialog and either logs the error or
        // refreshes the controls.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (MidaLor.isLoggedIn())
                {
                    if(!isFinished() && (MidaLor.getCurrentUser() == null || (!MidaLor.getCurrentUser().isGuest())) && MidaLor.isNetworkAvailable())
                    {
                        RaveAccountInfoScene.this.showRaveProgressDialog("Getting user info", new RaveProgressDisplay.CancelHandler() {
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener()
                    {
                        @Override
                        public void onComplete(RaveException e)
                        {
                            RaveAccountInfoScene.this.dismissRaveProgressDialog();
                            if (e != null)
                            {
                                RaveLog.e(TAG, "Error - " + e.getMessage(), e);
                            } else {
                                refreshControls();
                            }
                        }
                    });
                    // Cached user data is shown at once when online, before the refresh completes.
                    if (MidaLor.isNetworkAvailable()) {
                        refreshControls();
                    }
                }
                else
                {
                    // When logged out no refresh is requested and only the email label is updated.
                    updateLabels();
                }
            }
        });
    }

    private void refreshControls()
    {
        updateLabels();
        updateProfilePicture();
    }

    /**
     * Shows the current user's email; it does nothing before the views are cached or when there is
     * no user.
     */
    public void updateLabels()
    {
        if (mEmailAddressLabel != null && MidaLor.getCurrentUser() != null) {
            mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());
        }
    }

    private void updateProfilePicture()
    {
        // Only refresh while the scene is active and the profile picture widget exists
        if (!isFinished() && mProfilePictureWidget != null && MidaLor.getCurrentUser() != null)
        {
            // The image view is looked up on each call instead of being cached with the other
            // views.
            ImageView imageView = (ImageView) this.findViewByXMLId("primary-profile-picture-view");
            
            // To support previews of the locally held picture, we check to see if
            // one is pending.
            String url = null;
            if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                url = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
            }
            
            if (url == null) {
                url = MidaLor.getCurrentUser().getPictureURL();
            }
            
            // Loader failures are printed and otherwise ignored, so a bad URL does not interrupt
            // the scene.
            try {
                BigFishProfilePictureLoader loader = new BigFishProfilePictureLoader(getActivity(), imageView);
                loader.loadProfilePicture(url);
            } catch (RaveException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go to the widget before the base class, so the picture picker's result reaches
        // it.
        if (mProfilePictureWidget != null) {
            mProfilePictureWidget.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
