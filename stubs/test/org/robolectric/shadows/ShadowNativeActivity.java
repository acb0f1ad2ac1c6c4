// Stand-in for android.app.NativeActivity under Robolectric: NativeActivity.onCreate casts the class
// loader to BaseDexClassLoader to find the engine, which fails on the JVM. This shadow runs
// Activity's own lifecycle instead; the engine itself is the libmc stand-in.
package org.robolectric.shadows;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Shadow.directlyOn(realActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
    }

    @Implementation
    protected void onStart() {
        Shadow.directlyOn(realActivity, Activity.class, "onStart");
    }

    @Implementation
    protected void onResume() {
        Shadow.directlyOn(realActivity, Activity.class, "onResume");
    }

    @Implementation
    protected void onPause() {
        Shadow.directlyOn(realActivity, Activity.class, "onPause");
    }

    @Implementation
    protected void onStop() {
        Shadow.directlyOn(realActivity, Activity.class, "onStop");
    }

    @Implementation
    protected void onDestroy() {
        Shadow.directlyOn(realActivity, Activity.class, "onDestroy");
    }

    @Implementation
    protected void onWindowFocusChanged(boolean hasFocus) {
        Shadow.directlyOn(realActivity, Activity.class, "onWindowFocusChanged", ClassParameter.from(boolean.class, hasFocus));
    }
}
