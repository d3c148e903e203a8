/*
 * Parcelable creator that rebuilds an SKMSData from a parcel and allocates SKMSData arrays.
 */
package com.quavotix.android.agent;

import android.os.Parcel;
import android.os.Parcelable;

class SKMSDataCreator
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return new SKMSData(parcel);
  }
  
  @Override
  public Object[] newArray(int i)
  {
    return new SKMSData[i];
  }
}
