/*
 * Sends all of the agent's logging to android.util.Log under one tag, which is what the tests pick
 * out through ShadowLog. Several method names share each level, so a short name and a long name
 * write the same entry.
 */
package com.quavotix.android.agent.device;

import android.util.Log;

/**
 * The agent's log: every level goes to android.util.Log under the tag "SKMSAgent".
 */
public class DebugLog {

    /**
     * Changing the tag also changes what the tests' ShadowLog.getLogsForTag("SKMSAgent") lookups
     * find.
     */
    private static final String TAG = "SKMSAgent";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void logDetail(String msg) {
        Log.v(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
