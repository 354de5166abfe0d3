/*
 * Home-screen widget showing up to three map images, each tile's map type plus the widget's
 * location and follow-location flag stored per widget id in the "map_widget" preferences. Every
 * render is queued on one background thread: it reads the settings with defaults, builds the
 * RemoteViews with tap targets, downloads each enabled map over HTTP and uses a text placeholder
 * for any that fail. Missing maps trigger a re-render of all widgets 20 s later, limited by a
 * retry counter that all widgets share and that a complete render resets. requestRefreshAll first
 * copies the newest cached device location into widgets that follow it, then re-renders.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Karten-Widget: bis zu drei Kacheln, jede mit eigenem Kartentyp. */
public class MapWidget extends AppWidgetProvider {

    /**
     * Per-widget values are stored under key prefix plus widget id, e.g. "lat_" and id 42 give
     * "lat_42".
     */
    static final String PREFS = "map_widget";
    static final String KEY_LAT = "lat_";
    static final String KEY_LON = "lon_";
    static final String KEY_CITY = "city_";
    static final String KEY_GPS = "gps_"; // "1" = dem Standort folgen
    /**
     * Map type per tile: one of TYPES, or "off", which hides the tile and skips its download.
     */
    static final String KEY_T1 = "type1_";
    static final String KEY_T2 = "type2_";
    static final String KEY_T3 = "type3_";
    static final String KEY_THEME = "theme_";
    static final String[] TYPES = {"regen", "wolken", "wind", "temp"};
    static final String MAP_BASE = "https://maps.example/map.php";

    /**
     * One thread runs every render in submission order, so renders never overlap and sRetries is
     * only read and written on this thread.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used only to delay retries.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Wiederholungen, solange Karten noch nicht geladen sind. */
    private static int sRetries = 0;

