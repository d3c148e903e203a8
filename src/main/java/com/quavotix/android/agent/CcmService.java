/*
 * Runs signed secure-element scripts in an Android bound service. Each script is either turned
 * into hex command APDUs and sent one by one, or a selected sub-script's text is handed to the
 * sems object. handleCcm2 (integer codes) and processScript (text results plus
 * ServiceResult.resultCode) follow the same path: a JniUtils check, dispatch on the script's first
 * byte, verifyScript for scripts starting 0xE0 or 0xE1, choice of a sub-script by LCCM version,
 * then transmitApdu for each APDU between openSecureElement and closeSecureElement. Both hold the
 * static lock for the whole call, so the instance fields they fill and the static ea_* state are
 * used by one call at a time. onCreate creates the card manager, and onBind and onUnbind count
 * bindings around ServiceSession.
 */
package com.quavotix.android.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.device.ServiceResult;
import com.quavotix.android.agent.device.ServiceSession;
import com.quavotix.android.agent.device.SignatureVerifier;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The non-final instance fields hold working state of the latest script call; nothing clears them
 * between calls, so each path sets what it later reads.
 */
public class CcmService extends Service
{

    /**
     * Set and read only through the static setCcmData and getCcmData accessors below.
     */
    String ccmData;
    CcmCallback ccmCallback;
	/**
	 * Created lazily by initSecureElement and set to null in onDestroy; every method here that
	 * talks to the element throws IllegalStateException or returns an error code when it is null.
	 */
	private com.quavotix.android.agent.ese2.SemCardManager secureElement;
    /**
     * Hex APDU strings produced by the card manager's handleCcm or handleCcmCallback for the
     * current script; they are sent in order only when isLccmSwp is true.
     */
    private String[] commandApdus;
	/**
	 * Starts true and is set false when initSecureElement fails or the JniUtils check in
	 * handleCcm2 does not return 1; no code here sets it back, so afterwards handleCcm2 returns -2
	 * and processScript NOT_AVAILABLE for the rest of this instance's life.
	 */
	private boolean semAvailable;
    /**
     * Filled by verifyScript with one ScriptRequest per E2 entry; only the first scriptCount slots
     * are valid for the current script.
     */
    private ScriptRequest[] scripts;
    private int scriptCount;

    /**
     * Value bytes of the 3F36 element and its declared length, both set by parseSemsScript.
     */
    private byte[] semsData;
    private int semsLen;
    /**
     * Suffix that processScript appends to the app data directory to build the path of the file it
     * reads after a successful synchronous run.
     */
    private String sems_out_log;
	private com.quavotix.android.agent.device.AgentStatus ccmInfo;
	/**
	 * Cleared at the start of handleCcm2 and set whenever an entry with first byte 0x1E is met
	 * during sub-script selection.
	 */
	boolean semsUse;
	/**
	 * Incremented by every onBind call and decremented by onUnbind; ServiceSession is released
	 * when it reaches zero.
	 */
	private int bindCount;
	/**
	 * Returned from onBind for the matching action; built once in the constructor around this
	 * service.
	 */
	private final CcmInterfaceStub mBinder;
	/**
	 * Static, so handleCcm2 and processScript calls are serialised across all instances; this also
	 * guards the static ea_* fields, since transmitApdu is only reached from inside those two
	 * locked methods.
	 */
	private static final Object lock;
	/**
	 * Passed along with the script text in callback mode; the constructor sets it to a
	 * SemsOutputListener built around this service.
	 */
	private com.nxp.sems.a_2 listener;
	/**
	 * ea_state, ea_data and ea_count are static and shared. parseEaData disarms them, then arms
	 * them for an APDU that carries a list, and checkStatusWord disarms them on its response.
	 */
	static int ea_state;
	static String[] ea_data;
	static int ea_count;
	


    /**
     * Starts with no expected-status list armed.
     */
    static 
    {
        ea_state = -1;
        ea_data = null;
        ea_count = 0;
        lock = new Object();
    }

    /**
     * sems_out_log begins with a slash because processScript appends it directly to an absolute
     * directory path.
     */
    public CcmService()
    {
        secureElement = null;
        commandApdus = null;
        semAvailable = true;
        scripts = null;
        scriptCount = 0;
        semsData = null;
        semsLen = 0;
        sems_out_log = "/sems_out.log";
        semsUse = false;
        bindCount = 0;
		mBinder = new CcmServiceBinder(this);
        listener = new SemsOutputListener(this);
    }

