/*
 * Bound service that runs SKMS agent commands for client apps. onBind hands out the agent binder
 * only for an intent whose action is this class's name, and prepares a SeJobExecutor with card
 * emulation turned on. runJob takes a CallRequest, runs environment checks, then dispatches on the
 * command number to the executor or to setAddress. onUnbind releases the executor once the bind
 * count reaches zero, with serviceLock serialising that teardown against runJob.
 */
package com.quavotix.android.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.json.JSONArray;
import org.json.JSONException;

import com.quavotix.android.agent.job.SeJobExecutor;
import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.NfcController;
import com.quavotix.android.agent.device.PackageResolver;
import com.quavotix.android.agent.util.DeviceHelper;
import com.quavotix.android.agent.device.ServiceSession;

public class SKMSAgentService extends Service {
    
    /**
     * Held for the whole of runJob and around the teardown in onUnbind. Jobs therefore run one at
     * a time, and the teardown cannot clear tsmManager in the middle of a job.
     */
    public static Object serviceLock = new Object();
    /**
     * Serialises readPreference and writePreference on the "skms" preferences file.
     */
    public static Object prefsLock = new Object();
    /**
     * Created by onBind or, if still null, by runJob; set back to null by onUnbind when bindCount
     * reaches zero.
     */
    private SeJobExecutor tsmManager = null;
    /**
     * Raised on every onBind and lowered on every onUnbind; the executor is released only when it
     * comes back to 0.
     */
    private int bindCount = 0;
    /**
     * Binder object returned from onBind for accepted intents.
     */
    private final AgentStub binder = new AgentImpl(this);

