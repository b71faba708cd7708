package com.talvoro.just.net;

import android.util.Log;

final class NetLog {
    static final String TAG = "NetworkRouter";
    // When true, debug and info messages are logged as well.
    private static final boolean VERBOSE = false;

    private NetLog() {}

    /**
     * Debug and info messages are dropped unless VERBOSE is set. Warnings and errors always reach
     * the log.
     */
    public static void d(String msg) { if (VERBOSE) Log.d(TAG, msg); }
    public static void i(String msg) { if (VERBOSE) Log.i(TAG, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void e(String msg, Throwable t) { Log.e(TAG, msg, t); }
}
