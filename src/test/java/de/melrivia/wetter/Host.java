package de.melrivia.wetter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's part in the tests and the start: places widgets and lets the app's work run. */
final class Host {
    /** Ids go on from test to test, so that no widget meets another's running animation. */
    private static int nextId = 100;

    private Host() {}

    /** Places a new widget: binds it, then sends its provider the first update. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        int id = bind(provider);
        update(provider, id);
        return id;
    }

    /** Binds a new widget id to the provider, with its provider info. */
    static int bind(Class<? extends AppWidgetProvider> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        int id = nextId++;
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(id, info);
        return id;
    }

    /** As the system delivers a broadcast to a manifest receiver: a new instance, then onReceive. */
    static void update(Class<? extends AppWidgetProvider> provider, int id) {
        Context c = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callConstructor(provider).onReceive(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(c, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** The widget's view as the host shows it, null before the app's first update. */
    static View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** Runs the main thread's due work until done holds, for at most 30 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        fail("the app's work did not finish in 30 s");
    }
}
