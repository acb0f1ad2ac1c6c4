package com.telvator.bfglib.backgroundinitialization;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs the SDK's start-up tasks on a pool of threads, each as soon as every task it depends on has
 * finished, and returns when all have run. A task that throws is logged and counts as finished, so
 * the tasks after it still run.
 */
public class BackgroundInitialization {
    private static final String TAG = "BackgroundInitialization";

    private final Object mLock = new Object();
    private final Set<String> mFinished = new HashSet<>();
    private int mRunning;

    public void initializeSingletons(ArrayList<ClassDependency> dependencies) {
        Set<String> known = new HashSet<>();
        for (ClassDependency dependency : dependencies) {
            known.add(dependency.getName());
        }
        List<ClassDependency> pending = new ArrayList<>(dependencies);
        ThreadPool pool = new ThreadPool();
        synchronized (mLock) {
            while (!pending.isEmpty() || mRunning > 0) {
                for (Iterator<ClassDependency> it = pending.iterator(); it.hasNext(); ) {
                    ClassDependency dependency = it.next();
                    if (isReady(dependency, known)) {
                        it.remove();
                        mRunning++;
                        pool.queueTask(() -> run(dependency));
                    }
                }
                if (mRunning == 0) {
                    for (ClassDependency dependency : pending) {
                        bfgLog.e(TAG, "STARTUP: " + dependency.getName() + " not run: its dependencies " + dependency.getDependsOn() + " never finished");
                    }
                    break;
                }
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        pool.shutdownAndAwaitTermination();
    }

    private boolean isReady(ClassDependency dependency, Set<String> known) {
        for (String name : dependency.getDependsOn()) {
            if (!known.contains(name)) {
                bfgLog.w(TAG, "STARTUP: " + dependency.getName() + " depends on unknown task " + name);
            } else if (!mFinished.contains(name)) {
                return false;
            }
        }
        return true;
    }

    private void run(ClassDependency dependency) {
        bfgLog.debug(TAG, "STARTUP: " + dependency.getName() + " starting");
        try {
            dependency.getTask().run();
        } catch (Exception e) {
            // Kotlin tasks may throw checked exceptions too (a config file that fails validation).
            bfgLog.e(TAG, "STARTUP: " + dependency.getName() + " failed", e);
        } finally {
            synchronized (mLock) {
                mFinished.add(dependency.getName());
                mRunning--;
                mLock.notifyAll();
            }
        }
    }
}
