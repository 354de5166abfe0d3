/*
 * Plays the home screen's part end to end. It launches the app and places one widget for each of
 * five providers, with Host supplying binding, updates and waiting. Once every shown picture has a
 * bitmap, it draws each widget at a fixed size into target/start/<provider>.png and prints the
 * texts that widget shows.
 */
package de.melrivia.wetter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (mvn -B test -Dtest=Start): does the host's part. Opens the app as the launcher does,
 * places one widget of each provider, lets the app's work run, then saves each widget's view as
 * target/start/PROVIDER.png and prints the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Prints the data of the first activity that the launcher start opened.
        System.out.println("Opened: " + shadowOf(launcher).getNextStartedActivity().getDataString());

        List<Class<? extends AppWidgetProvider>> providers = List.of(WetterWidget.class, MapWidget.class,
                RegenWidget.class, WolkenWidget.class, WindWidget.class);
        int[] ids = new int[providers.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = Host.place(providers.get(i));
        // Done only when each widget has a view and every visible image in it has a picture.
        Host.await(() -> {
            for (int id : ids) if (Host.view(id) == null || !hasPicture(Host.view(id))) return false;
            return true;
        });

        File dir = new File("target/start");
        // mkdirs creates target/start if needed; an existing directory is fine.
        dir.mkdirs();
        for (int i = 0; i < ids.length; i++) {
            View v = Host.view(ids[i]);
            // WetterWidget is drawn at 900x540, MapWidget at 1800x400, and the remaining widgets
            // at 960x576.
            int w = i == 0 ? 900 : i == 1 ? 1800 : 960, h = i == 0 ? 540 : i == 1 ? 400 : 576;
            // A view must be measured and laid out before draw gives it a size and positions its
            // content.
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bmp));
            File out = new File(dir, providers.get(i).getSimpleName() + ".png");
            // PNG is lossless, so the quality value 100 has no effect.
            try (FileOutputStream o = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
            List<String> texts = new ArrayList<>();
            collectTexts(v, texts);
            System.out.println(providers.get(i).getSimpleName() + ": " + out + " " + texts);
        }
    }

    /** Every shown map or weather picture has its bitmap. */
    private static boolean hasPicture(View v) {
        // A hidden view needs no picture, and neither does anything under it.
        if (v.getVisibility() != View.VISIBLE) return true;
        // Only images with an id count, and the two gear icons are left out.
        if (v instanceof ImageView && v.getId() != View.NO_ID && v.getId() != R.id.wGear && v.getId() != R.id.mGear)
            return ((ImageView) v).getDrawable() != null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (!hasPicture(((ViewGroup) v).getChildAt(i))) return false;
        return true;
    }

    private static void collectTexts(View v, List<String> texts) {
        // Collects texts depth-first, skipping hidden views along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
    }
}