	/**
	 * ins is the instruction byte of the sent APDU as two hex chars, and response is the hex
	 * response, whose last four characters are the status word. Example: a response ending in
	 * "9000" passes.
	 */
	private static boolean checkStatusWord(String ins, String response)
    {
		// A response under four hex characters has no status word and fails before any EA state is
		// touched.
		if(response.length() < 4)
        {
			Log.e("SKMSAgent", "invalid response: " + response);
			return false;
		} 
		String statusWord = response.substring(response.length() - 4);
		// When parseEaData armed a list, only listed words pass, even 9000, and the state is
		// disarmed first so the list judges just this one response. Example: list {6A80, 9000}
		// with a response ending 6A80 passes, one ending 6985 fails.
		if(ea_state == 1)
        {
			ea_state = -1;
			DebugLog.log("Ret : " + ea_count);
			for(int i = 0; i < ea_count; i++)
				if(statusWord.equalsIgnoreCase(ea_data[i]))
                {
					Log.i("SKMSAgent", "Ret EA : " + ea_data[i]);
					ea_data = null;
					return true;
				}
			return false;
		}
		if("9000".equals(statusWord))
			return true;
		// Outside EA mode, the only accepted word other than 9000 is 6A88, and only when the sent
		// INS byte was E4.
		return "E4".equals(ins) && "6A88".equalsIgnoreCase(statusWord);
	}

	/**
	 * Reads a BER length at offset. In short form (below 0x80) the byte is the value itself. 0x81,
	 * 0x82 and 0x83 are followed by one, two or three big-endian length bytes. Example: 82 01 2C
	 * gives 300. Any other first byte, including 0x80, gives -1, which callers treat as an error.
	 */
	private int parseBerLength(byte data[], int offset)
    {
        if((data[offset] & 0xff) < 128)
        {
            return data[offset];
        } else
        {
            // -127, -126 and -125 are the signed byte values of 0x81, 0x82 and 0x83.
            if(data[offset] == -127)
            {
                return data[1 + offset] & 0xff;
            }
            if(data[offset] == -126)
                return ((0xff & data[1 + offset]) << 8) + (data[2 + offset] & 0xff);
            if(data[offset] == -125)
                return ((0xff & data[1 + offset]) << 16) + ((0xff & data[2 + offset]) << 8) + (data[3 + offset] & 0xff);
            Log.e("SKMSAgent", "Script Size Check error : -1");
            return -1;
        }
    }

	/**
	 * Looks in a hex command APDU for a trailing 5A element listing acceptable status words.
	 * bytes[4] is taken as Lc and the 5A tag is expected at index 6+Lc. A 4F byte must follow,
	 * then a length byte whose half is the count, then the two-byte words. Example: Lc 02 with
	 * bytes 8..10 equal to 5A 4F 04 reads two words from bytes 11..14, sets ea_state to 1 and
	 * returns the first 16 hex characters, bytes 0..7 without the 5A block. Returns null when
	 * nothing is armed or on any exception.
	 */
	private String parseEaData(String apdu)
    {
        int i;
        int j;
        byte bytes[];
		String command;
		command = null;
		i = 0;
		// Reset on every call so one APDU's list never carries over to the next.
		ea_state = -1;
		ea_count = 0;
		try
		{
		bytes = FileUtils.hexToBytes(apdu);
		// The Lc+8 bound guarantees that bytes j, j+1 and j+2 exist before they are read.
		if(bytes != null && bytes.length > 4 && (bytes[4]&0xff)+8 < bytes.length)
			j = 6+(bytes[4]&0xff);
		else
			return command;
		if(!(bytes[j] == 0x5a))
		{
			Log.e("SKMSAgent", "Not EA");
			return command;
		}
		else if (bytes[j+1] == (byte) 0x4f)
		{
			ea_count = bytes[j+2];
			ea_count /= 2;
			i = j+3;
			ea_state = 1;
			// k counts hex characters, two per byte, so substring(0, k) keeps bytes 0..j-1.
			int k = 2*j;
			if(apdu.length() > k)
				command = apdu.substring(0, k);
        } 
		// If 4F does not follow 5A, ea_count stays 0, ea_data becomes an empty array and ea_state
		// stays -1.
		ea_data = new String[ea_count];
		for(int k2=0;k2<ea_count;k2++)
		{
			if(bytes.length>i)
			{
				ea_data[k2] = FileUtils.bytesToHex(new byte[] {bytes[i++], bytes[i++]});
				DebugLog.log("EA : "+ea_data[k2]);
			}
		}
		return command;
		}
		catch(Exception e)
		{
			Log.e("SKMSAgent", "EA Exception : " + e);
			return null;
		}
	}

	/**
	 * Powers the element on and opens it, returning true only when open succeeds. A switchOn
	 * failure raises IOException, which callers map to -3 or IO ERROR, and a null manager raises
	 * IllegalStateException.
	 */
	private boolean openSecureElement() throws IOException
    {
		DebugLog.log("openSE: ");
		if(secureElement != null)
        {
			if(!secureElement.switchOn()){
				Log.e("SKMSAgent", "NFC SwitchOn error");
				throw new IOException();
			}
			else if(secureElement.open())
				return true;
			// A failed open switches the element off again.
			secureElement.switchOff();
			return false;
		} 
		else 
			{
				throw new IllegalStateException("sem is not initialized");
			}
	}

