/*
 * Receives activity results forwarded with request code, result code and data.
 */
package co.midalor.sdk.ui;

import android.content.Intent;

public interface ProxyResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
