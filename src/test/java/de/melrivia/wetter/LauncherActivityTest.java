/*
 * Checks what opening the app does. It opens the web app, schedules RainAlert once, and then walks
 * through the permission requests and the battery-optimisation screen one at a time. A second
 * opening asks nothing.
 */
package de.melrivia.wetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does and returns it after the 1.2 s delay of the chain. */
    private LauncherActivity launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        // The first activity started is the web app's view intent. Reading it here also removes
        // it, so later checks see only what follows.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://wetter.example/", web.getDataString());
        // Runs the delayed steps that fall due within 1.2 s on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        return a;
    }

    private static void assertAsked(ShadowActivity s, int code, String permission) {
        ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertEquals(permission, r.requestedPermissions[0]);
    }

    @Test
    public void openingTheAppOpensTheWebAppSchedulesTheRainCheckAndAsksOnce() {
        LauncherActivity a = launch();
        ShadowActivity s = shadowOf(a);
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job, served by RainAlert.
        assertEquals(1, jobs.size());
        assertEquals(RainAlert.class.getName(), jobs.get(0).getService().getClassName());

        // Each request follows only after the previous callback: notifications as 77, fine
        // location as 78, background location as 79.
        assertAsked(s, 77, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result arrays are empty; the grant was made on the application just before.
        a.onRequestPermissionsResult(77, new String[0], new int[0]);
        assertAsked(s, 78, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(78, new String[0], new int[0]);
        assertAsked(s, 79, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Background location is never granted, yet the chain still goes on to the battery
        // settings screen.
        a.onRequestPermissionsResult(79, new String[0], new int[0]);
        Intent battery = s.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:de.melrivia.wetter", battery.getDataString());

        // A second launch finds both ask-once flags set and opens no dialog.
        shadowOf(app).clearNextStartedActivities();
        // launch() consumes the web intent again, so null here means no battery screen was
        // started.
        ShadowActivity again = shadowOf(launch());
        assertNull(again.getNextStartedActivity());
        assertNull(again.getLastRequestedPermission());
    }
}
