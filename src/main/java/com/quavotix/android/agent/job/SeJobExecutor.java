/*
 * Runs server-driven jobs against the device's embedded secure element (eSE). runJob takes the
 * first server reply from the attestation client and loops: it turns each reply's command set into
 * a response, either by sending APDUs to the eSE or by running a script through CcmService, and
 * posts that response back until the server returns a resultCode other than 00000000. getCplc
 * supplies the SEID and CPLC that server calls need and caches them in the shared seidHolder.
 * executeJob and getEligibility call getCplc first when the cached CPLC is empty. Most entry
 * points report their outcome as eight-digit result strings rather than exceptions. In runJob,
 * replies that isRetryableResult accepts are retried after a five-second pause.
 */
package com.quavotix.android.agent.job;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

import com.quavotix.android.agent.AgentUtils;
import com.quavotix.android.agent.CallRequest;
import com.quavotix.android.agent.CcmService;
import com.quavotix.android.agent.JniUtils;
import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.DeviceState;
import com.quavotix.android.agent.device.ServiceResult;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.ese2.EseManager;
import com.quavotix.android.agent.ese2.SemCardManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Runs SKMS server jobs against the embedded secure element.
 */
public class SeJobExecutor {

    /**
     * Holds the eSE connection; runJob, getCplc and getMemory pair open and close calls on it
     * around each use.
     */
    private final EseManager eseManager;
    private final Context context;
    /**
     * Declared as the interface type but cast to AttestationClient in runJob and setFr, so the
     * constructor must keep assigning an AttestationClient; getEligibility uses only
     * checkEligibility from the interface.
     */
    private AttestationApi client = null;
    private SemCardManager semService = null;

    /**
     * Shared SEID and CPLC cache; getCplc fills it under its lock after reading a full
     * 84-character CPLC, and executeJob and getEligibility read its fields directly.
     */
    private SeidHolder seidHolder = new SeidHolder(this);
    /**
     * getCplc checks this for null before touching the eSE; getMemory reads the card OS version
     * from it.
     */
    private AgentStatus deviceInfo;

    /**
     * This holds the string from processScript, which is separate from the static
     * ServiceResult.resultCode status checked in runJob.
     */
    private String ccmResult = null;

    /**
     * Builds every collaborator eagerly; deviceInfo comes from the AgentStatus singleton and is
     * passed into the attestation client.
     */
    public SeJobExecutor(Context context) {
        this.context = context;
        this.eseManager = new EseManager(context);
        this.deviceInfo = AgentStatus.getInstance(context);
        this.client = new AttestationClient(context, deviceInfo);
        this.semService = new SemCardManager(context);
    }

    /**
     * Mode 1 runs the server's script through CcmService without opening the eSE;
     * any other mode sends the server's APDUs to the eSE.
     */
    private String runJob(String seid, String cplc, CallRequest request, String pushJob, int skmsMode, int mode) {

    	// result holds what a finished session reports, and jobResult takes it only at the end of
    	// the try, so any exception leaves the job at 10000000.
    	String result = "00000000";
    	String jobResult = "10000000";
        Log.i("SKMSAgent", "***** Entering jobExecutor");

        DebugLog.log("Date : " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));



        // Checks run in the order network, CPLC, SEID, so a missing CPLC is reported before a
        // missing SEID.
        if (!DeviceState.checkNetwork(context, false)) {
            return "10100000";
        }

        if ((cplc == null) || "".equals(cplc)) {
            return "10000004";
        }

        if ((seid == null) || "".equals(seid)) {
            return "10000005";
        }

        try {
            // One uuid identifies the whole session and goes with the init call and with every
            // nextApdu call.
            String uuid = UUID.randomUUID().toString();
            DebugLog.log("uuid");

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            Log.i("SKMSAgent", "versionNo : " + version);

            String responseInit = null;

            long waitingTime;
            int i = 0; // initialize

            // Allows up to three init attempts, each with its own two-minute deadline; if all
            // three are retryable, responseInit keeps the last reply and its resultCode ends the
            // job in the loop below.
            while (i < 3) {
                DebugLog.log("[init] try count [i] = " + i + ", time = " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));

                /*
                 * initialize 대기시간 - 2 min
                 */
                waitingTime = System.currentTimeMillis() + 120 * 1000;

                // skmsMode 1 selects the attestation init call; any other value selects plain
                // initialize.
                if (1 == skmsMode) {
                    responseInit = ((AttestationClient) client).initAttestation(seid, uuid, request, cplc, pushJob, waitingTime);
                } else {
                    responseInit = ((AttestationClient) client).initialize(seid, uuid, request, cplc, pushJob, waitingTime);
                }
                DebugLog.log("initializeApdu");

                if (isRetryableResult(responseInit)) {//재시도 대상 코드면 5초 쉰 후에 재시도함.
                    SystemClock.sleep(5 * 1000);
                    i++;
                } else {
                    break;
                }

            }