    /**
     * Walks a sub-script whose first byte is 0x1E to its 3F36 element and returns the value as
     * UTF-8 text. It returns null if that tag is not where expected or an index runs out of range.
     * A leading 3F50 at bytes 1..2 is stepped into by skipping only its tag and length, and a
     * short-form 3F31 element is skipped whole. Example: 1E 3F 31 02 AA BB 3F 36 03 61 62 63 has
     * no 3F50; the two 3F31 value bytes are skipped, 3F36 is found at bytes 6..7, and the result
     * is "abc".
     */
    private String parseSemsScript(byte data[])
    {
        try
        {
            int k = 1;
            Log.i("SKMSAgent", "Ver : " + data[0]);
            DebugLog.log("Parse : "+data[1]+data[2]);
            // 63 and 80 are 0x3F and 0x50.
            if(data[1] == 63 && data[2] == 80)
            {
                if((data[3] & 0xff) < 128)
                    k = 1 + 3;
                else
                if(data[3] == -127)
                    k = 1 + 4;
                else
                if(data[3] == -126)
                    k = 1 + 5;
                else
                if(data[3] == -125)
                    k = 1 + 6;
                else
                    k = 1 + 1;
            }
            Log.i("SKMSAgent", "Parse : " + data[k] + data[k + 1]);
            // 63 and 49 are 0x3F and 0x31; in short form k becomes k+3+length, the first byte of
            // the following tag.
            if(data[k] == 63 && data[k + 1] == 49)
            {
                if((data[k + 2] & 0xff) < 128)
                {
                    int l = k + 1 + data[k + 2];
                    k = (l + 1) + 1;
                } else
                if(data[k + 2] == -127)
                    k = k + 1 + 3;
                else
                if(data[k + 2] == -126)
                    k = k + 1 + 4;
                else
                if(data[k + 2] == -125)
                    k = k + 1 + 5;
                else
                    k = k + 1;
            }
            // k points at the first byte of the next tag; after the increment, the pair data[k-1],
            // data[k] is compared with 3F36 (63, 54).
            k++;
            Log.i("SKMSAgent", "Parse : " + data[k - 1] + data[k]);
            if(data[k - 1] == 63 && data[k] == 54)
            {
                Log.i("SKMSAgent", "SEMS Parsing");
                semsLen = parseBerLength(data, 1 + k);
                // The value starts after the length: two bytes after the second tag byte in short
                // form, plus one to three for the 0x81, 0x82 and 0x83 forms. Arrays.copyOfRange
                // pads with zeros if semsLen runs past the end.
                k += 2 + ((data[k + 1] & 0xff) < 128 ? 0 : data[k + 1] & 0x7f);
                semsData = Arrays.copyOfRange(data, k, k + semsLen);
                Log.i("SKMSAgent", "SEMS Len : " + semsLen);
                return new String(semsData, "UTF-8");
            }
        }
        catch(Exception exception)
        {
            Log.e("SKMSAgent", "SEMS Script Parse Error " + exception);
        }
        return null;
    }

