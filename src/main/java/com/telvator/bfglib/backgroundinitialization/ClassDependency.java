package com.telvator.bfglib.backgroundinitialization;

import java.util.Arrays;
import java.util.List;

/**
 * A named start-up task and the names of the tasks that must finish before it runs.
 */
public class ClassDependency {
    private final String mName;
    private final Runnable mTask;
    private final List<String> mDependsOn;

    public ClassDependency(String name, Runnable task, String... dependsOn) {
        mName = name;
        mTask = task;
        mDependsOn = Arrays.asList(dependsOn);
    }

    public String getName() {
        return mName;
    }

    public Runnable getTask() {
        return mTask;
    }

    public List<String> getDependsOn() {
        return mDependsOn;
    }
}
