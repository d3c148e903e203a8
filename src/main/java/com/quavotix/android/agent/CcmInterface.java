/*
 * Binder interface for submitting CCM data with an APDU status code, either synchronously or with
 * a callback.
 */
package com.quavotix.android.agent;

import android.os.IInterface;

public abstract interface CcmInterface
  extends IInterface
{
  public abstract int handleCcm(byte[] sdu, int apduStatusCode);
  
  public abstract int handleCcmCb(byte[] sdu, int apduStatusCode, CcmCallback callback);
}
