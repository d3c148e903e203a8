package com.quavotix.android.agent;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface Callback extends IInterface
{
  /**
   * Receives command, service id, result code and an optional extra string.
   */
  public abstract void onResult(int paramInt, String paramString1, String paramString2, String paramString3)
    throws RemoteException;
}
