// Stand-in for androidx.fragment (Fragment): a piece of UI whose view is inflated into its host's container.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mHost;
    String mTag;
    int mContainerId;
    int mState;
    private Bundle mArguments;
    private View mView;

    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireActivity().getResources();
    }

    public final String getString(int resId) {
        return requireActivity().getString(resId);
    }

    public final String getTag() {
        return mTag;
    }

    public final boolean isAdded() {
        return mHost != null;
    }

    public View getView() {
        return mView;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    /** Moves this fragment up or down to the given state, running each lifecycle step between. */
    void moveToState(int state) {
        while (mState < state) {
            mState++;
            if (mState == CREATED) {
                onCreate(null);
                ViewGroup container = mContainerId != 0 ? (ViewGroup) mHost.findViewById(mContainerId) : null;
                mView = onCreateView(mHost.getLayoutInflater(), container, null);
                if (mView != null) {
                    if (container != null) {
                        container.addView(mView);
                    }
                    onViewCreated(mView, null);
                }
            } else if (mState == STARTED) {
                onStart();
            } else {
                onResume();
            }
        }
        while (mState > state) {
            if (mState == RESUMED) {
                onPause();
            } else if (mState == STARTED) {
                onStop();
            } else {
                if (mView != null) {
                    onDestroyView();
                    if (mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mView.getParent()).removeView(mView);
                    }
                    mView = null;
                }
                onDestroy();
            }
            mState--;
        }
    }
}
