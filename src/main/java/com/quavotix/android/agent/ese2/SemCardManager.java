/*
 * Wraps the platform SemServiceManager to run embedded secure element tasks: card emulation on and
 * off through NFC, card applet and AID deactivation, SCRS list updates, a two-step attestation,
 * and CCM APDU exchange. The constructor builds the service manager and AgentStatus. Most public
 * methods check the manager for null, make one service call, and turn any Exception or linkage
 * Error into a negative code or null. Some state lasts across calls: switchOn records the NFC
 * state that switchOff later reads, startAttestation fills drData and svData, and
 * handleCcmCallback fills data01 and data03 for getDataByType.
 */
package com.quavotix.android.agent.ese2;

import android.content.Context;
import android.util.Log;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.service.SemService.SemServiceManager;
import com.quavotix.android.agent.JniUtils;
import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.device.NfcController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * initialize(), deinitialize() and the context field used by the switch methods come from
 * EseInterface, not from this class.
 */
public class SemCardManager extends EseInterface {
        private AgentStatus agentStatus;
        /**
         * NFC state read by switchOn before it turns NFC on. It is only refreshed when the keep-on
         * flag is off, so otherwise it keeps its earlier value. When it is true, switchOff leaves
         * NFC enabled.
         */
        private boolean originalNfcStatus = false;
        /**
         * Set once by the constructor. Every service method checks it for null before calling
         * through it.
         */
        private SemServiceManager semServiceManager = null;
        /**
         * Hex payloads from the last successful startAttestation, with the two-byte length header
         * removed. Both stay null until that call succeeds.
         */
        private String drData = null;
        private String svData = null;
        /**
         * Hex payloads of the type-1 and type-3 records from the last CCM callback response. A
         * later response without that record type leaves the old value in place.
         */
        private String data01 = null;
        private String data03 = null;
        
        /**
         * super(context) must run first, so a null context reaches the parent constructor before
         * it is rejected here.
         */
        public SemCardManager(Context context) {
            super(context);
            
            if(context == null) {
                throw new IllegalArgumentException("context is null");
            }
        
            // A NoClassDefFoundError means the SEM classes are missing on this device. It is
            // rethrown as IllegalStateException, so callers must expect construction to fail.
            // AgentStatus is also created inside this guard.
            try {
                semServiceManager = new SemServiceManager(context);
                agentStatus = AgentStatus.getInstance(context);
                DebugLog.log("mSemService: " + semServiceManager);
            } catch(NoClassDefFoundError e) {
                e.printStackTrace();
                throw new IllegalStateException("no sem");
            }   
        }

    public String getDrData(){
        return drData;
    }
    
    public String getSvData(){
        return svData;
    }

    @Override
    public boolean switchOn() {
            Log.i("SKMSAgent","onCardEmul is processing...");
    
            // Initialize
            try{
                initialize();
                
                if(!agentStatus.isNfcKeepOn()){
                originalNfcStatus = NfcController.isNfcEnabled(context);
                Log.i("SKMSAgent","bOriginalNfcStatus = " + originalNfcStatus);
                    // NFC is turned on only when it was off, so switchOff can tell whether it must
                    // undo this.
                    if(!originalNfcStatus){
                        if(!NfcController.turnOnNfc(context)){
                            Log.e("SKMSAgent","10400010");
                            return false;
                        }
                    }
                }
            }catch (SecurityException ex) {
                ex.printStackTrace();
                Log.e("SKMSAgent","10400006");
                return false;
            }catch (TimeoutException e) {
                Log.e("SKMSAgent","Timed out");
                return false;
            }catch(Exception e){
                Log.e("SKMSAgent", e.getMessage());
                return false;
            }
    
            return true;
    }

    @Override
    public boolean switchOff(){
        Log.i("SKMSAgent","offCardEmul is processing...");
    
        boolean bRet=false;
    
        // Finilize
        deinitialize();
    
        if(agentStatus.isNfcKeepOn()){
            // NFC keep On
            bRet = true;
        }else{
            if(originalNfcStatus){
                // NFC keep On
                bRet = true;
            }else{
                try{
                    // A false result, a timeout or a missing NFC class all yield false. The result
                    // is logged only on this non-keep-on path.
                    bRet = NfcController.turnOffNfc(context); 
                    if(!bRet){
                        DebugLog.log("Permission Error");
                        bRet = false;
                    }
                }catch(TimeoutException e) {                
                    Log.e("SKMSAgent","NFC Timeout");
                    bRet = false;
                }catch(NoClassDefFoundError e) {
                    Log.e("SKMSAgent","NFC can not use");
                    bRet = false;
                }
            }
            Log.i("SKMSAgent","Done: " + ((bRet)?"success":"fail"));
        }
        
        return bRet;
    }
    
