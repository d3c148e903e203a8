/*
 * Receives the platform's CRS service request broadcast and hands it to eSEDefaultCardService. The
 * service is started with a bare intent, so the request type and the service and AID lists travel
 * through that service's static fields, which must be written before startService runs. Nothing
 * happens unless JniUtils.checkIcd returns 1, and any other action is ignored without an error
 * log. Every failure ends in a single error log rather than an exception.
 */
package com.quavotix.android.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class eSEDefaultCardCheckReceiver extends BroadcastReceiver {

    private static final String TAG = "SKMSAgent";

    public void onReceive(Context context, Intent intent)
    {
        String errMsg = null;

        Log.i(TAG, "Card check BroadCast Receive");

        if (context == null)
        {
            errMsg = "eSEDefaultCheckReceiver:: context is null";
        }
        else if (intent == null)
        {
            errMsg = "eSEDefaultCheckReceiver:: intent is null";
        }
        else
        {
            String action = intent.getAction();

            if (action != null)
            {
                if ("com.samsung.nfc.action.CRS_SERVICE_REQUEST".equals(action))
                {
                    if (JniUtils.checkIcd(context) == 1)
                    {
                        // A missing extra gives -1, which matches no case below; the service still
                        // starts, but no list is updated.
                        eSEDefaultCardService.requestType = intent.getIntExtra("com.samsung.nfc.extra.CRS_REQUEST_TYPE", -1);
                        Log.i(TAG, "RequestType : " + eSEDefaultCardService.requestType);

                        switch (eSEDefaultCardService.requestType)
                        {
                            // Types 0 and 3 replace both lists, while types 4 and 5 replace only
                            // aidList, so serviceList keeps whatever an earlier broadcast left
                            // there.
                            case 0:
                            case 3 :
                                Log.i(TAG, "Set Array");
                                eSEDefaultCardService.serviceList = intent.getStringArrayListExtra("com.samsung.nfc.extra.SERVICE_LIST");
                                eSEDefaultCardService.aidList = intent.getStringArrayListExtra("com.samsung.nfc.extra.AID_LIST");
                                break;
                            case 4 :
                                Log.i(TAG, "Set Add List");
                                eSEDefaultCardService.aidList = intent.getStringArrayListExtra("com.samsung.nfc.extra.AID_LIST");
                                break;
                            case 5 :
                                Log.i(TAG, "Set Del List");
                                eSEDefaultCardService.aidList = intent.getStringArrayListExtra("com.samsung.nfc.extra.AID_LIST");
                                break;
                        }

                        try
                        {
                            Intent i = new Intent(context, eSEDefaultCardService.class);
                            // Any exception from startService is only logged, so the broadcast
                            // completes either way.
                            context.startService(i);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "eSEDefaultCheckReceiver::Exception "+e);
                        }
                    }
                    else
                    {
                        // When checkIcd fails, no static field is written and the service is not
                        // started.
                        errMsg = "ICD failed-BR";
                    }
                }
            }
            else
            {
                errMsg = "eSEDefaultCheckReceiver:: action is null";
            }
        }

        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