            // The eSE is opened only after the init reply arrives, and only outside mode 1.
            if ((mode != 1) && !eseManager.open()) {
                return "10400004"; //SE Open Failed
            }

            if (responseInit == null) {
                return "10000000"; // Exception
            }

            String resultCode;


            int j = 0; // next(transmit)
            String next = null;
            // Each pass parses the latest server reply; 00000000 means another command set
            // follows, and any other code ends the loop and becomes the job result.
            while (true) {
                j++;
                DebugLog.log("********** [while] count [i] = " + j);

                // getString throws JSONException for a missing key, which jumps to the catch and
                // leaves the job at 10000000.
                JSONObject jsonObject = new JSONObject(responseInit);

                resultCode = jsonObject.getString("resultCode");

                if (!("00000000".equals(resultCode))) {
                    // On 00000001, the optional extras string is copied into slot 4 of the request
                    // data's temporary strings; a missing extras key is only logged and does not
                    // change the result.
                    if ("00000001".equals(resultCode)) {
                        DebugLog.log("DONE : resultCode = " + resultCode);
                        try {
                            String extras = jsonObject.getString("extras");
                            DebugLog.log("Extras: " + extras);
                            if(extras != null && !extras.isEmpty()) {
                                request.getData().mTempString[4] = extras;
                                DebugLog.log("skmsData: " + request.getData().mTempString[4]);
                            } else {
                                DebugLog.log("extras is null or empty");
                            }
                        } catch(Exception e) {
                            DebugLog.error(e.getMessage());
                        }
                    } else if ("00000002".equals(resultCode)) {
                        Log.e("SKMSAgent", "DONE with NFC Timeout : resultCode = " + resultCode);
                    } else {
                        Log.e("SKMSAgent", "ERROR : resultCode = " + resultCode);
                    }
                    result = resultCode;
                    break;
                }

                DebugLog.log("CE resultCode = " + resultCode);

                String cApduSet = jsonObject.getString("cApduSet");

                if (1 == mode) {
                    Log.i("SKMSAgent", "SSI Script");

                    // A script of three characters or fewer is answered with A027001, and
                    // ServiceResult.resultCode is set to 7001 without running CcmService.
                    if ((null == cApduSet) || (cApduSet.length() <= 3)) {
                        Log.e("SKMSAgent", "cApduSet Null");
                        ServiceResult.resultCode = 7001;
                        cApduSet = "A027001";
                    } else {
                        // Drops the first three characters and decodes the rest from hex; a null
                        // or empty byte array records INVALID_SCRIPT in ccmResult instead of
                        // running the script.
                        cApduSet = cApduSet.substring(3);
                        DebugLog.log("SSI cut");
                        byte[] data = FileUtils.hexToBytes(cApduSet);

                        CcmService ccmService = new CcmService();
                        String processScriptResult = null;
                        if ((data != null) && (data.length >= 1)){
                            processScriptResult = ccmService.processScript(data, data.length, false, context);
                        } else {
                            processScriptResult = "INVALID_SCRIPT";
                        }
                        ccmResult = processScriptResult;

                        Log.i("SKMSAgent", "CCM Result : " + ServiceResult.resultCode);
                        // The reply carries the static ServiceResult.resultCode, not the string held
                        // in the field ccmResult. For example, 9000 gives "A029000".
                        cApduSet = "A02" + ServiceResult.resultCode;
                    }
                }

                // In mode 1, the A02 reply built above goes to the server as it is; otherwise
                // transmitApdu sends the set to the eSE and returns the collected responses.
                if (mode == 1) {
                    next = cApduSet;
                } else {
                    next = transmitApdu(cApduSet);
                }

                DebugLog.log("transmit");


                int k = 0;
                // Allows up to seven nextApdu attempts under the same retry rule as init; the
                // final reply, retryable or not, is parsed at the top of the next pass.
                while (k < 7) {
                    DebugLog.log("[next] try count [j] = " + k + ", time = " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));

                    /*
                     * nextApdu 대기시간 - 2 min
                     */
                    waitingTime = System.currentTimeMillis() + 120 * 1000;

                    responseInit = ((AttestationClient) client).nextApdu(seid, uuid, next, waitingTime);
                    DebugLog.log("nextApdu");

                    if (isRetryableResult(responseInit)) {//재시도 대상 코드면 5초 쉰 후에 재시도함.
                        SystemClock.sleep(5 * 1000);
                        k++;
                    } else {
                        break;
                    }
                }

