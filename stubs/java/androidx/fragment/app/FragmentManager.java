// Stand-in for androidx.fragment (FragmentManager): keeps a host's fragments until removed or the host ends.
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mHost;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment f : mAdded) {
            if (tag != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Stores the fragment's list position, not its identity: a fragment that was never added
     * stores -1, and a later removal shifts the others. androidx instead throws
     * IllegalStateException for a fragment that is not in this manager.
     */
    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        bundle.putInt(key, mAdded.indexOf(fragment));
    }

    public Fragment getFragment(Bundle bundle, String key) {
        int index = bundle.getInt(key, -1);
        return index >= 0 && index < mAdded.size() ? mAdded.get(index) : null;
    }

    void post(final List<Runnable> steps) {
        mHandler.post(() -> {
            if (!mHost.isDestroyed()) {
                for (Runnable step : steps) {
                    step.run();
                }
            }
        });
    }

    List<Fragment> fragmentsIn(int containerId) {
        List<Fragment> result = new ArrayList<>();
        for (Fragment f : mAdded) {
            if (f.mContainerId == containerId) {
                result.add(f);
            }
        }
        return result;
    }

    void addFragment(int containerId, Fragment fragment, String tag) {
        mAdded.add(fragment);
        fragment.attach(mHost, containerId, tag);
    }

    void removeFragment(Fragment fragment) {
        if (mAdded.remove(fragment)) {
            fragment.detach();
        }
    }

    void removeAll() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            removeFragment(f);
        }
    }
}
