/*
 * Client-side Callback that marshals onResult into a one-way transaction on the remote binder.
 */
package com.quavotix.android.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CallbackProxy implements Callback
{
  private IBinder binder;
  
  CallbackProxy(IBinder binder)
  {
    this.binder = binder;
  }
  
  @Override
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  @Override
  public void onResult(int cmd, String serviceId, String result, String extra)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      // The token must match the descriptor the receiving stub enforces, or the call is rejected
      // there.
      data.writeInterfaceToken("com.quavotix.android.agent.ICallback");
      data.writeInt(cmd);
      data.writeString(serviceId);
      data.writeString(result);
      data.writeString(extra);
      // One-way: the call does not wait for a reply, so no reply parcel is passed.
      this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
      return;
    }
    finally
    {
      // Recycling in finally returns the parcel to the pool even when transact throws.
      data.recycle();
    }
  }
}