                // Mode 1 always ends after one exchange, and the script status decides the result
                // whatever the server answered; for example, ServiceResult.resultCode 7001 gives
                // 10100019 and 7003 gives 10000011.
                if( mode == 1 ) {

                    if (ServiceResult.resultCode == 9000 ) {

                        // SUCCESS is blanked so that a clean run reports just 00000001; any other
                        // ccmResult text is kept as a prefix, so ERR would give ERR00000001.
                        if ( (ccmResult != null) && "SUCCESS".equalsIgnoreCase(ccmResult) ) {
                            ccmResult = "";
                        }

                        result = ccmResult + "00000001";
                        break;
                    } else if(ServiceResult.resultCode == 7001) {
                        Log.e("SKMSAgent", "SSI Fail : " + ccmResult);
                        result = "10100019";
                        break;
                    } else if(ServiceResult.resultCode == 7002) {
                        Log.e("SKMSAgent", "SSI Fail : " + ccmResult);
                        break;

                    } else if(ServiceResult.resultCode == 7003){
                        Log.e("SKMSAgent", "SSI Fail : " + ccmResult);
                        result = "10000011";
                        break;
                    } else {
                        Log.e("SKMSAgent", "SSI Fail : " + ccmResult);
                        result = "10000000";
                        break;
                    }
                }
            }

            // Reached only when the loop ends without an exception.
            jobResult = result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The eSE is closed on every path unless the job runs in mode 1
            if ((mode != 1) && !eseManager.close()) {
                return "10400005"; //SE Close Failed
            }
        }

    	Log.i("SKMSAgent", "jobExecutor result : " + jobResult);
    	return jobResult;

    }

    /*
     * The first character is the sequence character, the rest are '/'-separated command APDUs.
     */
    private String transmitApdu(String cApduSet) {

        String resultValue = null;
        // An empty cApduSet throws here, outside the try, so the exception reaches runJob's catch.
        String sequencChar = cApduSet.substring(0, 1);
        String apdu = cApduSet.substring(1);

        Log.i("SKMSAgent", "***** Entering transmit");

        try {
            StringBuffer rAPDU = new StringBuffer("");// Return APDU
            // For example, Q12ABCD/34EF gives the sequence character Q and the parts 12ABCD and
            // 34EF; ABCD and EF are sent, and the reply is Q, then 01 and the first status, a
            // slash, then 01 and the second status.
            String[] parts = apdu.split("/");

            Intent broadCastIntent = new Intent();

            for (int i = 0; i < parts.length; i++) {
                if (i != 0) {
                    rAPDU.append("/");
                }

                String cApdu = parts[i];

                // A part shorter than two characters discards the responses gathered so far and
                // ends the set with an error text in their place.
                if (null == cApdu || (cApdu.length() < 2)) {
                    rAPDU.delete(0, rAPDU.length());
                    rAPDU.append("21_taken wrong adpu.");
                    break;
                }

                // The first two characters of each part are stripped before sending, and only the
                // remainder reaches the eSE.
                String status = eseManager.transmit(cApdu.substring(2));

                // A null status returns at once and drops any responses already collected.
                if (null == status) {
                    return sequencChar + "21_SD API Exception";
                } else {
                    rAPDU.append("01");
                    rAPDU.append(status);

                    // Parts longer than six characters broadcast the characters at zero-based
                    // positions 4 and 5 as a progress code; the same Intent object is reused for
                    // each broadcast.
                    if (cApdu.length() > 6) {

                        //broadcast transmit result
                        String apduMsgCode = cApdu.substring(4, 6);
                        DebugLog.log("Broadcast MsgCode : " + apduMsgCode);
                        broadCastIntent.setAction("com.quavotix.android.agent.action.UPDATE_PROGRESS_STATE");
                        broadCastIntent.putExtra("apduMsgCode", apduMsgCode);
                        context.sendBroadcast(broadCastIntent);
                    }
                }
            }

            DebugLog.log("sequencChar : " + sequencChar);
            resultValue = sequencChar + rAPDU.toString();
        } catch (Exception e) {
            e.printStackTrace();
            resultValue = sequencChar + "21_failed APDU transmit";
        }

        return resultValue;
    }

    public String setFr(String body) {
        try {
            if (!DeviceState.checkNetwork(context, false)) {
                Log.e("SKMSAgent", "F-Network Error");
                return "10100000";
            }

            String uuid = UUID.randomUUID().toString();

            Log.i("SKMSAgent", "Start Send F-R");

            // Card emulation is on only while the CPLC is read and is switched off again before
            // the server call, including when switching on fails.
            if (!turnOnCardEmul()) {
                Log.e("SKMSAgent", "F-O Fail");
                turnOffCardEmul();
                return "10400004"; //SE Open Failed
            }

            String cplc = getCplc();
            turnOffCardEmul();

            // getCplc returns either an 84-character CPLC or an eight-character code, so this
            // length test also rejects its error codes.
            if (cplc.length() != 84) {
                Log.e("SKMSAgent", "CPLC Error");
                return "10000004";
            }

            // The SEID is the first 36 characters of the CPLC, the same slice that getCplc stores
            // in seidHolder.
            String seid = cplc.substring(0, 36);
            String timestamp = AgentUtils.formatNow("yyMMddHHmmss");

            if ((seid == null) || (timestamp == null)) {
                Log.e("SKMSAgent", "F-D Error");
                return "10000005";
            }

            // The session key is derived in native code from the yyMMddHHmmss timestamp and the
            // SEID, and that same timestamp goes to the server with it.
            String sessionKey = JniUtils.generateSessionKey(timestamp, seid);

            if (sessionKey == null) {
                Log.e("SKMSAgent", "F-S Error");
                return "10100007";
            }

            return ((AttestationClient) client).sendFinalResult(cplc, seid, timestamp, uuid, sessionKey, body);

        } catch (Exception e) {
            // Any exception switches card emulation off and reports 10100015.
            Log.e("SKMSAgent", "Fail Set F-R " + e);
            turnOffCardEmul();
            return "10100015";
        }
    }

    /**
     * Reads the CPLC from the eSE and stores it with its SEID.
     *
     * @return the CPLC or a result code
     */
    public String getCplc() {
        Log.i("SKMSAgent", "***** Entering getCPLC");

        String cplcStatus = null;

        try {
            // 디바이스 정보 init
            if (null == this.deviceInfo) {
                throw new Exception("Can't read device info");
            }

            // 디바이스 정보 조회
            synchronized (seidHolder) {
                // ESE Open
                if (!eseManager.open()) {
                    return "10400004"; //SE Open Failed
                }

                // A status of -2 from eseManager short-circuits to 10000006 without reading the
                // CPLC.
                cplcStatus = eseManager.getStatus() == -2 ? "10000006" : eseManager.fetchCplc();

                // Only an 84-character value is stored; other non-null values, such as 10000006,
                // are returned without touching seidHolder.
                if (cplcStatus == null) {
                    cplcStatus = "10000004"; // CPLC transmit failed
                } else if (cplcStatus.length() == 84) {
                    eseManager.getCplc().apply();
                    DebugLog.log("Set SEID");
                    // The setters chain on seidHolder; the SEID is the first 36 characters of the
                    // CPLC.
                    seidHolder.setCplc(cplcStatus).setSeid(cplcStatus.substring(0, 36));
                }

                // ESE Close
                if (!eseManager.close()) {
                    return "10400005"; //SE Close Failed
                }
            }

        } catch (Exception e) {
            // Exceptions, including a null deviceInfo, close the eSE and report 10000000 unless
            // the close itself fails.
            Log.e("SKMSAgent", e.getMessage());
            // ESE Close
            if (!eseManager.close()) {
                return "10400005"; //SE Close Failed
            }
            return "10000000";//OTHER Exception
        }

        return cplcStatus;
    }


    /**
     * Returns true only when the service's SCRS version is 240 or higher; a null service, any
     * Exception or any Error gives false.
     */
    public String getIsSupportDnc(){
        String result = "false";
        Log.i("SKMSAgent", "***** Entering execute getIsSupportDNC");
        try {
            if(semService == null){
                Log.e("SKMSAgent", "SEM bind error");
                return result;
            }
            int semVersion = semService.getScrsVersion();
            if(semVersion >= 240){
                Log.i("SKMSAgent", "DAR Support " + semVersion);
                result = "true";
            }
        }catch (Exception e){
            Log.e("SKMSAgent", "getIsSupportDNC Exception " + e);

        }catch (Error e){
            Log.e("SKMSAgent", "getIsSupportDNC Error " + e);

        }

        return result;
    }

    /**
     * @return the memory value as a decimal string, or null on failure
     */
    public String getMemory(int type) {
        Log.i("SKMSAgent", "***** Entering getMemory");
        // The method opens the eSE itself and, past a successful open, closes it before returning.
        if (!eseManager.open()) {
            Log.e("SKMSAgent", "open failed");
            return null;
        }
        String resultSum = null;
        byte channelNo = 0x0;
        try {
            channelNo = eseManager.getChannelNumber();
            String os = deviceInfo.getCosVersion();

            DebugLog.log("seTaskManager.getCHNum() : " + channelNo);
            DebugLog.log("deviceInfo.getCosVersion() : " + os);

            // For the two listed card OS version prefixes, a logical channel of 2 or more aborts
            // the read: the eSE is closed, and the exception leads to the null result and a second
            // close below.
            if (os != null && (os.startsWith("JCOP3.3") || os.startsWith("JCOP3.2")) && channelNo >= 2) {
                DebugLog.log("JCOP3.x get memory on channel " + channelNo);
                if (!eseManager.close()) {
                    Log.e("SKMSAgent", "channel close ?");
                }
                throw new Exception("RESULT_CODE_ERROR_SE_BUSY");
            }

            String capabilities = eseManager.getDataField(type);

            if (capabilities == null) {
                throw new Exception("null response");
            }

            try {
                // The data field is read as hex, so 1F40 becomes 8000; a value that is not hex or
                // exceeds a signed long leaves the result null.
                long fileSum = Long.parseLong(capabilities, 16);
                resultSum = Long.toString(fileSum);
            } catch (NumberFormatException e) {
                Log.e("SKMSAgent", "NumberFormatException");
            }
        } catch (Exception e) {
            Log.e("SKMSAgent", e.getMessage());
        }
        if (!eseManager.close()) {
            DebugLog.log("close failed");
        }

        return resultSum;
    }
    
    /**
     * @return the server's result code, 10000000 on failure, 10400005 if the eSE could not be closed
     */
    public String getEligibility() {

    	Log.i("SKMSAgent", "***** Entering jobEligibility");
    	
    	// Reloads the CPLC only when the cached value equals the empty string.
    	if ("".equals(seidHolder.cplc)) {
            this.getCplc();
        }

        String seid = seidHolder.seid;
        String cplc = seidHolder.cplc;
        String jobResult = "10000000";

        
        Log.i("SKMSAgent", "***** Entering execute Eligibility");

        Log.i("SKMSAgent", "Date : " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));

        if (!DeviceState.checkNetwork(context, false)) {
            return "10100000";
        }

        if ((cplc == null) || "".equals(cplc)) {
            return "10000004";
        }

        if ((seid == null) || "".equals(seid)) {
            return "10000005";
        }

        try {
            String uuid = UUID.randomUUID().toString();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            Log.i("SKMSAgent", "versionNo : " + version);
            
            // Eligibility is a single request with no retry, unlike the init and nextApdu calls in
            // runJob.
            String responseEligibility = client.checkEligibility(seid, uuid);
            
            if (responseEligibility == null) {
                return jobResult;
            }
            
            JSONObject jsonObject = new JSONObject(responseEligibility);
            
            String resultCode = jsonObject.getString("resultCode");
            
            if ("00000001".equals(resultCode)) {
                Log.i("SKMSAgent", "DONE : resultCode = " + resultCode);
            } else if ("00000002".equals(resultCode)) {
                Log.i("SKMSAgent", "DONE with NFC Timeout : resultCode = " + resultCode);
            } else {
                Log.i("SKMSAgent", "ERROR : resultCode = " + resultCode);
            }
        	
        	// A failed close replaces the server's code with 10400005; the catch attempts the same
        	// close.
        	if (!eseManager.close()) {
        		return "10400005"; // SE Close Failed
        	}
        	jobResult = resultCode;
        } catch (Exception e) {
            e.printStackTrace();
            if (!eseManager.close()) {
        		return "10400005"; // SE Close Failed
        	}
        }
        

        Log.i("SKMSAgent", "result : " + jobResult);
        return jobResult;
    }
    

    /**
     * Runs a job only when push is exactly the string false; any other value, including null,
     * returns 10000000 without contacting the server.
     */
    public String executeJob(CallRequest request, String push, int skmsMode, int mode) {
        try {
            if ("".equals(seidHolder.cplc)) {
                this.getCplc();
            }

            DebugLog.log("Is requested a job by push = " + push);

            if ("false".equals(push)) {
                // apply is called on eseManager's CPLC object before the job starts, as getCplc
                // does after a successful read.
                eseManager.getCplc().apply();
                return this.runJob(seidHolder.seid, seidHolder.cplc, request, push, skmsMode, mode);
            }

            return "10000000";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "10000000";
    }

    public boolean turnOffCardEmul() {
        Log.i("SKMSAgent", "***** Entering offCardEmul");

        return this.eseManager.switchOff();
    }

    public boolean turnOnCardEmul() {
        Log.i("SKMSAgent", "***** Entering onCardEmul");
        return this.eseManager.switchOn();
    }

    /**
     * Needs SCRS version 240 or higher, and each JSON array entry is copied as a string into the
     * list passed to updateScrsList. A non-negative return gives 00000001, a negative one
     * 10000019, an older version 10000001, no service 10000018, and any Exception or Error,
     * including one from a null array, 10000000.
     */
    public String registerDnc(String pkgName,  JSONArray certInfoList)  {
        Log.i("SKMSAgent", "***** Entering execute getIsSupportDNC");
        String result = null;
        try {
            if(semService == null){
                Log.e("SKMSAgent", "SEM bind error");
                return "10000018";
            }
            int semVersion = semService.getScrsVersion();
            if(semVersion >= 240){
                Log.i("SKMSAgent", "DNC Support " + semVersion);
                ArrayList<String> certList = new ArrayList<>();
                for(int i = 0; i < certInfoList.length(); i++){
                    certList.add(certInfoList.getString(i));
                }
                int ret = semService.updateScrsList(pkgName, certList);
                if(ret >= 0) {
                    Log.i("SKMSAgent", "DNC Ret " + ret);
                    result = "00000001";
                }else{
                    Log.e("SKMSAgent", "DNC Ret " + ret);
                    result = "10000019";
                }
            }else {
                Log.e("SKMSAgent", "Not Support Register");
                result = "10000001";
            }
        }catch (Exception | Error e){
            Log.e("SKMSAgent", "getIsSupportDNC Error" + e);
            result = "10000000";
        }
        return result;
    }

    /**
     * True only for parseable JSON whose resultCode starts with one of the listed codes; a null
     * input, a blank code or a JSON error gives false. A reply that is not JSON therefore stops
     * the retries and then fails to parse in runJob, so the job ends at 10000000.
     */
    boolean isRetryableResult(String responseInit) {
    	if (responseInit == null) {
    		return false;
    	}
    	
    	try {
            JSONObject jsonObject = new JSONObject(responseInit);
            
            String resultCode = jsonObject.getString("resultCode");
            
            if (resultCode == null || "".equals(resultCode.trim())) {
                return false;
            }
            
            // startsWith matches prefixes, so the listed values from 10100000 through 10100019,
            // plus 10200000, are retried, and so is any longer code that begins with one of them.
            if (resultCode.startsWith("10100000") || resultCode.startsWith("10100001") || resultCode.startsWith("10100002")  ||
            	resultCode.startsWith("10100003") || resultCode.startsWith("10100004") || resultCode.startsWith("10100005")  ||
            	resultCode.startsWith("10100006") || resultCode.startsWith("10100007") || resultCode.startsWith("10100008")  ||
            	resultCode.startsWith("10100009") || resultCode.startsWith("10100010") || resultCode.startsWith("10100011")  || 
            	resultCode.startsWith("10100012") || resultCode.startsWith("10100013") || resultCode.startsWith("10100014")  ||
            	resultCode.startsWith("10100015") || resultCode.startsWith("10100016") || resultCode.startsWith("10100017")  ||
            	resultCode.startsWith("10100018") || resultCode.startsWith("10100019") || resultCode.startsWith("10200000")) {// Not "10100020", "10200010"
            	return true;
            }
            
    	} catch (JSONException e) {
            e.printStackTrace();
        }
    	
    	return false;
    }
}
