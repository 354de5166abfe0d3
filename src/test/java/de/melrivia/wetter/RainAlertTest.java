/*
 * Runs RainAlert's job as the scheduler would, at a rainy and at a dry position, and counts the
 * posted notifications. It also covers the switch, missing permission and single scheduling.
 */
package de.melrivia.wetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RainAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A last-known position; by the stand-in's rule Lübeck is rainy and Berlin dry. */
    private void at(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current time, so this network fix is the newest one the job finds.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /** Runs the job as the scheduler does and waits for it to finish; false when it did not start. */
    private boolean runJob() {
        RainAlert job = Robolectric.setupService(RainAlert.class);
        // Null parameters are passed; the test observes the job's result and its later jobFinished
        // call.
        if (!job.onStartJob(null)) return false;
        // check runs on a worker thread, so the test waits for the shadow's finished flag.
        Host.await(() -> shadowOf(job).getIsJobFinished());
        return true;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void rainComingAtTheLastPositionPostsOneAlertThatOpensTheApp() {
        // Creates the channel that the alert is posted to.
        RainAlert.ensureChannel(app);
        // Coarse permission alone is enough for the job to start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        at(53.8655, 10.6877);
        assertTrue(runJob());
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(RainAlert.CHANNEL, n.getChannelId());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second run falls within the three-hour pause after the first alert.
        assertTrue(runJob());
        assertEquals("a second alert within three hours", 1, posted().size());
    }

    @Test
    public void aDryPlaceGetsNoAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        at(52.52, 13.405);
        // The job runs, but the forecast at this position does not meet the alert rule.
        assertTrue(runJob());
        assertEquals(0, posted().size());
    }

    @Test
    public void switchedOffOrWithoutLocationTheJobDoesNothingAndIsScheduledOnce() {
        at(53.8655, 10.6877);
        // There is no location permission yet, so onStartJob returns false.
        assertFalse("without location permission", runJob());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences(WetterWidget.PREFS, Context.MODE_PRIVATE).edit()
                .putString(RainAlert.KEY_ENABLED, "0").apply();
        // With permission granted, the stored "0" alone stops the job.
        assertFalse("switched off", runJob());
        assertEquals(0, posted().size());

        RainAlert.ensureScheduled(app);
        // The second call finds the job pending and adds none.
        RainAlert.ensureScheduled(app);
        assertEquals(1, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }
}
