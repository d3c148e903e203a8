// Stand-in for the device's customer-specific configuration (CSC) feature store: a value is read
// from the system property "csc." + key (default "").
package com.samsung.android.feature;

public final class SemCscFeature {

    private static final SemCscFeature INSTANCE = new SemCscFeature();

    private SemCscFeature() {
    }

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return System.getProperty("csc." + key, "");
    }
}
