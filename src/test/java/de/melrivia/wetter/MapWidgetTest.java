/*
 * Drives the map widgets through Host the way a home screen would, placing them with stored
 * positions and card types. It then checks labels, hidden cards, map pixels, and the rain widget's
 * animation and light theme. It also checks that failing renders stop retrying, what the settings
 * activity stores, and that opening the app moves a widget that follows GPS.
 */
package de.melrivia.wetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapWidgetTest {

    /**
     * Pixel value that a map image keeps when no map was drawn, as the refused-position case
     * shows.
     */
    private static final int PLACEHOLDER = 0xFF0D1526;
    private final Application app = RuntimeEnvironment.getApplication();

    private static Bitmap picture(View v, int id) {
        Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
        // Returns null while the image has no drawable yet; a set image is expected to be a
        // BitmapDrawable.
        return d == null ? null : ((BitmapDrawable) d).getBitmap();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Stores the latitude, a fixed longitude and the card types under type1_, type2_, and so on
     * for the new id. It then sends the update and waits for the first view.
     */
    private int place(String lat, String... types) {
        int id = Host.bind(MapWidget.class);
        MapWidget.put(app, MapWidget.KEY_LAT, id, lat);
        MapWidget.put(app, MapWidget.KEY_LON, id, "10.6877");
        for (int i = 0; i < types.length; i++) MapWidget.put(app, "type" + (i + 1) + "_", id, types[i]);
        Host.update(MapWidget.class, id);
        Host.await(() -> Host.view(id) != null);
        return id;
    }

    @Test
    public void cardsShowTheirMapsAndLabels() {
        // The third card is set to off, so that card is gone.
        View v = Host.view(place("53.8655", "regen", "wolken", "off"));
        assertEquals("Regenradar · DWD", text(v, R.id.mLabel1));
        assertEquals("Wolken · Satellit", text(v, R.id.mLabel2));
        assertEquals(View.GONE, v.findViewById(R.id.mCard3).getVisibility());
        Bitmap rain = picture(v, R.id.mMap1), clouds = picture(v, R.id.mMap2);
        assertEquals(640, rain.getWidth());
        assertNotEquals(PLACEHOLDER, rain.getPixel(2, 2));
        // Pixel (2,2) must be drawn and must differ between the rain card and the cloud card.
        assertNotEquals("each card its own map", rain.getPixel(2, 2), clouds.getPixel(2, 2));

        // Latitude 99 lies outside -90 to 90, so both maps stay at the placeholder.
        View refused = Host.view(place("99", "regen", "wolken", "off"));
        assertEquals(PLACEHOLDER, picture(refused, R.id.mMap1).getPixel(2, 2));
        assertEquals(PLACEHOLDER, picture(refused, R.id.mMap2).getPixel(2, 2));
    }

    @Test
    public void theRainWidgetAnimatesSixFramesInTheLightTheme() {
        int id = Host.bind(RegenWidget.class);
        // Theme "1" is the light theme checked further down.
        MapWidget.put(app, MapWidget.KEY_THEME, id, "1");
        Host.update(RegenWidget.class, id);
        Host.await(() -> Host.view(id) != null && picture(Host.view(id), R.id.oMap) != null);
        View v = Host.view(id);
        assertEquals("Regenradar · DWD", text(v, R.id.oLabel));
        // The label first names the source, then switches once the animation is running.
        Host.await(() -> "Radar-Animation".equals(text(v, R.id.oLabel)));
        int frame = picture(v, R.id.oMap).getPixel(320, 192);
        // 900 ms of main-looper time must bring a different frame at the same pixel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNotEquals("the next frame follows", frame, picture(v, R.id.oMap).getPixel(320, 192));

        // Light theme checks: root background, chip background and chip text color.
        assertEquals(0xFFD9E4F2, ((BitmapDrawable) v.findViewById(R.id.oRoot).getBackground()).getBitmap().getPixel(1, 1));
        TextView chip = v.findViewById(R.id.oLabel);
        assertEquals(0xFFFFFFFF, ((BitmapDrawable) chip.getBackground()).getBitmap().getPixel(1, 1));
        assertEquals(0xFF18233B, chip.getCurrentTextColor());
    }

    /** Waits until the provider's render thread has run all that was queued on it. */
    private static void drain(Class<?> provider) throws Exception {
        ((ExecutorService) ReflectionHelpers.getStaticField(provider, "POOL")).submit(() -> {}).get();
    }

    @Test
    public void rendersThatAlwaysFailStopRetrying() throws Exception {
        for (Class<? extends AppWidgetProvider> provider
                : List.of(MapWidget.class, MapWidget.class, RegenWidget.class, RegenWidget.class)) {
            int id = Host.bind(provider);
            // Each widget is given only a latitude, stored as a float under KEY_LAT plus its id;
            // there are two widgets per provider.
            app.getSharedPreferences(MapWidget.PREFS, Context.MODE_PRIVATE).edit()
                    .putFloat(MapWidget.KEY_LAT + id, 53.8655f).apply();
            Host.update(provider, id);
        }
        // Eight rounds of draining both pools and 20 s of main-looper time, 160 s in all, leave
        // room for every retry.
        for (int round = 0; round < 8; round++) {
            drain(MapWidget.class);
            drain(OneMapWidget.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        drain(MapWidget.class);
        drain(OneMapWidget.class);
        // Duration.ZERO from getNextScheduledTaskTime means the main looper has nothing scheduled
        // left.
        assertEquals("no retry left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private MapWidgetConfigActivity settings(int id) {
        return Robolectric.buildActivity(MapWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    @Test
    public void settingsStoreTypesThemeAndPlaceAndHideTheTypesOfAFixedWidget() {
        int id = Host.bind(MapWidget.class);
        // Spinner positions 1, 4 and 3 end up stored as wolken, off and temp.
        MapWidgetConfigActivity a = settings(id);
        ((Spinner) a.findViewById(R.id.cT1)).setSelection(1);
        ((Spinner) a.findViewById(R.id.cT2)).setSelection(4);
        ((Spinner) a.findViewById(R.id.cT3)).setSelection(3);
        // Selects the light theme, which is stored as theme "1".
        a.findViewById(R.id.cLight).performClick();
        ((EditText) a.findViewById(R.id.cOrt)).setText("Kie");
        // The search for "Kie" completes asynchronously, hence the wait for its toast.
        a.findViewById(R.id.cSuchen).performClick();
        Host.await(() -> "Kiel gefunden".equals(ShadowToast.getTextOfLatestToast()));
        // Saving stores the settings and the found position with four decimals, and it leads to
        // the widget's first view.
        a.findViewById(R.id.cSave).performClick();
        Host.await(() -> Host.view(id) != null);

        String[][] stored = {{"type1_", "wolken"}, {"type2_", "off"}, {"type3_", "temp"}, {"theme_", "1"},
                {"lat_", "54.3233"}, {"lon_", "10.1228"}, {"city_", "Kiel"}};
        for (String[] kv : stored) assertEquals(kv[0], kv[1], MapWidget.get(app, kv[0], id));
        // A configuration activity must end with RESULT_OK and the widget id for the host to keep
        // the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cT1).getVisibility());

        // A fixed-type widget such as RegenWidget hides all three type labels and spinners.
        MapWidgetConfigActivity fixed = settings(Host.bind(RegenWidget.class));
        for (int view : new int[]{R.id.cL1, R.id.cT1, R.id.cL2, R.id.cT2, R.id.cL3, R.id.cT3})
            assertEquals(View.GONE, fixed.findViewById(view).getVisibility());
    }

    @Test
    public void openingTheAppMovesAMapWidgetThatFollowsGpsToTheLastPosition() {
        int id = Host.bind(MapWidget.class);
        MapWidget.put(app, MapWidget.KEY_GPS, id, "1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(51.0504);
        l.setLongitude(13.7373);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // Launching the app reads the last GPS fix and stores it with three decimals: 51.0504
        // becomes "51.050" and 13.7373 becomes "13.737".
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals("51.050", MapWidget.get(app, MapWidget.KEY_LAT, id));
        assertEquals("13.737", MapWidget.get(app, MapWidget.KEY_LON, id));
        Host.await(() -> Host.view(id) != null);
        // The moved widget then renders a map into its first card.
        assertFalse(picture(Host.view(id), R.id.mMap1) == null);
    }
}