    /**
     * Parses and signature-checks a script starting with an E0 element, building scripts from each
     * E2 value. Inside E0 the value opens with 3F31 and a date, then E1, whose first value byte is
     * the E2 count, then that many E2 elements. An EA element follows, holding the signature. Any
     * tag, length or signature mismatch, a first byte other than 0xE0, or any exception gives
     * false.
     */
    private boolean verifyScript(byte data[], int dataLen)
    {
        scriptCount = 0;
        try
        {
            // 0x200000 is the same 2 MiB cap that processScript applies.
            if(dataLen > 0x200000 || dataLen < 0)
            {
                Log.e("SKMSAgent", "invalid data lenth");
                return false;
            }
            if(data.length < dataLen)
            {
                Log.e("SKMSAgent", "data overflow");
                return false;
            }
            if(data[0] == -32)
            {
                // myDataLength is the E0 value length; the -1 from an unsupported length form is
                // rejected just below.
                int myDataLength = parseBerLength(data, 1);
                int myTagLength = 0;
                if(myDataLength <= 0)
                {
                    Log.e("SKMSAgent", "not supported tag e0");
                    return false;
                }
                // myTagLength is the E0 tag byte plus its length bytes, so it is also the index of
                // the first value byte.
                if((data[1] & 0xff) < 128)
                    myTagLength = 2;
                else
                if(data[1] == -127)
                    myTagLength = 3;
                else
                if(data[1] == -126)
                    myTagLength = 4;
                else
                if(data[1] == -125)
                    myTagLength = 5;
                int scLen = myTagLength + myDataLength;
				DebugLog.log(scLen+","+myDataLength+","+myTagLength);
                // The input must be exactly the E0 element plus 66 bytes, room for a two-byte EA
                // header and a 64-byte signature. Example: E0 81 C8 gives myTagLength 3,
                // myDataLength 200 and scLen 203, so dataLen must be 269.
                if(2 + scLen + 64 != dataLen)
                {
                    Log.e("SKMSAgent", "data is inconsistency");
                    return false;
                }
				//3f31
                int dataCurrentIndex;
                int e1Start;
                int e1len;
                int e1Count;

                // The first element of the E0 value must carry tag 3F31.
                if(data[myTagLength] != 63 || data[myTagLength+1] != 49)
                {
                    Log.e("SKMSAgent", "Tag '3F31' read error");
                    return false;
                }
				//date
                dataCurrentIndex = parseBerLength(data, myTagLength+2);
                // The date bytes are only logged; e1Start is the index right after them.
                byte date[] = Arrays.copyOfRange(data, myTagLength + 2 + 1, myTagLength+2 + 1 + dataCurrentIndex);
				DebugLog.log("Date : "+FileUtils.bytesToHex(date));
                e1Start=myTagLength+2+1+dataCurrentIndex;
                if(data[(e1Start)] != -31)
                {
                    Log.e("SKMSAgent", "Tag 'E1' read error");
                    return false;
                }
				//Commands
                e1len = parseBerLength(data, e1Start+1);
                // e1Count is the first E1 value byte read as a signed byte, so 0x80 or more makes
                // the array allocation throw and the catch return false. erStart then skips the
                // whole E1 element to the first E2.
                e1Count = data[(e1Start+1)+1];
                scripts = new ScriptRequest[e1Count];
				int erStart=(e1Start+1)+1+e1len;
                for(int i=0;i<e1Count;i++)
                {
                    int e2len;
					if(data[erStart]!=-30)
					{
                        Log.e("SKMSAgent", "Tag 'E2' read error");
                        return false;
					}
					e2len=parseBerLength(data, erStart+1);
					if(e2len<=0)
                    {
                        Log.e("SKMSAgent", "not supported tag e2");
                        return false;
                    }
					// Advance past the E2 tag and its length bytes to the start of the value.
					if((data[(erStart+1)] & 0xff) < 128)
                        erStart+=2;
                    else
                    if(data[(erStart+1)] == -127)
                        erStart+=3;
                    else
                    if(data[(erStart+1)] == -126)
                        erStart+=4;
                    else
                    if(data[(erStart+1)] == -125)
                        erStart+=5;
                    // When every entry passes, scriptCount ends equal to e1Count.
                    scripts[scriptCount] = new ScriptRequest(this, Arrays.copyOfRange(data, erStart, erStart+e2len), null);
                    scriptCount++;
					erStart=erStart+e2len;
                }
                if(data[erStart] != -22)
                {
                    Log.e("SKMSAgent", "Invalid script: No signature");
                    return false;
                }
                int eaLen = parseBerLength(data, erStart+1);
                if(eaLen <= 0)
                {
                    Log.e("SKMSAgent", "not supported tag ea");
                    return false;
                }
                // The EA element must end exactly at dataLen, so no trailing bytes are allowed.
                if(dataLen != (erStart+1)+1+eaLen)
                {
                    Log.e("SKMSAgent", "wrong length!");
                    return false;
                }
                byte sig[] = Arrays.copyOfRange(data, erStart+1+1, (erStart+1)+1+eaLen);
                // The signed part is bytes 0..scLen-1, the whole E0 element including its header;
                // SignatureVerifier.verify alone decides the result.
                byte signedPart[] = Arrays.copyOfRange(data, 0, scLen);
                if(SignatureVerifier.verify(signedPart, sig))
                    return true;
                Log.e("SKMSAgent", "Invalid signature!");
                return false;
            }else{
				Log.e("SKMSAgent", "unknown tag");
			}
        }
        catch(Exception exception)
        {
            Log.e("SKMSAgent", "LCCM script Exception : " + exception.getMessage());
            return false;
        }
        return false;
    }

	/**
	 * Sends one hex APDU and checks its status word. The APDU needs at least 8 hex characters, and
	 * ins is its second byte. parseEaData runs first on every APDU, so when it arms a list the
	 * trimmed command is sent and the list judges the response. Any exception in conversion or
	 * transmit returns false, but a null manager throws before the try.
	 */
	private boolean transmitApdu(String apdu)
    {
		String ins;
		String response;
		if(secureElement == null)
			throw new IllegalStateException("sem is not initialized");
		
		try{
		if(apdu.length() < 8){
			Log.e("SKMSAgent", "HEX ERROR : " + apdu);
			return false;
		}
		ins = apdu.substring(2, 4);
		DebugLog.log("transmit = " + ins);
		String eadata = parseEaData(apdu);
		if(ea_state == 1 && eadata != null)
			apdu = eadata;
		response = FileUtils.bytesToHex(secureElement.transmit(FileUtils.hexToBytes(apdu)));
		if (response == null)
		{
			Log.e("SKMSAgent", "transmit response is null");
			return false;
		}
		if(!checkStatusWord(ins, response)){
			Log.e("SKMSAgent", "transmit response error = "+ins+", "+response);
			return false;
		}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("SKMSAgent", "transmit error!!: "+e.getMessage());
			return false;
		}
		return true;
	}

