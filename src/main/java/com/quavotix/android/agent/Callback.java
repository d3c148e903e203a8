/*
 * Receives a job's outcome: the command, the service id, the result code string and an optional
 * extra value.
 */
package com.quavotix.android.agent;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface Callback extends IInterface
{
  public abstract void onResult(int cmd, String serviceId, String result, String extra)
    throws RemoteException;
}
