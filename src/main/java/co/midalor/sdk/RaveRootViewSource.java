/*
 * Supplies a view group to attach to and the layout params to use there.
 */
package co.midalor.sdk;

import android.view.ViewGroup;

public interface RaveRootViewSource {
    ViewGroup getRootView();

    ViewGroup.LayoutParams getLayoutParams();
}
