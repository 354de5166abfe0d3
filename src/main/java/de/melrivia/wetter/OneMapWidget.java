/*
 * Shared engine for the single-map widgets, where each subclass fixes the map type. Renders run
 * one at a time on a background executor: each reads the widget's stored coordinates, fetches a
 * map bitmap and pushes RemoteViews, or shows a placeholder and schedules a retry. A successful
 * rain map also starts a radar animation: frames load on a second executor, then animStep cycles
 * them on the main looper until a shared deadline. renderAllFixed is the refresh entry point that
 * moves GPS-following widgets to the last known position before rendering.
 */
package de.melrivia.wetter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gemeinsame Logik für die festen Karten-Widgets mit einer Karte.
 * Der Kartentyp ist durch die instanzierende Klasse fest vorgegeben (cardType()).
 */
public abstract class OneMapWidget extends AppWidgetProvider {

    /**
     * Pixel size of each requested map bitmap and animation frame.
     */
    static final int W = 640, H = 384;
    /**
     * A single thread runs renders one after another, so sRetries is only changed from this
     * thread.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive failed fetches and renders across all fixed widgets. Any successful fetch
     * resets it.
     */
    private static int sRetries = 0;
    /**
     * Separate from POOL so the slower frame downloads never delay ordinary renders.
     */
    private static final ExecutorService APOOL = Executors.newSingleThreadExecutor();
    /**
     * An entry means an animation is loading or running for that widget id. startAnim will not
     * start a second one. The render, frame and main threads all use these maps.
     */
    private static final ConcurrentHashMap<Integer, List<Bitmap>> ANIM =
            new ConcurrentHashMap<Integer, List<Bitmap>>();
    private static final ConcurrentHashMap<Integer, Integer> ANIM_I =
            new ConcurrentHashMap<Integer, Integer>();
    /**
     * One deadline for every widget; each rain render moves it to three minutes ahead, which also
     * lengthens loops already running.
     */
    private static volatile long animStopAt = 0;

    protected abstract String cardType();

    /** Zeichnet alle Widgets der angegebenen Klasse neu. */
    static void renderAllOf(Context ctx, Class<? extends OneMapWidget> cls) {
        try {
            AppWidgetManager am = AppWidgetManager.getInstance(ctx);
            // Needs a public no-argument constructor; any failure skips every widget of that
            // class.
            OneMapWidget inst = cls.newInstance();
            int[] ids = am.getAppWidgetIds(new ComponentName(ctx, cls));
            for (int id : ids) render(ctx, am, id, inst.cardType());
        } catch (Exception ignored) {}
    }

