// Stand-in for the device's engineering mode manager: always connected; status n is read from
// the system property "em.status." + n (default "0").
package com.samsung.android.service.EngineeringMode;

import android.content.Context;

public class EngineeringModeManager {

    public EngineeringModeManager(Context context) {
    }

    public boolean isConnected() {
        return true;
    }

    public int getStatus(int n) {
        return Integer.parseInt(System.getProperty("em.status." + n, "0").trim());
    }
}
