/*
 * Shows a one-time welcome popup after login, but only once the root activity has stayed in front
 * for a full idle interval. showIfLoggedIn checks three things: the welcome config flag, the login
 * state, and that the launching activity is the safe parent activity. It then registers a single
 * static instance for activity resume and pause notifications and starts a timer. Resume of the
 * root restarts the countdown, while a pause or a resume of any other activity cancels it. When
 * the timer fires with the root on top, WelcomeToastDialog shows the popup and the instance
 * unregisters itself. sTimer and sSelfReference are static state shared by every call, and sTimer
 * is only touched under TIMER_LOCK.
 */
package com.telvator.bfglib.bfgtoast;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeToast
{
    private static final String TAG = WelcomeToast.class.getSimpleName();

    /**
     * Delay before the popup check, in milliseconds; each countdown fires once, so this is the
     * idle time, not a repeat period.
     */
    private static final long TIMER_POLL_INTERVAL_MS = 2000;
    private static Timer sTimer;
    private static final Object TIMER_LOCK = new Object();

    /**
     * Holds the one registered observer so it can be unregistered later, either by a repeat call
     * here or after the popup is shown.
     */
    private static WelcomeToast sSelfReference;

    /**
     * This call will show welcome toast upon successful login. The toast is displayed after timeout when the app is
     * in the idle state.
     *
     * @param launchedActivity Activity that was used to launch login for the user.
     */
    public static void showIfLoggedIn(Activity launchedActivity)
    {
        // The user counts as logged in when either authenticated or personalized.
        boolean logged_in = bfgRave.sharedInstance().isCurrentAuthenticated() ||
                            bfgRave.sharedInstance().isCurrentPersonalized();

        // If this login wasn't launched from the current activity, don't show it.
        if (Config.Companion.getInstance().getUserAuthenticationConfig().getWelcomeEnabled() && logged_in && launchedActivity == bfgManager.sharedInstance().getSafeParentViewController())
        {
            // Drops the observer from an earlier call first, so two instances never both react to
            // resume events and restart the timer.
            if (sSelfReference != null) NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
            sSelfReference = new WelcomeToast();
            startIdleTimer();
            // The second argument matches the public method name below, so renaming
            // notification_activity_resumed or notification_activity_paused needs the same change
            // in these strings.
            NSNotificationCenter.defaultCenter().addObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume",null);
            NSNotificationCenter.defaultCenter().addObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause",null);
        }
        else
        {
            bfgLog.debug(TAG, "Not showing welcome toast");
        }
    }

    private static void stopIdleTimer()
    {
        synchronized (TIMER_LOCK)
        {
            if (sTimer != null)
            {
                sTimer.cancel();
                sTimer = null;
            }
        }
    }

    /**
     * Starts timer for idle loading view.
     */
    private static void startIdleTimer()
    {
        synchronized (TIMER_LOCK)
        {
            // Cancelling the old Timer discards its pending task, so at most one countdown is ever
            // pending; a resume during a countdown restarts the full 2000 ms.
            if (sTimer != null) sTimer.cancel();

            sTimer = new Timer();
            sTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // TimerTask runs on the Timer's own background thread, so the activity checks
                    // and dialog work are moved to the UI thread.
                    bfgUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The timer has already fired; cancelling it ends its thread and
                            // clears sTimer so a later start begins cleanly.
                            stopIdleTimer();
                            try
                            {
                                if (isRootController(bfgManager.sharedInstance().getTopMostViewController()))
                                {
                                    WelcomeToastDialog.showToast();

                                    // Unregistering ends the cycle, so later resumes of the root
                                    // no longer schedule another popup; in the else branch the
                                    // observer stays registered and tries again on the next root
                                    // resume.
                                    NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
                                    sSelfReference = null;
                                }
                                else
                                {
                                    Activity topMostViewController = bfgManager.sharedInstance().getTopMostViewController();
                                    Activity rootViewController = bfgManager.sharedInstance().getSafeParentViewController();
                                    bfgLog.debug(TAG, String.format("Not showing welcome toast because current view (%s) is not the root (%s)", ((topMostViewController != null) ? topMostViewController.getLocalClassName() : "NULL"), ((rootViewController != null) ? rootViewController.getLocalClassName() : "NULL")));
                                }
                            }
                            catch (Exception e)
                            {
                                // On failure the observer stays registered, so a later resume of
                                // the root can retry.
                                bfgLog.debug(TAG, "Not showing welcome toast because of exception", e);
                            }
                        }
                    });
                }
            }, TIMER_POLL_INTERVAL_MS);
        }
    }

    public void notification_activity_resumed(NSNotification note)
    {
        // The notification object is assumed to be the resumed Activity.
        Activity activity = (Activity)note.getObject();
        if (isRootController(activity))
        {
            startIdleTimer();
        }
        else
        {
            stopIdleTimer();
        }
    }

    public void notification_activity_paused(NSNotification note)
    {
        stopIdleTimer();
    }

    /**
     * Compares by reference, not by class, so a second instance of the same activity class does
     * not count as root.
     */
    private static boolean isRootController(Activity activity)
    {
        return (activity == bfgManager.sharedInstance().getSafeParentViewController());
    }
}
