/*
 * Binder stub that unpacks incoming transactions for the agent interface and hands them to the
 * abstract methods: code 1 returns a result string, code 2 returns whether a callback job was
 * accepted, and the interface query answers with the descriptor.
 */
package com.quavotix.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AgentStub extends Binder
  implements SKMSAgent
{
  public AgentStub()
  {
    // Registers this object under the descriptor, so an in-process caller's queryLocalInterface
    // gets it back directly.
    attachInterface(this, "com.quavotix.android.agent.SKMSAgent");
  }
  
  @Override
  public IBinder asBinder()
 {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code) 
    {
    default:
      return super.onTransact(code, data, reply, flags);
    case IBinder.INTERFACE_TRANSACTION:
      reply.writeString("com.quavotix.android.agent.SKMSAgent");
      return true;
    case 1:
      data.enforceInterface("com.quavotix.android.agent.SKMSAgent");
      SKMSData request;
      // A leading 0 int marks a null request; any other value means the parcelable follows.
      if (data.readInt() != 0)
        request = (SKMSData)SKMSData.CREATOR.createFromParcel(data);
      else
        request = null;
      String result = jobExecutorManager(request);
      reply.writeNoException();
      reply.writeString(result);
      return true;
    // Code 2 leaves the switch and is handled below, where a callback binder follows the request.
    case 2:
    }
    data.enforceInterface("com.quavotix.android.agent.SKMSAgent");
    SKMSData request;
    if (data.readInt() != 0)
      request = (SKMSData)SKMSData.CREATOR.createFromParcel(data);
    else
      request = null;
    boolean accepted = jobExecutorManagerCb(request, CallbackStub.asInterface(data.readStrongBinder()));
    reply.writeNoException();
    // The boolean travels as an int: 1 for accepted, 0 otherwise.
    reply.writeInt(accepted ? 1 : 0);
    return true;
  }
}