    /**
     * Only an action equal to this class's full name gets the binder, and only after
     * ServiceSession.init succeeds; bindCount is incremented before that check, so binds that
     * return null are counted too.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("SKMSAgent", "onBind:CCM" + bindCount);

        bindCount++;
        String action = intent.getAction();
        if("com.quavotix.android.agent.CcmService".equals(action))
        {
            try
            {
                ServiceSession.init(getApplicationContext());
            }
            catch(Exception exception)
            {
                Log.e("SKMSAgent", "Error ccmService");
                exception.printStackTrace();
                return null;
            }
            return mBinder;
        }
		DebugLog.warn("Call with wrong name: " + action);
        return null;
    }

	/**
	 * Creates the card manager up front because handleCcm2 never calls initSecureElement and
	 * returns -6 without it; processScript calls initSecureElement itself.
	 */
	@Override
	public void onCreate()
    {
        super.onCreate();
		DebugLog.log("onCreate:CCM");
        initSecureElement(this);
    }

	/**
	 * Transmit paths close the element themselves, so only the reference is dropped here.
	 */
	@Override
	public void onDestroy()
    {
        Log.i("SKMSAgent", "onDestroy:CCM");
        secureElement = null;
        super.onDestroy();
    }

	/**
	 * ServiceSession.release runs only when the count reaches exactly zero.
	 */
	@Override
	public boolean onUnbind(Intent intent)
    {
       
        Log.i("SKMSAgent", "onUnbind:CCM" + bindCount);
        bindCount--;
        if(bindCount == 0)
            ServiceSession.release();
		return super.onUnbind(intent);
	}

