/*
 * Runs an embedded secure element check chosen by semFunc and reports it by broadcast. A value of
 * 0 forwards a patch result, 1 reads the access condition and sets acResult, and 2 reads memory
 * data, parses its tagged records into the static FNVM and FRAM strings, and sets memoryResult.
 * The method is synchronized on the class, so checks do not interleave while parseTlv writes the
 * shared strings. Other values of semFunc do nothing.
 */
package com.quavotix.android.agent.ese;

import android.content.Context;
import android.util.Log;

import com.quavotix.android.agent.SKMSAgentService;
import com.quavotix.android.agent.eSEStateCheckReceiver;
import com.quavotix.android.agent.eSEStateService;
import com.quavotix.android.agent.ese2.SemCardManager;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;

public class EseStateHandler
{
  /**
   * Stays -1 until an access condition is read without "NG"; it is then 1, or 2 when the data also
   * holds "99_".
   */
  public static int acResult = -1;
  /**
   * Stays -1 until a memory check parses and broadcasts; it is then 1.
   */
  public static int memoryResult = -1;
  /**
   * Hex text built by parseTlv from tag 82 values and sent as the FNVM field.
   */
  private static String fnvmData = "";
  /**
   * Hex text built by parseTlv from tag 83 values and sent as the FRAM field.
   */
  private static String framData = "";

  // Walks the tagged records after the two-byte header: tag 81 is skipped, tags 82 and 83 are collected as FNVM and FRAM hex data.
  private static void parseTlv(byte[] eseData)
  {
    // Records start at index 2. For the 12 bytes h h 81 01 x 82 02 AA BB 83 01 CC, the 81 record
    // moves i to 5. Tag 82 then appends the hex of AA BB and leaves i at 9, and tag 83 appends
    // that of CC and leaves i at 12, which ends the loop.
    int readLength = 2;
    String tag81 = "81";
    String tag82 = "82";
    String tag83 = "83";
    for (int i = readLength; i < eseData.length; i++) 
    {
      int tagLeng;
      int fnvmLen;
      int frameLen;
      if (eseData.length <= i) 
      {
        Log.e("SKMSAgent", "81 Length error");
        return;
      }
      if (FileUtils.byteToHex(eseData[i]).equalsIgnoreCase(tag81))
      {
        i++;
        // The length byte is read as an unsigned number, e.g. 0x1A gives 26.
        tagLeng = eseData[i] & 0xff;
        i += tagLeng + 1;
      }
      // Skipping a tag 81 value can reach the end of the data, so the next tag read is guarded.
      if (eseData.length <= i) 
      {
        Log.e("SKMSAgent", "82 Length error");
        return;
      }
      if (FileUtils.byteToHex(eseData[i]).equalsIgnoreCase(tag82)) 
      {
        i++;
        fnvmLen = eseData[i] & 0xff;
        DebugLog.log("82Len : " + fnvmLen);
        i++;
        int fnvmEnd = fnvmLen + i;
        // A declared length past the end of the data stops parsing, and hex already appended
        // stays.
        if (eseData.length < fnvmEnd) 
        {
          Log.e("SKMSAgent", "FNVM Len error");
          return;
        }
        for (; i < fnvmEnd; i++) 
        {
          fnvmData += FileUtils.byteToHex(eseData[i]);
        }
      }
      if (eseData.length <= i) 
      {
        Log.e("SKMSAgent", "83 Length error");
        return;
      }
      if (FileUtils.byteToHex(eseData[i]).equalsIgnoreCase(tag83)) 
      {
        i++;
        frameLen = eseData[i] & 0xff;
        DebugLog.log("83Len : " + frameLen);
        i++;
        int frameEnd = frameLen + i;
        if (eseData.length < frameEnd) {
          Log.e("SKMSAgent", "FRAM Len error");
          return;
        }
        for (; i < frameEnd; i++) 
        {
          framData += FileUtils.byteToHex(eseData[i]);
        }
      }
    }
    DebugLog.log("FNVMData : " + fnvmData);
    DebugLog.log("FRAMData : " + framData);
    DebugLog.logDetail("FNVMData : " + fnvmData);
    DebugLog.logDetail("FRAMData : " + framData);
  }

