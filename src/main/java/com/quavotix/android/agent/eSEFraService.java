/*
 * Performs a one-time eSE factory reset through SemServiceManager and then switches itself off. On
 * the worker thread it calls eSEFactoryReset, logs the returned value, and disables both this
 * service and eSEFraReceiver through PackageManager, so later boot broadcasts no longer start it.
 * The components are disabled whatever the reset returned, so a failed reset is not retried.
 */
package com.quavotix.android.agent;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.service.SemService.SemServiceManager;

public class eSEFraService extends IntentService 
{	 
    private static final String TAG = "SKMSAgent";

    private SemServiceManager semManager = null;
    
	public eSEFraService() 
	{
		super("eSEFraService"); 
		Log.i(TAG, "eSEFraService");        
	}
	   
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);	
	}
	
	public void onDestroy() 	 
	{
		Log.i(TAG, "onDestroy:eSEFraService");

		super.onDestroy();
	}
    
	public IBinder onBind(Intent intent) 	 
	{
		return null;
	}

    protected void onHandleIntent(Intent intent) 
	{
        String errMsg = null;
        Context c = getApplicationContext();

        if (c == null)
        {
            errMsg = "eSEFraService:: context is null";
        }
        else if (intent == null)
        {
            errMsg = "eSEFraService:: intent is null";
        }
        else
        {           	          	
            semManager = new SemServiceManager(c);
            
            Log.i(TAG, "FRA Result : " + semManager.eSEFactoryReset());
            
            PackageManager pm = c.getPackageManager();
            
            // Component enabled states persist across reboots, so this boot path stays off until
            // something enables the components again.
            pm.setComponentEnabledSetting(new ComponentName(c, eSEFraService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            pm.setComponentEnabledSetting(new ComponentName(c, eSEFraReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        
        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
