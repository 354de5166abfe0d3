/*
 * Checks in the background whether rain falls or is likely near the device and posts a
 * notification if so. ensureScheduled registers a periodic job. Each onStartJob hands check to a
 * worker thread, which takes the newest last-known position, fetches its forecast through
 * WetterWidget.fetchWeather and decides. The stored time of the last alert keeps alerts three
 * hours apart.
 */
package de.melrivia.wetter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regenalarm: ein periodischer Job prüft am letzten bekannten Standort die Vorhersage und
 * meldet, wenn Regen kommt. Höchstens eine Meldung in drei Stunden.
 */
public class RainAlert extends JobService {

    static final String CHANNEL = "rain_alert";
    static final int JOB_ID = 4711, NOTIF_ID = 4712;
    /** Schalter und Zeitpunkt der letzten Meldung, in "wetter_widget" neben den Launcher-Flags. */
    static final String KEY_ENABLED = "rain_enabled", KEY_LAST = "rain_last_alert";
    private static final long PERIOD_MS = 30 * 60 * 1000L, QUIET_MS = 3 * 60 * 60 * 1000L;

    static boolean hasLocationPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** An, solange nichts anderes gespeichert ist. */
    static boolean isEnabled(Context c) {
        // Only an explicit "0" turns alerts off; a missing key counts as on.
        return !"0".equals(prefs(c).getString(KEY_ENABLED, ""));
    }

    static void ensureChannel(Context c) {
        // Channels exist only from API 26; creating one again with the same id adds no second
        // channel.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Regenwarnung",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Plant den Job einmal; solange er ansteht, bleibt es dabei. */
    static void ensureScheduled(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job is left untouched, so repeated calls keep one job and its timing.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, RainAlert.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // false tells the scheduler there is nothing to do in this run.
        if (!isEnabled(this) || !hasLocationPermission(this)) return false;
        final Context c = getApplicationContext();
        // The forecast fetch runs off the main thread. Any exception ends the run silently, and
        // jobFinished is still called without a reschedule.
        new Thread(() -> {
            try { check(c); } catch (Exception ignored) {}
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /** Neuester letzter Standort, Vorhersage holen, bei kommendem Regen melden. */
    private static void check(Context c) throws Exception {
        SharedPreferences sp = prefs(c);
        long now = System.currentTimeMillis();
        String last = sp.getString(KEY_LAST, "");
        // With the last alert at 10:00, a run at 12:30 returns here and a run at 13:00 goes on.
        if (!last.isEmpty() && now - Long.parseLong(last) < QUIET_MS) return;

        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Keeps the fix with the latest timestamp; providers that the granted permission level
        // forbids are skipped.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) {}
        }
        if (best == null) return;
        // Locale.US keeps a decimal point, giving "53.8655" rather than a comma.
        JSONObject wx = WetterWidget.fetchWeather(String.format(Locale.US, "%.4f", best.getLatitude()),
                String.format(Locale.US, "%.4f", best.getLongitude()));
        if (wx == null) return;

        // Höchste Regenwahrscheinlichkeit der Stunden von jetzt (bis 30 min zurück) bis in zwei Stunden.
        JSONObject hourly = wx.getJSONObject("hourly");
        JSONArray t = hourly.getJSONArray("time");
        JSONArray prob = hourly.getJSONArray("precipitation_probability");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        // Forecast times carry no zone, so they are read in the forecast's timezone, or in UTC if
        // that field is missing.
        f.setTimeZone(java.util.TimeZone.getTimeZone(wx.optString("timezone", "UTC")));
        // Starting below 0 lets the first hour in the window win even at 0 %.
        int chance = -1;
        String at = null;
        for (int i = 0; i < t.length(); i++) {
            long ms = f.parse(t.getString(i)).getTime();
            // At 14:20 the hours from 14:00 to 16:00 count; 13:00 and 17:00 fall outside.
            if (ms < now - 30 * 60 * 1000 || ms > now + 2 * 60 * 60 * 1000) continue;
            // Ties keep the earliest hour; characters 11 to 15 of the time string are its HH:mm.
            if (prob.getInt(i) > chance) { chance = prob.getInt(i); at = t.getString(i).substring(11, 16); }
        }
        boolean rainNow = wx.getJSONObject("current").optDouble("precipitation", 0) > 0;
        // A 40 % chance still alerts while rain is falling now; 40 % while dry does not.
        if (at == null || (!rainNow && chance < 50)) return;

        Intent open = new Intent(c, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        // The fixed NOTIF_ID lets a new alert replace the old one.
        b.setSmallIcon(R.drawable.ic_rain_status)
                .setContentTitle(rainNow ? "Es regnet" : "Regen im Anmarsch")
                .setContentText("Regenwahrscheinlichkeit " + chance + " % um " + at + " Uhr")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 3000, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, b.build());
        // The time is stamped only after posting, so runs without an alert never start the quiet
        // period.
        sp.edit().putString(KEY_LAST, Long.toString(now)).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(WetterWidget.PREFS, Context.MODE_PRIVATE);
    }
}
