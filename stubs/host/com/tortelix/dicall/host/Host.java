/*
 * What the device gives the app, for the start and the tests: the permissions the user grants
 * and the activity that the TabHost would launch for the current tab.
 */
package com.tortelix.dicall.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tortelix.dicall.activity.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Does the host's part of the TabHost: launches the current tab's activity.
     */
    public static Activity openCurrentTab(MainTabActivity main) throws Exception {
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, intent).setup().get();
    }
}