    /**
     * Widgets mit aktivem GPS-Schalter übernehmen die letzte bekannte Position
     * als Kartenmitte.
     */
    static void updateGpsIfFollow(Context ctx, Class<? extends OneMapWidget> cls) {
        try {
            LocationManager lm = (LocationManager)
                    ctx.getSystemService(Context.LOCATION_SERVICE);
            // Without location permission stored coordinates stay unchanged.
            if (lm == null || !RainAlert.hasLocationPermission(ctx)) return;
            int[] ids = AppWidgetManager.getInstance(ctx)
                    .getAppWidgetIds(new ComponentName(ctx, cls));
            Location best = null;
            for (String p : new String[] { LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            if (best == null) return;
            for (int id : ids) {
                if ("1".equals(MapWidget.get(ctx, MapWidget.KEY_GPS, id))) {
                    // Only widgets with the GPS flag move; coordinates are rounded to three
                    // decimals.
                    MapWidget.put(ctx, MapWidget.KEY_LAT, id,
                            String.format(Locale.US, "%.3f", best.getLatitude()));
                    MapWidget.put(ctx, MapWidget.KEY_LON, id,
                            String.format(Locale.US, "%.3f", best.getLongitude()));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * GPS coordinates are written first, synchronously, so the queued renders read the new centre.
     */
    static void renderAllFixed(Context ctx) {
        updateGpsIfFollow(ctx, RegenWidget.class);
        updateGpsIfFollow(ctx, WolkenWidget.class);
        updateGpsIfFollow(ctx, WindWidget.class);
        renderAllOf(ctx, RegenWidget.class);
        renderAllOf(ctx, WolkenWidget.class);
        renderAllOf(ctx, WindWidget.class);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        String type = cardType();
        for (int id : ids) render(ctx, am, id, type);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager am, int id, Bundle o) {
        render(ctx, am, id, cardType());
    }

    @Override
    public void onDeleted(Context ctx, int[] ids) {
        for (int id : ids) {
            // Clearing the animation entries makes a pending animStep for this id stop at its next
            // run.
            ANIM.remove(id);
            ANIM_I.remove(id);
            ctx.getSharedPreferences(MapWidget.PREFS, Context.MODE_PRIVATE).edit()
                    .remove(MapWidget.KEY_LAT + id).remove(MapWidget.KEY_LON + id)
                    .remove(MapWidget.KEY_CITY + id).remove(MapWidget.KEY_GPS + id).apply();
        }
    }

    private static boolean isLight(Context ctx, int id) {
        return "1".equals(MapWidget.get(ctx, MapWidget.KEY_THEME, id));
    }

    private static void applyTheme(Context ctx, int id, RemoteViews v) {
        // Dark widgets keep the layout's own backgrounds; only light mode overrides them.
        if (!isLight(ctx, id)) return;
        v.setInt(R.id.oRoot, "setBackgroundResource", R.drawable.widget_map_bg_light);
        v.setInt(R.id.oLabel, "setBackgroundResource", R.drawable.widget_chip_light);
        v.setTextColor(R.id.oLabel, 0xFF18233B);
    }

    private static RemoteViews baseViews(Context ctx, int id, String label) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_one);
        Intent i = new Intent(ctx, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 11000 + id gives each widget its own PendingIntent, so tapping any widget
        // opens the launcher activity.
        v.setOnClickPendingIntent(R.id.oRoot, PendingIntent.getActivity(ctx, 11000 + id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        v.setTextViewText(R.id.oLabel, label);
        applyTheme(ctx, id, v);
        return v;
    }

    private static void render(final Context ctx, final AppWidgetManager am,
                               final int id, final String type) {
        POOL.execute(() -> {
            try {
                String lat = MapWidget.get(ctx, MapWidget.KEY_LAT, id);
                String lon = MapWidget.get(ctx, MapWidget.KEY_LON, id);
                // If either coordinate is missing, both fall back to the default centre.
                if (lat.isEmpty() || lon.isEmpty()) {
                    lat = "53.8655";
                    lon = "10.6877";
                }
                boolean light = isLight(ctx, id);
                RemoteViews views = baseViews(ctx, id, MapWidget.label(type));
                Bitmap bmp = MapWidget.fetchMap(type, lat, lon, W, H, light);
                if (bmp != null) {
                    views.setImageViewBitmap(R.id.oMap, bmp);
                    sRetries = 0;
                } else {
                    // The check comes before the increment: the first two consecutive failures
                    // show the loading text, later ones the unreachable text.
                    boolean unreachable = sRetries >= 2;
                    views.setImageViewBitmap(R.id.oMap, MapWidget.placeholder(
                        unreachable ? "Nicht erreichbar – gleich neuer Versuch" : "Karte lädt …",
                                W, H));
                    // Retries are scheduled while the count after incrementing is below 5, so the
                    // counts 0 to 3 each schedule one and the fifth failure stops until a success
                    // resets it.
                    if (++sRetries < 5) scheduleRetry(ctx);
                }
                am.updateAppWidget(id, views);
                // Only a rain map that loaded animates.
                if (bmp != null && "regen".equals(type))
                    startAnim(ctx, am, id, lat, lon, light);
            } catch (Exception ignored) {
                if (++sRetries < 5) scheduleRetry(ctx);
            }
        });
    }

    private static void startAnim(final Context ctx, final AppWidgetManager am,
                                  final int id, final String lat, final String lon, final boolean light) {
        animStopAt = System.currentTimeMillis() + 3 * 60_000L;
        // An empty list marks the frames as loading, so a second render starts no second loop.
        if (ANIM.putIfAbsent(id, new ArrayList<Bitmap>()) != null) return;
        APOOL.execute(() -> {
            List<Bitmap> frames = new ArrayList<Bitmap>();
            // Six frames at offsets -6 to -1; frames that fail to load are dropped.
            for (int s = -6; s <= -1; s++) {
                Bitmap fb = MapWidget.fetchMapFrame(lat, lon, W, H, s, light);
                if (fb != null) frames.add(fb);
            }
            // With fewer than three frames, or once the deadline has passed, the marker is removed
            // so a later render can try again.
            if (frames.size() < 3 || animStopAt <= System.currentTimeMillis()) {
                ANIM.remove(id);
                return;
            }
            ANIM.put(id, frames);
            ANIM_I.put(id, 0);
            UI.post(() -> animStep(ctx, am, id));
        });
    }

    /**
     * Runs on the main looper and reschedules itself, showing one frame per call.
     */
    private static void animStep(final Context ctx, final AppWidgetManager am, final int id) {
        List<Bitmap> frames = ANIM.get(id);
        // A missing or still-empty list means the widget was deleted or frames are loading, so the
        // loop ends.
        if (frames == null || frames.isEmpty()) return;
        if (System.currentTimeMillis() > animStopAt) {
            ANIM.remove(id);
            ANIM_I.remove(id);
            return;
        }
        // The counter grows without bound; the modulo picks the frame, for example i = 7 with 6
        // frames shows frame 1.
        int i = ANIM_I.containsKey(id) ? ANIM_I.get(id) : 0;
        int frameIndex = i % frames.size();
        try {
            RemoteViews v = baseViews(ctx, id, "Radar-Animation");
            v.setImageViewBitmap(R.id.oMap, frames.get(frameIndex));
            am.updateAppWidget(id, v);
        } catch (Exception ignored) {}
        ANIM_I.put(id, i + 1);
        boolean last = frameIndex == frames.size() - 1;
        // After the last frame it waits 3.5 s, otherwise 0.9 s, so each cycle visibly restarts.
        UI.postDelayed(() -> animStep(ctx, am, id), last ? 3500 : 900);
    }

    private static void scheduleRetry(final Context ctx) {
        // Every retry re-renders all fixed widgets through the application context, not just the
        // one that failed.
        UI.postDelayed(() -> {
            try {
                renderAllFixed(ctx.getApplicationContext());
            } catch (Exception ignored) {}
        }, 20_000);
    }
}
