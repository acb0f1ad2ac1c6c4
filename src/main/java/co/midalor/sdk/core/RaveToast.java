package co.midalor.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.ui.RaveToastDisplay;
import co.midalor.sdk.ui.RaveToastImplementation;

/**
 * Displays Rave toasts on screen. Values set here are used app-wide
 */
public class RaveToast {

    private static RaveToastDisplay impl;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows a toast. Does nothing if Rave elements are hidden
     *
     * @param context The context, can't be null
     * @param text    The text to display in the toast
     */
    public static void showToast(final Context context, final String text) {
        // When Rave elements are hidden nothing is queued, and the default implementation is not
        // created.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) return;

        // Falls back to the default implementation when none was supplied via setImplementation.
        if (impl == null) {
            impl = new RaveToastImplementation();
        }

        // Posting to the main looper lets callers request toasts from any thread. impl is read
        // when the runnable runs, so a later setImplementation also affects toasts already queued.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                impl.showToast(context, text);
            }
        });
    }

    /**
     * Used to provide a standard Welcome toast for the current user. Does nothing if the
     * current user has no display name.
     *
     * @param context          The current context
     * @param useFormattedText If formattedText is used vs Localized
     */
    public static void showWelcomeToast(final Context context, final boolean useFormattedText) {
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) return;

        if (impl == null) {
            impl = new RaveToastImplementation();
        }

        // The display name is read on the calling thread, before posting.
        final String displayName = RaveUsers.getCurrent().getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (useFormattedText) {
                    String text = String.format("%s, %s",
                            RaveAssetsContext.getInstance().getString(context, "Welcome"), displayName);
                    impl.showToast(context, text);
                } else {
                    impl.showWelcomeUserToast(context, displayName);
                }
            }
        });
    }

    /**
     * Used to set the toast implementation directly
     *
     * @param impl The toast implementation
     */
    public static void setImplementation(RaveToastDisplay impl) {
        // While Rave elements are hidden, a custom implementation passed here is ignored.
        if (RaveSettings.getAsBoolean(RaveSettings.UI.HidesRaveElements)) return;

        RaveToast.impl = impl;
    }

}
