/*
 * Server side of the CcmInterface binder. onTransact checks the interface descriptor, reads each
 * call's arguments in a fixed order and passes them to the abstract handleCcm or handleCcmCb, then
 * writes a no-exception marker followed by the int result.
 */
package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CcmInterfaceStub extends Binder implements CcmInterface
{
  public CcmInterfaceStub()
  {
    attachInterface(this, "com.quavotix.android.agent.CcmInterface");
  }
  
  public IBinder asBinder()
  {
    return this;
  }
  
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
  throws RemoteException
  {
    switch (code)
    {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Replies with the descriptor.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("com.quavotix.android.agent.CcmInterface");
        return true;
      // Transaction 1 reads the byte array before the int, so the client must write them in that
      // order.
      case 1: 
        data.enforceInterface("com.quavotix.android.agent.CcmInterface");
        int result = handleCcm(data.createByteArray(), data.readInt());
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      // Transaction 2 leaves the switch and runs the block below it, which also reads a binder and
      // wraps it as a CcmCallback.
      case 2: 
      }
      data.enforceInterface("com.quavotix.android.agent.CcmInterface");
      int result = handleCcmCb(data.createByteArray(), data.readInt(), CcmCallbackStub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      reply.writeInt(result);
      return true;
  }
}
