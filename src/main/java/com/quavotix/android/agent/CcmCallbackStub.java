package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class CcmCallbackStub extends Binder
  implements CcmCallback
{
  /**
   * Returns the local object for a same-process binder and a proxy otherwise; null stays null.
   */
  public static CcmCallback asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null)
      return null;
    IInterface localIInterface = paramIBinder.queryLocalInterface("com.quavotix.android.agent.ICcmCallback");
    if ((localIInterface != null) && ((localIInterface instanceof CcmCallback)))
      return (CcmCallback)localIInterface;
    return new CcmCallbackProxy(paramIBinder);
  }
}
