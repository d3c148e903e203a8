package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class CallbackStub extends Binder implements Callback
{
  /**
   * Returns the local object for a same-process binder and a proxy otherwise; null stays null.
   */
  public static Callback asInterface(IBinder paramIBinder)
  {
    if (paramIBinder == null)
      return null;
    IInterface localIInterface = paramIBinder.queryLocalInterface("com.quavotix.android.agent.ICallback");
    if ((localIInterface != null) && ((localIInterface instanceof Callback)))
      return (Callback)localIInterface;
    return new CallbackProxy(paramIBinder);
  }
}
