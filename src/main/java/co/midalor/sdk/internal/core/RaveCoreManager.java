package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;

/**
 * What the SDK's start gives every manager: its context, then the call that it is initialized.
 */
public interface RaveCoreManager {
    void setContext(Context context);

    void onRaveInit(RaveCompletionListener listener);
}
