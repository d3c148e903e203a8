/*
 * Turns a binder into a CcmCallback: null stays null, and a same-process binder with the matching
 * descriptor is returned directly. Any other binder is wrapped in a marshalling proxy.
 */
package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class CcmCallbackStub extends Binder
  implements CcmCallback
{
  public static CcmCallback asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface local = binder.queryLocalInterface("com.quavotix.android.agent.ICcmCallback");
    if ((local != null) && ((local instanceof CcmCallback)))
      return (CcmCallback)local;
    return new CcmCallbackProxy(binder);
  }
}
