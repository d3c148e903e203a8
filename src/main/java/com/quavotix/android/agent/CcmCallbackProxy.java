package com.quavotix.android.agent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CcmCallbackProxy implements CcmCallback
{
  private IBinder binder;
  
  CcmCallbackProxy(IBinder paramIBinder)
  {
    this.binder = paramIBinder;
  }
  
  @Override
  public IBinder asBinder()
  {
    return this.binder;
  }
  
  @Override
  public void onEvent(int paramInt, String paramString)
    throws RemoteException
  {
    Parcel localParcel = Parcel.obtain();
    try
    {
      // Must match the descriptor the remote stub expects.
      localParcel.writeInterfaceToken("com.quavotix.android.agent.ICcmCallback");
      localParcel.writeInt(paramInt);
      localParcel.writeString(paramString);
      // Code 1, sent one-way, so no reply is read.
      this.binder.transact(1, localParcel, null, 1);
      return;
    }
    finally
    {
      localParcel.recycle();
    }
  }
}
