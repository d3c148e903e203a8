/*
 * On boot, gathers two facts for eSEStateService and then starts it. If JniUtils.checkIcd returns
 * 1, it decides whether the payment package named in the code is present and whether the chip is
 * supported. It writes the answers into the static eSEStateService.spayInstalled and supported
 * fields before calling startService, because the service reads those fields when it runs. Actions
 * other than boot completion are ignored, and every failure ends in a log line.
 */
package com.quavotix.android.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;

import java.util.List;

public class eSEStateCheckReceiver extends BroadcastReceiver {

    private static final String TAG = "SKMSAgent";

    public static int enabledFlag = 1;
    public static int disabledFlag = 2;
    private AgentStatus stateChecker = null;

    public void onReceive(Context context, Intent intent)
    {
        String errMsg = null;

        if (context == null)
        {
            errMsg = "eSEStateCheckReceiver:: context is null";
        }
        else if (intent == null)
        {
            errMsg = "eSEStateCheckReceiver:: intent is null";
        }
        else
        {
            String action = intent.getAction();

            if (action != null)
            {
                Context c = context.getApplicationContext();

                DebugLog.log("onReceive: "+action);

                if ("android.intent.action.BOOT_COMPLETED".equals(action))
                {
                    if (stateChecker == null)
                    {
                        // AgentStatus supplies the chip name checked below and is obtained with
                        // the application context.
                        stateChecker = AgentStatus.getInstance(c);
                    }

                    Log.i(TAG, "Boot-Complete - SAMP");

                    if (JniUtils.checkIcd(c) == 1)
                    {
                        // The package scan runs only when the caller UID equals
                        // Process.SYSTEM_UID; for any other UID the package is assumed to be
                        // installed.
                        int        callingUid = Binder.getCallingUid();
                        boolean         findSPay = false;
                        PackageManager pm = c.getPackageManager();
                        Intent              mainIntent  = new Intent(Intent.ACTION_MAIN);
                        List<ResolveInfo>   resolveList = null;

                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        if (callingUid == Process.SYSTEM_UID)
                        {
                            // Flags 0 with the MAIN action and the LAUNCHER category return every
                            // launcher activity, and the loop stops at the first one whose
                            // application has the payment package name.
                            resolveList = pm.queryIntentActivities(mainIntent, 0);

                            for (ResolveInfo r : resolveList)
                            {
                                if ("com.samsung.android.spay".equals(r.activityInfo.applicationInfo.packageName))
                                {
                                    findSPay = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Log.i(TAG, "S-F PayCheck");
                            findSPay = true;
                        }

                        if (findSPay)
                        {
                            // The flag is only ever set to true here; a false value comes from its
                            // initial state.
                            eSEStateService.spayInstalled = true;
                        }

                        DebugLog.log("Checked : "+eSEStateService.spayInstalled);

                        try
                        {
                            String model = stateChecker.getChipName();

                            // A chip name containing "PEARL" turns off the periodic checks in
                            // eSEStateService; a null name or an exception leaves supported
                            // unchanged.
                            if ((model != null) && (model.contains("PEARL")))
                            {
                                Log.e(TAG, "not supported : " + model);
                                eSEStateService.supported = false;
                            }
                        }
                        catch (Exception e1)
                        {
                            Log.e(TAG, "EA check : " + e1);
                        }

                        try
                        {
                            Log.i(TAG, "Start eSEStateService");

                            Intent i = new Intent(c, eSEStateService.class);
                            // The service is started even when supported is false, because it
                            // still runs its other steps.
                            c.startService(i);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "eSEStateCheckReceiver::Exception "+e);
                        }
                    }
                    else
                    {
                        // When checkIcd fails, neither flag is written and the service is not
                        // started.
                        errMsg = "ICD failed-BR";
                    }
                }
            }
            else
            {
                errMsg = "eSEStateCheckReceiver:: action is null";
            }
        }

        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
