/*
 * Keeps the install id in a static field that sync fills, and MyApplication calls sync when the
 * process starts.
 */
package com.tortelix.dicall.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id for this install: made on the first start and kept in preferences.
 */
public class OpenUdid {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String KEY_UDID = "openudid";
    private static String udid;

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        udid = preferences.getString(KEY_UDID, null);
        if (udid == null) {
            // A random UUID with its dashes removed gives 32 hex characters. commit writes it at
            // once, so the next sync reads the same value.
            udid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_UDID, udid).commit();
        }
    }

    /**
     * Null until sync has run.
     */
    public static String getUdid() {
        return udid;
    }
}
