/*
 * Keeps the ordered stack of scene views shown over the host activity and drives their lifecycle
 * from the activity's start and stop. On start it notifies each connect plugin, rebuilds every
 * unfinished view against the new activity, re-adds it to the window and gives the topmost
 * non-dialog view the front. On stop it saves and detaches each view from the top down and then
 * stops the plugins. SceneContextView.show and finish report into onSceneViewAdded and
 * onSceneViewRemoved, which move the front and focus as the stack changes. It also owns one shared
 * full-screen translucent dialog that views attach to when the dialog overlay setting is on.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;

public class RaveSceneViewManager {
    /**
     * STARTED holds between onStart and onStop; SceneContextView.show does nothing while the state
     * is STOPPED.
     */
    public enum ViewManagerState {
        STOPPED,
        STARTED
    }

    private static final String TAG = "RaveSceneViewManager";

    private Context context;
    /**
     * Bottom-to-top order: index 0 is the oldest view and the last entry is the topmost; dialogs
     * share this list and are skipped when looking for the front view.
     */
    private ArrayList<SceneContextView> viewStack;
    private ViewManagerState state;
    /**
     * Set by the first onStart and never reset, so assertUsage passes even after a later onStop.
     */
    private boolean wasEverStarted;
    /**
     * Created lazily by getOrCreateBaseDialog and dropped by removeBaseDialog.
     */
    private Dialog baseDialog;

    public RaveSceneViewManager(Context context) {
        this.context = context;
        viewStack = new ArrayList<SceneContextView>();
        state = ViewManagerState.STOPPED;
        wasEverStarted = false;
    }

    public void onStart(Activity activity) {
        wasEverStarted = true;
        // A repeated onStart while already started does nothing, so views are never rebuilt twice
        // for one start.
        if (state != ViewManagerState.STARTED) {
            // The double cast reads the authentication manager's collection as connect plugins; a
            // plugin that throws is logged and the remaining plugins still get onStart.
            for (RaveConnectPlugin connectPlugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins())
            {
                try
                {
                    connectPlugin.onStart(activity);
                }
                catch (Throwable t)
                {
                    RaveLog.e(TAG, t.getMessage(), t);
                }
            }
            // The stacked views were detached in onStop and belong to the previous activity, so
            // each is rebuilt against the new activity with its saved state; views whose scene
            // context has finished are dropped from the stack here.
            ArrayList<SceneContextView> newStack = new ArrayList<>();
            for (SceneContextView view : viewStack)
            {
                if (view.getSceneContext().isFinished()) {
                    RaveLog.e(TAG, "View's scene context is finished!");
                } else {
                    SceneContextView newView = view.createNewView(activity);
                    newView.addToWindow();
                    newStack.add(newView);
                    // onViewAdded runs only after the rebuilt view has been put in the window.
                    newView.getSceneContext().onViewAdded();
                }
            }
            // Replace the view stack contents with the newly created stack.
            viewStack.clear();
            viewStack.addAll(newStack);
            // createNewView copies isFront, which onStop set to false for the front view, so this
            // call really restarts and resumes that scene context rather than being ignored.
            SceneContextView sceneViewFront = getTopNonDialogView();
            if (sceneViewFront != null) {
                sceneViewFront.onFrontChanged(true);
            }
            // Focus goes to the very top entry, which may be a dialog rather than the front view.
            if (viewStack.size() > 0) {
                SceneContextView top = viewStack.get(viewStack.size()-1);
                // A child's focus that addToWindow restored is kept: requestFocus on the view
                // itself would take it back.
                if (top.hasFocus() || top.requestFocus()) {
                    RaveLog.d(TAG,"View accepted focus after add");
                } else {
                    RaveLog.w(TAG,"View did not accept focus after add");
                }
            }
            state = ViewManagerState.STARTED;
        }
    }

    /**
     * The front view is paused and stopped first, then each view is saved and detached; the views
     * stay in viewStack so the next onStart can rebuild them.
     */
    public void onStop() {
        if (state != ViewManagerState.STOPPED) {
            SceneContextView sceneViewFront = getTopNonDialogView();
            if (sceneViewFront != null) {
                sceneViewFront.onFrontChanged(false);
            }
            for (int i = viewStack.size(); i > 0; i--) {
                SceneContextView view = viewStack.get(i-1);
                view.saveState();
                view.removeFromWindow();
            }
            // Any SceneContextView still sitting in the current activity's content frame is
            // removed as well, whether or not it is in the stack; walking backwards keeps the
            // remaining indices valid while removing.
            Activity currentActivity = MidaLor.getManager().getCurrentActivity();
            if (currentActivity != null) {
                ViewGroup root = (ViewGroup) currentActivity.findViewById(android.R.id.content);
                for (int i = root.getChildCount(); i > 0; i--) {
                    if (root.getChildAt(i-1) instanceof SceneContextView) {
                        RaveLog.i(TAG, "cruft!");
                        root.removeViewAt(i-1);
                    }
                }
            }
            // Plugins are stopped only after all views are saved and detached.
            for (RaveConnectPlugin connectPlugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins())
            {
                connectPlugin.onStop();
            }


            state = ViewManagerState.STOPPED;
        }
    }

    /**
     * Called by SceneContextView.show after the view is attached. A non-dialog view takes the
     * front from the previous front, while a dialog opens over it and leaves it running; for
     * example with stack [A], showing dialog D leaves A started and starts D too.
     */
    public void onSceneViewAdded(SceneContextView view) {
        SceneContextView sceneViewFront = getTopNonDialogView();
        if (!view.isDialog()) {
            if (sceneViewFront != null && !sceneViewFront.isDialog()) {
                sceneViewFront.onFrontChanged(false);
            }
        }
        viewStack.add(view);
        view.onFrontChanged(true);
        if (view.requestFocus()) {
            RaveLog.d(TAG,"View accepted focus after add");
        } else {
            RaveLog.w(TAG,"View did not accept focus after add");
        }
    }

    public void onSceneViewRemoved(SceneContextView view) {
        // We might have to close multiple screens, for the case where you finish
        // A scene context opened by a previous scene context (i.e. close several stacked
        // scene contexts when you finish a parent scene context), so we have to iterate
        // down to find the view to remove
        for (int i = viewStack.size()-1; i >= 0; i--) {
            // The search runs from the top, so the highest matching entry is the one removed.
            if (viewStack.get(i).equals(view)) {
                // With stack [A, B, C] and view A, C and then B are finished first, each removing
                // itself through this method, which leaves [A] before A itself is removed.
                for (int j = viewStack.size()-1; j > i; j--) {
                    // Finish will recurse and call into onSceneViewRemoved, so no need to worry
                    // about removing views by hand, nor comodification errors.
                    SceneContextView dependentView = viewStack.get(j);
                    if (dependentView != null) {
                        dependentView.finish();
                    }
                }
                // Index i is checked again because the finishes above may have shrunk the list.
                if (i < viewStack.size()) {
                    view = viewStack.remove(i);
                    // The new front is read after the removal, so it is the topmost remaining
                    // non-dialog view.
                    SceneContextView sceneViewFront = getTopNonDialogView();
                    // The removed view is paused and stopped before the next front is restarted.
                    view.onFrontChanged(false);
                    if (sceneViewFront != null) {
                        // The real top, which may be a dialog, is taken before onFrontChanged,
                        // which may finish views.
                        SceneContextView top = viewStack.get(viewStack.size()-1);
                        // Closing a dialog leaves the front view as it was, since it was never
                        // stopped; closing a non-dialog restarts the new front. A non-null front
                        // also means the stack is non-empty, so reading its top entry is in range.
                        if (!view.isDialog()) {
                            sceneViewFront.onFrontChanged(true);
                        }
                        if (!top.requestFocus()) {
                            RaveLog.w(TAG,"View did not accept focus");
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Only drops the references; views are neither detached nor finished.
     */
    public void clear() {
        viewStack.clear();
    }

    /**
     * Searches from the top down; returns null for an empty stack or one holding only dialogs.
     */
    public SceneContextView getTopNonDialogView() {
        for (int i = viewStack.size(); i > 0; i--) {
            SceneContextView vcv = viewStack.get(i-1);
            if (!vcv.isDialog()) {
                return vcv;
            }
        }
        return null;
    }

    public void logStack() {
        for (int i = 0; i < viewStack.size(); i++) {
            // Logs each entry bottom first by the class of its scene context.
            RaveLog.i(TAG, "Stack ["+i+"] " + viewStack.get(i).getSceneContext().getClass().getCanonicalName());
        }
    }

    public ViewManagerState getState() {
        return state;
    }

    /**
     * Called from SceneContextView.show so scenes fail early when onStart has never been called.
     */
    public void assertUsage()
    {
        if (!wasEverStarted) {
            throw new RuntimeException("MidaLor requires calls to MidaLor.onStart(Activity) and MidaLor.onStop() corresponding with the standard Activity lifecycle.  Make sure you have called MidaLor.onStart before showing any scenes.");
        }
    }

    /**
     * The context is used only when the dialog is first built; later calls return the existing
     * dialog whatever context they pass. A new dialog has any leftover children in its content
     * frame cleared and is shown at once.
     */
    public Dialog getOrCreateBaseDialog(Context context) {
        if (null == baseDialog) {
            baseDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            ViewGroup baseDialogContentView =
                    (ViewGroup) (baseDialog.findViewById(android.R.id.content));

            if (null == baseDialogContentView) {
                RaveLog.w(TAG, "No content view in base dialog");
            } else {
                int childCount = baseDialogContentView.getChildCount();
                if (childCount > 0) {
                    RaveLog.v(TAG, "Removing children from base dialog content view");
                    baseDialogContentView.removeAllViews();
                }
            }

            Log.d(TAG, "Showing Dialog");
            if(!baseDialog.isShowing()) {
                Log.d(TAG, "It's not already showing. Continuing");
                baseDialog.show();
            }
        } else {
            Log.d(TAG, "Base dialog already exists... returning");
        }
        return baseDialog;
    }

    public Dialog getBaseDialog() {
        return baseDialog;
    }

    /**
     * Dismiss errors are swallowed and the reference is always dropped, so the next
     * getOrCreateBaseDialog builds a fresh dialog.
     */
    public void removeBaseDialog() {
        if (null != baseDialog && baseDialog.isShowing()) {
            try {
                baseDialog.dismiss();
            } catch (Exception e) {
                // Ignored, not very interesting...
            }
        }
        baseDialog = null;
    }

    /**
     * Cycles every view through a full onStop and onStart on the UI thread, so each is saved and
     * recreated under the changed resources. With no current activity it returns at once and the
     * rebuild waits for the next onStart.
     */
    public void onResourcesChanged() {
        RaveLog.v(TAG, "Resources Changed - Cycling views");
        Activity currentActivity = MidaLor.getManager().getCurrentActivity();
        if (currentActivity == null) {
            RaveLog.w(TAG, "No current activity, views will be rebuilt on next start");
            return;
        }
        currentActivity.runOnUiThread(
            () -> {
                onStop();
                onStart(MidaLor.getManager().getCurrentActivity());
            }
        );
    }

    /**
     * Unlike finish, this never goes through onSceneViewRemoved or marks views finished; it stops
     * the live scene contexts directly, detaches every view and empties the stack.
     */
    public void dismissAll()
    {
        if (viewStack.size() > 0) {
            // Pause and stop each live scene context from the top down; only the bottom one is destroyed
            for (int i = viewStack.size(); i > 0; i--)
            {
                RaveSceneContext sceneContext = viewStack.get(i-1).getSceneContext();
                if (!sceneContext.isFinished())
                {
                    sceneContext.onPause();
                    sceneContext.onStop();
                    if (0 == i-1) {
                        sceneContext.onDestroy();
                    }
                }
            }
        }

        // Detach every view from its window
        for (SceneContextView view: viewStack) {
            view.removeFromWindow();
        }

        viewStack.clear();
    }
}
