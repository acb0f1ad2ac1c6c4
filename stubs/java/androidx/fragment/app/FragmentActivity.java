// Stand-in for androidx.fragment (FragmentActivity): an Activity that hosts fragments and is a
// lifecycle owner (its observers get each lifecycle event of the activity).
package androidx.fragment.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentActivity extends ComponentActivity implements LifecycleOwner {
    private final FragmentManager mFragments = new FragmentManager(this);
    private final ActivityLifecycle mLifecycle = new ActivityLifecycle();

    private class ActivityLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> mObservers = new LinkedHashMap<>();
        private State mState = State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            // An observer added late gets no catch-up events here, while androidx's
            // LifecycleRegistry at once replays the events up to the current state.
            mObservers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return mState;
        }

        void dispatch(Event event) {
            mState = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(mObservers.values())) {
                observer.onStateChanged(FragmentActivity.this, event);
            }
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycle.dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycle.dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycle.dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        mLifecycle.dispatch(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifecycle.dispatch(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifecycle.dispatch(Lifecycle.Event.ON_DESTROY);
        mFragments.removeAll();
        super.onDestroy();
    }
}
