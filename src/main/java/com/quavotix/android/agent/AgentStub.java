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
    // Registering the descriptor lets queryLocalInterface return this object to callers in the
    // same process.
    attachInterface(this, "com.quavotix.android.agent.SKMSAgent");
  }
  
  @Override
  public IBinder asBinder()
 {
    return this;
  }

  @Override
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    switch (paramInt1) 
    {
    default:
      return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
    // Answers the descriptor query clients use to check the interface.
    case IBinder.INTERFACE_TRANSACTION:
      paramParcel2.writeString("com.quavotix.android.agent.SKMSAgent");
      return true;
    case 1:
      paramParcel1.enforceInterface("com.quavotix.android.agent.SKMSAgent");
      SKMSData localSKMSData2;
      // A nonzero int flags that SKMSData follows; zero means null was sent.
      if (paramParcel1.readInt() != 0)
        localSKMSData2 = (SKMSData)SKMSData.CREATOR.createFromParcel(paramParcel1);
      else
        localSKMSData2 = null;
      String str = jobExecutorManager(localSKMSData2);
      paramParcel2.writeNoException();
      paramParcel2.writeString(str);
      return true;
    // Code 2 leaves the switch and is handled below; all other codes return above.
    case 2:
    }
    paramParcel1.enforceInterface("com.quavotix.android.agent.SKMSAgent");
    SKMSData localSKMSData1;
    if (paramParcel1.readInt() != 0)
      localSKMSData1 = (SKMSData)SKMSData.CREATOR.createFromParcel(paramParcel1);
    else
      localSKMSData1 = null;
    // A null binder yields a null callback, which jobExecutorManagerCb rejects with false.
    boolean i = jobExecutorManagerCb(localSKMSData1, CallbackStub.asInterface(paramParcel1.readStrongBinder()));
    paramParcel2.writeNoException();
    // The boolean is sent as int 1 or 0.
    paramParcel2.writeInt(i ? 1 : 0);
    return true;
  }
}
