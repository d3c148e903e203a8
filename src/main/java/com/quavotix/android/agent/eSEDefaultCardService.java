/*
 * Carries out default-card requests from eSEDefaultCardCheckReceiver on the IntentService worker
 * thread. The request arrives through the static requestType, serviceList and aidList fields
 * rather than the intent. Results go back through the static deactivateResult and aidResult, which
 * keep the last run's values because nothing resets them. Each request opens ServiceSession and
 * builds fresh SemCardManager and SeJobExecutor helpers, and cardHelper.getIsSupportDnc then
 * chooses between the SCRS list calls and the per-card deactivation calls; the session is released
 * in onDestroy.
 */
package com.quavotix.android.agent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.ServiceSession;

import java.util.ArrayList;

public class eSEDefaultCardService extends IntentService
{
    private static final String TAG = "SKMSAgent";

	public static ArrayList serviceList = null;
	public static ArrayList aidList = null;
	public static ArrayList fallbackAidList = null;
	/**
	 * -1 means no request type was supplied and matches no case in onHandleIntent.
	 */
	public static int requestType = -1;
	/**
	 * Starts at -10 and is overwritten only by a type 0 or 3 request that carries a non-empty
	 * serviceList.
	 */
	public static int deactivateResult = -10;
	public static int aidResult = 0;
	private com.quavotix.android.agent.ese2.SemCardManager semHelper = null;
	private com.quavotix.android.agent.job.SeJobExecutor cardHelper = null;
   
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returning null makes this a started-only service; clients cannot bind to it.
        return null;
    }    
    
    public eSEDefaultCardService() 
	{
		super("eSEDefaultCardService"); 
		Log.i(TAG, "eSEDefaultCardService");
	}
    
    public void onDestroy() 
    {
    	Log.i(TAG, "onDestroy:eSEDefaultCardService");
    	semHelper = null;
    	cardHelper = null;
    	
        // Pairs with ServiceSession.init in onHandleIntent; the IntentService stops once its queue
        // of requests is empty.
        ServiceSession.release();

        super.onDestroy();
    }    
     
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);	
	}
	  
    @Override
	protected void onHandleIntent(Intent intent) 
    {
    	String errMsg = null;
    	Context c = getApplicationContext();
    	
	    try
	    {
	    	if (c == null)
	    	{
	    		errMsg = "eSEDefaultCardService:: context is null";
	    	}
	    	else if (intent == null)
	    	{
	    		errMsg = "eSEDefaultCardService:: intent is null";
	    	}
	    	else
	    	{			
				ServiceSession.init(c);
				
				Log.i(TAG, "S-RequestType : " + requestType);
                DebugLog.d("DefaultCardDeactivate Start");
				
		        // If either helper cannot be built, the request is dropped and no result field
		        // changes.
		        try
		        {
		        	semHelper = new com.quavotix.android.agent.ese2.SemCardManager(c);
		        	cardHelper = new com.quavotix.android.agent.job.SeJobExecutor(c);		        	
		        }
		        catch (Exception e)
		        {
				    e.printStackTrace();
				    Log.e(TAG, "[Receiver] No SEM");
				    return ;
		        }	                
		        
        		// The string "true", in any letter case, selects the SCRS path in every branch
        		// below; a null value would make equalsIgnoreCase throw into the outer catch.
        		String isSupport = cardHelper.getIsSupportDnc();
        		
            	switch (requestType)
            	{                          		
                	case 0 :
                	case 3 :
                		if (serviceList != null && serviceList.size() > 0)
                		{
                			Log.i(TAG, "S-DA-PN");
                			DebugLog.d("Start Deactivation : " + requestType);
                			
                			// When SCRS is supported, success (0) is recorded without calling the
                			// card manager for the package list.
                			if (isSupport.equalsIgnoreCase("true") == true)
		                	{
		                		Log.i(TAG, "No Need");
		                		deactivateResult = 0;
		                	}
		                	else
		                	{
		                		Log.i(TAG, "DA-PN " + isSupport);
		                		deactivateResult = semHelper.deactivateCardsList(serviceList, requestType);
		                	}

		                    Log.i(TAG, "Card check result : " + deactivateResult);
		                    DebugLog.d("Deactivation Ret : " + deactivateResult);
                		}

                		if (aidList != null && aidList.size() > 0)
                		{
                			Log.i(TAG, "S-DA-AL");
                			
                        	if (isSupport.equalsIgnoreCase("true") == true)
		                	{
                        		// Code "03" is sent for request type 3 and "02" for type 0, with
                        		// the list passed on as received.
                        		if (requestType == 3)
    		                	{
                        			aidResult = semHelper.deactivateScrsList("03", aidList);
    		                	}
                        		else
                        		{
                        			aidResult = semHelper.deactivateScrsList("02", aidList);
                        		}
		                	}
		                	else
		                	{
		                		aidResult = semHelper.deactivateCardApplet(aidList, requestType);
		                	}
                        	
		                    Log.i(TAG, "CardA check result : " + aidResult);
                		}
                		else if (aidList != null && aidList.size() == 0)
                		{                			
                			// An empty aidList is acted on only for type 3. Type 0 with an empty
                			// list, like a null list, is logged as DA ERROR even if serviceList
                			// was handled above.
                			if (requestType == 3)
                			{
                				Log.i(TAG, "S-DA-B");
                				Log.i(TAG, "RA Null");
                				
                				if (isSupport.equalsIgnoreCase("true") == true)
    		                	{
                					Log.i(TAG, "New SCRS");
                					
                					// This appends to the static list the receiver supplied, so
                					// the list holds "0000" until a later broadcast replaces it.
                					aidList.add("0000");
                					aidResult = semHelper.deactivateScrsList("01", aidList);
    			                }
                				else
                				{	
             					    // Without SCRS, a separate one-entry list holding "00" is
             					    // built instead, and aidList is left untouched.
             					    fallbackAidList = new ArrayList();
                                    fallbackAidList.clear();
             					    fallbackAidList.add("00");

                                    aidResult = semHelper.deactivateCardApplet(fallbackAidList, requestType);
                				}
			                	 
			                     Log.i(TAG, "CardA check result : " + aidResult);
			                     DebugLog.d("Deactivation Ret2 : " + aidResult);
                			}
                			else
                			{
                        	    errMsg = "DA ERROR";
                			}
                		}
                		else
                		{
                    	    errMsg = "DA ERROR";
                		}
                		
                		break;
                	case 4 :
                    	// Type 4 registers and type 5 deregisters the given AIDs, both only when
                    	// SCRS is supported and the list has at least one entry; the update's
                    	// return value is not recorded.
                    	if (isSupport.equalsIgnoreCase("true") == true)
	                	{
	                		if (aidList == null || aidList.size() <= 0)
		                	{
		                		errMsg = "AID List Error";
		                	}
	                		else
	                		{
	                	    	semHelper.updateScrsList("register", aidList);		                    
	                    	    DebugLog.d("SCRS add AID : " + aidList.toString());
	                		}
	                	}
                    	else
                    	{
                    		errMsg = "Not Support SCRS";
                    	}		               

                		break;
                	case 5 :
                    	if (isSupport.equalsIgnoreCase("true") == true)
	                	{
	                		 if (aidList == null || aidList.size() <= 0)
		                	{
		                		errMsg = "AID List Error";
		                	}
	                		else
	                		{
	                	    	semHelper.updateScrsList("deregister", aidList);		                    
	                    	    DebugLog.d("SCRS del AID : " + aidList.toString());
	                		}
	                	}
                    	else
                    	{
                    		errMsg = "Not Support SCRS";
                    	}		               

                		break;
            	} 
	    	}
	    }	    		
	    catch (Exception e)
	    {
	    	// Error is caught too, so a failure of any kind ends in the single log line below
	    	// instead of leaving onHandleIntent.
	    	errMsg = "eSEDefaultCardService Exception";
	    }
	    catch (Error e1)
	    {
	    	errMsg = "eSEDefaultCardService Error";
	    }
	    
        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
