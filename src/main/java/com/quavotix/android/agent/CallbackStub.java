/*
 * Turns a binder into a Callback: null stays null, and a same-process binder registered under the
 * matching descriptor is returned as is. Any other binder is wrapped in a proxy that marshals the
 * calls.
 */
package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class CallbackStub extends Binder implements Callback
{
  public static Callback asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.quavotix.android.agent.ICallback");
    if ((local != null) && ((local instanceof Callback)))
      return (Callback)local;
    return new CallbackProxy(binder);
  }
}
