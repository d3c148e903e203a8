/*
 * Drives the secure element with hex strings: each command becomes bytes, passes through SeControl
 * to EseInterface, and the reply comes back as hex whose last four characters are the status word.
 * fetchCplc and getDataField both send the same select command and then one data request;
 * fetchCplc keeps the payload as a CplcData, while getDataField parses three TLVs from the payload
 * and returns one. open, close, switchOn, switchOff, getStatus and getChannelNumber pass through
 * to SeControl, and open is what sets the channel transmit uses.
 */
package com.quavotix.android.agent.ese2;

import android.content.Context;
import android.util.Log;

import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;

import java.util.Arrays;

public class EseManager {

	private final Context context;
	private final SeControl seControl;
	private CplcData cplcData = null;

	public EseManager(final Context context) {
		this.context = context;
		seControl = new SeControl(new EseInterface(context));
	}

    /**
     * Judges a hex reply by its last four characters, with callers checking for null first.
     * Examples: ABCD9000 passes; 6285 passes because its first status byte is 62; 6283 fails
     * because it is checked before the 62 rule; 6A82 fails.
     */
    private boolean isValidResponse(final String apdu) {
        if (apdu.isEmpty())
        {
            Log.e("SKMSAgent", "invalid parameter");
			return false;
		}

        if (apdu.length() < 4)
        {
			// minimum requirement length of APDU for response
			return false;
		}

		// response APDU
		String stat = getStatusWord(apdu);
		String moreData = apdu.substring(apdu.length() - 4, apdu.length()-2);

		if ("6283".equals(stat)) 		// card lock
			return false;
		else if ("62".equals(moreData))
            return true;
        else if ("9000".equals(stat))
        {
			return true;
		}
        else
        {
			return false;
		}
	}

	/**
	 * A null status or vendor gives false; otherwise JCOP anywhere in the vendor string counts.
	 */
	private boolean isJcop(final AgentStatus status) {
        if (status == null)
        {
			return false;
		}
		
		String vendor = status.getVendor();
		DebugLog.log("vendor: " + vendor);

        if (vendor == null || vendor.isEmpty() || !vendor.contains("JCOP"))
        {
			return false;
        }

		return true;
	}

    /**
     * Null for replies under four hex characters, the size of one status word.
     */
    private String getStatusWord(final String apdu) {
        if (apdu.length() < 4)
        {
			return null;
		}
		
		return apdu.substring(apdu.length() - 4);
	}

    /**
     * Expects the payload to start with three TLVs tagged 0x81, 0x82 and 0x83 in that order, each
     * with a one-byte length, and returns the hex of the requested tag's value. Example: 81 01 AA
     * 82 02 BB CC 83 01 DD gives BB CC for tag 0x82. A wrong order, a value running past the end
     * or a tag outside 0x81..0x83 gives null; bytes after the third TLV are ignored.
     */
    private String extractTlvValue(final String apdu, final int tag) {
		String retVal = null;
		int seq = 0;
		int idx = 0;
        int i = 0;
        int s = 0;
		byte[][] ret = new byte[3][];

        if (apdu == null || apdu.isEmpty())
        {
			return null;
		}

		try
		{
			byte[] aRet = FileUtils.hexToBytes(apdu); 
			
            // Nine bytes is three TLVs with one value byte each; zero-length values are still
            // possible, so the loop checks bounds itself.
            if (aRet == null || aRet.length < 3 + 3 + 3)
            {
                Log.e("SKMSAgent", "invalid param, check response");
				return null;
			}
			
			int length=aRet.length;
			
            if (tag < 0x81 || tag > 0x83)
            {
                Log.e("SKMSAgent", "Wrong tag");
				return null;
			}

            // three consecutive TLVs with tags 0x81, 0x82 and 0x83
            for (i = 0, s = 0x81; s <= 0x83; s++, seq++)
            {
                if ((aRet[i++] & 0xff) != s)
                {
                    Log.e("SKMSAgent", "invalid param, check response1:" + s + ","
							+ apdu);
					return null;
				}
	        	idx = aRet[i] & 0xff;
	        	// i points at the length byte, so the value spans i+1 to i+idx and must end at or
	        	// before the last index; reading a tag past the end throws, is caught below and
	        	// leaves null.
	        	if(idx+i > length-1){
                    Log.e("SKMSAgent", "invalid param, check response2:" + s + ","
							+ apdu);
					return null;	        		
	        	}
	        	i++;
				ret[seq] = Arrays.copyOfRange(aRet, i, i+idx);
				i += idx;
			}
			
            if (tag == 0x81)
            {
				retVal = FileUtils.bytesToHex(ret[0]);
			}
			else if (tag == 0x82)
            {
				retVal = FileUtils.bytesToHex(ret[1]);
			}
			else if (tag == 0x83)
            {
				retVal = FileUtils.bytesToHex(ret[2]);
			}
		}
		catch(Exception e)
		{
            Log.e("SKMSAgent", e.getMessage());
		}
		
		return retVal;
	}

    public CplcData getCplc() { return cplcData; }

