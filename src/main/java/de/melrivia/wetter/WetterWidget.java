/*
 * Renders a home-screen weather widget. Each render runs on one background thread, where it reads
 * the widget's stored coordinates and place name from shared preferences, falling back to fixed
 * defaults. It then fetches a forecast from the Open-Meteo API, turns it into a WidgetArt.Model
 * and draws that as a bitmap sized to the widget. On failure a text message is shown instead, and
 * delayed re-renders of all widgets are queued on the main thread until a render succeeds or four
 * retries in a row have been used. Per-widget settings are written by the config activity and
 * removed when a widget is deleted; GPS-following widgets get their coordinates replaced by the
 * newest cached location before a throttled refresh.
 */
package de.melrivia.wetter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canvas-Widget: WidgetArt rendert das Wetter in ein Bitmap, das in eine ImageView
 * gesetzt wird. Daten: Open-Meteo-API.
 */
public class WetterWidget extends AppWidgetProvider {

    static final String PREFS = "wetter_widget";
    /**
     * Each stored key is one of these prefixes followed by the widget id, e.g. widget 7's latitude
     * lives under lat_7; coordinates are kept as strings and pasted into the request URL
     * unchanged.
     */
    static final String KEY_LAT = "lat_", KEY_LON = "lon_", KEY_CITY = "city_", KEY_GPS = "gps_";
    static final String DEFAULT_LAT = "53.8655", DEFAULT_LON = "10.6877", DEFAULT_CITY = "Lübeck";

    /**
     * A single worker thread runs all renders one after another, so the fetches for several
     * widgets never overlap, and sRetries is only changed on this thread.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Counts failed renders in a row across all widgets; any successful update resets it to 0, and
     * the fallback text and the retry limit both read it.
     */
    private static int sRetries = 0;