    // Runs one agent command for a caller and returns its result or error code.
    static String runJob(SKMSAgentService service, CallRequest request) {
        synchronized (serviceLock) {
            // Fetched before the checks; if it is null here, it is fetched again just before the
            // SE API check.
            AgentStatus status = AgentStatus.getInstance(service.getApplicationContext());
            // The checks run in order: bean check 2 must return 1, else the result is "10000001".
            // Then the ICD check must return 1, else "10000009". Only after both pass is the
            // request validated.
            int esResult = JniUtils.checkBean(2);
            DebugLog.info("ES : " + esResult);
            String result;
            if (esResult != 1) {
                Log.e("SKMSAgent", "ES failed");
                result = "10000001";
            } else if (JniUtils.checkIcd(service.getApplicationContext()) != 1) {
                Log.e("SKMSAgent", "ICD failed");
                result = "10000009";
            } else {
                // The calling package is found from the caller's pid; command 501 uses this name
                // to look up the caller's signing certificate.
                String packageName = PackageResolver.resolve(service.getApplicationContext(), request.getCallingPid());
                // validate returns null when the data is acceptable. Otherwise its error string
                // becomes the result and all further work is skipped.
                result = AgentUtils.validate(request.getData());
                if (result == null) {
                    DebugLog.debug(packageName + " : " + request.getData().mCmd + " : " + request.getData().mServiceId);
                    if (status == null) {
                        DebugLog.debug("deviceinfo is null! try to get instance again");
                        status = AgentStatus.getInstance(service.getApplicationContext());
                    }
                    // Only on devices without the SE API does a disabled NFC adapter end the job
                    // with "10400009"; an exception from the NFC query gives "10100017".
                    if (!status.isSeApiApplied()) {
                        DebugLog.debug("This device is NOT applied for SamsungSEAPI");
                        try {
                            if (!NfcController.isNfcEnabled(service.getApplicationContext())) {
                                Log.e("SKMSAgent", "check nfc state");
                                return "10400009";
                            }
                        } catch (Exception e) {
                            Log.e("SKMSAgent", e.getMessage());
                            return "10100017";
                        }
                    }
                    // Rebuilds the executor after an unbind cleared it. A false from
                    // turnOnCardEmul gives "10100017", as does any exception except one whose
                    // message is "10400009", which is passed back as the result.
                    if (service.tsmManager == null) {
                        Log.e("SKMSAgent", "tsmManager is null");
                        try {
                            DebugLog.info("instantiate TSMServiceManager");
                            if (service.tsmManager == null) {
                                service.tsmManager = new SeJobExecutor(service.getApplicationContext());
                            }
                            if (!service.tsmManager.turnOnCardEmul()) {
                                return "10100017";
                            }
                        } catch (Exception e) {
                            Log.e("SKMSAgent", "Error is not recovered. illegal state");
                            if ("10400009".equals(e.getMessage())) {
                                return "10400009";
                            }
                            return "10100017";
                        }
                        Log.i("SKMSAgent", "TSMServiceManager variable recovered");
                    }
                    int cmd = request.getData().mCmd;
                    if (cmd == 101) {
                        // Command 101 calls executeJob with the numeric arguments 0, 0; commands
                        // 108 and 112 below use 1, 0 and 1, 1.
                        result = service.tsmManager.executeJob(request, "false", 0, 0);
                    } else if (cmd == 501) {
                        PackageManager packageManager = service.getPackageManager();
                        // Default result for 501. It stays "10000011" if the package lookup or
                        // certificate parsing fails, if DeviceHelper.isTrustedSignature rejects
                        // the digest, or if versionCode is below 30.
                        result = "10000011";
                        // only a caller signed with a trusted certificate may change the server address
                        verify: {
                            byte[] certDigest;
                            int versionCode;
                            try {
                                certDigest = null;
                                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                                versionCode = packageInfo.versionCode;
                                // certDigest ends up holding the SHA-256 of the encoded
                                // certificate from the last entry in signatures.
                                for (Signature signature : packageInfo.signatures) {
                                    certDigest = sha256.digest(certFactory.generateCertificate(
                                            new ByteArrayInputStream(signature.toByteArray())).getEncoded());
                                }
                            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | CertificateException e) {
                                // Leaves the labelled block, keeping the default result.
                                break verify;
                            }
                            if (certDigest != null && DeviceHelper.isTrustedSignature(packageName, certDigest)) {
                                if (versionCode >= 30) {
                                    String[] tempStrings = request.getData().mTempString;
                                    // At least two strings are needed: index 0 becomes the address
                                    // and index 1 the port passed to setAddress. Otherwise the
                                    // result is "10000000".
                                    if (tempStrings != null && tempStrings.length > 1) {
                                        UserHandle.getCallingUserId();
                                        DebugLog.info("isContainerId false");
                                        DebugLog.info("From REE");
                                        result = service.setAddress(tempStrings[0], tempStrings[1]);
                                    } else {
                                        result = "10000000";
                                    }
                                } else {
                                    Log.e("SKMSAgent", "OLD Version Fail");
                                }
                            } else {
                                // For a rejected signature, the command number in the request data
                                // is overwritten with -1 and the result stays "10000011".
                                request.getData().mCmd = -1;
                            }
                        }
                    } else {
                        switch (cmd) {
                            case 103:
                                result = service.tsmManager.getCplc();
                                break;
                            // Commands 104, 106 and 107 call getMemory with the arguments 130, 131
                            // and 129 respectively.
                            case 104:
                                result = service.tsmManager.getMemory(130);
                                break;
                            case 105:
                                result = service.tsmManager.getEligibility();
                                break;
                            case 106:
                                result = service.tsmManager.getMemory(131);
                                break;
                            case 107:
                                result = service.tsmManager.getMemory(129);
                                break;
                            case 108:
                                result = service.tsmManager.executeJob(request, "false", 1, 0);
                                break;
                            case 109:
                                Log.i("SKMSAgent", "Check deactivation support");
                                result = service.tsmManager.getIsSupportDnc();
                                // When the executor reports "false" (in any letter case), the
                                // answer becomes whether the device has the SE API, and the method
                                // returns early without the result logging below. For example, on
                                // an SE API device "false" becomes "true".
                                if ("false".equalsIgnoreCase(result)) {
                                    Log.e("SKMSAgent", "Check support null");
                                    if (status.isSeApiApplied()) {
                                        result = "true";
                                    } else {
                                        result = "false";
                                    }
                                    Log.i("SKMSAgent", "Support " + result);
                                    return result;
                                }
                                break;
                            case 110:
                                Log.i("SKMSAgent", "Set deactivation add");
                                try {
                                    // mFCId must hold JSON array text. A null value gives
                                    // "10000005", and a caller without AID permission for the
                                    // array gives "10000011". A parse failure or any other
                                    // exception gives "10000000".
                                    String fcId = request.getData().mFCId;
                                    if (fcId == null) {
                                        Log.e("SKMSAgent", "DATA Error");
                                        result = "10000005";
                                    } else {
                                        JSONArray array = new JSONArray(fcId);
                                        if (DeviceHelper.hasAidPermission(service.getApplicationContext(), array,
                                                request.getCallingPid())) {
                                            result = service.tsmManager.registerDnc("register", array);
                                        } else {
                                            Log.e("SKMSAgent", "Permission Error");
                                            result = "10000011";
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("SKMSAgent", "G-L Exception " + e);
                                    result = "10000000";
                                } catch (Exception e) {
                                    Log.e("SKMSAgent", "G-L Exception " + e);
                                    result = "10000000";
                                }
                                break;
                            case 111:
                                Log.i("SKMSAgent", "Set deactivation del");
                                try {
                                    // Same checks as command 110, but the array goes to
                                    // registerDnc with "deregister".
                                    String fcId = request.getData().mFCId;
                                    if (fcId == null) {
                                        Log.e("SKMSAgent", "DATA Error");
                                        result = "10000005";
                                    } else {
                                        JSONArray array = new JSONArray(fcId);
                                        if (DeviceHelper.hasAidPermission(service.getApplicationContext(), array,
                                                request.getCallingPid())) {
                                            result = service.tsmManager.registerDnc("deregister", array);
                                        } else {
                                            Log.e("SKMSAgent", "Permission Error");
                                            result = "10000011";
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("SKMSAgent", "G-L Exception " + e);
                                    result = "10000000";
                                } catch (Exception e) {
                                    Log.e("SKMSAgent", "G-L Exception " + e);
                                    result = "10000000";
                                }
                                break;
                            case 112:
                                Log.i("SKMSAgent", "Start SSI");
                                result = service.tsmManager.executeJob(request, "false", 1, 1);
                                break;
                            default:
                                // Unknown command numbers get "10000001", the same code as a
                                // failed bean check.
                                result = "10000001";
                                break;
                        }
                    }
                    Log.i("SKMSAgent", "jobexecutorManager result : " + result);
                    DebugLog.debug("Result : " + result);
                }
            }
            return result;
        }
    }

    /**
     * Turns a save attempt into a status text. saveResult starts at -2 and stays there for a null
     * or non-numeric port, giving "Unknown Error". A null or empty addr sets -1 without any native
     * call, giving "Update failed JNI (-1)". An unloaded library sets -3, giving "Unknown Error".
     * Only 0, -1 and -6 have messages of their own.
     */
    private String setAddress(String addr, String port) {
        DebugLog.info("Entering setAddress ");
        int saveResult;
        if (SKMSAgentApplication.isJniLoaded()) {
            saveResult = -2;
            try {
                if (addr != null && !addr.isEmpty()) {
                    if (port == null) {
                        Log.e("SKMSAgent", "Wrong port");
                    } else {
                        // An empty port skips the number check and goes to jniSaveURL as it is.
                        // For example, "443" passes, while "abc" throws NumberFormatException and
                        // leaves -2.
                        if (!port.isEmpty()) {
                            // rejects a port that is not a number
                            Integer.parseInt(port);
                        }
                        saveResult = JniUtils.jniSaveURL(addr, port);
                    }
                } else {
                    Log.e("SKMSAgent", "Wrong addr");
                    saveResult = -1;
                }
            } catch (NumberFormatException e) {
                Log.e("SKMSAgent", e.getMessage());
            }
        } else {
            saveResult = -3;
        }
        if (saveResult == 0) {
            return "Updated";
        }
        if (saveResult == -1) {
            return "Update failed JNI (-1)";
        }
        if (saveResult == -6) {
            return "Update failed JNI (-6)";
        }
        return "Unknown Error";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The count is raised before the intent is examined, so binds that end up refused are
        // counted too.
        Log.i("SKMSAgent", "onBind: SKMS " + bindCount);
        bindCount++;
        
        if (intent != null) {
            try {
                // Only an action equal to this class's fully qualified name gets the binder. Any
                // other action, a null intent, or an exception raised here gets null.
                if (SKMSAgentService.class.getName().equals(intent.getAction())) {
                    try {
                        if ( this.tsmManager == null ) {
                            Log.i("SKMSAgent", "tsmManager null / create instance");
                        this.tsmManager = new SeJobExecutor(this);
                        }
                        // Failures while creating the executor, enabling card emulation or
                        // initialising ServiceSession are logged, and the binder is still
                        // returned. runJob recreates a missing executor on first use.
                        this.tsmManager.turnOnCardEmul();
                        ServiceSession.init(getApplicationContext()); 
                    } catch (Exception ex) {
                        Log.e("SKMSAgent", "Exception initializing service: " + ex.getMessage());
                    } catch (Error ex) {
                        Log.e("SKMSAgent", "Error initializing service: " + ex.getMessage());
                    }
                    
                    return this.binder;
                } else {
                    DebugLog.error("Call with wrong name: " + intent.getAction());
                    return null;
                }
            } catch (Exception e) {
                Log.e("SKMSAgent", "Bind Exception " + e);
                return null;
            } catch (Error err) {
                Log.e("SKMSAgent", "Bind Error " + err);
                return null;
            }        
        }
        else
        
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SKMSAgent", "onCreate: SKMS");
    }

    @Override
    public void onDestroy()
    {
        Log.i("SKMSAgent", "onDestroy: SKMS");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i("SKMSAgent", "onUnbind: SKMS" + bindCount);
        bindCount--;
        // The last unbind tears down the executor and the ServiceSession opened in onBind, after
        // any running job. runJob rebuilds the executor if called later.
        synchronized (serviceLock) {
            if ((this.tsmManager != null) && (this.bindCount == 0)) {
                this.tsmManager.turnOffCardEmul();
                this.tsmManager = null;
                ServiceSession.release();
            }
        }
        // A null intent returns false; otherwise the superclass result is returned, which decides
        // whether onRebind is called for a later bind.
        if(intent == null){
            Log.e("SKMSAgent", "unbind intent error");
            return false;
        }else{
            return super.onUnbind(intent);
        }
    }
    
    
    public static String readPreference(Context ctx, String key) {
        synchronized (prefsLock) {
            // Returns null when the key has never been written.
            return ctx.getSharedPreferences("skms", Context.MODE_PRIVATE).getString(key, null);
        }
    }
    
    public static void writePreference(Context ctx, String key, String value) {
        synchronized (prefsLock) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences("skms", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so this call does not wait for storage.
            editor.apply();
        }
    }

}
