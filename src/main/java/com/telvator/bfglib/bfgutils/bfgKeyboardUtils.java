/*
 * Shows and hides the soft keyboard for an activity. Both methods post their work to a main-thread
 * Handler, so they can be called from any thread and act after the current UI work finishes.
 * Failures are only logged. disableAutoKeyboardClosing passes straight through to
 * bfgManagerInternal.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgManagerInternal;

public class bfgKeyboardUtils
{
    private static final String TAG = bfgKeyboardUtils.class.getSimpleName();

    /**
     * Bound to the main looper when the class loads, so posted work always runs on the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showSoftKeyboard(final Activity activity)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        View focus = activity.getCurrentFocus();
                        // With no focused view, or when showSoftInput returns false,
                        // toggleSoftInput is used instead. SHOW_FORCED keeps the keyboard up until
                        // it is hidden explicitly.
                        if (focus == null || !imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED))
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
                catch (Exception e)
                {
                    bfgLog.w(TAG, "Unable to show keyboard", e);
                }
            }
        });

    }

    public static void hideSoftKeyboard(final Activity activity)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The decor view's application window token identifies the activity window
                    // whose keyboard is hidden.
                    if (imm != null) imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
                    // SOFT_INPUT_STATE_ALWAYS_HIDDEN stops the window from reopening the keyboard
                    // when it regains focus; this mode stays set after the call.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                catch (Exception e)
                {
                    bfgLog.w(TAG, "Unable to hide keyboard", e);
                }
            }
        });
    }

    /**
     * Prevents the keyboard from closing automatically for the given activity.
     * @param activity
     */
    public static void disableAutoKeyboardClosing(final Activity activity)
    {
        bfgManagerInternal.disableAutoKeyboardClosing(activity);
    }
}
