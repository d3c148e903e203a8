/*
 * Parcelable request payload for agent jobs, holding a command number, identifier strings and four
 * fixed-size scratch arrays. readFromParcel reads fields in the same order writeToParcel writes
 * them. It also rejects payloads whose required strings are missing for certain commands, so a
 * malformed request fails during unparcelling instead of later in the service.
 */
package com.quavotix.android.agent;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public final class SKMSData implements Parcelable {
    /**
     * Parcel uses this public static field, which must be named CREATOR, to rebuild instances.
     */
    public static final Parcelable.Creator CREATOR =  new SKMSDataCreator();
    
    public int mCmd;
    private String mSeId;
    private String mCplc;
    public String mServiceId;
    public String mFCId;
    /**
     * Each scratch array is created with length 5, and readFromParcel fills these arrays in place
     * rather than replacing them.
     */
    public String[] mTempString = new String[5];
    public int[] mTempInt = new int[5];
    public double[] mTempDouble = new double[5];
    public boolean[] mTempBoolean = new boolean[5];

    
    public int describeContents() {
        return 0;
    }
    
    SKMSData(Parcel source) {
        readFromParcel(source);
    }
    
    public SKMSData() {
        
    }
    
    public void readFromParcel(Parcel source) {
        if (source == null) {
            Log.e("SKMSAgent", "invalid parameter");
            throw new IllegalArgumentException("invalid parameter");
        }
        
        // The read order must stay identical to writeToParcel: one int, four strings, then the
        // four arrays.
        this.mCmd = source.readInt();
        this.mSeId = source.readString();
        this.mCplc = source.readString();
        this.mServiceId = source.readString();
        this.mFCId = source.readString();
         
        // Per-command checks run before the arrays are read. 101 needs mFCId and mServiceId, 108
        // and 112 need mServiceId, and 110 and 111 need an mFCId of 10 to 32 characters: 9
        // characters is rejected, 32 is accepted.
        if( this.mCmd == 101 ) {
            if( this.mFCId == null  || this.mServiceId == null) {
                Log.e("SKMSAgent", "invalid parameter (fid,sid)");
                throw new IllegalArgumentException("invalid parameter (fid, sid)");
            }
        } else if ( this.mCmd == 501 ) {
            // This tests the array already held by the object, before the parcel's strings are
            // copied into it.
            if ( this.mTempString == null || this.mTempString.length < 1  ) {
                throw new IllegalArgumentException("invalid parameter (STR)");
            }
        } else if ( this.mCmd == 108) {
            if ( this.mServiceId == null ) {
                throw new IllegalArgumentException("invalid parameter (sid)");
            }
        } else if ( this.mCmd == 110 ) {
              if ( this.mFCId == null ) {
                  throw new IllegalArgumentException("invalid parameter (fid)");
              }
        
              if ( this.mFCId.length() < 10 ||  this.mFCId.length() > 32) {
                  throw new IllegalArgumentException("invalid parameter (aid)");
              }
        } else if ( this.mCmd == 111 ) {
              if ( this.mFCId == null ) {
                  throw new IllegalArgumentException("invalid parameter (fid)");
              }
        
              if ( this.mFCId.length() < 10 ||  this.mFCId.length() > 32) {
                  throw new IllegalArgumentException("invalid parameter (aid)");
              }
        } else if ( this.mCmd == 112 ) {
              if ( this.mServiceId == null ) {
                  throw new IllegalArgumentException("invalid parameter (sid)");
              }
        }
        
        try {
            // A length mismatch throws RuntimeException, which is logged and aborts unparceling
            // with IllegalArgumentException.
            source.readStringArray(this.mTempString);
            source.readIntArray(this.mTempInt);
            source.readDoubleArray(this.mTempDouble);
            source.readBooleanArray(this.mTempBoolean);
        } catch (RuntimeException e) {
            Log.e("SKMSAgent", e.getMessage());
            throw new IllegalArgumentException("invalid parameter (array)");
        }
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            Log.e("SKMSAgent", "invalid parameter");
            throw new IllegalArgumentException("invalid parameter");
        }
        
        dest.writeInt(this.mCmd);
        dest.writeString(this.mSeId);
        dest.writeString(this.mCplc);
        dest.writeString(this.mServiceId);
        dest.writeString(this.mFCId);
        dest.writeStringArray(this.mTempString);
        dest.writeIntArray(this.mTempInt);
        dest.writeDoubleArray(this.mTempDouble);
        dest.writeBooleanArray(this.mTempBoolean);
    }
}
