package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Wraps service starts so that a failed start is logged instead of thrown.
 */
public class IntentUtils
{
    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Callers cannot tell whether the service actually started.
     */
    public static void startService(Context context, Intent intent)
    {
        try
        {
            context.startService(intent);
        }
        catch (Exception e)
        {
            // Starting a service can fail when the app is not in the foreground on Android Oreo and later.
            String message = String.format(Locale.US, "Can't start IntentService with intent '%s'. Probably not launched from foreground (new Oreo restriction)", intent);
            bfgLog.w(TAG, message);
        }
    }
}
