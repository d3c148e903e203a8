/*
 * Gives the rest of the agent its facts about the device, such as the eSE chip, the LCCM and COS
 * versions, the NFC flags, the CSC codes and the build strings. Nothing is cached: each getter
 * reads its system property, Build field or package info again on every call, so a property
 * changed at runtime shows up on the next call. The static getSystemProperty needs no instance.
 * Only getAgentVersion uses the Context kept by the one shared instance from getInstance.
 */
package com.quavotix.android.agent.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

/**
 * The device facts the agent works with. Each is read from a system property (or Build and the
 * package manager) when asked, so the device is set through its properties.
 */
public class AgentStatus {

    private static AgentStatus instance = null;
    private final Context context;

    private AgentStatus(Context context) {
        // Prefers the application context because the instance lives as long as the process. It
        // falls back to the given context only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * One per process.
     */
    public static synchronized AgentStatus getInstance(Context context) {
        // The first caller's context is kept. Later calls get the same instance whatever context
        // they pass.
        if (instance == null) {
            instance = new AgentStatus(context);
        }
        return instance;
    }

    /**
     * "" when the property is not set.
     */
    public static String getSystemProperty(String key) {
        // The "" default comes back for an unset key. Every getter here therefore returns ""
        // rather than null for a missing property.
        return SystemProperties.get(key, "");
    }

    public String getChipName() {
        return getSystemProperty("ro.vendor.ese.chip_name");
    }

    public String getVendor() {
        return getSystemProperty("ro.vendor.ese.vendor");
    }

    public String getCosVersion() {
        return getSystemProperty("ro.vendor.ese.cos_version");
    }

    public String getNfcVendor() {
        return getSystemProperty("ro.vendor.nfc.vendor");
    }

    /**
     * The LCCM version the eSE runs (10, 11, 20, 30 or 31); 0 when not set or not a number.
     */
    public int getLccmVersion() {
        try {
            // An unset property reads as "", and Integer.parseInt("") throws, so it lands on 0 as
            // well. For example, "20" gives 20 and "2.0" gives 0.
            return Integer.parseInt(getSystemProperty("ro.vendor.ese.lccm_version"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the eSE is reached through SemServiceManager instead of NFC.
     */
    public boolean isSeApiApplied() {
        // Only the exact string "1" counts; "true", " 1" or "01" read as false. The other flag
        // getters below follow the same rule.
        return "1".equals(getSystemProperty("ro.vendor.ese.seapi"));
    }

    public boolean useSemService() {
        return isSeApiApplied();
    }

    public boolean isSeCheckSupported() {
        return "1".equals(getSystemProperty("ro.vendor.ese.se_check"));
    }

    public boolean isNfcKeepOn() {
        return "1".equals(getSystemProperty("ro.vendor.nfc.keep_on"));
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAgentVersion() {
        try {
            // Asks the package manager about this agent's own package, with flags 0. The catch
            // gives "" instead of throwing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getOfficialCsc() {
        return getSystemProperty("ro.csc.sales_code");
    }

    public String getDeviceCsc() {
        return getSystemProperty("ro.csc.country_code");
    }

    public String getCodeVersion() {
        return Build.DISPLAY;
    }

    public String getCscVersion() {
        return getSystemProperty("ro.csc.version");
    }

    public String getModemVersion() {
        return getSystemProperty("gsm.version.baseband");
    }
}
