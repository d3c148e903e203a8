/*
 * Decides whether the agent may go online, using only the connectivity service's active network.
 */
package com.quavotix.android.agent.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceState {

    /**
     * True when the device has a connected network; with wifiOnly, only a Wi-Fi network counts.
     */
    public static boolean checkNetwork(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as no active network.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            DebugLog.error("no network");
            return false;
        }
        // Without wifiOnly, any connected type passes. With wifiOnly, a connected non-Wi-Fi
        // network returns false, and no error is logged in that case.
        return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
