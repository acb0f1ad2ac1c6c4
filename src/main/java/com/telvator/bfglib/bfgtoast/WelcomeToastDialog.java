/*
 * Builds and displays the welcome popup for the current user. showToast moves to the UI thread of
 * the safe parent activity and re-checks that the user is logged in and has a non-empty display
 * name. createWelcomeView then inflates the toast layout, applies a bundled font to both labels,
 * and fills in the welcome text, the user name and an avatar that loads asynchronously.
 * showWelcomeDialog wraps that view in a borderless, transparent AlertDialog pinned to the bottom
 * of the screen. The dialog never takes focus or blocks touches, and it is dismissed after
 * WELCOME_TOAST_DISPLAY_TIME_IN_MS.
 */
package com.telvator.bfglib.bfgtoast;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

public class WelcomeToastDialog
{

    public static final String TAG = "WelcomeToastDialog";

    private static final int WELCOME_TOAST_DISPLAY_TIME_IN_MS = 2200;

    /**
     * Path inside the app's assets, read through context.getAssets() by Typeface.createFromAsset.
     */
    private static final String WELCOME_FONT_FILE_PATH      = "resources/default/Fonts/MontserratAlternates-Medium.ttf";
    /**
     * Key looked up in RaveAssetsContext for the localized welcome text.
     */
    private static final String BFWELCOME                   = "BFWelcome";
    private static final int AVATAR_IMAGE_SIZE_DP           = 42;

    /**
     * Shows toast if the user is logged in
     */
    public static void showToast()
    {
        // Activity.runOnUiThread runs the Runnable immediately when already on the UI thread, as
        // it is when called from WelcomeToast's timer callback.
        bfgManager.sharedInstance().getSafeParentViewController().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Login state is checked again because it can change between scheduling the popup
                // and showing it.
                if (!bfgRave.sharedInstance().isCurrentAuthenticated() && !bfgRave.sharedInstance().isCurrentPersonalized())
                {
                    bfgLog.e(TAG, "Cannot show welcome toast, user is not logged in or personalized.");

                }
                else
                {
                    // Check to make sure RaveUser has been setup
                    RaveUser user = bfgRave.sharedInstance().getCurrentUser();

                    // The display name is the popup's main content, so a missing user or an empty
                    // name skips the popup entirely.
                    if (user == null || bfgTextUtils.isEmpty(user.getDisplayName()))
                    {
                        bfgLog.e(TAG, "Cannot show welcome toast, user's display name is null.");
                    }
                    else
                    {
                        showWelcomeDialog(createWelcomeView());
                    }
                }
            }
        });
    }

    /**
     * Creates the view for the welcome dialog and returns it.
     */
    private static View createWelcomeView()
    {
        Context context = bfgManager.sharedInstance().getSafeParentViewController();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog later becomes its container through setView.
        View view = inflater.inflate(R.layout.bfg_toast, null);

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), WELCOME_FONT_FILE_PATH);

        TextView welcomeLabel = (TextView)view.findViewById(R.id.af_welcome_welcome_label);
        // Each view lookup is null-checked, so a layout missing any of the three ids still
        // produces a popup with the rest.
        if (welcomeLabel != null)
        {
            welcomeLabel.setTypeface(typeFace);

            // Try to get the "welcome" from assets otherwise use what's in the layout
            String welcomeText = RaveAssetsContext.getInstance().getString(bfgManager.getParentViewController(), BFWELCOME).toString();
            // An empty asset string keeps the text already defined in the layout.
            if (!bfgTextUtils.isEmpty(welcomeText))
            {
                welcomeLabel.setText(welcomeText);
            }
        }

        TextView userNameLabel = (TextView)view.findViewById(R.id.af_welcome_user_name);
        if (userNameLabel != null)
        {
            userNameLabel.setTypeface(typeFace);

            RaveUser user = bfgRave.sharedInstance().getCurrentUser();
            String userDisplayName = user.getDisplayName();
            // showToast has already rejected an empty name, so the empty-string fallback only
            // matters if the name changes in between.
            userNameLabel.setText((userDisplayName == null) ? "" : userDisplayName);
        }

        //load avatar if we can
        ImageView avatarView = (ImageView)view.findViewById(R.id.af_welcome_avatar);
        if (avatarView != null)
        {
            //bring to front so it overlaps the toast border
            avatarView.bringToFront();
            RaveUser cUser = bfgRave.sharedInstance().getCurrentUser();

            if( cUser != null ) {
                String pictureURL = cUser.getPictureURL();
                if( !bfgTextUtils.isEmpty( pictureURL )) {
                    BigFishProfilePictureLoader avatarLoader = null;
                    try {
                        // The loader fills avatarView asynchronously, so the popup can appear
                        // before the picture arrives.
                        avatarLoader = new BigFishProfilePictureLoader(context, avatarView);
                        avatarLoader.setImageSize(AVATAR_IMAGE_SIZE_DP);
                        avatarLoader.loadProfilePicture( pictureURL );
                    } catch( RaveException e ) {
                        // On failure the ImageView keeps whatever the layout gave it, and the
                        // popup is still shown.
                        e.printStackTrace();
                    }
                }
            }
        }

        return view;
    }

    /**
     * Shows the actual dialog containing the passed in view.
     */
    private static void showWelcomeDialog(View view)
    {
        // Built on getParentViewController, while the view was built on
        // getSafeParentViewController; TranslucentDialog supplies the dialog's base look.
        final AlertDialog toast = new AlertDialog.Builder(bfgManager.getParentViewController(), R.style.TranslucentDialog).create();
        // Zero spacing on all four sides, so the inflated view fills the dialog with no
        // AlertDialog padding.
        toast.setView(view, 0,0,0,0);
        final Window window = toast.getWindow();
        if (window != null)
        {
            // requestFeature must run before the dialog content is installed, which for
            // AlertDialog happens during show(), so this has to come before toast.show().
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // NOT_TOUCH_MODAL passes touches outside the popup to the activity behind.
            // NOT_FOCUSABLE leaves input focus and the keyboard with that activity.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
            // Without this the activity behind would be dimmed while the popup is up.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try
            {
                // show() can throw when the activity's window is no longer valid; the failure is
                // only logged.
                toast.show();
                bfgLog.debug(TAG, "Showing Welcome toast");
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Failed to show welcome toast: " + e);
            }

            // Remove the toast after 2.2 seconds
            bfgManager.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    // Dismissal is scheduled even if show() failed, and the catch covers a dialog
                    // whose window is already gone.
                    try
                    {
                        // If the toast has been manually destroyed, this can cause an exception
                        toast.dismiss();
                        bfgLog.debug(TAG, "Dismissing Welcome toast");
                    }
                    catch (IllegalArgumentException ignored) {}
                }
            }, WELCOME_TOAST_DISPLAY_TIME_IN_MS);
        }
        else
        {
            bfgLog.e(TAG, "Could not display welcome toast due to null window.");
        }
    }
}
