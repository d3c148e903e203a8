/*
 * Receives an event code with an accompanying data string.
 */
package com.quavotix.android.agent;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface CcmCallback extends IInterface
{
  public abstract void onEvent(int event, String data)
    throws RemoteException;
}
