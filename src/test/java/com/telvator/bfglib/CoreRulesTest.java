/*
 * Checks two rules the SDK's start-up depends on. The first test copies each class dependency the
 * manager declares into a task that keeps the same name and dependency names but only records when
 * it ran and throws for Config. It runs them all through BackgroundInitialization and expects
 * every task to run, none before its dependencies. The second test gives Config a loader whose
 * core section lacks app_store and expects a JSONException naming that field. It swaps a new
 * manager into the shared instance for the call and restores the previous one afterwards.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.telvator.bfglib.backgroundinitialization.BackgroundInitialization;
import com.telvator.bfglib.backgroundinitialization.ClassDependency;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules the SDK's start rests on: its start-up tasks' order and the config's required fields.
 * Same Robolectric config as MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreRulesTest {
    @Test
    public void startupTasksRunAfterTheirDependenciesAndAFailingOneCountsAsDone() {
        // Synchronized, so adds from the tasks and the checks at the end cannot corrupt either
        // list whatever threads the tasks run on.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        List<String> early = Collections.synchronizedList(new ArrayList<>());
        ArrayList<ClassDependency> tasks = new ArrayList<>();
        for (ClassDependency task : new bfgManagerInternal().getAllClassDependencies()) {
            // Only the work is replaced: the name and dependency names come from the real task, so
            // the dependency graph being ordered is the SDK's own.
            tasks.add(new ClassDependency(task.getName(), () -> {
                // A task counts as early if any name it depends on has not yet been recorded as
                // done when it starts.
                if (!done.containsAll(task.getDependsOn())) {
                    early.add(task.getName());
                }
                done.add(task.getName());
                // Config's task records itself first and then throws, so its dependents only run
                // if a failing task still counts as done.
                if (task.getName().equals(Config.class.getName())) {
                    throw new IllegalStateException("no config");
                }
            }, task.getDependsOn().toArray(new String[0])));
        }
        new BackgroundInitialization().initializeSingletons(tasks);
        // One entry per task: if the Config failure held back its dependents, done would be
        // shorter than tasks.
        assertEquals(tasks.size(), done.size());
        assertEquals(List.of(), early);
    }

    @Test
    public void aConfigWithoutItsAppStoreIsRefused() {
        ConfigFileLoader loader = new ConfigFileLoader() {
            @Override
            public String getContentsOfConfigFileAsString() {
                // The core section has app_name but no app_store; the rave section is filled in so
                // that app_store is the field missing.
                return "{\"core\":{\"app_name\":\"castle\"},\"rave\":{\"RaveSettings.General.ApplicationID\":\"castle\"}}";
            }

            @Override
            public String getContentsOfOverrideFileAsString() {
                return null;
            }
        };
        // A manager on a new activity: no config cached from an earlier run.
        bfgManager previous = bfgManager.sSharedInstance;
        bfgManagerInternal manager = new bfgManagerInternal();
        manager.mRootController = Robolectric.buildActivity(Activity.class).get();
        bfgManager.setInstance(manager);
        try {
            // Reaching fail() means the config without app_store was accepted.
            new Config().initialize(loader);
            fail();
        } catch (Exception e) {
            // The message must name the field in quotes, "app_store", not just be some JSON error.
            assertTrue(e instanceof JSONException && e.getMessage().contains("\"app_store\""));
        } finally {
            // Restoring the earlier manager in finally keeps the shared instance as other tests
            // expect, whether or not the parse threw.
            bfgManager.setInstance(previous);
        }
    }
}
