/*
 * Worker-thread task that runs one job for the callback path and delivers its command, service id,
 * result and optional extra to the caller's callback.
 */
package com.quavotix.android.agent;

import android.os.RemoteException;
import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;

class SendResultTask
  implements Runnable
{
  final Callback callback;
  final CallRequest request;
  final AgentImpl agent;
  
  SendResultTask(AgentImpl agent, CallRequest request, Callback callback)
  {
    this.agent = agent;
    this.request = request;
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    String out;
    try
    {
      // Runs on the worker thread started by the agent, not on the binder thread.
      out = SKMSAgentService.runJob(this.agent.service, this.request);
    }
    catch (Exception e)
    {
      Log.e("SKMSAgent", e.getMessage());
      // Any failure becomes the generic code, so a failing job still produces a result for the
      // callback.
      out = "10000000";
    }

    try
    {
      // The fifth temp string is the extra; null or empty is sent as null.
      String extra = this.request.getData().mTempString[4];
      if ((extra != null) && (!extra.isEmpty())) 
      {
        DebugLog.log("extra is sent");
        this.callback.onResult(this.request.getData().mCmd, this.request.getData().mServiceId, out, extra);
      } 
      else 
      {
        DebugLog.log("extra is null");
        this.callback.onResult(this.request.getData().mCmd, this.request.getData().mServiceId, out, null);
      }
    }
    catch (RemoteException e)
    {
      // A failed delivery is only logged; the result is not resent.
      Log.e("SKMSAgent", e.getMessage());
    }
  }
}
