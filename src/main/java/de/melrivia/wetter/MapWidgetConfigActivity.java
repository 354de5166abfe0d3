/*
 * Lets the user configure one map widget: where it is centred, whether it follows the device
 * location, a light or dark theme and, for the general map widget, three map types. Values are
 * read and written through MapWidget.get/put under the widget id from the launching intent. A
 * search runs a network geocode that fills foundLat/foundLon on the UI thread. Save reads those
 * fields, stores everything, re-renders all map widgets and returns RESULT_OK.
 */
package de.melrivia.wetter;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapWidgetConfigActivity extends Activity {

    /**
     * Set from the launching intent; every stored preference is keyed by this id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * NaN means no search or location hit yet, so save keeps or defaults the stored coordinates
     * instead.
     */
    private double foundLat = Double.NaN, foundLon = Double.NaN;
    private boolean fixedWidget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back or cancel reports a cancelled setup to the widget
        // host.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.widget_map_config);

        // Feste Karten-Widgets (Typ durch das Widget festgelegt)?
        String prov = "";
        // Any failure leaves prov empty, so the screen falls back to the full three-map form.
        try {
            AppWidgetProviderInfo ai = AppWidgetManager.getInstance(this)
                    .getAppWidgetInfo(appWidgetId);
            if (ai != null && ai.provider != null)
                prov = ai.provider.getClassName();
        } catch (Exception ignored) {}
        fixedWidget = RegenWidget.class.getName().equals(prov) || WolkenWidget.class.getName().equals(prov)
                || WindWidget.class.getName().equals(prov);

        ((TextView) findViewById(R.id.cTitle))
                .setText("Karten-Widget einrichten");

        final EditText ort = findViewById(R.id.cOrt);
        final CheckBox gpsBox = findViewById(R.id.cGps);
        final Spinner t1 = findViewById(R.id.cT1);
        final Spinner t2 = findViewById(R.id.cT2);
        final Spinner t3 = findViewById(R.id.cT3);
        final TextView l1 = findViewById(R.id.cL1);
        final TextView l2 = findViewById(R.id.cL2);
        final TextView l3 = findViewById(R.id.cL3);
        l1.setText("Karte 1");
        l2.setText("Karte 2");
        l3.setText("Karte 3");
        if (fixedWidget) {
            // Typ ist durch das Widget festgelegt — nur den Ort wählen.
            for (int id : new int[] { R.id.cL1, R.id.cT1, R.id.cL2, R.id.cT2,
                    R.id.cL3, R.id.cT3 }) findViewById(id).setVisibility(View.GONE);
        }

        // The order must match idx and typeOf: position 0 is "regen", 1 "wolken", 2 "wind", 3
        // "temp", 4 "off".
        String[] labels = { "Regenradar", "Wolken", "Wind", "Temperatur", "Aus" };
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, labels);
        t1.setAdapter(ad);
        t2.setAdapter(ad);
        t3.setAdapter(ad);
        // A missing or unknown stored type maps to position 0, so new widgets start on the rain
        // radar.
        t1.setSelection(idx(MapWidget.get(this, MapWidget.KEY_T1, appWidgetId)));
        t2.setSelection(idx(MapWidget.get(this, MapWidget.KEY_T2, appWidgetId)));
        t3.setSelection(idx(MapWidget.get(this, MapWidget.KEY_T3, appWidgetId)));

        ort.setText(MapWidget.get(this, MapWidget.KEY_CITY, appWidgetId));
        gpsBox.setChecked("1".equals(MapWidget.get(this, MapWidget.KEY_GPS, appWidgetId)));
        final CheckBox lightBox = findViewById(R.id.cLight);
        lightBox.setChecked("1".equals(MapWidget.get(this, MapWidget.KEY_THEME, appWidgetId)));

        gpsBox.setOnCheckedChangeListener((b, on) -> {
            // Only switching on fetches a position; switching off keeps whatever was found.
            if (on) useLastLocation();
        });

        findViewById(R.id.cSuchen).setOnClickListener(v -> {
            String name = ort.getText().toString().trim();
            // Single characters are rejected before any network request is made.
            if (name.length() < 2) {
                toast("Bitte Ort eingeben");
                return;
            }
            geocode(name);
        });

        findViewById(R.id.cSave).setOnClickListener(v -> {
            MapWidget.put(this, MapWidget.KEY_GPS, appWidgetId, gpsBox.isChecked() ? "1" : "0");
            MapWidget.put(this, MapWidget.KEY_THEME, appWidgetId, lightBox.isChecked() ? "1" : "0");
            MapWidget.put(this, MapWidget.KEY_T1, appWidgetId, typeOf(t1.getSelectedItemPosition()));
            MapWidget.put(this, MapWidget.KEY_T2, appWidgetId, typeOf(t2.getSelectedItemPosition()));
            MapWidget.put(this, MapWidget.KEY_T3, appWidgetId, typeOf(t3.getSelectedItemPosition()));

            // In GPS mode no coordinates are written here; for the fixed widgets renderAllFixed
            // copies the last known position into the preferences itself.
            if (gpsBox.isChecked()) {
                useLastLocation();
            } else if (!Double.isNaN(foundLat)) {
                MapWidget.put(this, MapWidget.KEY_LAT, appWidgetId, fmt(foundLat));
                MapWidget.put(this, MapWidget.KEY_LON, appWidgetId, fmt(foundLon));
                MapWidget.put(this, MapWidget.KEY_CITY, appWidgetId, ort.getText().toString().trim());
            } else if (MapWidget.get(this, MapWidget.KEY_LAT, appWidgetId).isEmpty()) {
                MapWidget.put(this, MapWidget.KEY_LAT, appWidgetId, "53.8655");
                MapWidget.put(this, MapWidget.KEY_LON, appWidgetId, "10.6877");
                MapWidget.put(this, MapWidget.KEY_CITY, appWidgetId, "Lübeck");
            }
            // Rendering both families refreshes whichever kind this id belongs to.
            MapWidget.renderAll(this);
            OneMapWidget.renderAllFixed(this);
            // The host expects the widget id in the result to confirm this setup.
            Intent res = getIntent();
            res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(Activity.RESULT_OK, res);
            finish();
        });

        findViewById(R.id.cCancel).setOnClickListener(v -> finish());
    }

    /**
     * Maps a stored type key to a spinner position, for example "temp" gives 3.
     */
    private int idx(String t) {
        if ("wolken".equals(t)) return 1;
        if ("wind".equals(t)) return 2;
        if ("temp".equals(t)) return 3;
        if ("off".equals(t)) return 4;
        return 0;
    }

    /**
     * Inverse of idx; any position outside 1 to 4 saves "regen".
     */
    private String typeOf(int position) {
        switch (position) {
            case 1: return "wolken";
            case 2: return "wind";
            case 3: return "temp";
            case 4: return "off";
            default: return "regen";
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void useLastLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location best = null;
            for (String p : new String[] { LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            if (best != null) {
                foundLat = best.getLatitude();
                foundLon = best.getLongitude();
                ((EditText) findViewById(R.id.cOrt)).setText("Mein Standort");
                toast("Standort übernommen");
            } else {
                toast("Kein Standort verfügbar");
            }
        } catch (Exception e) {
            toast("Standort nicht verfügbar");
        }
    }

    private void geocode(final String name) {
        Toast.makeText(this, "Suche \"" + name + "\" …", Toast.LENGTH_SHORT).show();
        // The request runs off the main thread. Every view change and toast goes back through
        // runOnUiThread. The executor ends its thread once the search is done.
        ExecutorService search = Executors.newSingleThreadExecutor();
        search.execute(() -> {
            HttpURLConnection con = null;
            try {
                // The name is URL-encoded, and count=1 asks for just the best match.
                URL url = new URL("https://geocoding-api.open-meteo.com/v1/search?name="
                        + URLEncoder.encode(name, "UTF-8") + "&count=1&language=de&format=json");
                con = (HttpURLConnection) url.openConnection();
                // Timeouts stop a stalled connection from holding the search thread: 8 s to
                // connect, 10 s per read.
                con.setConnectTimeout(8000);
                con.setReadTimeout(10000);
                InputStream in = con.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                // The whole body is buffered first, then parsed as one JSON object.
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                JSONArray res = json.optJSONArray("results");
                if (res == null || res.length() == 0) {
                    runOnUiThread(() -> toast("Ort nicht gefunden"));
                    return;
                }
                JSONObject r = res.getJSONObject(0);
                // Both coordinates are set together on the UI thread, where save reads them.
                final double lat = r.getDouble("latitude");
                final double lon = r.getDouble("longitude");
                // Falls back to the typed text when the result has no name.
                final String got = r.optString("name", name);
                runOnUiThread(() -> {
                    foundLat = lat;
                    foundLon = lon;
                    ((EditText) findViewById(R.id.cOrt)).setText(got);
                    toast(got + " gefunden");
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("Suche fehlgeschlagen"));
            } finally {
                if (con != null) con.disconnect();
            }
        });
        // Shutdown after execute still runs the queued search, then lets the thread end.
        search.shutdown();
    }

    private String fmt(double d) {
        // Locale.US forces a dot separator, which a German locale would replace with a comma;
        // 53.86551 becomes "53.8655".
        return String.format(Locale.US, "%.4f", d);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
