/*
 * Application subclass whose onCreate only calls the platform implementation.
 */
package de.melrivia.wetter;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