  public synchronized static void runEseCheck(Context ctx, SemCardManager cardManager, int semVersion, int semFunc, String cosPatch)
  {
    String msg;
    Log.i("SKMSAgent", "START--");
    int serviceFlag = eSEStateService.stateCode;

    if (semFunc == 0) 
    {
      Log.i("SKMSAgent", "eSE CosPatch Result");
      // A null patch value becomes "0" before it is passed on as the broadcast data.
      if (cosPatch == null)
        cosPatch = "0";
      try 
      {
        HqmBroadcaster.sendHqmBroadcast(ctx, semVersion, "", cosPatch, 1);
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
        msg = "CosPatch Result exception" + e.getMessage();
        Log.e("SKMSAgent", msg);
      }
    } 
    else 
    {
      int enabledFlag = eSEStateCheckReceiver.enabledFlag;
      if (semFunc == 1) 
      {
        Log.i("SKMSAgent", "eSE AC Check");
        try 
        {
          SemCardManager skmsCardManager = cardManager;
          // A manager is created only when the caller passed none.
          if (cardManager == null) 
            skmsCardManager = new SemCardManager(ctx);
          String each_data = skmsCardManager.getAccessCondition();
          // Data shorter than two characters is logged; it neither changes acResult nor is
          // broadcast.
          if ((each_data == null) || (each_data.length() < 2)) 
          {
            Log.i("SKMSAgent", "AC Data NULL : " + each_data);
          }
          else
          {
            DebugLog.log(each_data);
            if ((!each_data.contains("NG")) && (each_data.length() >= 2)) 
            {
               acResult = 1;
               // Data marked "99_" is stored as "99" under the skms_hqm preference and raises
               // acResult to 2.
               if (each_data.contains("99_")) 
               {
                 DebugLog.log("Expire Data Save");
                 SKMSAgentService.writePreference(ctx, "skms_hqm", "99");
                 acResult = 2;
               }
             }
             // Sent even when the data contains "NG". A cosPatch of "3" with data "99_A" gives
             // "3_99_A", and a null cosPatch shows as "null".
             HqmBroadcaster.sendHqmBroadcast(ctx, semVersion, "", cosPatch + "_" + each_data, 2);
          }
        } 
        catch (Exception e) 
        {
          msg = "ESEA Check Exception " + e.getMessage();
          Log.e("SKMSAgent", msg);
        }
      } 
      else 
      {
        int disabledFlag = eSEStateCheckReceiver.disabledFlag;
        if (semFunc == 2) 
        {
          Log.i("SKMSAgent", "eSE Memory Check");
          byte[] memoryData = null;
          SemCardManager skmsCardManager = cardManager;
          if (cardManager == null) 
            skmsCardManager = new SemCardManager(ctx);
          // Called outside the try, so an exception from it leaves this method before the closing
          // log line.
          memoryData = skmsCardManager.getHqmMemory();
          try 
          {
            // Fewer than five bytes are logged and skipped, leaving memoryResult unchanged.
            if ((memoryData == null) || (memoryData.length < 5)) 
            {
              Log.i("SKMSAgent", "Memory Data NULL or invalid length");
            }
            else
            {
              Log.i("SKMSAgent", FileUtils.bytesToHex(memoryData));
              parseTlv(memoryData);
              // Sends the strings that parseTlv has just built from this data.
              HqmBroadcaster.sendHqmBroadcast(ctx, semVersion, fnvmData, framData, 3);
              memoryResult = 1;
            }
          } 
          catch (Exception e) 
          {
            msg = "ESEM Check Exception " + e.getMessage();
            Log.e("SKMSAgent", msg);
          }
        }
      }
    }

    Log.i("SKMSAgent", "--END");
  }
}
