/*
 * Lets overlapping services share one partial wake lock. init acquires it and counts a holder, and
 * release drops the count and frees the lock at zero. Both methods are synchronized on the class,
 * so the count and the lock change together. Each init must be paired with exactly one release.
 */
package com.quavotix.android.agent.device;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a service works: one partial wake lock, counted, released when the
 * last holder lets go.
 */
public class ServiceSession {

    private static PowerManager.WakeLock wakeLock = null;
    private static int holders = 0;

    /**
     * Throws when the wake lock cannot be had (no power service, or no WAKE_LOCK permission).
     */
    public static synchronized void init(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock is created once per process and reused by every later init.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SKMSAgent:session");
            // The lock is not reference counted, so one release undoes any number of acquire
            // calls. The holders field does the counting instead.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        holders++;
        DebugLog.log("session holders : " + holders);
    }

    public static synchronized void release() {
        // A release with no holder is ignored, so the count never goes below zero.
        if (holders == 0) {
            return;
        }
        holders--;
        if (holders == 0 && wakeLock.isHeld()) {
            wakeLock.release();
        }
        DebugLog.log("session holders : " + holders);
    }
}
