package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveUniversalActivity;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;

/**
 * This class represents the Scene configuration. A scene can be shown in
 * 4 different ways, indicated by the {@code SceneType} enum.
 * <br>
 * If SceneType is an Activity, then the scene class is started as an Activity.
 * <br>
 * If SceneType is a Fragment, then the scene class is passed as a fragment class to an
 * Activity extending {@code co.midalor.sdk.RaveUniversalActivity}.
 * <br>
 * If scene type is a Content View, then the scene class is passed as a view class to an
 * Activity extending {@code co.midalor.sdk.RaveUniversalActivity}.
 * <br>
 * If scene type is an Overlay View, then the scene is instantiated as a
 * {@code RaveSceneContext} and shown as an overlay view.
 */
public abstract class RaveSceneConfiguration {

    private static final String TAG = RaveSceneConfiguration.class.getSimpleName();
    /**
     * Key to be used as an extra from an intent when carrying data from scene to scene.
     * The optional bundle passed to showScene (along with a request code) is put
     * into the intent under this key.
     *
     * <br/>
     * <h3>Usage</h3>
     * <p>
     * An activity started by a scene can use the following code to extract the data
     * passed in:
     *
     * <pre>
     *     <code>
     *         Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE_KEY);
     *     </code>
     * </pre>
     *
     * </p>
     */
    public static final String EXTRA_BUNDLE_KEY = "co.midalor.sdk.RaveSceneConfiguration.Extra";

    /**
     * The Class represented by the RaveScene.
     */
    private Class<?> clazz;

    /**
     * Creates a new {@code RaveSceneConfigration} object.
     *
     * @param clazz - The Class represented by the RaveScene
     */
    public RaveSceneConfiguration(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns the class represented by this {@code RaveSceneConfigration} object.
     *
     * @return The class represented by this {@code RaveSceneConfigration} object.
     */
    public Class<?> getClazz() {
        return clazz;
    }

    /**
     * @param clazz The clazz to set
     */
    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public abstract void showScene(Context context, Object fragment, int requestCode, Bundle extra);

    /**
     * ACTIVITY ignores activityClass. The default branch returns null, but a null type throws in
     * the switch before reaching it.
     */
    public static RaveSceneConfiguration create(SceneType type,
                                                Class<? extends RaveUniversalActivity> activityClass, Class<?> sceneClass) {
        switch (type) {
            case ACTIVITY:
                return new ActivityScene(sceneClass);
            case FRAGMENT:
                return new FragmentScene(activityClass, sceneClass);
            case CONTENTVIEW:
                return new ContentViewScene(activityClass, sceneClass);
            case OVERLAYVIEW:
                return new OverlayViewScene(activityClass, sceneClass);
            default:
                return null;
        }
    }

    private static class ActivityScene extends RaveSceneConfiguration {

        public ActivityScene(Class<?> clazz) {
            super(clazz);
        }

        @Override
        public void showScene(Context context, Object fragment, int requestCode, Bundle extra) {
            Intent i = new Intent(context, getClazz());
            if (extra != null) {
                i.putExtra(EXTRA_BUNDLE_KEY, extra);
            }

            // A negative requestCode starts without expecting a result. Otherwise the context
            // Activity is preferred, then the Fragment. With neither, the scene starts with no
            // result delivered.
            if (requestCode > -1) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(i, requestCode);
                } else if (fragment instanceof Fragment) {
                    ((Fragment) fragment).startActivityForResult(i, requestCode);
                } else {
                    context.startActivity(i);
                }
            } else {
                context.startActivity(i);
            }
        }

    }

    private static class FragmentScene extends RaveSceneConfiguration {

        private Class<? extends RaveUniversalActivity> activityClass;

        public FragmentScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
            super(clazz);
            this.activityClass = activityClass;
        }

        @Override
        public void showScene(Context context, Object fragment, int requestCode, Bundle extra) {
            Intent i = new Intent(context, activityClass);
            // The scene class travels as a Serializable extra. The host activity must read it
            // under this same key.
            i.putExtra("co.midalor.sdk.RaveUniversalActivity.FragmentClass", getClazz());
            if (extra != null) {
                i.putExtra(EXTRA_BUNDLE_KEY, extra);
            }

            if (requestCode > -1) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(i, requestCode);
                } else if (fragment instanceof Fragment) {
                    ((Fragment) fragment).startActivityForResult(i, requestCode);
                } else {
                    context.startActivity(i);
                }
            } else {
                context.startActivity(i);
            }
        }
    }

    private static class ContentViewScene extends RaveSceneConfiguration {

        private Class<? extends RaveUniversalActivity> activityClass;

        public ContentViewScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
            super(clazz);
            this.activityClass = activityClass;
        }

        @Override
        public void showScene(Context context, Object fragment, int requestCode, Bundle extra) {
            Intent i = new Intent(context, activityClass);
            // Same scheme as FragmentScene, but under the ViewClass key.
            i.putExtra("co.midalor.sdk.RaveUniversalActivity.ViewClass", getClazz());
            if (extra != null) {
                i.putExtra(EXTRA_BUNDLE_KEY, extra);
            }

            if (requestCode > -1) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(i, requestCode);
                } else if (fragment instanceof Fragment) {
                    ((Fragment) fragment).startActivityForResult(i, requestCode);
                } else {
                    context.startActivity(i);
                }
            } else {
                context.startActivity(i);
            }
        }
    }

    private static class OverlayViewScene extends RaveSceneConfiguration {

        private Class<? extends RaveUniversalActivity> activityClass;

        public OverlayViewScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
            super(clazz);
            this.activityClass = activityClass;
        }

        @Override
        public void showScene(Context context, Object fragment, int requestCode, Bundle extra) {
            SceneContextView sceneView = new SceneContextView(context);

            RaveSceneContext instance = null;
            try {
                // A constructor taking an Activity is preferred. The no-argument constructor is
                // tried only when that one does not exist, not when the context is not an
                // Activity.
                Constructor<?> constructor = getClazz().getConstructor(Activity.class);
                if (context instanceof Activity) {
                    try {
                        // A class that is not a RaveSceneContext fails this cast inside the try
                        // and is only logged.
                        instance = (RaveSceneContext) constructor.newInstance((Activity) context);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error instantiating " + getClazz());
                    }
                } else {
                    RaveLog.e(TAG, "Constructor for " + getClazz()
                            + " requires an activity but an activity is not available as context!");
                }
            } catch (NoSuchMethodException e) {
                try {
                    Constructor<?> constructor = getClazz().getConstructor();
                    try {
                        instance = (RaveSceneContext) constructor.newInstance();
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error instantiating " + getClazz());
                    }
                } catch (NoSuchMethodException e1) {
                    RaveLog.e(TAG, "No suitable constructor found for " + getClazz());
                }
            }

            // the failure has already been logged above
            if (instance == null) {
                return;
            }

            // The view and the scene context hold each other before the view is shown.
            sceneView.setSceneContext(instance);
            instance.setSceneContextView(sceneView);
            sceneView.show();
        }
    }

    /**
     * enum representing the possible ways in which a scene can be
     * represented.
     */
    public enum SceneType {
        ACTIVITY, FRAGMENT, CONTENTVIEW, OVERLAYVIEW
    }


}