	/**
	 * Returns true at once if the manager already exists. On first use it also fetches the
	 * AgentStatus that supplies getLccmVersion; if either step throws, semAvailable is cleared and
	 * false is returned.
	 */
	boolean initSecureElement(Context context)
    {
		if(secureElement == null){
			try{
				Log.i("SKMSAgent", "Init");
				ccmInfo = com.quavotix.android.agent.device.AgentStatus.getInstance(context);
				secureElement = new com.quavotix.android.agent.ese2.SemCardManager(context);
				return true;
			}catch(Exception e){
				Log.e("SKMSAgent", "Init Fail "+e);
				semAvailable = false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Closes and then powers off, the reverse order of openSecureElement; callers use it after
	 * both a full send and a rejected APDU.
	 */
	private void closeSecureElement()
    {
		DebugLog.log("closeSE: ");
		if(secureElement != null){
			secureElement.close();
			secureElement.switchOff();
			System.gc();
		}else{
			throw new IllegalStateException("sem is not initialized");
		}
	}

	/**
	 * Runs a script and returns an integer code. 0 is success. -1 means a null APDU list, SEMS
	 * failure or an unexpected exception; -2 an unavailable platform, no matching sub-script, SEMS
	 * denied or IllegalStateException. -3 means IOException, an element that did not open, SEMS
	 * busy or bad SEMS data; -4 an invalid script; -5 a rejected APDU; -6 no manager. handleType
	 * "CallBack", in any case, selects the callback variants.
	 */
	final int handleCcm2(byte script[], int length, String handleType)
    {
        synchronized(lock)
        {
            //Entering handleCcm()
            DebugLog.debug("Entering handleCcm()");
            semsUse = false;
            // A result other than 1 clears semAvailable for good, so this and every later call
            // return -2.
            int esStatus = JniUtils.checkBean(2);
            DebugLog.log("ES : "+esStatus);
            if(esStatus!=1){
                DebugLog.error("ES failed");
                semAvailable = false;
            }
            try
            {
                if(semAvailable)
                {
                    if(secureElement==null)
                    {
                        DebugLog.error("sem is not initialized");
                        return -6;
                    }
                    if(script == null || length < 1)
                    {
                        DebugLog.error("invalid script");
                        return -4;
                    }
                    // 0x37 and 0x0B scripts go straight to the card manager without verifyScript
                    // or version selection.
                    if(script[0] == 0x37)
                    {
                        DebugLog.log("LCCM VER 1.0");
                        commandApdus = secureElement.handleCcm(script, length);
                    } else
                    if(script[0] == 0x0b)
                    {
                        DebugLog.log("LCCM VER 1.1");
                        commandApdus = secureElement.handleCcm(script, length);
                    } else{
						//	normal LCCM else SSI 
						if(script[0] == (byte) 0xe0 || script[0] == (byte) 0xe1 ){
							if (!verifyScript(script, length))
								return -4;
						} else {
							DebugLog.error("invalid script, wrong data");
							return -4;
						}
						// Only LCCM versions 10, 11, 20, 30 and 31 can select a sub-script; any
						// other value returns -4.
						int lccm_version = ccmInfo.getLccmVersion();
						DebugLog.debug("LCCM VER : "+lccm_version);
						
						if(lccm_version == 10 || lccm_version == 11 || lccm_version == 20 || lccm_version == 30 || lccm_version == 31)
                        {
							byte selectedScript[] = null;
							String semsScriptText = null;
							// Every entry is examined, and a later match replaces an earlier one.
							// An entry starting 0x1E is parsed as SEMS at once; one equal to
							// lccm_version or to 0x1F is taken as is. Example: version 20 with
							// entries starting 1F then 14 selects the second, since 0x14 is 20.
							// semsUse stays true even if a later entry replaces a SEMS selection.
							for (int k = 0; k < scriptCount; k++) {
								DebugLog.debug("Script Ver : "+scripts[k].data[0]);
								if(0x1e == scripts[k].data[0])
								{
									selectedScript = scripts[k].data;
									semsUse = true;
									//debug info
									DebugLog.debug("Parse SEMS Script");
									semsScriptText = parseSemsScript(selectedScript);
									if(semsScriptText==null)
									{
										DebugLog.error("SEMS Data Error");
										return -3;
									}
								}
								else if(lccm_version == scripts[k].data[0] || 0x1f == scripts[k].data[0])
								{
									selectedScript = scripts[k].data;
								}
							}
							
							if(selectedScript != null && 0x1e == selectedScript[0])
                            {
								{
									//Start SEMS
									DebugLog.debug("Start SEMS");
									if (semsScriptText == null) {
										DebugLog.error("SEMS Data Error");
										return -4;
									}
									//debug SEMS len
									DebugLog.log("SEMS Len : " + semsScriptText.length());

									// Slashes are removed from the text before it is passed on.
									semsScriptText = semsScriptText.replaceAll("/", "");

									com.nxp.sems.b sems = com.nxp.sems.b.c(getApplicationContext());

									// Callback mode returns 0 right after handing over the text
									// with listener; no outcome is checked here.
									if ("CallBack".equalsIgnoreCase(handleType)) {
										sems.b(semsScriptText, "sems_out.log", (byte) 1, listener);
										return 0;
									} else {

										int result = sems.a(semsScriptText, "sems_out.log", (byte) 1);
										DebugLog.log("SEMS Result : " + result);

										// Synchronous result mapping: 0 to 0, 1 to -1, 2 to -3, 3
										// to -2, anything else to -1.
										if (result == 0) {
											DebugLog.debug("SUCCESS");
                                            return 0;
                                        } else if (result == 1) {
											DebugLog.error("STATUS_FAILED");
                                            return -1;
                                        } else if (result == 2) {
											DebugLog.error("STATUS_BUSY");
                                            return -3;
                                        } else if (result == 3) {
											DebugLog.error("STATUS_DENIED");
                                            return -2;
                                        }
										DebugLog.error("UNKNOWN_FAILED");
                                        return -1;
                                    }

								}
                            } else
                            if(selectedScript == null)
                            {
								DebugLog.error("data error");
                                return -2;
                            } else
                            {
                                DebugLog.log("verification passed");
								if("CallBack".equalsIgnoreCase(handleType))
								{
                                    commandApdus = secureElement.handleCcmCallback(selectedScript, selectedScript.length);
                                }
                                else
                                {
                                    commandApdus = secureElement.handleCcm(selectedScript, selectedScript.length);
                                }
                            }
                        } else
                        {
                            return -4;
                        }
                    }
                    // When isLccmSwp is true, the APDUs are sent here inside one open and close
                    // pair; otherwise the method returns 0 as soon as commandApdus is non-null,
                    // without transmitting.
                    if(secureElement.isLccmSwp())
                    {
                        if(commandApdus != null)
                        {
							DebugLog.log("commandApdus is not null");
                            // An empty array returns -4 before the element is opened.
                            if(commandApdus.length < 1)
                            {
								DebugLog.log("no data to send");
                                return -4;
                            }
                            //try to open nfc
							if(!openSecureElement())
                            {
								DebugLog.error("nfc is not opened");
                                return -3;
                            }
                            for(String apdu : commandApdus)
                            {
                                //check reply
                                // Null or empty entries are skipped and do not count as
                                // failures.
                                if(apdu == null || apdu.isEmpty())
                                    continue;
                                // The first rejected APDU closes the element and skips the rest.
                                if(!transmitApdu(apdu))
                                {
                                    DebugLog.error("response was failed");
                                    closeSecureElement();
                                    return -5;
                                }
                            }
                            closeSecureElement();
                            return 0;
                        }
						DebugLog.log("commandApdus is null");
                        return -1;
                    }
                    if(commandApdus == null)
                    {
						DebugLog.error("commandApdus is null");
                        return -1;
                    }
                }
                else
                {
					DebugLog.error("sem is not supported");
                    return -2;
                }
                return 0;
            } catch(IllegalStateException illegalstateexception) {
				DebugLog.error(illegalstateexception.getMessage());
                return -2;
            } catch(IOException ioexception) {
				DebugLog.error(ioexception.getMessage());
                return -3;
            } catch(Exception exception) {
                DebugLog.error(exception.getMessage());
                return -1;
            }
        }
    }

    /**
     * Same flow as handleCcm2 but returns a text result and sets ServiceResult.resultCode. The
     * code is 9000 on success and 7001 by default and for most failures. It is 7002 for BUSY or
     * IOException and 7003 for DENIED or IllegalStateException. This method also calls
     * initSecureElement with the given context and checks length against script.length and the
     * 0x200000 cap. A synchronous SEMS success returns the output file's contents instead of
     * SUCCESS. flag true selects the callback variants.
     */
    public String processScript(byte script[], int length, boolean flag, Context context)
    {
        synchronized(lock)
        {
            //Entering handleCcm()
            DebugLog.debug("Entering handleCcm()");
            int esStatus = JniUtils.checkBean(2);
            DebugLog.log("ES : " + esStatus);
            // Preset to 7001, so every early return that sets no code of its own reports failure.
            ServiceResult.resultCode = 7001;
            if(esStatus != 1)
            {
                DebugLog.error("ES failed");
                return "NOT_AVAILABLE";
            }
            else
            {
                DebugLog.log("onCreate:SSI");
                if(!initSecureElement(context))
                {
                    DebugLog.error("init failed");
                    return "NOT_AVAILABLE";
                }
                try
                {
                    if(semAvailable)
                    {
                        if(secureElement == null)
                        {
                            DebugLog.error("sem is not initialized");
                            return "ERROR_SEM";
                        }
                        // length must be positive, fit inside the array and stay within the same
                        // cap verifyScript uses.
                        if(length < 1 || length > script.length || length > 0x200000)
                        {
                            DebugLog.error("invalid script");
                            return "INVALID SSI SCRIPT";
                        }
                        if(script[0] == 0x37)
                        {
                            DebugLog.log("LCCM VER 1.0");
                            commandApdus = secureElement.handleCcm(script, length);
                        } else
                            if(script[0] == 0x0b)
                        {
                            DebugLog.log("LCCM VER 1.1");
                            commandApdus = secureElement.handleCcm(script, length);
                        } else
                            if(script[0] == -32 || script[0] == -31)
                        {
                            if(!verifyScript(script, length))
                                return "INVALID SSI SCRIPT";
                            int lccm_version = ccmInfo.getLccmVersion();
                            DebugLog.debug("LCCM VER : " + lccm_version);
                            if(lccm_version == 10 || lccm_version == 11 || lccm_version == 20 || lccm_version == 30 || lccm_version == 31)
                            {
                                byte selectedScript[] = null;
                                String semsScriptText = null;
                                for(int i = 0; i < scriptCount; i++)
                                {
                                    DebugLog.debug("Script Ver : " + scripts[i].data[0]);
                                    // 30 and 31 are the 0x1E and 0x1F markers that handleCcm2
                                    // tests.
                                    if(30 == scripts[i].data[0])
                                    {
                                        selectedScript = scripts[i].data;
                                        semsUse = true;
                                        DebugLog.debug("Parse SEMS Script");
                                        semsScriptText = parseSemsScript(selectedScript);
                                        if(semsScriptText == null)
                                        {
                                            DebugLog.error("SEMS Data Error");
                                            return "IO ERROR";
                                        }
                                    } else
                                        if(lccm_version == scripts[i].data[0] || 31 == scripts[i].data[0])
                                        selectedScript = scripts[i].data;
                                }

                                if(selectedScript != null && 30 == selectedScript[0])
                                {
                                    DebugLog.debug("Start SEMS");
                                    if(semsScriptText == null)
                                    {
                                        DebugLog.error("SEMS Data Error");
                                        return "IO ERROR";
                                    }
                                    DebugLog.log("SEMS Len : " + semsScriptText.length());
                                    semsScriptText = semsScriptText.replaceAll("/", "");
                                    com.nxp.sems.b sems = com.nxp.sems.b.c(context);
                                    // In callback mode SUCCESS and 9000 are reported as soon as
                                    // the text is handed over.
                                    if(flag)
                                    {
                                        sems.b(semsScriptText, "sems_out.log", (byte)1, listener);
                                        ServiceResult.resultCode = 9000;
                                        return "SUCCESS";
                                    }
                                    int result = sems.a(semsScriptText, "sems_out.log", (byte)1);
                                    DebugLog.log("SEMS Result : " + result);
                                    if(result == 0)
                                    {
                                        DebugLog.log("Read");
                                        // The path is the app data directory plus sems_out_log,
                                        // and FileUtils.readFile's result is returned unchanged as
                                        // the success text.
                                        String logPath = context.getDataDir().getAbsolutePath() + sems_out_log;
                                        String output = FileUtils.readFile(logPath);
                                        DebugLog.info("SEMS : " + output);
                                        ServiceResult.resultCode = 9000;
                                        DebugLog.debug("SUCCESS");
                                        return output;
                                    }
                                    if(result == 1)
                                    {
                                        ServiceResult.resultCode = 7001;
                                        DebugLog.error("FAILED");
                                        return "FAILED";
                                    }
                                    if(result == 2)
                                    {
                                        ServiceResult.resultCode = 7002;
                                        DebugLog.error("BUSY");
                                        return "BUSY";
                                    }
                                    if(result == 3)
                                    {
                                        ServiceResult.resultCode = 7003;
                                        DebugLog.error("DENIED");
                                        return "DENIED";
                                    } else
                                    {
                                        ServiceResult.resultCode = 7001;
                                        DebugLog.error("FAILED");
                                        return "FAILED";
                                    }
                                }
                                if(selectedScript == null)
                                {
                                    DebugLog.error("data error");
                                    return "INVALID SSI SCRIPT";
                                } else
                                {
                                    DebugLog.log("verification passed");
                                    if(flag)
                                        commandApdus = secureElement.handleCcmCallback(selectedScript, selectedScript.length);
                                    else
                                        commandApdus = secureElement.handleCcm(selectedScript, selectedScript.length);
                                }
                            } else
                            {
                                return "INVALID SSI SCRIPT";
                            }
                        } else
                        {
                            DebugLog.error("invalid script, wrong data");
                            ServiceResult.resultCode = 7001;
                            return "INVALID SSI SCRIPT";
                        }
                        // When isLccmSwp is false, nothing is transmitted and a non-null
                        // commandApdus falls through to SUCCESS.
                        if(secureElement.isLccmSwp())
                        {
                            if(commandApdus == null)
                            {
                                DebugLog.log("commandApdus is null");
                                ServiceResult.resultCode = 7001;
                                return "UNKNOWN_ERROR";
                            }
                            DebugLog.log("commandApdus is not null");
                            if(commandApdus.length < 1)
                            {
                                DebugLog.log("no data to send");
                                ServiceResult.resultCode = 7001;
                                return "INVALID SSI SCRIPT";
                            }
                            if(!openSecureElement())
                            {
                                DebugLog.error("nfc is not opened");
                                ServiceResult.resultCode = 7001;
                                return "IO ERROR";
                            }
                            for(String apdu : commandApdus)
                            {
                                // Null and empty entries are skipped; the first rejected APDU
                                // closes the element and returns RESPONSE ERROR.
                                if(apdu != null && !apdu.isEmpty() && !transmitApdu(apdu))
                                {
                                    DebugLog.error("response was failed");
                                    closeSecureElement();
                                    ServiceResult.resultCode = 7001;
                                    return "RESPONSE ERROR";
                                }
                            }
                            closeSecureElement();
                        } else
                            if(commandApdus == null)
                        {
                            DebugLog.error("commandApdus is null");
                            ServiceResult.resultCode = 7001;
                            return "UNKNOWN_ERROR";
                        }
                        ServiceResult.resultCode = 9000;
                        return "SUCCESS";
                    }
                    DebugLog.error("sem is not supported");
                    return "NOT_AVAILABLE";
                }
                catch(IllegalStateException illegalstateexception)
                {
                    DebugLog.error(illegalstateexception.getMessage());
                    ServiceResult.resultCode = 7003;
                    return "UNKNOWN_ERROR";
                }
                catch(IOException ioexception)
                {
                    DebugLog.error(ioexception.getMessage());
                    ServiceResult.resultCode = 7002;
                    return "IO ERROR";
                }
                catch(Exception exception)
                {
                    // Any other exception keeps 7001 and falls through to NOT_AVAILABLE.
                    DebugLog.error(exception.getMessage());
                    ServiceResult.resultCode = 7001;
                }
                return "NOT_AVAILABLE";
            }
        }
    }

    /**
     * Returns the service's ccmData as last stored by setCcmData.
     */
    static String getCcmData(CcmService service)
    {
        return service.ccmData;
    }

    /**
     * Builds a JSON object whose keys scp11c_01 and scp11c_03 hold getDataByType(1) and
     * getDataByType(3) from the card manager. Returns null when there is no manager, or when
     * either call or the JSON step throws.
     */
    static String getCcmResponse(CcmService service)
    {
        if(service.secureElement == null)
        {
            Log.e("SKMSAgent", "getCCMResponse sem null");
            return null;
        }
        String response = null;
        try
        {
            JSONObject json = new JSONObject();
            json.put("scp11c_01", service.secureElement.getDataByType(1));
            json.put("scp11c_03", service.secureElement.getDataByType(3));
            response = json.toString();
        }
        catch(Exception exception)
        {
            Log.e("SKMSAgent", "getCCMResponse exception " + exception);
        }
        return response;
    }

    /**
     * Stores data in the service's ccmData for getCcmData to return.
     */
    static void setCcmData(CcmService service, String data)
    {
        service.ccmData = data;
    }


}
