/*
 * A focusable, clickable frame that holds one scene context's root view and attaches it to the
 * host activity in one of three places: a supplied root view, the manager's shared base dialog, or
 * the activity's content frame. show attaches it and registers it with the view manager; finish
 * destroys the scene context, unregisters it and detaches it. Across an activity restart the
 * manager calls saveState and removeFromWindow, then createNewView and addToWindow, which carry
 * the hierarchy state, front flag and focused child id over to a fresh view bound to the same
 * scene context. onFrontChanged maps gaining and losing the front onto the scene context's start
 * and resume or pause and stop.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

public class SceneContextView extends FrameLayout {
    private static final String TAG = "SceneContextView";

    private RaveSceneContext sceneContext;
    private LayoutParams layoutParams;
    /**
     * A dialog view opens over the current front view without the manager stopping it.
     */
    private boolean isDialog;
    /**
     * Set before any calls out, so repeat calls to finish return at once.
     */
    private boolean finished;
    /**
     * Filled by saveState and replayed into the replacement view by createNewView.
     */
    private SparseArray<Parcelable> viewHierarchyState = new SparseArray<Parcelable>();
    /**
     * Remembers whether the scene context was last started or stopped, so onFrontChanged ignores a
     * call with the same value.
     */
    private boolean isFront;
    /**
     * Id of the deepest focused child captured by saveState; addToWindow refocuses it once and
     * then resets it to NO_ID.
     */
    private int focusedViewId = View.NO_ID;
    private boolean inWindow;

    public SceneContextView(Context context) {
        super(context);
        setup();
    }

    public SceneContextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup();
    }

    public SceneContextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setup();
    }

    private void setup() {
        // Focusable in touch mode so the view can hold focus and receive keys such as back;
        // clickable so touches are consumed here rather than reaching views beneath.
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    public void setIsDialog(boolean value) {
        isDialog = value;
    }

    public void saveState() {
        saveHierarchyState(viewHierarchyState);
        // When no child is focused the previous id is kept; a focused child without an id stores
        // NO_ID, so nothing is refocused later.
        View focused = getDeepestFocusedChild();
        if (null != focused) {
            focusedViewId = focused.getId();
        }
    }

    /**
     * Follows getFocusedChild down from this view until it reaches the view that holds focus
     * itself; returns null when the chain ends first.
     */
    private View getDeepestFocusedChild() {
        View current = this;
        while (null != current) {
            if (current.isFocused()) {
                return current;
            } else {
                if (current instanceof ViewGroup) {
                    current = ((ViewGroup)current).getFocusedChild();
                } else {
                    current = null;
                }
            }
        }
        return null;
    }

    /**
     * Points the shared scene context at the new context and new view, after which it no longer
     * refers to this view. setSceneContext gives the new view a fresh default root, and the saved
     * hierarchy state is then restored into it by view id.
     */
    public SceneContextView createNewView(Context newContext) {
        SceneContextView result = new SceneContextView(newContext);
        sceneContext.setContext(newContext);
        sceneContext.setSceneContextView(result);
        result.setSceneContext(sceneContext);
        result.setIsDialog(isDialog);
        result.layoutParams = layoutParams;
        result.isFront = isFront;
        result.restoreHierarchyState(viewHierarchyState);
        result.focusedViewId = focusedViewId;
        return result;
    }

    public boolean isDialog() {
        return isDialog;
    }

    /**
     * Each call adds another default root view from the scene context as a child.
     */
    public void setSceneContext(RaveSceneContext sceneContext) {
        this.sceneContext = sceneContext;
        View defaultView = sceneContext.createDefaultRootView();
        addView(defaultView);
    }

    public RaveSceneContext getSceneContext() {
        return sceneContext;
    }

    public void setSceneLayoutParams(LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Back is handled on key up, passed to the scene context and always reported as consumed;
     * other keys go to the default handling.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                getSceneContext().onBackPressed();
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Throws if the manager was never started; while it is stopped the view is neither attached
     * nor stacked and nothing is reported.
     */
    public void show() {
        MidaLor.getManager().getSceneViewManager().assertUsage();
        if (MidaLor.getManager().getSceneViewManager().getState() != RaveSceneViewManager.ViewManagerState.STARTED) {
            return;
        }
        addToWindow();
        MidaLor.getManager().getSceneViewManager().onSceneViewAdded(this);
    }

    /**
     * The scene context is destroyed, then the manager removes this view and finishes any views
     * stacked above it, then the view leaves the window.
     */
    public void finish() {
        if (finished) {
            return;
        } else {
            finished = true;
            sceneContext.onDestroy();
            MidaLor.getManager().getSceneViewManager().onSceneViewRemoved(this);
            removeFromWindow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean gained) {
        super.onWindowFocusChanged(gained);


    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gained, direction, previouslyFocusedRect);
    }

    /**
     * For example, a newly shown view gets onFrontChanged(true), which makes its activity the
     * current one and runs onStart then onResume; when a non-dialog view covers it,
     * onFrontChanged(false) runs onPause then onStop.
     */
    public void onFrontChanged(boolean front) {
        if (isFront == front) return;
        isFront = front;

        if (front) {
            if (getContext() instanceof Activity) {
                MidaLor.getManager().setCurrentActivity((Activity)getContext());
            }
            sceneContext.onStart();
            sceneContext.onResume();
        } else {
            sceneContext.onPause();
            sceneContext.onStop();
        }
    }

    /**
     * A supplied root view source wins; otherwise the dialog overlay setting picks the shared
     * dialog, else the activity's content frame. Nothing is attached unless the view's context is
     * an activity, yet the saved focus is still restored.
     */
    public void addToWindow() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
            if (null==rootViewSource) {
                boolean useDialog = RaveSettings.getAsBoolean(RaveSettings.Android.UseDialogOverlay);
                if (useDialog) {
                    SceneContextView view = this;
                    // The dialog path is posted to the UI thread, so inWindow is set before the
                    // view may actually be attached.
                    activity.runOnUiThread(() -> {
                        Dialog baseDialog = MidaLor.getManager().getSceneViewManager().getOrCreateBaseDialog(context);
                        baseDialog.addContentView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                    });
                } else {
                    // Params set through setSceneLayoutParams are used when present, else a new
                    // window entry is built.
                    ViewGroup.LayoutParams params = layoutParams;
                    if (null == params) {
                        // create params for new window
                        params = createWindowManagerLayoutParams(getContext());
                    }
                    activity.addContentView(this, params);
                }
            } else {
                ViewGroup root = rootViewSource.getRootView();
                ViewGroup.LayoutParams srcParams = rootViewSource.getLayoutParams();
                root.addView(this, srcParams);
            }
            inWindow = true;
        }
        // The stored focus id is used once and cleared, so a later add does not move focus again.
        if (View.NO_ID != focusedViewId) {
            View focused = findViewById(focusedViewId);
            if (null != focused) {
                focused.requestFocus();
            }
            focusedViewId = View.NO_ID;
        }
    }

    /**
     * Detaches from the same container addToWindow would pick, chosen by the same root view source
     * and setting.
     */
    public void removeFromWindow() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
            ViewGroup root = null;
            boolean dialogOverlay = false;
            if (null==rootViewSource) {
                boolean useDialog = RaveSettings.getAsBoolean(RaveSettings.Android.UseDialogOverlay);
                if (useDialog) {
                    dialogOverlay = true;
                    Dialog dialog = MidaLor.getManager().getSceneViewManager().getBaseDialog();
                    if (null != dialog) {
                        root = (ViewGroup)dialog.findViewById(android.R.id.content);
                    }
                } else {
                    root = (ViewGroup)activity.findViewById(android.R.id.content);
                }
            } else {
                root = rootViewSource.getRootView();
            }

            if (null != root){
                // Children are matched by identity, so only this exact view is removed.
                for (int i = 0; i < root.getChildCount(); i++){
                    if (root.getChildAt(i) == this) {
                        root.removeView(this);
                    }
                }
                // Remove the dialog overlay too if it's now empty.
                if (dialogOverlay && 0 == root.getChildCount() && !activity.isFinishing()) {
                    MidaLor.getManager().getSceneViewManager().removeBaseDialog();
                }
            }
            inWindow = false;
        }
    }

    /**
     * Logs the container's children, naming the scene context class for scene views and the view
     * class otherwise.
     */
    private void listViews() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
            ViewGroup root;
            if (null==rootViewSource) {
                root = (ViewGroup)activity.findViewById(android.R.id.content);
            } else {
                root = rootViewSource.getRootView();
            }
            for (int i = 0; i < root.getChildCount(); i++) {
                View view = root.getChildAt(i);
                if (root.getChildAt(i) instanceof SceneContextView) {
                    RaveLog.d(TAG, "View " +
                        ((SceneContextView) view).getSceneContext().getClass().getCanonicalName());
                } else {
                    RaveLog.d(TAG, "View " + view.getClass().getCanonicalName());
                }
            }
        }
    }

    /**
     * Used only when no layout params were set: a wrap-content, centred, translucent sub-window
     * entry with no flags and an unspecified orientation.
     */
    private WindowManager.LayoutParams createWindowManagerLayoutParams(Context context) {
        final WindowManager.LayoutParams params =
            new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FIRST_SUB_WINDOW,
                0,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        params.packageName = context.getPackageName();
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        return params;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isInWindow() {
        return inWindow;
    }

}
