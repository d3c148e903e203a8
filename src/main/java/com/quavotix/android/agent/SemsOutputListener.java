/*
 * Receives the outcome of a SEMS script run. It stores the status text on the CcmService, sets
 * DeviceHelper.SASError, and forwards a mapped result code with that text to the service's current
 * ccmCallback.
 */
package com.quavotix.android.agent;

import android.util.Log;

import com.quavotix.android.agent.util.DeviceHelper;

class SemsOutputListener
  implements com.nxp.sems.a_2
{
  final CcmService service;
  
  public void a(int value) {}
  
  /**
   * Return codes map as follows: 0 gives result 0 and SASError 9000, 1 gives -4 and 7001, 2 gives
   * -3 and 7002, and 3 gives -2 and 7003.
   */
  public void b(int returnCode, String ccmStatus)
  {
    try
    {
      Log.i("SKMSAgent", "Read Sems Output");
      // Stored before the switch, so even an unrecognised return code, which returns without
      // calling any callback, updates ccmData.
      this.service.ccmData = ccmStatus;
      CcmCallback callback = null;
      int result = -1000;
      String data = null;
      switch (returnCode)
      {
      case 0: 
        Log.i("SKMSAgent", "SEMS script execution success");
        result = 0;
        callback = this.service.ccmCallback;
        data = this.service.ccmData;
        DeviceHelper.SASError = 9000;
        break;
      case 1: 
        Log.e("SKMSAgent", "SEMS script execution fail due script processing error (script issue or SEMS application not found)");
        DeviceHelper.SASError = 7001;
        result = -4;
        callback = this.service.ccmCallback;
        data = this.service.ccmData;
        break;
      case 3: 
        Log.e("SKMSAgent", "SEMS script execution failed");
        DeviceHelper.SASError = 7003;
        result = -2;
        callback = this.service.ccmCallback;
        data = this.service.ccmData;
        break;
      case 2: 
        Log.e("SKMSAgent", "SEMS script execution failed due to IO exception");
        DeviceHelper.SASError = 7002;
        result = -3;
        callback = this.service.ccmCallback;
        data = this.service.ccmData;
        break;
      default:
        return;
      }
      // A null ccmCallback or an exception from onEvent is printed and swallowed.
      callback.onEvent(result, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  SemsOutputListener(CcmService ccmService)
  {
    this.service = ccmService;
  }
}
