/*
 * Maps a binder caller's pid to a package name by scanning the running app processes.
 * DeviceHelper.hasAidPermission uses it to learn which app is calling.
 */
package com.quavotix.android.agent.device;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PackageResolver {

    /**
     * The package name of the process with this pid, or null when no running process has it.
     */
    public static String resolve(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity service and a null process list both end the lookup with null, and
        // neither is logged.
        List<ActivityManager.RunningAppProcessInfo> processes = (am == null) ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                // When several packages share the process, only the first pkgList entry is
                // returned. The process name is used only when pkgList is null or empty.
                return (process.pkgList != null && process.pkgList.length > 0) ? process.pkgList[0] : process.processName;
            }
        }
        DebugLog.error("no process for pid " + pid);
        return null;
    }
}
