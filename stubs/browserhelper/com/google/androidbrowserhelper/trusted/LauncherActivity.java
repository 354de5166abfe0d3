package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the web-app library's launcher activity (its publisher's repository is not
 * reachable here). It keeps only what de.melrivia.wetter.LauncherActivity uses: onCreate opens
 * the launch URL in a browser and leaves this activity running; getLaunchingUrl reads the URL
 * from the activity's manifest meta-data.
 */
public class LauncherActivity extends Activity {

    static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, url));
    }

    /** The URL of the manifest meta-data DEFAULT_URL, given as text or as a string resource. */
    protected Uri getLaunchingUrl() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;
            Object value = info.metaData.get(METADATA_DEFAULT_URL);
            if (value instanceof Integer) value = getString((Integer) value);
            return value == null ? null : Uri.parse(value.toString());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
