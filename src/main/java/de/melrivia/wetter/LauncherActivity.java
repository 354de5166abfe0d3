/*
 * Extends the browser-helper launcher activity so that each launch also prepares the rain alert,
 * refreshes both home-screen widgets and, 1200 ms later, starts a chain of permission requests.
 * The steps are separate methods that call one another, and onRequestPermissionsResult resumes the
 * chain by request code once a system dialog closes. Each of the three permission steps re-checks
 * that the activity is still alive (else it stops) and that rain alerts are enabled (else it jumps
 * to the battery-optimization step). Two flags in the "wetter_widget" preferences, rain_bg_asked
 * and rain_batt_asked, hold "1" once the background-location or battery request was made, so
 * neither is shown twice.
 */
package de.melrivia.wetter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * TWA-Launcher: nach dem App-Start werden die für Regenalarm nötigen
 * Berechtigungen gestaffelt angefragt (Benachrichtigungen → Standort →
 * Hintergrund-Standort "Immer erlauben"). Danach die Befreiung von der
 * Akkuoptimierung.
 */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * The request codes only need to differ, so onRequestPermissionsResult can tell the three
     * dialogs apart.
     */
    private static final int REQ_POST_NOTIF = 77;
    private static final int REQ_LOCATION = 78;
    private static final int REQ_BG_LOCATION = 79;

    /** Geräte-Sprache deutsch? */
    private boolean de() {
        // getLanguage gives the bare language code, so any German locale such as de_AT matches;
        // lowercasing with Locale.ROOT avoids locale-specific case rules.
        return java.util.Locale.getDefault().getLanguage()
                .toLowerCase(java.util.Locale.ROOT).startsWith("de");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Both calls get the application context, so nothing they keep refers to this activity.
        RainAlert.ensureChannel(getApplicationContext());
        RainAlert.ensureScheduled(getApplicationContext());
        // Wetter-Widgets neu laden
        try { WetterWidget.requestRefreshAll(getApplicationContext()); } catch (Exception ignored) {}
        try { MapWidget.requestRefreshAll(getApplicationContext()); } catch (Exception ignored) {}
        // The chain starts 1200 ms later on the main thread; by then the activity may be
        // finishing, which is why each step checks isFinishing and isDestroyed first.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override public void run() { startRainPermissionFlow(); }
                }, 1200);
    }

    private void startRainPermissionFlow() {
        if (isFinishing() || isDestroyed()) return;
        // With rain alerts off, the notification and location requests are skipped, but the
        // battery step still runs.
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Notifications need a runtime grant only from API 33; on older releases the chain goes
        // straight to the location step.
        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            try {
                // After a successful request the chain waits for onRequestPermissionsResult; if
                // the call throws, it falls through to the next step instead of stalling.
                requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIF);
                return;
            } catch (Exception ignored) {}
        }
        requestForegroundLocation();
    }

    private void requestForegroundLocation() {
        if (isFinishing() || isDestroyed()) return;
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Before API 23 permissions are granted at install time, so no request is made.
        if (Build.VERSION.SDK_INT >= 23 && !RainAlert.hasLocationPermission(this)) {
            try {
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
                return;
            } catch (Exception ignored) {}
        }
        requestBackgroundLocation();
    }

    private void requestBackgroundLocation() {
        if (isFinishing() || isDestroyed()) return;
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Background location is a separate permission only from API 29.
        if (Build.VERSION.SDK_INT < 29) { maybeRequestBatteryExemption(); return; }
        // Background access cannot be granted before foreground location, so without it the chain
        // skips to the battery step.
        if (!RainAlert.hasLocationPermission(this)) { maybeRequestBatteryExemption(); return; }
        if (checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            maybeRequestBatteryExemption();
            return;
        }
        // Nur EINMAL fragen, damit keine Dialog-Schleife entsteht.
        SharedPreferences p = getSharedPreferences("wetter_widget", MODE_PRIVATE);
        if ("1".equals(p.getString("rain_bg_asked", ""))) {
            maybeRequestBatteryExemption();
            return;
        }
        // Stored before the dialog opens, so dismissing it or recreating the activity never brings
        // it back.
        p.edit().putString("rain_bg_asked", "1").apply();
        try {
            // Dem Nutzer sagen, welche Option er im Dialog wählen soll.
            android.widget.Toast.makeText(this,
                    de() ? "Für die Regenwarnung im Hintergrund bitte Standort auf \"Immer erlauben\" setzen"
                  : "For background rain alerts, please set location to \"Allow all the time\"",
                    android.widget.Toast.LENGTH_LONG).show();
            requestPermissions(
                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQ_BG_LOCATION);
        } catch (Exception ignored) {
            maybeRequestBatteryExemption();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The next step runs whatever grantResults holds, so a denial moves the chain on instead
        // of stopping it; unknown request codes are ignored.
        switch (requestCode) {
            case REQ_POST_NOTIF: requestForegroundLocation(); break;
            case REQ_LOCATION:   requestBackgroundLocation(); break;
            case REQ_BG_LOCATION: maybeRequestBatteryExemption(); break;
        }
    }

    private void maybeRequestBatteryExemption() {
        // The battery-optimization settings action exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) return;
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences prefs = getSharedPreferences("wetter_widget", MODE_PRIVATE);
        // Once "1" is stored the request is never repeated, even if the user later turns
        // optimization back on.
        if ("1".equals(prefs.getString("rain_batt_asked", ""))) return;
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                // Schon befreit – Flag setzen, nicht erneut fragen
                prefs.edit().putString("rain_batt_asked", "1").apply();
                return;
            }
            // Flag SOFORT setzen, bevor der System-Dialog aufgeht, damit er
            // nicht erneut erscheint.
            prefs.edit().putString("rain_batt_asked", "1").apply();
            android.widget.Toast.makeText(this,
                    de() ? "Für pünktliche Regenwarnungen bitte Akku-Optimierung für Wetter Pur deaktivieren"
                  : "For timely rain alerts, please disable battery optimization for Wetter Pur",
                    android.widget.Toast.LENGTH_LONG).show();
            Intent i = new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package URI names this app for the system dialog.
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    @Override
    protected Uri getLaunchingUrl() {
        // Launch URL from the manifest.
        return super.getLaunchingUrl();
    }
}
