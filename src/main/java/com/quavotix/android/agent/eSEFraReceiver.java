/*
 * Starts eSEFraService when the device finishes booting and ignores every other action. A missing
 * context, intent or action is only logged, and a failure to start the service is caught and
 * logged, so the receiver never throws. Once eSEFraService has run, it disables this receiver, so
 * later boots no longer reach it.
 */
package com.quavotix.android.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;

public class eSEFraReceiver extends BroadcastReceiver {

    private static final String TAG = "SKMSAgent";

    public void onReceive(Context context, Intent intent)
    {
        String errMsg = null;

        if (context == null)
        {
        	errMsg = "eSEFraReceiver:: context is null";
        }
        else if (intent == null)
        {
        	errMsg = "eSEFraReceiver:: intent is null";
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
                	try
                	{
                		// The application context is used so that starting the service does not
                		// depend on the receiver's own context.
                		Intent i = new Intent(c.getApplicationContext(), eSEFraService.class);
                		c.getApplicationContext().startService(i);
                	}
                	catch (Exception e)
                	{
                		Log.e(TAG, "eSEDefaultCheckReceiver::Exception "+e);
                	}
                }
            }
            else
            {
            	errMsg = "eSEFraReceiver:: action is null";
            }
        }

        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
