/*
 * Serves agent calls: the synchronous call runs the job on the binder thread and returns its
 * result, while the callback call checks its arguments and runs the job on a new thread.
 */
package com.quavotix.android.agent;

import android.util.Log;

class AgentImpl extends AgentStub
{
  final SKMSAgentService service;
  
  AgentImpl(SKMSAgentService service)
  {
    this.service = service;
  }
  
  @Override
  public String jobExecutorManager(SKMSData data)
  {
    Log.i("SKMSAgent", "Entering jobExecutorManager");
    return SKMSAgentService.runJob(this.service, new CallRequest(data));
  }
  
  @Override
  public boolean jobExecutorManagerCb(SKMSData data, Callback callback)
  {
    if (callback == null)
    {
      Log.e("SKMSAgent", "invalid param: null");
      return false;
    }
    if (data == null)
    {
      Log.e("SKMSAgent", "invalid param: null2");
      return false;
    }
    // Built here, on the binder thread, so the request records the caller's pid; inside the new
    // thread the calling pid would not be the caller's.
    CallRequest request = new CallRequest(data);
    // Returns true once the thread starts; the result reaches the caller later through the
    // callback.
    new Thread(new SendResultTask(this, request, callback)).start();
    return true;
  }
}
