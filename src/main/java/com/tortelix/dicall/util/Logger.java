/*
 * Writes a message to the Android log at info level under the given tag.
 */
package com.tortelix.dicall.util;

import android.util.Log;

public class Logger {
    public static void logInfo(String tag,String msg) {
        Log.i(tag, msg);
    }
}