    /**
     * Returns -1 when the CSC feature cannot be read. Otherwise the feature string picks the path:
     * "deactivate" sends every given entry straight to deactivateAids. Any other value matches the
     * entries against five built-in AIDs.
     */
    public int deactivateCardApplet(ArrayList lists, int nReason) {
        String cscData;
        
        try{
            // A missing class, native library or method on this device makes the feature
            // unreadable, so the method returns -1.
            cscData = SemCscFeature.getInstance().getString("CscFeature_Security_DeleteCardApplet");
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", "Error get DCA feature : " + e.getMessage());
            return -1;
        }catch(UnsatisfiedLinkError e){
            Log.e("SKMSAgent", "Error get DCA feature : " + e.getMessage());
            return -1;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", e.getMessage());
            return -1;
            
        }
    
        if(cscData.equals("deactivate")) {
            DebugLog.log("DCA : " + cscData);

            int listsCount = lists.size();
            DebugLog.log("lists Count : " + listsCount);
            // The list must hold only Strings. toArray into a String array with any other element
            // type throws outside the try blocks.
            String[] strRemote = (String[])lists.toArray( new String[ listsCount ]); 
            int[] AIDLen = new int[listsCount];

            for(int i = 0; i < lists.size(); i++) {
                try{
                    // A null entry throws here. The exception is caught per entry and leaves its
                    // length at 0, so later entries are still measured.
                    AIDLen[i] = strRemote[i].length();
                    DebugLog.log("Package Name ("+i+") : " + strRemote[i]);
                    DebugLog.log("Package Len : " + AIDLen[i]);
                }catch (Exception e) {
                    Log.e("SKMSAgent", e.getMessage());
                }
            }
            DebugLog.log("PN Length " + strRemote.length);
            // The caller's reason code goes through unchanged on this path.
            return deactivateAids(nReason, strRemote, AIDLen, strRemote.length);
        } else {
            try {
                Log.i("SKMSAgent", "[DCACK] N CF");
                int listsCount = lists.size();
                DebugLog.log("Size : " + listsCount);
                String[] strRemote = (String[])lists.toArray( new String[ listsCount ]);
                String[] strDefault = new String[]{"A000000604536D6172744B6579000101",
                        "A000000604536D6172744B6579000102", "A000000440800101*", "A0000002480400",
                        "A000000809434343444b417631"};
                // Each array holds five slots. If more than five remote-to-default matches occur,
                // the index overflow is caught by the outer handler and the method returns -1.
                String[] strMatched = new String[5];
                int[] AIDLen = new int[5];
                String[] strWildcard = new String[5];

                // Only reason 0 (deactivate matches) and reason 3 (deactivate what was not
                // matched) are handled. Any other reason returns -1 before matching.
                if(nReason != 0 && nReason != 3) {
                    return -1;
                }

                Log.i("SKMSAgent", "[DCACK] Start");
                int matchCnt = 0;
                int wildcardCnt = 0;

                // '*' marks a prefix pattern, '#' a suffix pattern
                for(int i = 0; i < listsCount; i++) {
                    for(int j = 0; j < 5; j++) {
                        // Null or empty remote entries are skipped for every default.
                        if(strRemote[i] == null || strDefault[j] == null || strRemote[i].length() <= 0) {
                            continue;
                        }

                        // Remote prefix pattern. When both sides carry '*', the shorter stripped
                        // value must be a prefix of the longer one. Example: remote
                        // "A00000044080010199*" strips to 18 characters, longer than the 16 of the
                        // stripped third default, and starts with it. The remote entry is
                        // recorded, '*' included, and the default goes to strWildcard. Remote
                        // "A0000004408001*" strips to 14 characters, so the default is recorded
                        // instead.
                        if(strRemote[i].contains("*")) {
                            String remote = strRemote[i].replace("*", "");
                            if(strDefault[j].contains("*")) {
                                String def = strDefault[j].replace("*", "");
                                if(def.length() < remote.length()) {
                                    if(remote.startsWith(def)) {
                                        strMatched[matchCnt] = strRemote[i];
                                        AIDLen[matchCnt] = strRemote[i].length();
                                        matchCnt++;
                                        strWildcard[wildcardCnt] = strDefault[j];
                                        wildcardCnt++;
                                    }
                                } else if(def.startsWith(remote)) {
                                    strMatched[matchCnt] = strDefault[j];
                                    AIDLen[matchCnt] = strDefault[j].length();
                                    matchCnt++;
                                }
                            } else if(strDefault[j].startsWith(remote)) {
                                strMatched[matchCnt] = strDefault[j];
                                AIDLen[matchCnt] = strDefault[j].length();
                                matchCnt++;
                            }
                        } else if(strRemote[i].contains("#")) {
                            String remote = strRemote[i].replace("#", "");
                            if(strDefault[j].contains("#")) {
                                String def = strDefault[j].replace("#", "");
                                if(def.length() < remote.length()) {
                                    if(remote.endsWith(def)) {
                                        strMatched[matchCnt] = strRemote[i];
                                        AIDLen[matchCnt] = strRemote[i].length();
                                        matchCnt++;
                                        strWildcard[wildcardCnt] = strDefault[j];
                                        wildcardCnt++;
                                    }
                                } else if(def.endsWith(remote)) {
                                    strMatched[matchCnt] = strDefault[j];
                                    AIDLen[matchCnt] = strDefault[j].length();
                                    matchCnt++;
                                }
                            } else if(strDefault[j].endsWith(remote)) {
                                strMatched[matchCnt] = strDefault[j];
                                AIDLen[matchCnt] = strDefault[j].length();
                                matchCnt++;
                            }
                        } else if(strDefault[j].contains("*")) {
                            String def = strDefault[j].replace("*", "");
                            if(def.length() < strRemote[i].length()) {
                                if(strRemote[i].startsWith(def)) {
                                    strMatched[matchCnt] = strRemote[i];
                                    AIDLen[matchCnt] = strRemote[i].length();
                                    matchCnt++;
                                    strWildcard[wildcardCnt] = strDefault[j];
                                    wildcardCnt++;
                                }
                            } else if(def.startsWith(strRemote[i])) {
                                strMatched[matchCnt] = strDefault[j];
                                AIDLen[matchCnt] = strDefault[j].length();
                                matchCnt++;
                            }
                        } else if(strDefault[j].contains("#")) {
                            String def = strDefault[j].replace("#", "");
                            if(def.length() < strRemote[i].length()) {
                                if(strRemote[i].endsWith(def)) {
                                    strMatched[matchCnt] = strRemote[i];
                                    AIDLen[matchCnt] = strRemote[i].length();
                                    matchCnt++;
                                    strWildcard[wildcardCnt] = strDefault[j];
                                    wildcardCnt++;
                                }
                            } else if(def.endsWith(strRemote[i])) {
                                strMatched[matchCnt] = strDefault[j];
                                AIDLen[matchCnt] = strDefault[j].length();
                                matchCnt++;
                            }
                        } else if(strRemote[i].equalsIgnoreCase(strDefault[j])) {
                            strMatched[matchCnt] = strDefault[j];
                            AIDLen[matchCnt] = strDefault[j].length();
                            matchCnt++;
                        }
                    }
                }

                // Reason 0 deactivates exactly the recorded matches, which may include remote
                // pattern strings. It returns -1 when nothing matched.
                if(nReason == 0) {
                    if(matchCnt >= 1) {
                        for(int i = 0; i < matchCnt; i++) {
                            DebugLog.logDetail("SET AID List (Deactivate); " + strMatched[i]);
                        }
                        return deactivateAids(0, strMatched, AIDLen, matchCnt);
                    }
                    return -1;
                }

                // Reason 3 builds the complement: each default that was neither recorded in
                // strMatched nor hit as a wildcard. Example: remote ["A0000002480400"] records the
                // fourth default, so the other four are deactivated. If all five defaults are
                // covered, the method returns -1.
                if(nReason == 3) {
                    // default AIDs that were not matched by the remote list
                    String[] strBoot = new String[5];
                    int[] bootLen = new int[5];
                    int bootCnt = 0;
                    for(int i = 0; i < 5; i++) {
                        boolean found = false;
                        for(int j = 0; j < 5; j++) {
                            // Empty slots in strMatched are null, and equalsIgnoreCase on null is
                            // false, so scanning all five slots is harmless.
                            if(strDefault[i].equalsIgnoreCase(strMatched[j])) {
                                found = true;
                            }
                        }
                        if(!found) {
                            for(int j = 0; j < wildcardCnt; j++) {
                                if(strDefault[i].equalsIgnoreCase(strWildcard[j])) {
                                    found = true;
                                }
                            }
                        }
                        if(!found) {
                            strBoot[bootCnt] = strDefault[i];
                            bootLen[bootCnt] = strDefault[i].length();
                            bootCnt++;
                        }
                    }
                    if(bootCnt >= 1) {
                        for(int i = 0; i < bootCnt; i++) {
                            DebugLog.logDetail("SET AID List (boot); " + strBoot[i]);
                        }
                        // The complement list is sent with reason 0, not 3.
                        return deactivateAids(0, strBoot, bootLen, bootCnt);
                    }
                }
                return -1;
            } catch (Exception e) {
                Log.e("SKMSAgent", "[DCACK] Exception " + e);
                return -1;
            } catch (Error e) {
                Log.e("SKMSAgent", "[DCACK] Error " + e);
                return -1;
            }
        }
    }

