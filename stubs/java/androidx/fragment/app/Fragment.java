// Stand-in for androidx.fragment (Fragment): a piece of UI whose view is inflated into its host's container.
package androidx.fragment.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mHost;
    String mTag;
    int mContainerId;
    private Bundle mArguments;
    private View mView;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final Resources getResources() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mHost.getResources();
    }

    public final boolean isAdded() {
        return mHost != null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    void attach(FragmentActivity host, int containerId, String tag) {
        mHost = host;
        mContainerId = containerId;
        mTag = tag;
        ViewGroup container = containerId != 0 ? (ViewGroup) host.findViewById(containerId) : null;
        // Only onCreateView runs, at once on attach; androidx also calls onAttach, onCreate,
        // onViewCreated and the rest as the host's lifecycle moves.
        mView = onCreateView(host.getLayoutInflater(), container, null);
        if (mView != null && container != null) {
            container.addView(mView);
        }
    }

    void detach() {
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
        mHost = null;
    }
}
