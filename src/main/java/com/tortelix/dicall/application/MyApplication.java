/*
 * Process-wide setup that keeps the application in a static field, initialises the toast helper
 * and loads the install id before any screen starts.
 */
package com.tortelix.dicall.application;

import android.app.Application;

import com.hjq.toast.ToastUtils;
import com.tortelix.dicall.openudid.OpenUdid;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        ToastUtils.init(this);
        OpenUdid.sync(this);
    }

    /**
     * Drops the user id, phone and call log kept in "xml_userinfo".
     */
    public void clearUserInfo() {
        getSharedPreferences("xml_userinfo", MODE_PRIVATE).edit().clear().commit();
    }
}