    /**
     * Returns one TLV value from the reply to 80CAFF2100 as hex, or null for a field outside
     * 0x81..0x83, any failed step or an exception; the specific status words checked below change
     * only the log output.
     */
    public String getDataField(final int field ) {
		try
		{
			if (field < 0x81 || field > 0x83) {
				return null;
			}
			
			final AgentStatus agentStatus = AgentStatus.getInstance(context);
			
			// The data request follows only if isValidResponse accepts the reply to this select.
			String ret = transmit("00A4040008A00000015100000000");
			DebugLog.log("cmd1 transmit");
			
            if (ret == null)
            {
                Log.e("SKMSAgent", "null response for select");
				return null;
            }

            if (!isValidResponse(ret))
            {
                if (ret.length() >= 4)
                {
                    String sw = ret.substring(ret.length() - 4);
                    Log.e("SKMSAgent", "cmd1 sw = " + sw);
                    if ("6283".equals(sw)) // card lock
                        return null;
                    else if ("6D00".equals(sw))
                        return null;
				}

                Log.e("SKMSAgent", "invalid response1: " + ret);
				return null;
			}
			
			ret = transmit("80CAFF2100");
			
            if (ret == null)
            {
                Log.e("SKMSAgent", "null response");
				return null;
            }

            if (!isValidResponse(ret))
            {
                if (ret.length() >= 4)
                {
                    String sw = ret.substring(ret.length() - 4);
                    Log.e("SKMSAgent", "cmd2 sw = " + sw);
                    if (isJcop(agentStatus) && "66A5".equals(sw))
                    {
                        return null;
					}
				}

                Log.e("SKMSAgent", "invalid response2: " + ret);
				return null;
			}

            // 28 hex characters is 3 leading bytes, 9 TLV bytes and a 2-byte status word, so the
            // 18 characters left after the cut below are the nine bytes extractTlvValue needs at
            // minimum.
            if (ret.length() < 28)
            {
                Log.e("SKMSAgent", "Wrong response: too short" + ret.length());
				return null;
			}

			String data = ret.substring(6, ret.length() - 4);
			ret	=	extractTlvValue(data, field);

            if (ret == null)
            {
                Log.e("SKMSAgent", "Wrong response: parse error" );
				return	null;
			}

			return ret;
		}
		catch(Exception e)
		{
            Log.e("SKMSAgent", e.getMessage());
			return	null;
		}
    }

    /**
     * Returns the CPLC payload as hex on success and a numeric code string otherwise, both as
     * String; any exception becomes 10400004.
     */
    public String fetchCplc() {
		try
		{
			final AgentStatus agentStatus = AgentStatus.getInstance(context);
			String ret = transmit("00A4040008A00000015100000000");
			
			DebugLog.log("cmd1 transmit");
			
            if (ret == null)
            {
				return	"10400004";
            }

            if (!isValidResponse(ret))
            {
                if (ret.length() >= 4)
                {
                    String sw = ret.substring(ret.length() - 4);
                    Log.e("SKMSAgent", "cmd1 sw = " + sw);
                    if ("6283".equals(sw)) // card lock
						return	"10000007";
                    else if ("6D00".equals(sw)) // INS not supported
						return	"10000008";
				}
				return	"10000002";
			}
			
			ret = transmit("80CA9F7F00");
			
			String retCplc	=	null;

            if (ret == null)
            {
				return	"10400004";
            }

            if (!isValidResponse(ret))
            {
                if (ret.length() >= 4)
                {
                    String sw = ret.substring(ret.length() - 4);
                    Log.e("SKMSAgent", "cmd2 sw = " + sw);
                    if (isJcop(agentStatus) && "66A5".equals(sw)) {
						return	"10000006";
					}
				}
				return	"10000002";
			}
			
			// Cuts the first three bytes and the status word; a reply shorter than 10 hex
			// characters throws here and reaches the catch.
			retCplc = ret.substring(6, ret.length() - 4);
			// Stored even when rejected: the CplcData constructor keeps the string only at exactly
			// 84 characters, and its apply throws otherwise.
			this.cplcData	= 	new CplcData(this, retCplc);
			
			return retCplc;
		}
		catch(Exception e) {
			e.printStackTrace();
			return	"10400004";
		}
    }

    /**
     * Null comes back for unconvertible input, no reply, an empty conversion, or a reply whose
     * status is 0000.
     */
    public String transmit(final String cmd) {
        Log.i("SKMSAgent", "***** Entering transmit");
		byte[] aCmd = FileUtils.hexToBytes(cmd);

        if (aCmd == null)
        {
			return null;
		}

		byte[] aRet = seControl.transmitApdu(aCmd);

		String retVal = null;

        if (aRet != null)
        {
			retVal = FileUtils.bytesToHex(aRet);

            if ((retVal == null) || (retVal.isEmpty()))
            {

				return null;
            }

			String stat	= getStatusWord(retVal);

            if (stat != null &&
                    stat.equals("0000"))
            {
				return	null;
			}
		}

		return retVal;
	}
	
    public boolean close() {
        if (seControl == null)
        {
			return	false;
		}
		else
        {
            if (!seControl.close())
            {
				return	false;
			}
        }
        return true;
	}

    /**
     * Throws through EseInterface.getChannelNumber while the element is closed.
     */
    public byte getChannelNumber() throws Exception {
        if (seControl != null)
        {
			return seControl.getChannelNumber();
		}

		throw new Exception("seControl is null");
	}

    /**
     * -1 means no control object, no interface or closed, -2 open on a restricted basic channel, 0
     * open.
     */
    public int getStatus() {

        if (seControl == null)
        {
			return -1;
        }

		return seControl.getStatus();
    }

    public boolean switchOff() {
		return	seControl.switchOff();
	}

    public boolean switchOn() { return seControl.switchOn(); }

    public boolean open() {
        if (!seControl.open())
        {
			return	false;
		}
		
		return	true;
	}

}
