package com.quavotix.android.agent;

import android.util.Log;

class AgentImpl extends AgentStub
{
  final SKMSAgentService service;
  
  AgentImpl(SKMSAgentService paramSKMSAgentService)
  {
    this.service = paramSKMSAgentService;
  }
  
  @Override
  public String jobExecutorManager(SKMSData paramSKMSData)
  {
    Log.i("SKMSAgent", "Entering jobExecutorManager");
    // Runs on the binder thread and returns the result code directly.
    return SKMSAgentService.runJob(this.service, new CallRequest(paramSKMSData));
  }
  
  @Override
  public boolean jobExecutorManagerCb(SKMSData paramSKMSData, Callback paramCallback)
  {
    // Both checks run before the thread starts, so false reaches the caller synchronously.
    if (paramCallback == null)
    {
      Log.e("SKMSAgent", "invalid param: null");
      return false;
    }
    if (paramSKMSData == null)
    {
      Log.e("SKMSAgent", "invalid param: null2");
      return false;
    }
    // Built on the binder thread so it records the caller's pid; inside the new thread the calling
    // pid would be this process's own.
    CallRequest localCallRequest = new CallRequest(paramSKMSData);
    new Thread(new SendResultTask(this, localCallRequest, paramCallback)).start();
    return true;
  }
}