    /**
     * Returns the empty string when nothing is stored, which every caller treats as not set.
     */
    static String get(Context c, String base, int id) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(base + id, "");
    }
    /**
     * apply() writes to disk asynchronously, but a get right afterwards already sees the new value
     * in memory.
     */
    static void put(Context c, String base, int id, String v) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(base + id, v).apply();
    }

    /**
     * Only queues one render per placed instance and returns at once, since the work itself runs
     * on POOL.
     */
    static void renderAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WetterWidget.class));
        for (int id : ids) render(c, mgr, id);
    }

    /**
     * Time of the last accepted requestRefreshAll in epoch milliseconds; the initial 0 lets the
     * first call through.
     */
    private static long sLastRefresh = 0;

    /**
     * Übernimmt bei GPS-Widgets den letzten bekannten Standort und rendert alle Widgets neu,
     * höchstens einmal innerhalb von 30 Sekunden.
     */
    static void requestRefreshAll(Context c) {
        long now = System.currentTimeMillis();
        // Example: a call 10 000 ms after the last refresh returns here, while one after 30 000 ms
        // proceeds.
        if (now - sLastRefresh < 30 * 1000) return;   // mehrere Widgets -> nur 1x innerhalb kurzer Zeit
        sLastRefresh = now;
        // Coordinates are updated before rendering so that the renders queued next read the new
        // location.
        updateGpsIfFollow(c);
        renderAll(c);
    }

    /**
     * Picks the fix with the latest timestamp among the GPS, network and passive providers and
     * writes it into every widget whose gps_ flag is "1"; widgets set to a searched place are left
     * as they are. Any exception, such as a missing location service, ends the update silently.
     */
    private static void updateGpsIfFollow(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || !RainAlert.hasLocationPermission(c)) return;
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WetterWidget.class));
            Location best = null;
            // A SecurityException from one provider only skips that provider.
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            // Without any cached fix, the stored coordinates stay unchanged.
            if (best == null) return;
            SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            for (int id : ids) {
                if ("1".equals(sp.getString(KEY_GPS + id, ""))) {
                    // Locale.US keeps a dot as decimal separator, which the request URL needs;
                    // e.g. 53.86551 becomes "53.8655".
                    put(c, KEY_LAT, id, String.format(Locale.US, "%.4f", best.getLatitude()));
                    put(c, KEY_LON, id, String.format(Locale.US, "%.4f", best.getLongitude()));
                }
            }
        } catch (Exception ignored) {}
    }

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) render(c, m, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        render(c, m, id);  // Grösse geändert -> neu rendern
    }

    /**
     * Removes all four settings of each deleted widget, so no entries are left behind for ids that
     * no longer exist.
     */
    @Override public void onDeleted(Context c, int[] ids) {
        android.content.SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int id : ids) e.remove(KEY_LAT + id).remove(KEY_LON + id).remove(KEY_CITY + id).remove(KEY_GPS + id);
        e.apply();
    }

    /**
     * Everything, including the preference reads, runs on POOL. The RemoteViews built here replace
     * the widget's whole view, so both click handlers have to be set again on every update.
     */
    private static void render(Context c, AppWidgetManager mgr, int id) {
        POOL.execute(() -> {
            String lat = get(c, KEY_LAT, id), lon = get(c, KEY_LON, id), city = get(c, KEY_CITY, id);
            // Both coordinates fall back together, so a widget with only one stored value still
            // gets a consistent location.
            if (lat.isEmpty() || lon.isEmpty()) { lat = DEFAULT_LAT; lon = DEFAULT_LON; }
            if (city.isEmpty()) city = DEFAULT_CITY;
            try {
                JSONObject wx = fetchWeather(lat, lon);
                // Sends a failed fetch into the catch below, which shows the fallback message.
                if (wx == null) throw new IllegalStateException("Wetterdaten nicht erreichbar");

                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_wetter);
                // Hides the status text that an earlier fallback may have made visible.
                v.setViewVisibility(R.id.wMsg, android.view.View.GONE);

                // Klick = App öffnen
                Intent open = new Intent(c, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request codes 1000+id and 2000+id keep the PendingIntents distinct per widget
                // and per button; with a shared code, FLAG_UPDATE_CURRENT would let one widget's
                // gear intent overwrite another's widget id extra.
                v.setOnClickPendingIntent(R.id.wRoot, PendingIntent.getActivity(c, 1000 + id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // Zahnrad = Einstellungen
                Intent cfg = new Intent(c, WetterWidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.setOnClickPendingIntent(R.id.wGear, PendingIntent.getActivity(c, 2000 + id, cfg,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // Canvas-Render auf die Widget-Grösse
                Bundle o = mgr.getAppWidgetOptions(id);
                // A missing or zero minimum height becomes 180 dp before the cap below is applied.
                int hDp = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) <= 0 ? 180 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
                // Höhe auf höchstens 290 dp begrenzen
                hDp = Math.min(hDp, 290);
                int wDp = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0); if (wDp <= 0) wDp = 300;
                // Example: 300 × 180 dp at density 2.75 gives an 825 × 495 px bitmap; the width
                // never goes below 100 px.
                int px = Math.max(100, (int) (wDp * den(c))), py = (int) (hDp * den(c));

                WidgetArt.Model m = buildModel(city, wx, lat, lon);
                Bitmap bmp = WidgetArt.render(c, px, py, m);
                // Without a bitmap, the image view shows what the layout defines, while the click
                // handlers still update.
                if (bmp != null) v.setImageViewBitmap(R.id.wArt, bmp);

                mgr.updateAppWidget(id, v);
                // One success resets the shared failure count for all widgets.
                sRetries = 0;
            } catch (Exception e) {
                // Any exception from fetching, model building, drawing or the update itself ends
                // up here.
                fallback(c, mgr, id);
            }
        });
    }

    /**
     * Shows only the status text on the plain layout, plus the open-app click. With sRetries read
     * before it is raised, the first two failures in a row show the loading text and the third and
     * later ones show the offline hint.
     */
    private static void fallback(Context c, AppWidgetManager mgr, int id) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_wetter);
            v.setTextViewText(R.id.wMsg, sRetries >= 2 ? "Offline – zum Aktualisieren hier tippen" : "Wetter lädt …");
            v.setViewVisibility(R.id.wMsg, android.view.View.VISIBLE);
            Intent open = new Intent(c, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.setOnClickPendingIntent(R.id.wRoot, PendingIntent.getActivity(c, 1000 + id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
        // A retry is scheduled even if showing the message failed.
        scheduleRetry(c);
    }

    private static void scheduleRetry(Context c) {
        // Each failure before the count reaches 4 posts one re-render of all widgets 20 s later on
        // the main thread; those renders run on POOL again.
        if (sRetries >= 4) return;
        sRetries++;
        UI.postDelayed(() -> { try { renderAll(c.getApplicationContext()); } catch (Exception ignored) {} }, 20000);
    }

    /**
     * Pixels per dp, e.g. 2.75 on a 440 dpi screen.
     */
    private static float den(Context c) { return c.getResources().getDisplayMetrics().density; }

    // ====== Open-Meteo ======
    static JSONObject fetchWeather(String lat, String lon) {
        // Requests current values plus two days of daily and hourly data in the place's local time
        // (timezone=auto), reads the whole body, and parses it. It returns null on any failure,
        // including HTTP error codes, because getInputStream throws for those, and for a body that
        // is not valid JSON.
        java.net.HttpURLConnection con = null;
        try {
            // lat and lon go into the query unencoded, so they must already be plain decimal
            // strings with a dot.
            String u = "https://api.open-meteo.com/v1/forecast?latitude=" + lat + "&longitude=" + lon
                + "&current=temperature_2m,apparent_temperature,is_day,weather_code,relative_humidity_2m,wind_speed_10m,wind_gusts_10m,uv_index,precipitation"
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,sunrise,sunset"
                + "&hourly=temperature_2m,weather_code,is_day,precipitation_probability&forecast_days=2&timezone=auto";
            con = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            // The timeouts matter because a hanging request holds up every other render queued on
            // the single POOL thread.
            con.setConnectTimeout(10000); con.setReadTimeout(12000);
            con.setRequestProperty("User-Agent", "WetterEben/1.0 (wetter.example)");
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            // Decodes only after all bytes are read, so UTF-8 characters split across two buffer
            // reads stay intact.
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { return null; }
        finally { if (con != null) try { con.disconnect(); } catch (Exception ignored) {} }
    }

    /**
     * Fills the model step by step inside one try, so a missing required field stops filling at
     * that point and the model is returned partly filled. Sun times and the hourly list have their
     * own try blocks, so gaps there only leave those parts unset.
     */
    static WidgetArt.Model buildModel(String city, JSONObject wx, String lat, String lon) {
        WidgetArt.Model m = new WidgetArt.Model();
        try {
            JSONObject cur = wx.getJSONObject("current");
            double temp = cur.getDouble("temperature_2m");
            double feels = cur.getDouble("apparent_temperature");
            int code = cur.getInt("weather_code");
            // is_day defaults to 1, so a response without it is drawn in the day variant.
            int isDay = cur.optInt("is_day", 1);
            m.wxCode = code; m.isDay = (isDay == 1);

            // Rounding is half-up, e.g. 12.5 becomes "13°".
            m.temp = String.format(Locale.US, "%.0f°", temp);
            m.feels = String.format(Locale.US, "Gefühlt %.0f°", feels);
            m.showFeels = true;
            m.cond = wmoText(code); m.showCond = true;
            m.city = city;

            m.showHiLo = false;
            JSONObject daily = wx.getJSONObject("daily");
            if (daily.has("temperature_2m_max")) {
                // Only index 0, the first forecast day, is used.
                double hi = daily.getJSONArray("temperature_2m_max").getDouble(0);
                double lo = daily.getJSONArray("temperature_2m_min").getDouble(0);
                // Example: a max of 18.6 and a min of 9.2 give "↑19 ↓9".
                m.hiLo = "↑" + fmt0(hi) + " ↓" + fmt0(lo); m.showHiLo = true;
            }
            // Tagesdetails
            m.wantHum = true; m.humVal = (int) Math.round(cur.getDouble("relative_humidity_2m")) + " %";
            double wind = cur.getDouble("wind_speed_10m");
            double gust = cur.optDouble("wind_gusts_10m", 0);
            m.wantWind = true;
            // Example: wind 12.4 with gusts 30.6 gives "12 · Böen 31 km/h"; when the gusts field
            // is missing or 0, that part is dropped.
            m.windVal = (int) Math.round(wind) + (gust > 0 ? " · Böen " + (int) Math.round(gust) : "") + " km/h";
            m.wantUv = false;
            // A missing precipitation_probability_max array throws here, so the sun, hourly and
            // rain fields stay unset.
            double prob = daily.getJSONArray("precipitation_probability_max").getDouble(0);
            m.wantPrecip = true; m.precipVal = "Regen " + (int) Math.round(prob) + " %";
            // Sonne
            try {
                JSONArray sr = daily.getJSONArray("sunrise");
                JSONArray ss = daily.getJSONArray("sunset");
                String srt = sr.getString(0), sst = ss.getString(0);
                // isoMs yields -1 for an unparsable time, and the model carries that value as it
                // is.
                m.sunriseMs = isoMs(srt, wx); m.sunsetMs = isoMs(sst, wx);
                m.nowMs = System.currentTimeMillis();
                // Characters 11 to 15 of yyyy-MM-ddTHH:mm are HH:mm; shorter strings give an empty
                // label.
                m.sunriseStr = srt.length() >= 16 ? srt.substring(11, 16) : "";
                m.sunsetStr = sst.length() >= 16 ? sst.substring(11, 16) : "";
                m.wantSun = true;
            } catch (Exception ignored) {}

            // Stundenliste ab der aktuellen Stunde
            try {
                JSONObject hourly = wx.getJSONObject("hourly");
                JSONArray t = hourly.getJSONArray("time");
                JSONArray ht = hourly.getJSONArray("temperature_2m");
                JSONArray hc = hourly.getJSONArray("weather_code");
                JSONArray hd = hourly.getJSONArray("is_day");
                java.text.SimpleDateFormat p = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                // With timezone=auto the times are local to the place, in the zone that the
                // response names.
                p.setTimeZone(java.util.TimeZone.getTimeZone(wx.optString("timezone", "UTC")));
                long nowMs = System.currentTimeMillis();
                for (int i = 0; i < t.length(); i++) {
                    try {
                        long ms = p.parse(t.getString(i)).getTime();
                        // Skips slots that start more than 30 minutes before now. Example: at
                        // 14:20 the 14:00 slot is still shown first, while at 14:40 it is skipped
                        // and 15:00 comes first.
                        if (ms < nowMs - 30 * 60 * 1000) continue;
                    } catch (Exception ignored) { continue; }
                    // Takes up to four slots in a row; near the end of the two-day data, fewer
                    // remain.
                    int take = Math.min(4, t.length() - i);
                    WidgetArt.HourSlot[] slots = new WidgetArt.HourSlot[take];
                    for (int k = 0; k < take; k++) {
                        WidgetArt.HourSlot hs = new WidgetArt.HourSlot();
                        // A time shorter than 16 characters throws here and drops the whole hourly
                        // list.
                        hs.label = t.getString(i + k).substring(11, 16);
                        hs.code = hc.getInt(i + k);
                        hs.day = hd.getInt(i + k) == 1;
                        hs.temp = fmt0(ht.getDouble(i + k)) + "°";
                        slots[k] = hs;
                    }
                    m.hours = slots; m.wantHourly = true;
                    // Only the first qualifying index builds the list.
                    break;
                }
            } catch (Exception ignored) {}

            // The rain line reuses the daily precipitation-probability text.
            m.wantRain = true; m.rainText = m.precipVal;
        } catch (Exception ignored) {}
        return m;
    }

    /**
     * Rounds half-up to a whole number without a sign suffix, e.g. 9.5 becomes "10".
     */
    static String fmt0(double d) { return String.format(Locale.US, "%.0f", d); }

    /**
     * Maps WMO weather codes from the weather_code field to German labels, grouping related codes,
     * e.g. 45 and 48 both give fog; any value without a case gives "Wetter".
     */
    static String wmoText(int c) {
        switch (c) {
            case 0: return "Klar"; case 1: return "Überwiegend klar"; case 2: return "Teils wolkig";
            case 3: return "Bedeckt"; case 45: case 48: return "Nebel";
            case 51: case 53: case 55: return "Sprühregen"; case 56: case 57: return "Gefrierender Sprühregen";
            case 61: return "Leichter Regen"; case 63: return "Regen"; case 65: return "Starker Regen";
            case 66: case 67: return "Gefrierender Regen"; case 71: return "Leichter Schneefall";
            case 73: return "Schneefall"; case 75: case 77: return "Starker Schneefall";
            case 80: return "Leichte Schauer"; case 81: return "Schauer"; case 82: return "Heftige Schauer";
            case 85: case 86: return "Schneeschauer"; case 95: return "Gewitter"; case 96: case 99: return "Gewitter mit Hagel";
            default: return "Wetter";
        }
    }

    /**
     * Reads the first 16 characters in the time zone that the response names, else in the
     * device's default one; returns -1 on any error, including shorter strings.
     */
    private static long isoMs(String s, JSONObject wx) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone(wx.optString("timezone", java.util.TimeZone.getDefault().getID())));
            return f.parse(s.substring(0, 16)).getTime();
        }
        catch (Exception e) { return -1; }
    }
}
