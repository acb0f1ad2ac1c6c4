/*
 * Runs a modal activity that takes the user through a list of GDPR policy dialogs one at a time,
 * or shows an error dialog, or shows a progress view while nothing has arrived yet. Policies and
 * errors come either as notification-center notifications or, when they were sent before this host
 * could register, as values stored in bfgSettings that onCreate reads and clears. Each accept or
 * decline notification advances mCurrentDialogIndex; once past the last policy, the host posts
 * POLICIES_COMPLETED_NOTIFICATION and finishes. The index, the configs and the current fragment
 * are saved across recreation, and a static set of instance hashes lets isShowing report whether
 * any host is currently marked as showing.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGdpr.bfgGdprConfig.bfgGdprPolicyConfig;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class bfgGdprDialogHost extends bfgActivity {
    /**
     * Bundle key for the Vector of policy configs, used both for the input to showPolicies and for
     * saved instance state.
     */
    public static final String DIALOG_CONFIGS_ARG = "gdpr_dialog_configs";

    /**
     * Every dialog is placed under this one tag, so showProgress can find and remove whichever
     * dialog is currently in the container.
     */
    private static final String GDPR_DIALOG_FRAGMENT_TAG = "gdpr_dialog_tag";
    private static final String DIALOG_FRAGMENT_KEY = "gdpr_dialog_fragment";
    private static final String POLICY_INDEX_KEY = "gdpr_policy_index";
    private static final String SHOWING_PROGRESS_KEY = "gdpr_showing_progress";

    static final String SHOW_POLICIES_NOTIFICATION = "gdpr_show_policies";
    /**
     * bfgSettings key that holds a policy Vector left for a host that registers its observers too
     * late to get the notification.
     */
    static final String SHOW_POLICIES_FLAG = "gdpr_show_policies";
    static final String SHOW_ERROR_NOTIFICATION = "gdpr_show_error";
    static final String FINISH_DIALOG_NOTIFICATION = "gdpr_finish_dialog";
    /**
     * bfgSettings boolean that makes a newly created host close itself at once.
     */
    static final String FINISH_DIALOG_FLAG = "gdpr_finish_dialog";
    public static final String POLICIES_COMPLETED_NOTIFICATION = "gdpr_policies_completed";
    static final String DIALOG_DESTROYED_NOTIFICATION = "gdpr_dialog_destroyed";

    static final String DIALOG_TITLE_KEY = "title";
    static final String DIALOG_MESSAGE_KEY = "message";

    private static final String TAG = "bfgGdprDialogHost";

    /**
     * Keyed by each host's hashCode with a placeholder value, so the size counts the hosts
     * currently marked as showing.
     */
    private static final SparseArray<Object> sHashesOfShowingDialogs = new SparseArray<>();

    /**
     * Holds at most one deferred transaction for this host. A newer deferral replaces an older
     * uncommitted one, and the next onResume of this host commits it.
     */
    private FragmentTransaction sPendingFragmentTransaction = null;

    /**
     * True while at least one host has called setShowing(true) without a matching
     * setShowing(false).
     */
    public static boolean isShowing() {
        return sHashesOfShowingDialogs.size() > 0;
    }

    /* member variables */
    private FrameLayout mRootLayout;
    private Vector<bfgGdprPolicyConfig> mDialogConfigs = new Vector<>();
    /**
     * Position in mDialogConfigs of the policy on screen; it equals the size once every policy has
     * been answered.
     */
    private int mCurrentDialogIndex;
    private Fragment mCurrentDialog;
    /**
     * Lets only the first delivery take effect, whether it comes from the notification or from the
     * stored settings value.
     */
    private boolean mWasShowPoliciesCalled = false;
    /**
     * Saved so that recreation brings back the spinner rather than showing a policy again.
     */
    private boolean mIsShowingProgress = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate( savedInstanceState);

        // the notification center singleton is null if the app was removed from memory
        if (NSNotificationCenter.defaultCenter() == null) {
            bfgLog.e(TAG, "Aborting dialog - SDK singletons were lost due to app being removed from memory");
            // Returns before marking the host as showing or registering observers, which is why
            // onDestroy checks the center for null again.
            finishActivity();
            return;
        }

        setShowing(true);

        // The flag is cleared inside the runnable so the next host is not closed too; the early
        // return skips observer registration and content setup.
        if (bfgSettings.getBoolean(FINISH_DIALOG_FLAG, false)) {
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // close the activity
                    bfgSettings.set(FINISH_DIALOG_FLAG, false);
                    finishActivity();

                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                }
            });

            return;

        }

        // register for notifications
        NSNotificationCenter.defaultCenter().addObserver(this,"on_finish_dialog", FINISH_DIALOG_NOTIFICATION, null);

        // The handler names passed as strings here and below match the public on_* methods of this
        // class.
        NSNotificationCenter.defaultCenter().addObserver(this,"on_show_policies", SHOW_POLICIES_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this,"on_show_error", SHOW_ERROR_NOTIFICATION, null);

        // inflate the layout and set it as the content of the view
        mRootLayout = (FrameLayout)getLayoutInflater().inflate(R.layout.gdpr_host, null);

        // get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The pixel size of the display is used so the root layout fills the whole screen.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // keep the dialog open when touched outside
        setFinishOnTouchOutside(false);

        // set content
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        setContentView(mRootLayout, contentLayoutParams);

        // Read before the branch but used only on a fresh start; on recreation any stored error is
        // left in bfgSettings.
        Hashtable errorMessage = (Hashtable)bfgSettings.get(SHOW_ERROR_NOTIFICATION);

        // check for saved instance parameters (i.e.: rotation)
        if (savedInstanceState != null) {
            // Null when no fragment was saved, for example when the dialog had been removed for
            // the progress view.
            mCurrentDialog = getSupportFragmentManager().getFragment(savedInstanceState, DIALOG_FRAGMENT_KEY);
            mCurrentDialogIndex = savedInstanceState.getInt(POLICY_INDEX_KEY, 0);
            Serializable obj = savedInstanceState.getSerializable(DIALOG_CONFIGS_ARG);
            if (obj != null && obj instanceof Vector) {
                mDialogConfigs = (Vector<bfgGdprPolicyConfig>) obj;
            }
            else {
                mDialogConfigs = new Vector<>();
            }
            mIsShowingProgress = savedInstanceState.getBoolean(SHOWING_PROGRESS_KEY, false);

            // The accept and decline observers are registered again here, because showPolicies,
            // which normally registers them, is not run after recreation.
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);

            // Example: a restored index of 1 of 3 with no restored fragment shows policy 2; an
            // index of 3 of 3 shows nothing.
            if (mIsShowingProgress) {
                showProgress();
            } else if (mCurrentDialog == null && mCurrentDialogIndex < mDialogConfigs.size()) {
                showNextPolicy();
            }
        }
        else {
            // no saved instance, check for policies dialog configs in case the notification was sent before
            // this activity was able to register for it
            Serializable obj = (Serializable) bfgSettings.get(SHOW_POLICIES_FLAG);
            // On a fresh start the order of precedence is stored policies, then a stored error,
            // then the progress spinner that waits for a notification.
            if (obj != null && obj instanceof Vector) {
                // show policies
                Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>)obj;
                Bundle data = new Bundle();
                data.putSerializable(DIALOG_CONFIGS_ARG, policies);
                showPolicies(data);
            }
            else if (errorMessage != null) {
                // Cleared before showing so that a later host does not show the same error again.
                bfgSettings.set(SHOW_ERROR_NOTIFICATION, null);
                showError((String)errorMessage.get(DIALOG_TITLE_KEY), (String)errorMessage.get(DIALOG_MESSAGE_KEY));
                bfgLog.e(TAG, "Unable to show GDPR policies (client) - no policies provided to dialog");
            }
            else {
                showProgress();
            }
        }
    }

    /**
     * The notification object must be a Bundle that carries the config Vector under
     * DIALOG_CONFIGS_ARG.
     */
    public void on_show_policies(NSNotification notification) {
        showPolicies((Bundle) notification.getObject());
    }

    /**
     * The object is a Hashtable keyed by DIALOG_TITLE_KEY and DIALOG_MESSAGE_KEY.
     */
    public void on_show_error(NSNotification notification) {
        Hashtable errorMessage = (Hashtable)notification.getObject();
        showError((String)errorMessage.get(DIALOG_TITLE_KEY), (String)errorMessage.get(DIALOG_MESSAGE_KEY));
    }

    public void on_finish_dialog(NSNotification notification) {
        // Observers are removed first so that no further notification reaches a host that is
        // finishing.
        NSNotificationCenter.defaultCenter().removeObserver(this);

        finishActivity();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Called when a policy dialog is accepted; shows the next policy or finishes when all were shown.
     */
    public void on_policy_accepted(NSNotification notification) {
        // Example with 2 configs: the first answer moves the index to 1 and shows policy 2; the
        // second moves it to 2, posts completion and finishes.
        mCurrentDialogIndex++;

        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        }
        else {
            mCurrentDialog = null;
            // Posted before finishActivity, so listeners learn of completion while this host still
            // exists.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);

            finishActivity();

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Called when a policy dialog is declined; shows the next policy or finishes when all were shown.
     */
    public void on_policy_declined(NSNotification notification) {
        // A decline moves the index exactly as an accept does; this host does not tell the two
        // outcomes apart.
        mCurrentDialogIndex++;

        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        }
        else {
            mCurrentDialog = null;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);

            finishActivity();

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void finishActivity() {
        // Guards against a second finish when more than one path reaches here, such as the flag
        // runnable and on_finish_dialog.
        if (isFinishing() == false) {
            bfgAppUtils.finishActivity(this);
        }
    }

    /**
     * Shows the policy dialogs passed in the bundle; only the first call takes effect.
     */
    private synchronized void showPolicies(Bundle config) {

        // Together with synchronized, this makes whichever of on_show_policies or onCreate's
        // stored-value path runs first win.
        if (mWasShowPoliciesCalled) {
            // A result was already received, just return
            return;
        }
        else {
            mWasShowPoliciesCalled = true;
        }

        // reset show flag for next call
        bfgSettings.set(SHOW_POLICIES_FLAG, null);

        // get policies to display
        Serializable obj = config.getSerializable(DIALOG_CONFIGS_ARG);
        if (obj != null && obj instanceof Vector) {
            // Anything that is not a Vector, including null, leaves an empty list.
            mDialogConfigs = (Vector<bfgGdprPolicyConfig>) config.getSerializable(DIALOG_CONFIGS_ARG);
        }
        else {
            mDialogConfigs.clear();
        }
        mCurrentDialogIndex = 0;
        // With no configs, no observers are registered and no dialog is added, so the host keeps
        // whatever view it had.
        if (mDialogConfigs.size() > 0) {
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);

            showNextPolicy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the dialog index
        outState.putInt(POLICY_INDEX_KEY, mCurrentDialogIndex);

        // The whole config Vector is serialized so that recreation does not depend on bfgSettings.
        outState.putSerializable(DIALOG_CONFIGS_ARG, mDialogConfigs);

        outState.putBoolean(SHOWING_PROGRESS_KEY, mIsShowingProgress);

        // save the dialog
        if (mCurrentDialog != null && mCurrentDialog.isAdded()) {
            // Only an added fragment can be stored; otherwise the key is absent and onCreate
            // restores null.
            getSupportFragmentManager().putFragment(outState, DIALOG_FRAGMENT_KEY, mCurrentDialog);
        }
    }

    /**
     * Overrides without calling super, so the back key never closes the host.
     */
    @Override
    public void onBackPressed() {
        // ignore the back key - the dialog is modal
        bfgLog.debug(TAG, "back-key pressed - ignoring (dialog is modal)");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked on each start and unmarked on each stop, so isShowing reflects hosts that are
        // visible.
        setShowing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setShowing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        setShowing(false);

        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
            // isChangingConfigurations tells the manager and listeners whether this is a
            // recreation, such as a rotation, rather than a real close.
            bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DIALOG_DESTROYED_NOTIFICATION, isChangingConfigurations()), 0);
        }
    }

    /**
     * Idempotent: marking twice or unmarking an absent hash leaves the set unchanged.
     */
    private void setShowing(boolean showing) {
        if (showing) {
            if (sHashesOfShowingDialogs.get(hashCode()) == null) {
                sHashesOfShowingDialogs.put(hashCode(), new Object());
            }
        } else {
            if (sHashesOfShowingDialogs.get(hashCode()) != null) {
                sHashesOfShowingDialogs.remove(hashCode());
            }
        }
    }

    /***********************************************
     * START - FragmentManager
     */

    /**
     * showNextPolicy() creates and shows a dialog fragment for the current policy.
     */
    private void showNextPolicy() {
        bfgGdprPolicyDialog dialogFragment = new bfgGdprPolicyDialog();

        Bundle args = new Bundle();
        // Requires mCurrentDialogIndex < mDialogConfigs.size(); every caller checks this or has
        // just set the index to 0 with a non-empty list.
        bfgGdprPolicyConfig currentConfig = mDialogConfigs.get(mCurrentDialogIndex);
        bfgLog.debug(TAG, "showing policy " + currentConfig.id);
        args.putSerializable("config", currentConfig);
        // The "n of m" label is built only when there is more than one policy; for index 0 of 3,
        // the placeholders become "1" and "3".
        if (mDialogConfigs.size() > 1) {
            String policyNumTemplate = this.getString(R.string.policy_number_template);
            String policyIndex = Integer.toString(mCurrentDialogIndex + 1);
            String policyCount = Integer.toString(mDialogConfigs.size());
            policyNumTemplate = policyNumTemplate.replace(this.getString(R.string.policy_index_placeholder), policyIndex);
            policyNumTemplate = policyNumTemplate.replace(this.getString(R.string.policies_placeholder), policyCount);
            args.putSerializable("dialog_num", policyNumTemplate);
        }
        dialogFragment.setArguments(args);

        addDialog(dialogFragment);
    }

    private void showError(String title, String message) {
        bfgGdprErrorDialog dialogFragment = new bfgGdprErrorDialog();

        Bundle args = new Bundle();

        bfgLog.debug(TAG, "showing error ");
        args.putSerializable("gdpr_error_dialog_title", title);
        args.putSerializable("gdpr_error_dialog_message", message);

        dialogFragment.setArguments(args);

        addDialog(dialogFragment);
    }

    /**
     * The current dialog is removed before the spinner is shown; unlike addDialog, this commit is
     * never deferred.
     */
    private void showProgress() {
        mIsShowingProgress = true;
        FragmentManager fm = getSupportFragmentManager();
        final Fragment dialogFragment = fm.findFragmentByTag(GDPR_DIALOG_FRAGMENT_TAG);
        if (dialogFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.remove(dialogFragment);
            ft.commitAllowingStateLoss();

            mCurrentDialog = null;
        }

        View progressLayout = findViewById(R.id.gdpr_progress);
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to show progress - layout is missing progress view");
        }

        TextView progressText = (TextView) findViewById(R.id.gdpr_progress_message);
        if (progressText != null) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(R.string.loading_message);
        } else {
            bfgLog.w(TAG, "Unable to show progress - layout is missing message view");
        }
    }

    private void hideProgress() {
        // Clearing the flag here keeps saved state from bringing the spinner back once a dialog
        // has replaced it.
        mIsShowingProgress = false;
        View progressLayout = findViewById(R.id.gdpr_progress);
        if (progressLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to hide progress spinner - layout is missing spinner view");
        }

        View progressText = findViewById(R.id.gdpr_progress_message);
        if (progressText != null) {
            progressText.setVisibility(View.INVISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to hide progress message - layout is missing progress message view");
        }
    }

    private void addDialog(Fragment dialogFragment) {
        hideProgress();

        // Set before the commit; if the commit is deferred, the fragment is not yet added, so
        // onSaveInstanceState skips it.
        mCurrentDialog = dialogFragment;

        // Create the fragment transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.gdpr_fragment_container, dialogFragment, GDPR_DIALOG_FRAGMENT_TAG);
        // When activities are not resumed, the transaction is held in place of any older pending
        // one and committed by onResume.
        if (bfgManager.activitiesStateResumed()) {
            ft.commitAllowingStateLoss();
        } else {
            sPendingFragmentTransaction = ft;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Commits at most one deferred dialog transaction, then clears it so it is not committed
        // twice.
        if (sPendingFragmentTransaction != null) {
            bfgLog.debug(TAG, "Committing pending fragment transaction on resume");
            sPendingFragmentTransaction.commitAllowingStateLoss();
            sPendingFragmentTransaction = null;
        }
    }

    /**
     * END - FragmentManager
     ***********************************************/
}
