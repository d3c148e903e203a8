/*
 * Binder interface that takes an SKMSData job and either returns a result string or reports
 * through a callback.
 */
package com.quavotix.android.agent;

import android.os.IInterface;

public abstract interface SKMSAgent
  extends IInterface
{
  public abstract String jobExecutorManager(SKMSData data);
  
  public abstract boolean jobExecutorManagerCb(SKMSData data, Callback callback);
}
