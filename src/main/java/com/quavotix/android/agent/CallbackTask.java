/*
 * Runs one CCM request off the main thread. The first AsyncTask argument must be a CallbackParams,
 * whose data and mode go to service.handleCcm2. The return code and the response data are then
 * either handed to the callback here or left with the service when semsUse is set.
 */
package com.quavotix.android.agent;

import android.os.AsyncTask;
import android.util.Log;

class CallbackTask extends AsyncTask
{
    private static final String TAG = "SKMSAgent";

    final CcmService service;
	
	CallbackTask(CcmService service)
	{
	    this.service = service;
	}
	
	@Override
    protected Object doInBackground(Object... params) 
	{
		// The task returns 0 whenever params is non-empty, even if p is null or the call throws;
		// only a missing argument gives -21.
		Integer iret = new Integer(0);
		
		if ((params != null) && (params.length >= 1))
		{
			CallbackParams p = (CallbackParams) params[0];

			if ((p != null) && (p.callback != null))
			{
				String data = null;

				try 
				{
					// Set before the run: a SEMS script reports to the listener from its own thread.
					service.ccmCallback = p.callback;
					int ret = service.handleCcm2(p.data, p.mode, "CallBack");
		        
					// With return code -100, data is first filled from the service; a non-null
					// response read below replaces it.
					if (ret == -100)
					{
						data = CcmService.getCcmData(service);
					}
					
					String resultString = CcmService.getCcmResponse(service);

					Log.i(TAG, "CB ResultString : " + resultString);
			        
					CcmService.setCcmData(service, resultString);	

					if (resultString != null)
					{
						data = CcmService.getCcmData(service);						
					}
          
					// With semsUse the callback stays stored on the service and is not called
					// here; otherwise onEvent receives ret and the latest data directly.
					if (service.semsUse)
                    {
                	    service.ccmCallback = p.callback;
                    }
                    else
                    {
                	    p.callback.onEvent(ret, data);
                    }				
				}
				catch (Exception e) 
				{
					Log.e(TAG, e.getMessage());
				}
			}			
		}
		else
		{
			iret = Integer.valueOf(-21);
		}

        return iret;
    }	
}
