/*
 * Routes runtime permission checks and requests either to a pluggable PermissionHandler, when the
 * static permissionHandler field is set, or to default AndroidX-based logic. The default request
 * path may first show a rationale dialog, then assigns a request code, stores the listener in a
 * static map under that code, and launches RaveUniversalActivity with the permission and code as
 * extras. onRequestPermissionsResult later takes a code and results, removes the matching listener
 * and hands the results to it.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveUniversalActivity;

import java.util.HashMap;

public class RavePermissionManager {
    // Request codes wrap around after this value, so old IDs get reused
    private static final int MAX_REQ_CODE = 255;
    /**
     * Next code to hand out, shared by all callers; read and then advanced on each default
     * request.
     */
    private static int reqCode = 0;
    /**
     * Maps an issued request code to its listener, which may be null; put on a code already
     * present replaces the earlier listener.
     */
    private static HashMap<Integer, PermissionRequestCallback> callbackMap = new HashMap<Integer, PermissionRequestCallback>();

    /**
     * When an instance is installed in permissionHandler, each public static method here delegates
     * entirely to it and skips the default logic.
     */
    public interface PermissionHandler {
        boolean shouldShowRequestPermissionRationale(Activity activity, String permission);
        boolean checkPermission(Context context, String permission);
        void requestPermission(Activity activity, String permission, PermissionRequestCallback listener);
        void requestPermission(Activity activity, String permission, String rationale, PermissionRequestCallback listener);
    }

    /**
     * Arrays are parallel, grantResults[i] belonging to permissions[i]; the dialog-refusal paths
     * pass one-element arrays holding PERMISSION_DENIED.
     */
    public interface PermissionRequestCallback {
        void onRequestCompleted(String[] permissions, int[] grantResults);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activityContext, String permission) {
        if (permissionHandler != null) {
            return permissionHandler.shouldShowRequestPermissionRationale(activityContext, permission);
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activityContext, permission);
    }

    public static boolean checkPermission(Context context, String permission) {
        if (permissionHandler != null) {
            return permissionHandler.checkPermission(context, permission);
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermission(Activity activityContext, String permission, String rationale, PermissionRequestCallback listener) {
        if (permissionHandler != null) {
            permissionHandler.requestPermission(activityContext, permission, rationale, listener);
            return;
        }
        // The dialog appears only when a rationale key is supplied and the system reports a
        // rationale should be shown; otherwise the request goes straight to the system.
        if (rationale != null && shouldShowRequestPermissionRationale(activityContext, permission)) {
            // The rationale, like "Ok" and "Cancel", is a key resolved to display text through
            // RaveAssetsContext.
            CharSequence message = RaveAssetsContext.getInstance().getString(activityContext, rationale);
            CharSequence okButtonText = RaveAssetsContext.getInstance().getString(activityContext, "Ok");
            CharSequence cancelButtonText = RaveAssetsContext.getInstance().getString(activityContext, "Cancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            // Only the positive button continues to the real request; Cancel and dismissing the
            // dialog report denial without asking the system.
            builder.setMessage(message)
                    .setPositiveButton(okButtonText, (dialogInterface, i) -> requestPermission(activityContext, permission, listener))
                    .setNegativeButton(cancelButtonText, (dialogInterface, i) -> {
                                if (listener != null) {
                                    listener.onRequestCompleted(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
                                }

                            }
                    )
                    .setOnCancelListener(dialogInterface -> {
                                if (listener != null) {
                                    listener.onRequestCompleted(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            requestPermission(activityContext, permission, listener);
        }

    }

    public static void requestPermission(Activity activityContext, String permission, PermissionRequestCallback listener) {
        if (permissionHandler != null) {
            permissionHandler.requestPermission(activityContext, permission, listener);
            return;
        }
        // RaveUniversalActivity is the trampoline, for showing the permission request without tying it to an activity in the application
        int lastReq = reqCode;
        reqCode++;
        if (reqCode > MAX_REQ_CODE) {
            reqCode = 0;
        }
        // Registered before the activity starts so that a result arriving for this code can find
        // its listener.
        callbackMap.put(lastReq, listener);
        Intent rpIntent = new Intent(activityContext, RaveUniversalActivity.class);
        rpIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        rpIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest", permission);
        rpIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", lastReq);
        activityContext.startActivity(rpIntent);
    }

    /**
     * Removing the entry makes each code fire at most once; an unknown or already-delivered code
     * is ignored.
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResult) {
        PermissionRequestCallback callback = callbackMap.remove(requestCode);
        if (callback != null) {
            callback.onRequestCompleted(permissions, grantResult);
        }
    }

    /**
     * Null selects the default behaviour; it is read at the start of each call, so setting it
     * affects only later calls.
     */
    public static PermissionHandler permissionHandler;
}