    /**
     * Return codes: -1 when there is no service, -6 for an empty list or unknown type, -7 when the
     * SCRS version is below 240, -4 on any throwable. Otherwise the service's result.
     * getScrsVersion's own errors (-1, -4) are also below 240 and so give -7.
     */
    public int updateScrsList(String nType, ArrayList lists) {
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return -1;
        }

        if (lists == null || lists.size() < 1) {
            Log.e("SKMSAgent", "AL Null");
            return -6;
        }

        int scrsVersion= getScrsVersion();
        if (scrsVersion < 240) {
            Log.i("SKMSAgent", "Not Support SCRS Version");
            return -7;
        }

        try {
            String add ="";
            // The type is compared without case: "register" maps to "01" and "deregister" to "00".
            // A null type throws and is caught as -4.
            if (nType.equalsIgnoreCase("register")) {
                add="01";
                Log.i("SKMSAgent", "S-A Type " + nType);
            }else if(nType.equalsIgnoreCase("deregister")){
                add="00";
                Log.i("SKMSAgent", "S-D Type " + nType);
            }else{
                Log.e("SKMSAgent", "Type Error " + nType);
                return -6;
            }
            int res = semServiceManager.addSCRSList(add, lists);
            Log.i("SKMSAgent", "Add AL result : " + res);
            return res;
        } catch (Exception e) {
            Log.e("SKMSAgent", "Add AL Exception " + e);
            return -4;
        } catch (Error e) {
            Log.e("SKMSAgent", "Add AL Error " + e);
            return -4;
        }
    }
    
    /**
     * Passes the type and list straight to the service. Returns -1 without a service, -4 on any
     * throwable, or the service's result.
     */
    public int deactivateScrsList(String type,  ArrayList lists) {
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return -1;
        }

        // An empty or null list is only logged, and the call still goes ahead with it.
        if (lists == null || lists.size() < 1) {
            Log.e("SKMSAgent", "AL Null");
        }

        try {
            Log.i("SKMSAgent", "AWAL Type "+type);
            int res = semServiceManager.deactivateSCRSList(type,lists);
            Log.i("SKMSAgent", "add allow list result : " + res);
            return res;
        } catch (Exception e) {
            Log.e("SKMSAgent", "Add AL Excpetion " + e);
            return -4;
        } catch (Error e) {
            Log.e("SKMSAgent", "Add AL Error " + e);
            return -4;
        }
    }
        
    /**
     * Like the "deactivate" path of deactivateCardApplet, but it calls deactivateCards directly,
     * with no restrict-type lookup. It returns 0, not -1, when the CSC feature has another value.
     * Failures give -500002 without a service and -500001 when the service call throws.
     */
    public int deactivateCardsList(ArrayList lists, int nReason) {
        String cscData;

        // Unlike deactivateCardApplet, only a missing class or native library is caught here.
        try{
            cscData = SemCscFeature.getInstance().getString("CscFeature_Security_DeleteCardApplet");
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", "Error get DCA feature : " + e.getMessage());
            return -1;
        }catch(UnsatisfiedLinkError e){
            Log.e("SKMSAgent", "Error get DCA feature : " + e.getMessage());
            return -1;
        }

        if(cscData.equals("deactivate")) {
            DebugLog.log("DCA : " + cscData);

            int listsCount = lists.size();

            DebugLog.log("lists Count : " + listsCount);
            for(int i=0; i < listsCount; i++) {
                // The explicit cast fails with ClassCastException if an element is not a String.
                DebugLog.log("lists : " + i + (String)lists.get(i));
            }
            String[] strRemote = (String[])lists.toArray( new String[ listsCount ]); 
            int[] AIDLen = new int[listsCount];

            for(int i = 0; i < lists.size(); i++) {
                try{
                    AIDLen[i] = strRemote[i].length();
                    DebugLog.log("Package Name ("+i+") : " + strRemote[i]);
                    DebugLog.log("Package Len : " + AIDLen[i]);
                }catch (Exception e) {
                    Log.e("SKMSAgent", e.getMessage());
                }
            }
            if(strRemote != null) {
                DebugLog.log("PN Length" + strRemote.length);
            }
            int pkgLen = strRemote.length;

            // The service check comes after the list is processed, so an empty service still costs
            // the logging pass.
            if (semServiceManager == null) {
                Log.e("SKMSAgent", "sem service was not bound");
                return -500002;
            } else {
                try{
                    return semServiceManager.deactivateCards(nReason, strRemote, AIDLen, pkgLen);
                    
                } catch (Exception e) {
                    Log.e("SKMSAgent", e.getMessage());
                    return -500001;
                }catch(NoClassDefFoundError e) {
                    Log.e("SKMSAgent", e.getMessage());
                    return -500001;
                }catch(UnsatisfiedLinkError e) {
                    Log.e("SKMSAgent", e.getMessage());
                    return -500001;
                }catch (NoSuchMethodError e) {
                    Log.e("SKMSAgent", e.getMessage());
                    return -500001;
                }
            }
        } else {
            Log.e("SKMSAgent", "This feature is not supported [CSC]: " + cscData);
            return 0;
        }
    }
        
    /**
     * Shared sink for the matching paths. It resolves a restrict type, then forwards the AID list,
     * the per-entry lengths and the count. Returns -500002 without a service and -500001 when the
     * call throws.
     */
    private int deactivateAids(int reason, String[] AIDLIST, int[] AIDLen, int cnt) {
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return -500002;
        }
        
        int type = JniUtils.checkBean(3); // Restrict type
        // A -1 result from checkBean is passed on as the type. Any other result is replaced by 2.
        if(type == -1){
            DebugLog.log("D"); 
        }else{
            DebugLog.log("ND"); 
            type = 2;
        }
        
        try {
            return semServiceManager.deactivateCardsAID(reason, type, AIDLIST, AIDLen, cnt);
            
        } catch (Exception e) {
            Log.e("SKMSAgent", e.getMessage());
            return -500001;
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", e.getMessage());
            return -500001;
        }catch(UnsatisfiedLinkError e) {
            Log.e("SKMSAgent", e.getMessage());
            return -500001;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", e.getMessage());
            return -500001;
        }
    }

    /**
     * Queries the restricted-check value up to three times. Returns null when there is no service,
     * on a null or over-1004-character reply, or on any throwable. Returns "NG,NA,NA" when all
     * three replies are rejected.
     */
    public String getAccessCondition(){
        String str = "NG,NA,NA";
        
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return null;
        }
        
        int retryCnt=0;
        
        try{
            for(retryCnt=0; retryCnt < 3; retryCnt++)
            {
                str = semServiceManager.getRestrictedCheck05mode();
                if(str == null) {
                    Log.e("SKMSAgent", "no data to be returned");
                    return null;
                }
        
                if( str.length() > 1004 ) {
                    Log.e("SKMSAgent", "data overflow");
                    return null;
                }
    
                // A reply longer than 4 characters loses its last 4. A 12-character reply keeps 8,
                // while a reply of 4 or fewer is kept whole.
                if(str.length() > 4) {
                    str = str.substring(0, str.length() - 4);
                }
            
                DebugLog.log("Get AC : "+str);
    
                // A reply is accepted only if it is non-empty and does not contain "NG,NA,NA".
                // Otherwise the loop tries again.
                if(!str.contains("NG,NA,NA") && str.length() >= 1)
                {
                    break;
                }
                else
                {
                    Log.e("SKMSAgent", "Get AC Retry : "+retryCnt);
                }
            }

            // retryCnt is declared outside the loop, so it stays below 3 after a break and reaches
            // 3 only when every try was rejected.
            if(retryCnt >= 3)
            {
                Log.e("SKMSAgent", "failed over retry count");
                return "NG,NA,NA";
            }

            return str;
            
        } catch (Exception e) {
            Log.e("SKMSAgent", e.getMessage());
            return null;
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", e.getMessage());
            return null;
        }catch(UnsatisfiedLinkError e) {
            Log.e("SKMSAgent", e.getMessage());
            return null;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", e.getMessage());
            return null;
        }
    }
    
    /**
     * Type 1 reads data01 and type 3 reads data03. Any other type, or a type whose record was
     * never parsed, gives null.
     */
    public String getDataByType(int type) {

        if (type == 1) {

            return data01;
        } else if (type == 3) {

            return data03;
        } else {

            return null;
        }
    }
    
    /**
     * Sends the serialized JSON and its length, and returns the reply as hex. Returns null without
     * a service, on a negative count, on a count of 3000 or more, or on any throwable, including a
     * null argument.
     */
    public String continueAttestation(JSONObject PublicKey) {
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return null;
        }
        
        try {          
            byte[] bufResp = new byte[3000];            
                        
            if(PublicKey.toString() == null || PublicKey.toString().length() < 1) {
                Log.e("SKMSAgent", "JSON null error");
                return null;
            }
            
            // conn is read as the number of bytes written into bufResp. Zero passes both checks
            // below.
            int conn = semServiceManager.continueattestation(PublicKey.toString(),PublicKey.toString().length(), bufResp);
            DebugLog.log("conn Result : "+conn);
            if(conn < 0) {
                Log.e("SKMSAgent", "no data to be returned");
                return null;
            }

            if(conn >= 3000) {
                Log.e("SKMSAgent", "data overflow");
                return null;
            }
            
            return FileUtils.bytesToHex(Arrays.copyOf(bufResp, conn));
            
        }catch(Exception e)
        {
            Log.e("SKMSAgent", "C E"+e.getMessage());
            return null;
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", "C NCDFE"+e.getMessage());
            return null;
        }catch(UnsatisfiedLinkError e) {
            Log.e("SKMSAgent", "C ULE"+e.getMessage());
            return null;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", "C NSME"+e.getMessage());
            return null;
        }
    }

    /**
     * Fills drData and svData from two replies and returns the service's result. The error codes
     * are -6 without a service, -3 for a negative result or a throwable, -4 for a zero length
     * header, and -5 for an oversize or bad reply.
     */
    public int startAttestation() {
        if (semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return -6;
        }
        
        try {
            String dr_size = null;
            String sv_size = null;
            int dr_len = 0;
            int sv_len = 0;
            
            byte[] bufDr = new byte[3000]; 
            byte[] bufSv = new byte[3000];
            
            // Each buffer has 3000 bytes, but the service is told a size of 1500 for each.
            int dr = semServiceManager.startattestation(bufDr, 1500, bufSv, 1500);
            Log.i("SKMSAgent", "Ret : "+dr);
            if(dr < 0) {
                Log.e("SKMSAgent", "no data to be returned");
                return -3;
            }
            
            // The first two bytes hold a little-endian length, so byte 1 then byte 0 form
            // big-endian hex. Example: bytes 0x10, 0x02 give "0210", which is 528.
            dr_size = FileUtils.byteToHex(bufDr[1]) + FileUtils.byteToHex(bufDr[0]);
            if(dr_size == null || dr_size.length() < 1 || "0000".equals(dr_size)) {
                Log.e("SKMSAgent", "dr size error");
                return -4;
            }
            
            // dr_len counts hex characters: two for each payload byte plus four for the header
            // bytes. 528 gives 1060, and substring(4, 1060) keeps the 1056 characters of the
            // payload.
            dr_len = (Integer.parseInt(dr_size, 16) * 2) + 4; //header
            
            sv_size = FileUtils.byteToHex(bufSv[1]) + FileUtils.byteToHex(bufSv[0]);
            if(sv_size == null || sv_size.length() < 1 || "0000".equals(sv_size)) {
                Log.e("SKMSAgent", "sv size error");
                return -4;
            }
                
            sv_len = (Integer.parseInt(sv_size, 16) * 2) + 4; //header
            
            if(dr_len <= 4 || sv_len <= 4) {
                Log.e("SKMSAgent", "return Data error");
                return -4;
            }
            
            // With this limit a payload can be at most 1497 bytes, since 1497*2+4 = 2998. A
            // payload of 1498 bytes gives 3000 and is rejected.
            if(dr_len >= 3000 || sv_len >= 3000) {
                Log.e("SKMSAgent", "data overflow");
                return -5;
            }
            
            // drData is assigned before the sv reply is checked. A failure below leaves a new
            // drData next to the old svData.
            drData = FileUtils.bytesToHex(Arrays.copyOf(bufDr, dr_len)).substring(4, dr_len);
            String temp_sv = FileUtils.bytesToHex(Arrays.copyOf(bufSv, sv_len));
            
            if(temp_sv == null || temp_sv.length() <= 4) {
                Log.e("SKMSAgent", "svData len error");
                return -5;
            }
            
            svData = temp_sv.substring(4, sv_len);
            
            DebugLog.log("drData len : " + drData.length());
            DebugLog.log("svData len : " + svData.length());
            
            return dr;            
        }catch(Exception e)
        {
            Log.e("SKMSAgent", "GS E"+e.getMessage());
            return -3;
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", "GS NCDFE"+e.getMessage());
            return -3;
        }catch(UnsatisfiedLinkError e) {
            Log.e("SKMSAgent", "GS ULE"+e.getMessage());
            return -3;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", "GS NSME"+e.getMessage());
            return -3;
        }
    }
   
   /**
    * Returns the service's SCRS version, -1 without a service, or -4 on any throwable.
    * updateScrsList depends on this value.
    */
   public int getScrsVersion(){
       if (semServiceManager == null) {
           Log.e("SKMSAgent", "sem service was not bound");
           return -1;
       }
       
       try {
           int scrsV= semServiceManager.getSCRSVersion();
           Log.i("SKMSAgent", "SCRS : "+scrsV);
           DebugLog.logDetail("SCRS : "+scrsV);
           return scrsV;
       } catch (Exception e) {
           Log.e("SKMSAgent", "Get SCRS Version Exception "+e);
           return -4;
       } catch (Error e) {
           Log.e("SKMSAgent", "Get SCRS Version Error "+e);
           return -4;
       }
   }
   
   
   /**
    * Passes the APDU and its length straight through to the service. Returns null without a
    * service or on any throwable.
    */
   public String[] handleCcm(byte[] ccmApdu, int ccmApduLength) {
       Log.i("SKMSAgent", "Start handleCCM");
       if (semServiceManager == null) {
           Log.e("SKMSAgent", "sem service was not bound");
           return null;
       }

       try {
           return semServiceManager.sem_handleCCM(ccmApdu,ccmApduLength);
       } catch (Exception e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoClassDefFoundError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (UnsatisfiedLinkError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoSuchMethodError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       }
   }

   /**
    * Like handleCcm, but it also reads a side buffer to refresh data01 and data03. It returns the
    * service's string array whether or not any record is parsed.
    */
   public String[] handleCcmCallback(byte[] ccmApdu, int ccmApduLength) {
       Log.i("SKMSAgent", "Start handleCCM");
       
       byte[] respData = new byte[92160];
       if (semServiceManager == null) {
           Log.e("SKMSAgent", "sem service was not bound");
           return null;
       }

       try {
           String rList[] = semServiceManager.sem_handleCCMCB(ccmApdu,ccmApduLength,respData, 0);
           // Total size is the little-endian 16-bit header plus its own 2 bytes. Example: 0x20,
           // 0x00 gives 32+2 = 34. The largest possible value, 65537, still fits in the 92160-byte
           // buffer.
           int ccmSize = Integer.parseInt(FileUtils.byteToHex(respData[1]) + FileUtils.byteToHex(respData[0]), 16) + 2;
           Log.i("SKMSAgent", "respData Len: " + ccmSize);
           
           parseCcmResponse(respData,ccmSize);
           return rList;
       } catch (Exception e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoClassDefFoundError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (UnsatisfiedLinkError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoSuchMethodError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       }
   }

   /**
    * Scans from offset 2, past the size header, one byte at a time for a record header. Bytes 0–4
    * and 6 must be zero, byte 5 is not checked, byte 7 gives the type, and bytes 8–9 give the
    * length. A payload starts 10 bytes after the header. Other types and non-matching positions
    * just move on by one byte.
    */
   private void parseCcmResponse(byte[] respDatas, int respDataLength){
       int count = 2;
       
       while( count< respDataLength)
       {
           try {
               // The scan stops unless the header bytes up to offset count+8 lie within the
               // declared size.
               if(respDataLength < count+9){
                   Log.e("SKMSAgent", "CCM Response Size Error");
                   break;
               }
               
               // record header: zero bytes around the type byte at offset 7, little-endian length at offset 8
               if(respDatas[count] == 0x00 && respDatas[count+1] == 0x00 && respDatas[count+2] == 0x00 && respDatas[count+3] == 0x00
                   &&respDatas[count+4] == 0x00 && respDatas[count+6] == 0x00)
               {
                   if(respDatas[count+7] == 0x1)
                   {
                       // Length bytes are little-endian. Example: a type-1 header at offset 2 with
                       // 0x04, 0x00 gives a 4-byte payload at offsets 12–15. Scanning then resumes
                       // at 16. A later type-1 record overwrites data01.
                       String s = FileUtils.byteToHex(respDatas[count+9]) + FileUtils.byteToHex(respDatas[count+8]);
                       int tmpLen = Integer.parseInt(s, 16);
    
                       count=count+10;
                       // A payload that runs past the declared size ends the scan, and the earlier
                       // data01 is kept.
                       if(respDataLength < count+tmpLen)
                       {
                           Log.e("SKMSAgent", "CCM 01 Response Size Error");
                           break;
                       }
    
                       byte[] drRaw = Arrays.copyOfRange(respDatas, count, count+tmpLen);
                       data01 = FileUtils.bytesToHex(drRaw);
                       DebugLog.log("01 Data : "+data01);                   
                       count=count+tmpLen;
                       // the next record's header starts here, so it is not skipped by count++
                       continue;
                   }
                   
                   if(respDatas[count+7] == 0x3)
                   {
                       String s = FileUtils.byteToHex(respDatas[count+9]) + FileUtils.byteToHex(respDatas[count+8]);
                       int tmpLen = Integer.parseInt(s, 16);
    
                     count=count+10;
                       if(respDataLength < count+tmpLen)
                       {
                           Log.e("SKMSAgent", "CCM 03 Response Size Error");
                           break;
                       }
    
                       byte[] drRaw = Arrays.copyOfRange(respDatas, count, count+tmpLen);
                       data03 = FileUtils.bytesToHex(drRaw);
                        DebugLog.log("03 Data : "+data03);
                       count=count+tmpLen;
                       continue;
                   }
               }

           } catch (Exception e) {
               // Any exception, such as an index past the buffer, ends the scan. Values parsed
               // before it are kept.
               Log.e("SKMSAgent", "CCM Response Size Excpetion");
               break;
           }
       
           count++;
       }
   }

   /**
    * Returns the bytes the service reports as written, so 1 to 99 of the 100-byte buffer. Returns
    * null without a service, for a count of zero or less, for a count of 100 or more, or on any
    * throwable.
    */
   public byte[] getHqmMemory() {
       byte[] bufResp = null;
       if (semServiceManager == null) {
           Log.e("SKMSAgent", "sem service was not bound");
           return bufResp;
       }

       try {
           Log.i("SKMSAgent", "Start HW Memory Data Check");
           bufResp = new byte[100];

           int conn = semServiceManager.getHQMMemory(bufResp);
           if (conn <= 0) {
               Log.e("SKMSAgent", "no data to be returned");
               return null;
           }

           if (conn >= 100) {
               Log.e("SKMSAgent", "data overflow");
               return null;
           }

           return Arrays.copyOf(bufResp, conn);
       } catch (Exception e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoClassDefFoundError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (UnsatisfiedLinkError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       } catch (NoSuchMethodError e) {
           Log.e("SKMSAgent", e.getMessage());
           return null;
       }
   }

   /**
    * True only when the service returns 1. Other values, no service, an Exception, a
    * NoClassDefFoundError or an UnsatisfiedLinkError give false. A NoSuchMethodError from a
    * service without this method gives true.
    */
   public boolean isLccmSwp()
   {
       boolean res;
       if(semServiceManager == null) {
            Log.e("SKMSAgent", "sem service was not bound");
            return false;
       }	

        try {
            int i = semServiceManager.isLccmSwp();
            if(i == 1)
            {
                res = true;
            }
            else
            {
                res = false;
            }

        } catch (Exception e) {
            Log.e("SKMSAgent", e.getMessage());
            res = false;
        }catch(NoClassDefFoundError e) {
            Log.e("SKMSAgent", e.getMessage());
            res = false;
        }catch(UnsatisfiedLinkError e) {
            Log.e("SKMSAgent", e.getMessage());
            res = false;
        }catch (NoSuchMethodError e) {
            Log.e("SKMSAgent", e.getMessage());
            Log.e("SKMSAgent", "*********************************");
            res = true;
        }	
	    return res;
   }	
}
