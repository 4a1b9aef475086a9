/*
 * What the device and the network give the app, for the start and the tests: the server
 * stand-in, reached through the OkHttpClient handed to OkGo (the app's own base URL stays), the
 * contacts stand-in, the permissions the user grants, and the activity that the TabHost would launch for the current tab.
 */
package com.tortelix.dicall.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lzy.okgo.OkGo;
import com.tortelix.dicall.activity.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /**
     * Starts a server stand-in with the given admin phones, routes the app's requests to it,
     * registers the contacts stand-in and grants the app's permissions.
     */
    public static AppServer setUp(String... adminPhones) throws Exception {
        final AppServer server = new AppServer(adminPhones);
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.host().equals("service.example")) {
                url = url.newBuilder().scheme("http").host("127.0.0.1").port(server.port()).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        return server;
    }

    /**
     * Runs the main looper until the condition holds (the server's answer has arrived), for at
     * most five seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting for the app");
    }

    /**
     * Does the host's part of the TabHost: launches the current tab's activity.
     */
    public static ActivityController<? extends Activity> openCurrentTab(MainTabActivity main) throws Exception {
        return open(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
    }

    /**
     * Launches the activity an intent names, as the system would.
     */
    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, intent).setup();
    }
}
