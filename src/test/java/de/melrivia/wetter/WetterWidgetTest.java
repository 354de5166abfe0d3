/*
 * Robolectric tests of the weather home-screen widget and its settings screen. The tests bind and
 * update widgets through the Host helper, and Host.await waits on a condition, because a widget's
 * view or a search toast only appears after the triggering call has returned. Settings go through
 * WetterWidget.put and get, keyed by setting and widget id, so a test can place a widget without
 * opening the settings screen. modelRules feeds WetterWidget.buildModel a hand-built forecast and
 * checks the texts and times it derives. The last test checks that deleting one widget removes
 * only that widget's settings.
 */
package de.melrivia.wetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WetterWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores all three place settings before the update is asked for, since the update reads them,
     * and returns only once the host holds a view for the new id.
     */
    private int placeAt(String lat, String lon, String city) {
        int id = Host.bind(WetterWidget.class);
        WetterWidget.put(app, WetterWidget.KEY_LAT, id, lat);
        WetterWidget.put(app, WetterWidget.KEY_LON, id, lon);
        WetterWidget.put(app, WetterWidget.KEY_CITY, id, city);
        Host.update(WetterWidget.class, id);
        Host.await(() -> Host.view(id) != null);
        return id;
    }

    @Test
    public void aPlacedWidgetDrawsTheForecastOfItsPlace() {
        View v = Host.view(placeAt("54.3233", "10.1228", "Kiel"));
        assertEquals(View.GONE, v.findViewById(R.id.wMsg).getVisibility());
        Bitmap art = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.wArt)).getDrawable()).getBitmap();
        Set<Integer> colours = new HashSet<>();
        // Samples every seventh pixel in both directions; more than ten distinct colours tells a
        // drawn picture from a plain background fill.
        for (int x = 0; x < art.getWidth(); x += 7)
            for (int y = 0; y < art.getHeight(); y += 7) colours.add(art.getPixel(x, y));
        assertTrue("a drawn picture, not one flat colour", colours.size() > 10);

        // Latitude 99 lies outside the -90 to 90 range that the forecast service accepts, so no
        // forecast arrives and the widget keeps its loading message in place of the picture.
        View refused = Host.view(placeAt("99", "10.1228", "Nirgendwo"));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.wMsg).getVisibility());
        assertEquals("Wetter lädt …", ((TextView) refused.findViewById(R.id.wMsg)).getText().toString());
    }

    private WetterWidgetConfigActivity settings(int id) {
        return Robolectric.buildActivity(WetterWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private static void search(Activity a, String name) {
        ((EditText) a.findViewById(R.id.cOrt)).setText(name);
        a.findViewById(R.id.cSuchen).performClick();
    }

    @Test
    public void settingsSearchAPlaceAndSaveIt() {
        int id = Host.bind(WetterWidget.class);
        WetterWidgetConfigActivity a = settings(id);
        search(a, "R");
        // A one-letter name is turned down at once, so no await is needed here, unlike the two
        // searches below, whose toasts come only after an answer.
        assertEquals("Bitte Ort eingeben", ShadowToast.getTextOfLatestToast());
        search(a, "Gibtsnicht");
        Host.await(() -> "Ort nicht gefunden".equals(ShadowToast.getTextOfLatestToast()));
        // The place search matches case-insensitive name prefixes, so "rost" finds Rostock, whose
        // coordinates are what the save below must store.
        search(a, "rost");
        Host.await(() -> "Rostock gefunden".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.cSave).performClick();
        Host.await(() -> Host.view(id) != null);

        assertEquals("54.0924", WetterWidget.get(app, WetterWidget.KEY_LAT, id));
        assertEquals("12.0991", WetterWidget.get(app, WetterWidget.KEY_LON, id));
        assertEquals("Rostock", WetterWidget.get(app, WetterWidget.KEY_CITY, id));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The default of -1 makes a missing extra fail the check instead of matching a real id.
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        WetterWidgetConfigActivity cancelled = settings(id);
        cancelled.findViewById(R.id.cCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /** A forecast in the place's local time, whose hourly entries lie the given minutes from now. */
    private static JSONObject forecast(boolean withPrecipitation, int... minutes) throws Exception {
        // Times are written in the zone that the JSON names, UTC+5:30 (19800 s), so the model has
        // to read them as the place's local time; with a temperature of minutes / 10, an entry 40
        // minutes ahead carries 4.0.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        JSONArray time = new JSONArray(), temp = new JSONArray(), code = new JSONArray(), day = new JSONArray();
        for (int m : minutes) {
            time.put(f.format(System.currentTimeMillis() + m * 60_000L));
            temp.put(m / 10.0);
            code.put(61);
            day.put(1);
        }
        JSONObject daily = new JSONObject().put("sunrise", new JSONArray().put("2026-12-17T07:00"))
                .put("sunset", new JSONArray().put("2026-12-17T16:00"));
        // Leaving out precipitation_probability_max lets a test build a model that has no rain
        // line.
        if (withPrecipitation) daily.put("precipitation_probability_max", new JSONArray().put(70));
        return new JSONObject().put("timezone", "Asia/Kolkata").put("utc_offset_seconds", 19800)
                .put("current", new JSONObject().put("temperature_2m", 3.4).put("apparent_temperature", 1.0)
                        .put("weather_code", 61).put("relative_humidity_2m", 88).put("wind_speed_10m", 14.6))
                .put("daily", daily)
                .put("hourly", new JSONObject().put("time", time).put("temperature_2m", temp)
                        .put("weather_code", code).put("is_day", day));
    }

    @Test
    public void modelRules() throws Exception {
        // Only the hours from the current one onward are kept, here the entries at -20, 40 and 100
        // minutes, with temperatures -2.0, 4.0 and 10.0 printed as "-2°" to "10°"; the daily
        // maximum of 70 gives "Regen 70 %".
        WidgetArt.Model m = WetterWidget.buildModel("Kiel", forecast(true, -90, -40, -20, 40, 100), "54", "10");
        assertEquals("hours from the current one to the data's end", 3, m.hours.length);
        assertEquals("-2°", m.hours[0].temp);
        assertEquals("10°", m.hours[2].temp);
        assertEquals("Regen 70 %", m.rainText);
        assertTrue(m.wantSun);
        // 07:00 at +5:30 is 01:30 UTC, so the expected value only holds if the forecast's own
        // offset is used and not the device zone.
        assertEquals("07:00 at UTC+5:30", Instant.parse("2026-12-17T01:30:00Z").toEpochMilli(), m.sunriseMs);

        // This forecast has no precipitation maximum and only the entries at 0 and 60 minutes; the
        // model then leaves the hourly row and the rain text null and wantSun false, while the
        // current humidity of 88 still gives "88 %".
        WidgetArt.Model partial = WetterWidget.buildModel("Kiel", forecast(false, 0, 60), "54", "10");
        assertEquals("88 %", partial.humVal);
        assertFalse(partial.wantSun);
        assertNull(partial.hours);
        assertNull(partial.rainText);
    }

    @Test
    public void deletingAWidgetRemovesItsFourSettings() {
        for (int id : new int[]{7, 8})
            for (String key : new String[]{WetterWidget.KEY_LAT, WetterWidget.KEY_LON, WetterWidget.KEY_CITY, WetterWidget.KEY_GPS})
                WetterWidget.put(app, key, id, "1");
        new WetterWidget().onDeleted(app, new int[]{7});
        SharedPreferences p = app.getSharedPreferences(WetterWidget.PREFS, Context.MODE_PRIVATE);
        // Two widgets with four settings each made eight entries, so after deleting 7 exactly the
        // four of widget 8 must remain.
        assertEquals(4, p.getAll().size());
        assertTrue(p.getAll().keySet().stream().allMatch(k -> k.endsWith("_8")));
    }
}
