/*
 * Checks that launching the app through its manifest launcher intent gives a GameUnityApp
 * application and a resumed SplashPermissionActivity that registers itself as the static instance.
 * The launch helper is shared with GameBridgeTest and StoreTest, so every test there starts from
 * this same launcher activity.
 */
package com.galveren.yzzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Starts the manifest's MAIN/LAUNCHER activity as Android does, and resumes it. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the manifest; if none were
        // declared it would return null and the next statement would throw NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loading the class named by the intent means the test follows whatever the manifest
        // declares rather than naming the activity itself.
        Class<Activity> cls =
                (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // callers get a fully resumed activity.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void launcherStartsTheGameActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameUnityApp);
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        assertTrue(activity instanceof SplashPermissionActivity);
        assertSame(activity, SplashPermissionActivity.getInstance());
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));

        // The assertion below expects the activity to adopt an intent delivered to the running
        // instance as its current intent.
        Intent next = new Intent("next");
        controller.newIntent(next);
        assertEquals(next, activity.getIntent());
    }
}
