/*
 * Runs boot-time eSE housekeeping on the IntentService worker thread after eSEStateCheckReceiver
 * has set the static spayInstalled and supported flags. Each request goes through three steps in
 * order: report a pending factory-reset result held in a file, deactivate the payment package's
 * cards when that package is absent and SE-check is unsupported, and run the periodic eSE checks.
 * The periodic checks keep their last run times as millisecond strings in the skms_hqm and
 * skms_ram preferences. ServiceSession is opened per request and released in onDestroy, and an
 * exception in the deactivation step ends the request before the periodic checks.
 */
package com.quavotix.android.agent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.device.ServiceSession;
import com.quavotix.android.agent.ese.EseStateHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class eSEStateService extends IntentService
{
    private static final String TAG = "SKMSAgent";

	public static int stateCode = 0;
	/**
	 * Set to true only by eSEStateCheckReceiver; while it is false, the deactivation step can run.
	 */
	public static boolean spayInstalled = false;
    /**
     * Cleared by eSEStateCheckReceiver for unsupported chips; false skips the periodic checks
     * entirely.
     */
    public static boolean supported = true;
	private com.quavotix.android.agent.ese2.SemCardManager semHelper = null;
	private com.quavotix.android.agent.job.SeJobExecutor cardHelper = null;
	private AgentStatus capabilityChecker;
   
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }    

    public eSEStateService() 
	{
		super("eSEStateService"); 
		Log.i(TAG, "eSEDefaultCardService");
	}

    /**
     * Releases the session opened by ServiceSession.init in onHandleIntent.
     */
    public void onDestroy() 
    {
    	Log.i(TAG, "onDestroy:eSEStateService");
    	
    	semHelper = null;
		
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
    	
    	if (c == null)
    	{
    		errMsg = "eSEStateService:: context is null";
    	}
    	else if (intent == null)
    	{
    		errMsg = "eSEStateService:: intent is null";
    	}
    	else
    	{	        
			ServiceSession.init(c);		
			
			cardHelper = new com.quavotix.android.agent.job.SeJobExecutor(c);
			
	        try
	        {
	        	semHelper = new com.quavotix.android.agent.ese2.SemCardManager(c);	        	
	            capabilityChecker = AgentStatus.getInstance(c);
	        }
	        catch (Exception e)
	        {
			    e.printStackTrace();
			    Log.e(TAG, "[Receiver] No SEM");
			    // Without the card manager and the status helper none of the steps can run, so the
			    // request ends here.
			    return ; 
	        }
	        

            Log.i(TAG, "F-C");
	        
	        try
	        {               
        		// File content "5\n" skips this step entirely.
        		String curInfo = FileUtils.readFile("/efs/sec_efs/fraResult");              	
        		    
        		if (curInfo != null && curInfo.equalsIgnoreCase("5\n"))
        		{
        			Log.i(TAG, "A-F");
        		}
        		else
        		{
        			// The file is read again here, and that second value is the one tested against
        			// "0\n" and passed on.
        			curInfo = FileUtils.readFile("/efs/sec_efs/fraResult");
        			DebugLog.d("FRA Result : " + curInfo);
        			Log.i(TAG, "F-R: " + curInfo);

        		    if ((curInfo != null) && (curInfo.equalsIgnoreCase("0\n")))
        		    {                 	 	         		    	
            	        Log.i(TAG, "F-S : Send Data");
           
            	        // Only content "0\n" is sent to setFr. On the reply "00000001" the file is
            	        // rewritten to "5\n" so later boots skip this step, while any other reply
            	        // leaves the file as it was and the send is retried on the next run.
            	        String sendResult = cardHelper.setFr(curInfo);

            	        if (sendResult != null && sendResult.equals("00000001"))
            	        {
            		         Log.i(TAG, "F-F");
            		         FileUtils.writeFile("/efs/sec_efs/fraResult", "5\n");
            	        }
            	        else
            	        {
            		         Log.e(TAG, "F-F-F" + sendResult);
            	        }
            	    }
            	    else
            	    {          	
                        Log.i(TAG, "DNNF"+curInfo);
            	    }
        	    }        	
	        }	    		 
	        catch (Exception e)
	        {	        	
	        	// Exceptions here, and Errors in the next catch, are only logged, so a failed file
	        	// access never stops the steps that follow.
	        	Log.e(TAG, "F-C Exception " + e);           
	        }
	        catch (Error e1)
	        {	        	
	        	Log.e(TAG, "F-C Error " + e1);
	        }

        	// Deactivation needs both conditions: the payment package was not found, and the
        	// device has no SE-check support.
        	if (spayInstalled == false)
        	{
        		Log.e(TAG, "No Spay");
        		if (capabilityChecker.isSeCheckSupported() == false)
        		{
            		ArrayList serviceList = new ArrayList();
                
            	    serviceList.add("com.samsung.android.spay");               
            	           	
        	        try 
        	        {
        	        	// Mode 0 is passed with a one-entry list holding the payment package name;
        	        	// a non-zero result is only logged.
        	        	int result = semHelper.deactivateCardsList(serviceList, 0);
        	        	
        	        	if (result == 0)
        	        	{
        	        		Log.i(TAG, "operation is completed");
        	        	}
        	        	else
        	        	{
        	        		Log.e(TAG, "failed to operation: " + result);
        	        	}
        	        }
        	        catch (Exception e)
        	        {
        	        	errMsg = "Call SEMSEInterface Exception : " + e;
        	        	Log.e(TAG, errMsg);
        	        	// An exception here returns at once, so neither the HQM check nor the RAM
        	        	// check runs for this request.
        	        	return;
        	        }
        	    }
        		else
        		{
        			Log.i(TAG, "No Not Need");
        		}
        	}
        	
        	DebugLog.log("Support Checked : " + supported);
        	
        	if (supported)
        	{
        		Log.i(TAG, "check hqm state");
        	            
        	    // Both last-run values are stored as epoch milliseconds in string form, and each
        	    // due time is that value plus sixMonth.
        	    Long currentTime = Calendar.getInstance().getTimeInMillis();
        	    // The value is parsed as a Long because 2500000000 is larger than the int range.
        	    Long sixMonth = Long.valueOf("2500000000");
                String hqmCheckTime = SKMSAgentService.readPreference(c, "skms_hqm");
                
                Log.i(TAG, "HQM Date : " + hqmCheckTime);
                DebugLog.log("Current Date : " + currentTime);
                        	    
                if (capabilityChecker.isSeCheckSupported() == true)
                {
                    // On SE-check devices the first run only records the time; every later run
                    // performs the check, with no interval applied.
                    if (hqmCheckTime == null)
                    {
            	        Log.i(TAG, "SE-Check Fist value");
            	        SKMSAgentService.writePreference(c, "skms_hqm", currentTime.toString());
                    }
                    else
                    {
                 	    Log.i(TAG, "SE-Check");
                 	    
                 	    String hal = AgentStatus.getSystemProperty("vendor.seHal.init");
                 	    String st = AgentStatus.getSystemProperty("ro.security.esest");
                 	    String cda = AgentStatus.getSystemProperty("security.cdafinish");
                 	    // result is a bit mask of failed properties: 1 for vendor.seHal.init, 2
                 	    // for ro.security.esest and 4 for security.cdafinish. For example, a
                 	    // missing HAL value and cdafinish "0" give 1 + 4 = 5, sent as "05", and
                 	    // all three passing give "00".
                 	    int result = 0; 
                 	    
                 	    if ("1".equalsIgnoreCase(hal) != true)
                 	    {
                 	    	Log.e(TAG, "PROP HAL : " + hal);
                 	    	result = result + 1;
                 	    }
                 	    
                 	    if ("per0201exi".equalsIgnoreCase(st) != true)
                 	    {
                 	    	Log.e(TAG, "PROP ST : " + st);
                 	    	result = result + 2;
                 	    }
                 	    
                 	    if ("1".equalsIgnoreCase(cda) != true)
                 	    {
                 	    	Log.e(TAG, "PROP CDA : " + cda);
                 	    	result = result + 4;
                 	    }
                 	    
                 	    Log.i(TAG, "PROP : " + result);
                 	    
                        // The time is written after every check in this branch, whatever
                        // runEseCheck did.
                        EseStateHandler.runEseCheck(c, semHelper, 0, 1, String.format("%02x", result));    
          			    SKMSAgentService.writePreference(c, "skms_hqm", currentTime.toString());
                     }
                }
                else
                {
             	    if (hqmCheckTime == null)
             	    {
             		    Log.i(TAG, "Fist value");
             		    SKMSAgentService.writePreference(c, "skms_hqm", currentTime.toString());
             	    }
             	    else if (hqmCheckTime.equals("99"))
             	    {       	   
             		    // A stored "99" keeps this check off for as long as the value stays,
             		    // because this branch writes nothing back.
             		    Log.i(TAG, "EX");
             	    }
             	    else
             	    {
             	        try
             	        {
                             // For example, a stored 1000000000000 gives a due time of
                             // 1002500000000, and the check runs once currentTime has reached it.
                             Long needCheckTime = Long.parseLong(hqmCheckTime) + sixMonth;

                             DebugLog.log("needCheckTime Date : " + needCheckTime);

                             if (needCheckTime <= currentTime)
                             {
            	    	         Log.i(TAG, "check 6m");

            	    	         EseStateHandler.runEseCheck(c, semHelper, 0, 1, "");

            	    	         // The time is saved only when acResult is 1, so any other outcome
            	    	         // makes the check run again on the next request.
            	    	         if (EseStateHandler.acResult == 1)
            	    	         {
            	    	             SKMSAgentService.writePreference(c, "skms_hqm", currentTime.toString());
            	    	         }
              	            }
                            else
                            {
                		        Log.i(TAG, "No need eSE AC check : " + hqmCheckTime);
                            }
                    
                        }
                        catch (NumberFormatException e)
                        {
                        	// An unparsable stored value is replaced by the current time, so the
                        	// next check falls due one full interval later.
                        	DebugLog.log("NumberFormatException");
                        	
                            SKMSAgentService.writePreference(c, "skms_hqm", currentTime.toString());
                        }           
             	    }
                }
                   
                // The memory check follows the same schedule on both kinds of device, with no "99"
                // exemption and with runEseCheck type 2.
                String ramCheckTime = SKMSAgentService.readPreference(c, "skms_ram");
                Log.i(TAG, "HQMM Date : " + ramCheckTime);   
           
                if (ramCheckTime == null)
                {
            	    Log.i(TAG, "Fist value");
            	    SKMSAgentService.writePreference(c, "skms_ram", currentTime.toString());
                }
             	else
             	{
             	    try
             	    {
             		    Long needCheckTime = Long.parseLong(ramCheckTime) + sixMonth;
             	                    
                        DebugLog.log("needCheckTime Date : " + needCheckTime);
             	    
            	        if (needCheckTime <= currentTime)
                        {
            	    	    Log.i(TAG, "check 6m");

            	    	    EseStateHandler.runEseCheck(c, semHelper, 0, 2, "");

            	    	    // Only a memoryResult of 1 moves the stored time forward; otherwise
            	    	    // the memory check is retried on the next run.
            	    	    if (EseStateHandler.memoryResult == 1)
            	    	    {
            	    	        SKMSAgentService.writePreference(c, "skms_ram", currentTime.toString());
            	    	    }     
                        }
                        else
                        {
                		    Log.i(TAG, "No need eSE memory check : " + ramCheckTime);
                	    }          
                    }
                    catch (NumberFormatException e)
                    {
                    	DebugLog.log("NumberFormatException");
                    	
                        SKMSAgentService.writePreference(c, "skms_ram", currentTime.toString());
                    }
             	}
            }
            else
            {
                // With supported false, none of the periodic checks run and the request ends with
                // this error log.
                errMsg = "Not Supported";
            }
    	}
       
        if (errMsg != null)
        {
            Log.e(TAG, errMsg);
        }
	}
}
