/*
 * Hosts two kinds of screens in one activity, chosen by intent extras. As a proxy, it launches a
 * permission request, an IntentSender or an Intent for its caller. It then forwards the outcome to
 * RaveSceneContext or RavePermissionManager and finishes. Otherwise it builds the Fragment class
 * named in the intent and adds it as the content view. The isProxy and proxyInvoked fields carry
 * the chosen role from onCreate to the result callbacks, and the activity closes at once if the
 * SDK reports it is not initialized.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class RaveUniversalActivity extends Activity {

    private static final String TAG = "RaveUniversalActivity";

    public static final String BUNDLE_KEY_FRAGMENT_CLASS = "co.midalor.sdk.RaveUniversalActivity.FragmentClass";
    public static final String BUNDLE_KEY_VIEW_CLASS = "co.midalor.sdk.RaveUniversalActivity.ViewClass";
    public static final String BUNDLE_KEY_PROXIED_INTENT = "co.midalor.sdk.RaveUniversalActivity.ProxiedIntent";
    public static final String BUNDLE_KEY_IS_PROXY = "co.midalor.sdk.RaveUniversalActivity.IsProxy";
    public static final String BUNDLE_KEY_REQUEST_CODE = "co.midalor.sdk.RaveUniversalActivity.RequestCode";
    public static final String BUNDLE_KEY_PROXIED_INTENT_SENDER = "co.midalor.sdk.RaveUniversalActivity.IntentSender";
    public static final String BUNDLE_KEY_PROXIED_FILL_IN_INTENT = "co.midalor.sdk.RaveUniversalActivity.FillInIntent";
    public static final String BUNDLE_KEY_PROXIED_FLAGS_MASK = "co.midalor.sdk.RaveUniversalActivity.FlagsMask";
    public static final String BUNDLE_KEY_PROXIED_FLAGS_VALUES = "co.midalor.sdk.RaveUniversalActivity.FlagsValues";
    public static final String BUNDLE_KEY_PROXIED_PERMISSION_REQUEST = "co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest";

    /**
     * Decides whether the result callbacks forward the result and finish, or fall back to the
     * default Activity handling.
     */
    private boolean isProxy = false;
    /**
     * Set only when a proxy instance is recreated from saved state; it makes onCreate skip the
     * window setup and avoid launching the proxied request a second time.
     */
    private boolean proxyInvoked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Proxy forwarding and fragment loading both depend on initialized SDK state, so the
        // activity closes before any window or content setup.
        if (!RaveSystemManager.isInitializedInternal()) {
            this.finish();
            return;
        }

        RaveLog.d(TAG, "Universal Activity created");

        // A proxy recreated with saved state has already launched its request and only awaits the result.
        if (savedInstanceState != null && getIntent().getBooleanExtra(BUNDLE_KEY_IS_PROXY, false)) {
            proxyInvoked = true;
        }

        if (proxyInvoked) {
            RaveLog.d(TAG, "Proxy has already been invoked");
            isProxy = true;
            return;
        }

        // Don't show a title bar (must be called before loading content)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Force fullscreen mode (must be called before loading content)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A permission request takes priority: when BUNDLE_KEY_PROXIED_PERMISSION_REQUEST is
        // present, any proxied intent or IntentSender extras are ignored.
        if (getIntent().getBooleanExtra(BUNDLE_KEY_IS_PROXY, false)) {
            isProxy = true;

            String permissionRequest = getIntent().getStringExtra(BUNDLE_KEY_PROXIED_PERMISSION_REQUEST);
            if (permissionRequest != null) {
                runProxiedPermissionRequest(permissionRequest);
            }
            else {
                runProxiedIntent();
            }
        } else {
            isProxy = false;

            // The cast is unchecked, so the extra must hold a Class object for a Fragment
            // subclass.
            Class<? extends Fragment> fragment = (Class<? extends Fragment>) getIntent().getSerializableExtra(BUNDLE_KEY_FRAGMENT_CLASS);
            if (fragment != null) {
                // On recreation the FragmentManager restores the fragment added earlier, so the
                // fragment is only added on first creation to avoid a duplicate.
                if (savedInstanceState == null) {
                    loadFragment(fragment);
                }
            } else {
                RaveLog.e(TAG, "No Fragment specified at with Intent extra key BUNDLE_KEY_FRAGMENT_CLASS.");
            }
        }
    }

    /**
     * Launches the proxied target under the caller's request code, which defaults to 0 when
     * absent, and an IntentSender wins over a plain Intent. Each failure path reports
     * RESULT_CANCELED with null data under the same request code, so the waiting listener still
     * gets an answer, then finishes.
     */
    private void runProxiedIntent() {
        int requestCode = getIntent().getIntExtra(BUNDLE_KEY_REQUEST_CODE, 0);

        Intent proxiedIntent = getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_INTENT);
        IntentSender intentSender = getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_INTENT_SENDER);

        if (intentSender != null) {
            // The fill-in intent may be absent (null), and both flag values default to 0.
            Intent fillInIntent = getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_FILL_IN_INTENT);
            int flagsMask = getIntent().getIntExtra(BUNDLE_KEY_PROXIED_FLAGS_MASK, 0);
            int flagsValues = getIntent().getIntExtra(BUNDLE_KEY_PROXIED_FLAGS_VALUES, 0);

            try {
                startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, 0);
            } catch (IntentSender.SendIntentException e) {
                RaveLog.e(TAG, "Error running proxied startIntentSenderForResult", e);
                RaveSceneContext.fireProxiedActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                finish();
            }
        } else if (proxiedIntent != null) {
            try {
                startActivityForResult(proxiedIntent, requestCode);
            } catch (ActivityNotFoundException ex) {
                RaveLog.e(TAG, "No activity found - ", ex);

                RaveSceneContext.fireProxiedActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                finish();
                return;
            }
        } else {
            RaveLog.e(TAG, "No proxied intent specified!");
            RaveSceneContext.fireProxiedActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
    }

    /**
     * Requests one permission; the answer arrives in onRequestPermissionsResult with the same
     * request code and is forwarded to RavePermissionManager.
     */
    private void runProxiedPermissionRequest(final String permission) {
        int requestCode = getIntent().getIntExtra(BUNDLE_KEY_REQUEST_CODE, 0);

        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity finishes right after forwarding, so a proxy instance handles one result and
        // then closes.
        if (isProxy) {
            RaveSceneContext.fireProxiedActivityResult(requestCode, resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (isProxy) {
            RavePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the fragment through its public no-argument constructor found by reflection. Every
     * failure is logged and leaves targetFragment null, so nothing is added and the screen stays
     * empty.
     */
    private void loadFragment(Class<? extends Fragment> fragmentClass) {
        Fragment targetFragment = null;

        Constructor constructor = null;
        try {
            constructor = fragmentClass.getConstructor();
        } catch (NoSuchMethodException e) {
            RaveLog.e(TAG, "No default constructor found loading fragment " + fragmentClass.getCanonicalName());
        }

        if (constructor != null) {
            try {
                targetFragment = (Fragment) constructor.newInstance();
            } catch (IllegalArgumentException e) {
                RaveLog.e(TAG, "Illegal Argument instantiating fragment " + fragmentClass.getCanonicalName(), e);
            } catch (InstantiationException e) {
                RaveLog.e(TAG, "Instantiation Exception - fragment " + fragmentClass.getCanonicalName(), e);
            } catch (IllegalAccessException e) {
                RaveLog.e(TAG, "Illegal Access Exception instantiating fragment " + fragmentClass.getCanonicalName(), e);
            } catch (InvocationTargetException e) {
                RaveLog.e(TAG, "Invocation Target Exception instantiating fragment " + fragmentClass.getCanonicalName(), e);
            }
        }

        if (targetFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // android.R.id.content makes the fragment fill the activity's whole content area.
            fragmentTransaction.add(android.R.id.content, targetFragment);
            fragmentTransaction.commit();
        }
    }

}
