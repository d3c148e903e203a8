/*
 * Client-side CcmCallback that writes the event code and data into a parcel and sends them as a
 * one-way transaction.
 */
package com.quavotix.android.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CcmCallbackProxy implements CcmCallback
{
  private IBinder binder;
  
  CcmCallbackProxy(IBinder binder)
  {
    this.binder = binder;
  }
  
  @Override
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  @Override
  public void onEvent(int event, String data)
    throws RemoteException
  {
    Parcel parcel = Parcel.obtain();
    try
    {
      parcel.writeInterfaceToken("com.quavotix.android.agent.ICcmCallback");
      parcel.writeInt(event);
      parcel.writeString(data);
      // One-way: the call does not wait, so no reply parcel is passed.
      this.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
      return;
    }
    finally
    {
      // Runs whether or not transact throws, so the parcel is always returned to the pool.
      parcel.recycle();
    }
  }
}
