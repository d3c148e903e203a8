package com.quavotix.android.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CallbackProxy implements Callback
{
  private IBinder binder;
  
  CallbackProxy(IBinder paramIBinder)
  {
    this.binder = paramIBinder;
  }
  
  @Override
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  @Override
  public void onResult(int paramInt, String paramString1, String paramString2, String paramString3)
    throws RemoteException
  {
    Parcel localParcel = Parcel.obtain();
    try
    {
      // The token must match the descriptor the receiving stub enforces, or the call is rejected.
      localParcel.writeInterfaceToken("com.quavotix.android.agent.ICallback");
      localParcel.writeInt(paramInt);
      localParcel.writeString(paramString1);
      localParcel.writeString(paramString2);
      localParcel.writeString(paramString3);
      // Flag 1 is one-way: the call does not wait for a reply, so no reply parcel is passed.
      this.binder.transact(1, localParcel, null, 1);
      return;
    }
    finally
    {
      localParcel.recycle();
    }
  }
}
