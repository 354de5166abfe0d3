/*
 * Sets up one widget instance, identified by the id in the launching intent, either by a place
 * search through the Open-Meteo geocoding API or by the GPS option. A search runs on a background
 * thread and hands its coordinates back to the UI thread in foundLat and foundLon. Save writes the
 * GPS flag, and for a searched place also the coordinates and name, into WetterWidget's per-widget
 * preferences. It then triggers a render of all widgets and returns RESULT_OK with the id; leaving
 * any other way keeps the RESULT_CANCELED set at start.
 */
package de.melrivia.wetter;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Konfiguration: Ort (Orts-Suche) oder GPS-Standort. */
public class WetterWidgetConfigActivity extends Activity {
    /**
     * Holds the invalid value only until onCreate reads the intent; without a valid id the
     * activity closes at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * NaN means no result is held yet; save checks only the latitude because both are always set
     * together.
     */
    private double foundLat = Double.NaN, foundLon = Double.NaN;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set first, so that backing out or finishing for a missing id reports the setup as
        // cancelled.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        setContentView(R.layout.widget_wetter_config);

        TextView title = findViewById(R.id.cTitle); title.setText("Wetter-Widget einrichten");
        EditText ort = findViewById(R.id.cOrt); CheckBox gps = findViewById(R.id.cGps);
        // Nicht benötigte Felder ausblenden.
        findViewById(R.id.cL1).setVisibility(android.view.View.GONE); findViewById(R.id.cT1).setVisibility(android.view.View.GONE);
        findViewById(R.id.cL2).setVisibility(android.view.View.GONE); findViewById(R.id.cT2).setVisibility(android.view.View.GONE);
        findViewById(R.id.cL3).setVisibility(android.view.View.GONE); findViewById(R.id.cT3).setVisibility(android.view.View.GONE);

        // Prefills from the stored settings, so opening through the gear shows the current place
        // and GPS choice, while a new widget starts with empty text and an unchecked box.
        ort.setText(WetterWidget.get(this, WetterWidget.KEY_CITY, appWidgetId));
        gps.setChecked("1".equals(WetterWidget.get(this, WetterWidget.KEY_GPS, appWidgetId)));

        findViewById(R.id.cSuchen).setOnClickListener(v -> {
            String q = ort.getText().toString().trim();
            // Queries shorter than two characters after trimming are rejected without a request.
            if (q.length() < 2) { toast("Bitte Ort eingeben"); return; }
            geocode(q);
        });

        findViewById(R.id.cSave).setOnClickListener(v -> {
            // The GPS flag is stored in every save path; WetterWidget.updateGpsIfFollow reads it
            // to decide which widgets follow the device location.
            WetterWidget.put(this, WetterWidget.KEY_GPS, appWidgetId, gps.isChecked() ? "1" : "0");
            if (gps.isChecked()) {
                // In GPS mode this only updates foundLat, foundLon and the text field; no
                // coordinates are written in this branch.
                useLastLocation();
            } else if (!Double.isNaN(foundLat)) {
                // A held result is written with four decimals, e.g. 53.86554 becomes "53.8655";
                // the saved name is whatever the text field shows at save time.
                WetterWidget.put(this, WetterWidget.KEY_LAT, appWidgetId, fmt(foundLat));
                WetterWidget.put(this, WetterWidget.KEY_LON, appWidgetId, fmt(foundLon));
                WetterWidget.put(this, WetterWidget.KEY_CITY, appWidgetId, ort.getText().toString().trim());
            } else if (WetterWidget.get(this, WetterWidget.KEY_LAT, appWidgetId).isEmpty()) {
                // With neither a result nor stored coordinates, the defaults are written, so a new
                // non-GPS widget always has a place; otherwise the stored values stay.
                WetterWidget.put(this, WetterWidget.KEY_LAT, appWidgetId, WetterWidget.DEFAULT_LAT);
                WetterWidget.put(this, WetterWidget.KEY_LON, appWidgetId, WetterWidget.DEFAULT_LON);
                WetterWidget.put(this, WetterWidget.KEY_CITY, appWidgetId, WetterWidget.DEFAULT_CITY);
            }
            // Renders every widget, not just this one, and those renders read the preferences
            // written just above.
            WetterWidget.renderAll(this);
            Intent res = getIntent(); res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The host expects the widget id in the result intent to accept the configuration.
            setResult(RESULT_OK, res); finish();
        });
        findViewById(R.id.cCancel).setOnClickListener(v -> finish());
    }

    /**
     * Takes the newest cached fix of the three providers by timestamp; no location request is
     * made, so without a cached fix nothing is found.
     */
    private void useLastLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try { Location l = lm.getLastKnownLocation(p); if (l != null && (best == null || l.getTime() > best.getTime())) best = l; } catch (SecurityException ignored) {}
            }
            if (best != null) {
                foundLat = best.getLatitude(); foundLon = best.getLongitude();
                ((EditText) findViewById(R.id.cOrt)).setText("Mein Standort");
                toast("Standort übernommen");
            } else toast("Kein Standort verfügbar");
        } catch (Exception e) { toast("Standort nicht verfügbar"); }
    }

    /**
     * Runs the request on a new thread and posts every outcome back with runOnUiThread, because
     * views and toasts may only be touched on the UI thread. Only the best match is requested
     * (count=1), with German names.
     */
    private void geocode(final String q) {
        toast("Suche \"" + q + "\" …");
        new Thread(() -> {
            java.net.HttpURLConnection con = null;
            try {
                // The query is URL-encoded, e.g. a space becomes "+".
                con = (java.net.HttpURLConnection) new java.net.URL(
                    "https://geocoding-api.open-meteo.com/v1/search?name=" + java.net.URLEncoder.encode(q, "UTF-8") + "&count=1&language=de&format=json").openConnection();
                con.setConnectTimeout(8000); con.setReadTimeout(10000);
                java.io.InputStream in = con.getInputStream();
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); in.close();
                org.json.JSONObject r = new org.json.JSONObject(bo.toString("UTF-8"));
                // A missing or empty results array means no match, which gets its own message,
                // separate from a failed request.
                org.json.JSONArray res = r.optJSONArray("results");
                if (res != null && res.length() > 0) {
                    org.json.JSONObject o = res.getJSONObject(0);
                    // The coordinates are set together on the UI thread, where save reads them. The
                    // field shows the result's name, or the query if the result has none.
                    final double lat = o.getDouble("latitude"), lon = o.getDouble("longitude");
                    final String name = o.optString("name", q);
                    runOnUiThread(() -> { foundLat = lat; foundLon = lon; ((EditText) findViewById(R.id.cOrt)).setText(name); toast(name + " gefunden"); });
                } else runOnUiThread(() -> toast("Ort nicht gefunden"));
            } catch (Exception e) { runOnUiThread(() -> toast("Suche fehlgeschlagen")); }
            finally { if (con != null) con.disconnect(); }
        }).start();
    }

    /**
     * Locale.US gives a dot separator in the stored coordinate strings.
     */
    private String fmt(double d) { return String.format(Locale.US, "%.4f", d); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
