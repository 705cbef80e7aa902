package com.gardadex.apirestful.ApiRESTful;

import android.util.Log;

/**
 * android.util.Log behind the debug flag: d and i print only while debug is set, e always.
 */
public class ALog {
    public static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
