// Stand-in for androidx.fragment (FragmentTransaction): a list of replace/remove steps run on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Runnable> mSteps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction replace(final int containerId, final Fragment fragment, final String tag) {
        mSteps.add(() -> {
            for (Fragment f : mManager.fragmentsIn(containerId)) {
                mManager.removeFragment(f);
            }
            mManager.addFragment(containerId, fragment, tag);
        });
        return this;
    }

    public FragmentTransaction remove(final Fragment fragment) {
        mSteps.add(() -> mManager.removeFragment(fragment));
        return this;
    }

    /** Runs the steps on the host's next turn of the main looper, as a commit does. */
    public int commitAllowingStateLoss() {
        mManager.post(mSteps);
        return 0;
    }
}
