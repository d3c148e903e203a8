/*
 * Helpers for formatted time, request checks by command, and a container flag; the formatting
 * helpers log failures and return an empty string instead of throwing.
 */
package com.quavotix.android.agent;

import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AgentUtils
{
  public static String formatNow(String pattern)
  {
    try
    {
      Calendar now = Calendar.getInstance();
      // An invalid pattern throws here and ends in the empty-string fallback.
      SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
      return sdf.format(now.getTime());
    }
    catch (Exception e)
    {
      Log.e("SKMSAgent", e.getMessage());
    }
    return "";
  }
  
  public static String formatTime(String pattern, long duration)
  {
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
      // The duration is taken as milliseconds since the epoch and formatted as a date in the
      // default time zone.
      return sdf.format(Long.valueOf(duration));
    }
    catch (Exception e)
    {
      Log.e("SKMSAgent", e.getMessage());
    }
    return "";
  }
  
  /**
   * Returns an error code string for the first failed check, or null when the request passes;
   * commands without a case pass after the zero check.
   */
  public static final String validate(SKMSData aSKMSData)
  {
    Log.i("SKMSAgent", "***** Entering validate");
    if (aSKMSData == null) { return "10300000";
    }
    DebugLog.log("aSKMSData.mCmd : " + aSKMSData.mCmd);
    if (aSKMSData.mCmd == 0) return "10300005";
    switch (aSKMSData.mCmd)
    {
    case 108:
    case 112:
      if ((aSKMSData.mServiceId == null) || (aSKMSData.mServiceId.isEmpty())) {
        return "10300008";
      }
      break;
    case 110:
    case 111:
      if (aSKMSData.mFCId == null) return "10300013";
      // Lengths from 10 to 32 pass; a 9-character id returns "10000017".
      if ((aSKMSData.mFCId.length() < 10) || (aSKMSData.mFCId.length() > 32)) return "10000017";
      break;
    case 101:
      if ((aSKMSData.mFCId == null) || (aSKMSData.mFCId.isEmpty())) {
        return "10300013";
      }
      if ((aSKMSData.mServiceId == null) || (aSKMSData.mServiceId.isEmpty())) {
        return "10300008";
      }
      break;
    case 501:
      // Needs an array with at least one element; the contents of its elements are not checked.
      if ((aSKMSData.mTempString == null) || (aSKMSData.mTempString.length < 1)) return "10300004";
      break;
    }
    return null;
  }

    public static boolean isContainerId()
    {
        DebugLog.log("isContainerId false");
        return false;
    }
}