    /**
     * Returns "" when unset; callers treat "" as missing and substitute defaults.
     */
    static String get(Context c, String key, int id) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key + id, "");
    }

    /**
     * apply() writes to disk asynchronously, but a following get already sees the new value.
     */
    static void put(Context c, String key, int id, String v) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key + id, v).apply();
    }

    /** Alle Widgets neu anzeigen (z. B. nach Einstellungsänderung). */
    static void renderAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // Renders are only queued here, so this returns before any map has loaded.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, MapWidget.class));
        for (int id : ids) render(c, mgr, id);
    }

    /** Standort frisch holen (für „dem Standort folgen") und alle Widgets neu laden. */
    static void requestRefreshAll(Context c) {
        // The location goes in first so the queued renders read the new coordinates.
        updateGpsIfFollow(c);
        renderAll(c);
    }

    private static void updateGpsIfFollow(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Without location permission the stored coordinates stay unchanged.
            if (lm == null || !RainAlert.hasLocationPermission(c)) return;
            int[] ids = AppWidgetManager.getInstance(c)
                    .getAppWidgetIds(new ComponentName(c, MapWidget.class));
            // Letzten BEKANNTEN Standort holen (Cache), ohne einen neuen Fix
            // anzufordern. Bei mehreren Providern den jüngsten Fix wählen.
            Location loc = null;
            String[] providers = {
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER };
            for (String prov : providers) {
                try {
                    Location l = lm.getLastKnownLocation(prov);
                    if (l == null) continue;
                    // Keeps the fix with the greatest timestamp; a GPS fix with time 1000 loses to
                    // a network fix with time 5000.
                    if (loc == null || l.getTime() > loc.getTime()) loc = l;
                } catch (SecurityException ignored) {}
            }
            // With no cached fix from any provider nothing is written.
            if (loc == null) return;
            for (int id : ids) {
                if (!"1".equals(get(c, KEY_GPS, id))) continue;
                // Locale.US forces a dot as decimal separator so the string can go straight into
                // the URL; 48.13743 becomes "48.137".
                put(c, KEY_LAT, id, String.format(Locale.US, "%.3f", loc.getLatitude()));
                put(c, KEY_LON, id, String.format(Locale.US, "%.3f", loc.getLongitude()));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) render(ctx, mgr, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle newOptions) {
        // Resizing re-renders; bitmaps stay 640×384, so only the layout scaling changes.
        render(ctx, mgr, id);
    }

    @Override
    public void onDeleted(Context ctx, int[] ids) {
        // Removes the lat, lon, city, gps and three type keys of every deleted widget in one
        // editor.
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int id : ids) {
            ed.remove(KEY_LAT + id).remove(KEY_LON + id).remove(KEY_CITY + id)
              .remove(KEY_GPS + id).remove(KEY_T1 + id).remove(KEY_T2 + id)
              .remove(KEY_T3 + id);
        }
        ed.apply();
    }

    private static void render(final Context ctx, final AppWidgetManager mgr, final int id) {
        POOL.execute(() -> {
            try {
                String lat = get(ctx, KEY_LAT, id), lon = get(ctx, KEY_LON, id);
                // A missing latitude or longitude makes the render use a fixed coordinate pair for
                // both.
                if (lat.isEmpty() || lon.isEmpty()) {
                    lat = "53.8655";
                    lon = "10.6877";
                }
                // Defaults when unset: tile 1 regen, tile 2 wind, tile 3 temp.
                String t1 = get(ctx, KEY_T1, id); if (t1.isEmpty()) t1 = "regen";
                String t2 = get(ctx, KEY_T2, id); if (t2.isEmpty()) t2 = "wind";
                String t3 = get(ctx, KEY_T3, id); if (t3.isEmpty()) t3 = "temp";

                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_map);
                // Tapping any card opens the launcher activity; each card gets its own request
                // code from pAppId.
                Intent app = new Intent(ctx, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.setOnClickPendingIntent(R.id.mCard1, pApp(pAppId(1, id), ctx, app));
                v.setOnClickPendingIntent(R.id.mCard2, pApp(pAppId(2, id), ctx, app));
                v.setOnClickPendingIntent(R.id.mCard3, pApp(pAppId(3, id), ctx, app));

                Intent cfg = new Intent(ctx, MapWidgetConfigActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The gear passes the widget id to the config activity; request code id + 6000 (id
                // 7 gives 6007) keeps each widget's intent separate, since FLAG_UPDATE_CURRENT
                // would otherwise overwrite the extra of a shared one.
                v.setOnClickPendingIntent(R.id.mGear, PendingIntent.getActivity(ctx,
                        id + 6000, cfg,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // An "off" tile is hidden, and label gives it an empty text.
                v.setViewVisibility(R.id.mCard1, "off".equals(t1) ? View.GONE : View.VISIBLE);
                v.setViewVisibility(R.id.mCard2, "off".equals(t2) ? View.GONE : View.VISIBLE);
                v.setViewVisibility(R.id.mCard3, "off".equals(t3) ? View.GONE : View.VISIBLE);
                v.setTextViewText(R.id.mLabel1, label(t1));
                v.setTextViewText(R.id.mLabel2, label(t2));
                v.setTextViewText(R.id.mLabel3, label(t3));

                // Alle Karten in 640×384 laden.
                Bitmap b1 = "off".equals(t1) ? null : fetchMap(t1, lat, lon, 640, 384);
                // Downloads run one after another on the pool thread; each may block up to its
                // connect and read timeouts.
                Bitmap b2 = "off".equals(t2) ? null : fetchMap(t2, lat, lon, 640, 384);
                Bitmap b3 = "off".equals(t3) ? null : fetchMap(t3, lat, lon, 640, 384);
                boolean missing = false;
                // The text depends on the counter before this round: below 2 it says loading, from
                // 2 on unreachable.
                String ph = sRetries >= 2 ? "Nicht erreichbar – gleich neuer Versuch" : "Karte lädt …";
                if (b1 != null) v.setImageViewBitmap(R.id.mMap1, b1);
                else if (!"off".equals(t1)) {
                    v.setImageViewBitmap(R.id.mMap1, placeholder(ph, 640, 384));
                    missing = true;
                }
                if (b2 != null) v.setImageViewBitmap(R.id.mMap2, b2);
                else if (!"off".equals(t2)) {
                    v.setImageViewBitmap(R.id.mMap2, placeholder(ph, 640, 384));
                    missing = true;
                }
                if (b3 != null) v.setImageViewBitmap(R.id.mMap3, b3);
                else if (!"off".equals(t3)) {
                    v.setImageViewBitmap(R.id.mMap3, placeholder(ph, 640, 384));
                    missing = true;
                }
                // The widget is updated even with placeholders, so failures show at once.
                mgr.updateAppWidget(id, v);
                // Solange Karten fehlen: nach kurzer Pause erneut versuchen,
                // höchstens einige Male.
                if (missing) {
                    // Consecutive rounds with misses raise the counter to 1, 2, 3 and 4, each
                    // scheduling a retry; the fifth reaches 5 and schedules none. The counter is
                    // shared, so misses in several widgets count together.
                    if (++sRetries < 5) scheduleRetry(ctx);
                } else {
                    // A complete render resets the shared counter, so later failures get retries
                    // again.
                    sRetries = 0;
                }
            } catch (Exception e) {
                // The exception path counts toward the same limit of 5 rounds.
                if (++sRetries < 5) scheduleRetry(ctx);   // auch Ausnahmen nie ewig stehen lassen
            }
        });
    }

    private static void scheduleRetry(final Context c) {
        // A retry re-renders every widget, not only the one that missed.
        UI.postDelayed(() -> {
            try { renderAll(c.getApplicationContext()); } catch (Exception ignored) {}
        }, 20000);
    }

    /** Platzhalter bei Ladefehler – Text zentriert auf dunklem Grund. */
    static Bitmap placeholder(String text, int w, int h) {
        // ARGB_8888 at the requested size, 640×384 when called from render.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(0xFF0D1526);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF9FC2FF);
        p.setTextSize(38f);
        p.setTextAlign(Paint.Align.CENTER);
        // y is the text baseline, so the text sits just above the vertical middle.
        cv.drawText(text, w / 2f, h / 2f, p);
        return bmp;
    }

    private static PendingIntent pApp(int code, Context ctx, Intent i) {
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Unknown types and "off" get an empty label.
     */
    static String label(String t) {
        switch (t) {
            case "regen": return "Regenradar · DWD";
            case "wolken": return "Wolken · Satellit";
            case "wind": return "Wind";
            case "temp": return "Temperatur";
            default: return "";
        }
    }

    static Bitmap fetchMap(String t, String lat, String lon, int w, int h) {
        return fetchMap(t, lat, lon, w, h, false);
    }

    /**
     * light adds "&light=1"; lat and lon are appended without encoding, so they must already be
     * URL-safe.
     */
    static Bitmap fetchMap(String t, String lat, String lon, int w, int h, boolean light) {
        // t={epoch-min} → jede Minute frische URL, also kein Cache
        return fetchBitmap(MAP_BASE + "?type=" + t + (light ? "&light=1" : "") + "&lat=" + lat + "&lon=" + lon + "&w="
                + w + "&h=" + h + "&t=" + (System.currentTimeMillis() / 60000L), w, h);
    }

    /** Einzelner Radar-Frame für die Animation. */
    static Bitmap fetchMapFrame(String lat, String lon, int w, int h, int frame) {
        return fetchMapFrame(lat, lon, w, h, frame, false);
    }

    static Bitmap fetchMapFrame(String lat, String lon, int w, int h, int frame, boolean light) {
        // Unlike fetchMap there is no minute parameter, so the same frame and position give the
        // same URL each time.
        return fetchBitmap(MAP_BASE + "?type=regen&f=" + frame + (light ? "&light=1" : "") + "&lat=" + lat + "&lon=" + lon + "&w="
                + w + "&h=" + h, w, h);
    }

    private static Bitmap fetchBitmap(String url, int w, int h) {
        HttpURLConnection conn = null;
        try {
            // Any failure, including an HTTP error status thrown by getInputStream, yields null,
            // which render turns into a placeholder; undecodable data also decodes to null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "WetterEben/1.0 (maps.example)");
            InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            in.close();
            byte[] data = baos.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the image dimensions without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // Downsamples when the image is at least twice the target width, capped at 4: outWidth
            // 2560 with w 640 gives 2560/1280 = 2; 640 gives 0, raised to 1; 8000 gives 6, capped
            // to 4.
            int sample = Math.max(1, Math.min(o.outWidth / (w * 2), 4));
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects on success and on failure alike; errors from disconnect are ignored.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static int pAppId(int which, int id) {
        // Codes are 11000 + id, 12000 + id and 13000 + id for tiles 1 to 3; tile 2 of widget 5
        // gives 12005.
        return which * 1000 + 10000 + id;
    }
}
