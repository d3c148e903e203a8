/*
 * Pairs a request's data with the pid of the binder caller, captured in the constructor, so it
 * must be built on the thread handling the binder call.
 */
package com.quavotix.android.agent;

import android.os.Binder;

public class CallRequest
{
  private SKMSData data;
  private int callingPid;
  
  public CallRequest(SKMSData data)
  {
    this.data = data;
    this.callingPid = Binder.getCallingPid();
  }
  
  public int getCallingPid()
  {
    return this.callingPid;
  }
  
  public SKMSData getData()
  {
    return this.data;
  }
}
