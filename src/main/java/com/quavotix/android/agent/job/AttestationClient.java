/*
 * Builds JSON messages about the device and its secure element, posts them over HTTPS, and returns
 * the server's reply text or a small JSON error object. Every request goes through
 * requestHttpPost. It targets JniUtils.getUrl() unless the static useNextUrl flag, set by
 * getApiInfo, sends one request to a URL the caller passes in. A JSESSIONID cookie taken from the
 * first reply that sets cookies is sent on later calls until resetSession, which initialize,
 * checkEligibility, sendFinalResult and initAttestation call first. initAttestation creates
 * certManager, calls startAttestation to store timeStamp and challenge, and has
 * continueAttestation sign the message before posting it.
 */
package com.quavotix.android.agent.job;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.service.EngineeringMode.EngineeringModeManager;
import com.quavotix.android.agent.AgentUtils;
import com.quavotix.android.agent.CallRequest;
import com.quavotix.android.agent.JniUtils;
import com.quavotix.android.agent.SKMSData;
import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.FileUtils;
import com.quavotix.android.agent.device.PackageResolver;
import com.quavotix.android.agent.ese2.SemCardManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls rely on the fields below carrying state from one request to the next, so the order of
 * calls on an instance matters; useNextUrl is static and so is shared by every instance.
 */
public class AttestationClient implements AttestationApi {

    /**
     * Used to create the SemCardManager and EngineeringModeManager and to read the calling
     * package's signatures in initAttestation.
     */
    private Context mContext;
    /**
     * Supplies the device model, versions, CSC values and NFC vendor that fill the request
     * messages.
     */
    private AgentStatus mAgentStatus;
    /**
     * Static, so it is shared by every instance in the process. getApiInfo sets it when asked for
     * "nextUrl" (in any letter case) and a value decodes. requestHttpPost then posts raw JSON to
     * its targetUrl instead of the default form-encoded post. It clears the flag on each of its
     * return paths except after a caught exception.
     */
    private static boolean useNextUrl = false;
    /**
     * Created by requestHttpPost whenever sessionCookie is empty; its cookie store becomes
     * cookieStore on the first reply that carries Set-Cookie headers.
     */
    private CookieManager cookieManager = null;
    /**
     * Null means no Set-Cookie reply has been seen since resetSession; once set, requestHttpPost
     * ignores further Set-Cookie headers, even if the first ones held no JSESSIONID.
     */
    private CookieStore cookieStore;
    /**
     * The whole JSESSIONID Set-Cookie header value as received, sent back verbatim in the Cookie
     * header; empty means no session yet and makes requestHttpPost send the fixed text
     * "JSESSIONISEMPTY" instead.
     */
    private String sessionCookie = "";
    /**
     * Null until initAttestation constructs it; startAttestation dereferences it without a check,
     * so it must be created before that call.
     */
    private SemCardManager certManager = null;
    /**
     * Both this and challenge are filled from a successful STARTATTESTATION reply and read by
     * initAttestation; they are assigned only there and keep their last values across calls, since
     * resetSession leaves them alone.
     */
    private String timeStamp = null;
    private String challenge = null;

    /**
     * Only stores its arguments; the secure element manager is created later, on each call, in
     * initAttestation.
     */
    public AttestationClient(Context context, AgentStatus agentStatus) {
        super();
        mContext = context;
        mAgentStatus = agentStatus;
    }

    /**
     * Clears the session so the next requestHttpPost starts with a fresh CookieManager and the
     * fixed "JSESSIONISEMPTY" cookie; useNextUrl, certManager, timeStamp and challenge are left as
     * they are.
     */
    private void resetSession() {
        sessionCookie = "";
        cookieManager = null;
        cookieStore = null;
    }

    /**
     * Wraps a code in a one-field object, e.g. "404_HTTP ERROR:" becomes {"resultCode":"404_HTTP
     * ERROR:"}, so callers such as initialize can parse it like a server reply and read
     * resultCode. It returns null only if building the object throws.
     */
    private String errorJson(String errorcode){
        String errJson = null;
        try {
            JSONObject json = new JSONObject();

            json.put("resultCode", errorcode);

            errJson = json.toString();

            DebugLog.i("errJson : " + errJson);

            return errJson;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts msg and returns the response body lines joined together, or an errorJson object when
     * the URL, connection or status fails. The session cookie is sent with every post and captured
     * from the first reply carrying Set-Cookie, which ties successive calls into one server
     * session.
     */
    private String requestHttpPost(String msg, String targetUrl) {

        DebugLog.d("***** Entering requestHttpPost");
        // No session yet, so a new CookieManager is made to receive the JSESSIONID parsed below;
        // it accepts cookies only from the server that set them.
        if (sessionCookie.isEmpty()) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            DebugLog.i("jSessionId is empty!!");
        }
        UserHandle.getCallingUserId();
        AgentUtils.isContainerId();
        DebugLog.i("From REE");
        // The default server URL comes from native code. With useNextUrl set, targetUrl must be
        // non-null and longer than one character; otherwise the flag is cleared and
        // {"resultCode":"_URL ERROR:"} is returned without connecting.
        String url = JniUtils.getUrl();
        if(useNextUrl) {
            if(targetUrl != null && targetUrl.length() > 1) {
                url = targetUrl;
            } else {
                DebugLog.e("Fail Set New U");
                useNextUrl = false;
                return errorJson("_URL ERROR:");
            }
        }

        HttpsURLConnection urlConnection=null;
        OutputStream out=null;
        BufferedReader responseBuffer=null;
        String responseMsg = "";
        try {
            URL targetConnectionUrl = new URL(url);
            urlConnection = (HttpsURLConnection) targetConnectionUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(true);

            // A Cookie header is sent on every request, carrying the fixed text when no session
            // has been captured yet.
            String jSessionId = sessionCookie.isEmpty() ? "JSESSIONISEMPTY" : sessionCookie;
            urlConnection.setRequestProperty("Cookie", jSessionId);
            DebugLog.i("JSessionID RequestProperty");

            // Default requests go form-encoded with the JSON as the value of one field, e.g.
            // {"msgCd":"NEXTAPDU",...} is sent as data={"msgCd":"NEXTAPDU",...}; next-URL requests
            // send the JSON body unchanged as application/json.
            if (!useNextUrl) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                msg = "data=" + msg;
            } else {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }

            out = urlConnection.getOutputStream();
            DebugLog.i("Requested data");
            out.write(msg.getBytes());
            out.flush();

            // Reading the status completes the request, so the header fields read below belong to
            // this reply.
            int responseCode = urlConnection.getResponseCode();
            responseMsg = urlConnection.getResponseMessage();

            DebugLog.i("urlConnection code: " + responseCode);
            DebugLog.i("urlConnection msg: " + responseMsg);

            // Cookies are taken only while cookieStore is null, that is from the first reply with
            // Set-Cookie after resetSession. Each header is parsed and only its first cookie is
            // checked; a JSESSIONID goes into the store and its full header text becomes
            // sessionCookie. A header that HttpCookie.parse rejects throws, and the generic catch
            // below turns that into an error reply.
            List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                DebugLog.i("cookies exist");
                if (cookieStore == null) {
                    DebugLog.i("cookieStore is null!");
                    cookieStore = cookieManager.getCookieStore();
                    DebugLog.i("cookies size: " + cookies.size());

                    // keep only the JSESSIONID cookie for the following requests
                    for (String cookie : cookies) {
                        List<HttpCookie> cookieList = HttpCookie.parse(cookie);
                        HttpCookie httpCookie = cookieList.get(0);
                        String name = httpCookie.getName();
                        if ("JSESSIONID".equals(name)) {
                            cookieStore.add(targetConnectionUrl.toURI(), httpCookie);
                            DebugLog.i("JSESSIONID is added");
                            sessionCookie = cookie;
                            DebugLog.i("after JSESSIONID");
                        }
                    }
                } else {
                    DebugLog.i("cookieStore exist!!");
                }
            }else{
                DebugLog.e("cookie is empty");
            }

            // A non-200 status ends the exchange before the body is read, e.g. 500 gives
            // {"resultCode":"500_HTTP ERROR:"}, and clears useNextUrl.
            if (responseCode != 200) {
                DebugLog.e("responsePost http_status : " + responseCode);
                out.close();
                useNextUrl = false;
                return errorJson(responseCode + "_HTTP ERROR:");
            }
            // Lines are appended without separators, so a multi-line JSON body arrives as one
            // line.
            responseBuffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer outStr = new StringBuffer();
            String line;
            while ((line = responseBuffer.readLine()) != null) {
                outStr.append(line);
            }
            // The status is read again after the body; this second check reports the status text
            // rather than its number in the error code.
            responseCode = urlConnection.getResponseCode();
            responseMsg = urlConnection.getResponseMessage();
            DebugLog.i("urlConnection code: " + responseCode);
            DebugLog.i("urlConnection msg: " + responseMsg);

            if (responseCode != 200) {
                out.flush();out.close();
                useNextUrl = false;
                return errorJson(responseMsg + "_HTTP ERROR:");
            }

            // Success clears useNextUrl, so a next URL applies to a single request.
            out.flush();out.close();
            useNextUrl = false;
            return outStr.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the reader and output stream on every exit, including the early returns
            // above.
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.flush();out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return errorJson(responseMsg + "_HTTP ERROR:");
    }

    /**
     * Opens a new server session with an INITIALIZEAPDU message. It returns the server's JSON
     * reply, a JSON error object, or an empty string when extras are malformed or an exception
     * occurs. timeout is an absolute wall-clock deadline in milliseconds, compared with
     * System.currentTimeMillis. nextApdu continues the session this call starts.
     */
    public String initialize(String seId,
                             String uUID,
                             CallRequest request,
                             String cplc,
                             String pushToken,
                             long timeout) {

        Log.i("SKMSAgent", "***** Entering init");

        // msgTime is both sent in the message and fed into the session key below, so both use this
        // one value.
        String msgTime = AgentUtils.formatNow("yyMMddHHmmss");
        String result = "";
        resetSession();

        JSONObject jsonObject = new JSONObject();
        SKMSData data = request.getData();

        try {
            jsonObject.put("msgCd", "INITIALIZEAPDU");
            jsonObject.put("UUID", uUID);
            jsonObject.put("msgTime", msgTime);
            // A null seId or cplc throws here, and the generic catch then returns an empty string.
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("serviceId", data.mServiceId);
            jsonObject.put("cplc", cplc.toUpperCase(Locale.ENGLISH));
            jsonObject.put("deviceModel", mAgentStatus.getDeviceModel());
            jsonObject.put("devicePlatform", "android");
            jsonObject.put("platformVersionNo", mAgentStatus.getPlatformVersion());
            jsonObject.put("location", "");
            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("pushReq", pushToken);
            jsonObject.put("deviceOfficialCSC", mAgentStatus.getOfficialCsc());
            jsonObject.put("deviceCsc", mAgentStatus.getDeviceCsc());
            jsonObject.put("deviceMnc", "");
            jsonObject.put("deviceMcc", "");
            // The session key is derived natively from msgTime and the request's mFCId.
            jsonObject.put("sessionKey", JniUtils.generateSessionKey(msgTime, data.mFCId));
            jsonObject.put("deviceCodeVersion", mAgentStatus.getCodeVersion());
            jsonObject.put("deviceCSCVersion", mAgentStatus.getCscVersion());
            jsonObject.put("deviceModemVerson", mAgentStatus.getModemVersion());
            jsonObject.put("deviceNfcVendor", mAgentStatus.getNfcVendor());
            jsonObject.put("deviceNfcVersion", "");

            // Extras come as two comma-separated strings, keys then values, each longer than one
            // character; e.g. "a,b" and "1,2" give {"a":"1","b":"2"}. Unequal counts such as "a,b"
            // and "1" end the call with an empty string before any post.
            if (data.mTempString[0] != null && data.mTempString[0].length() > 1 &&
                    data.mTempString[1] != null && data.mTempString[1].length() > 1) {
                Log.i("SKMSAgent", "Set EJ");
                String[] keys = data.mTempString[0].split(",");
                String[] values = data.mTempString[1].split(",");

                if (keys == null || keys.length < 1) {
                    Log.e("SKMSAgent", "Extras Key null"); return result;
                }
                if (values == null || values.length < 1) {
                    Log.e("SKMSAgent", "Extras Values null"); return result;
                }
                if (keys.length != values.length) {
                    Log.e("SKMSAgent", "Extras Len"); return result;
                }

                JSONObject extrasObject = new JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    extrasObject.put(keys[i], values[i]);
                }
                jsonObject.put("extrasObject", extrasObject);
            }

            JSONObject tempError = new JSONObject();

            // retried with a growing delay while the server answers 00000009 or 90202009
            for (int i = 0; i < 5; i++) {
                // The deadline is checked before each sleep, so a sleep and its post can run past
                // it; the following pass then returns {"resultCode":"10100020"}.
                if (timeout < System.currentTimeMillis()) {
                    Log.i("SKMSAgent", "time over : " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));
                    tempError.put("resultCode", "10100020");
                    DebugLog.i("errJson : " + tempError.toString());
                    return tempError.toString();
                }
                // Attempt i waits i seconds first: 0, 1, 2, 3 and 4 seconds, so five attempts
                // sleep 10 seconds in all.
                SystemClock.sleep(i * 1000);
                Log.i("SKMSAgent", "[request] try count [i] = " + i + ", time = " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));
                result = requestHttpPost(jsonObject.toString(), null);
                DebugLog.i("Response");
                // A reply that is not JSON or lacks resultCode throws, and the call returns an
                // empty string. An empty reply stops retrying at once with
                // {"resultCode":"10100019"}.
                if (result != null && !result.trim().equals("")) {
                    JSONObject response = new JSONObject(result);
                    String code = response.getString("resultCode");
                    DebugLog.i("Retry Count : " + i + " : " + code);
                    if (code.equals("00000009") || code.equals("90202009")) {
                        continue;
                    } else {
                        return result;
                    }
                }
                tempError.put("resultCode", "10100019");
                DebugLog.i("errJson : " + tempError.toString());
                return tempError.toString();
            }
            // Reached after five retry codes in a row; the last reply, holding that retry code, is
            // returned.
            return result;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the response APDUs back within the current session and returns the server's reply
     * untouched. It does not reset the session, so it relies on the JSESSIONID captured by an
     * earlier initialize. Only JSONException is caught, so a null seId reaches the caller as an
     * exception.
     */
    public String nextApdu(String seId,
                           String uUID,
                           String rApduSet,
                           long timeout) {

        Log.i("SKMSAgent", "***** Entering next");

        String msgTime = AgentUtils.formatNow("yyMMddHHmmss");
        String result = "";

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("msgCd", "NEXTAPDU");
            jsonObject.put("UUID", uUID);
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("msgTime", msgTime);
            jsonObject.put("rApduSet", rApduSet);

            // The deadline is checked once, before the single post; there is no retry here.
            if (timeout < System.currentTimeMillis()) {
                Log.i("SKMSAgent", "time over : " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));
                return errorJson("10100020");
            }

            result = requestHttpPost(jsonObject.toString(), null);

            DebugLog.i("Response");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the server about eligibility in a fresh session with one post and no retries. An empty
     * reply becomes {"resultCode":"10100019"}; otherwise the reply is returned as received.
     */
    @Override
    public String checkEligibility(String seId, String uuid) {
        Log.i("SKMSAgent", "***** Entering checkEligibility");

        String msgTime = AgentUtils.formatNow("yyMMddHHmmss");
        String result = "";
        resetSession();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgCd", "ELIGIBILITY");
            jsonObject.put("UUID", uuid);
            jsonObject.put("msgTime", msgTime);
            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("deviceModel", mAgentStatus.getDeviceModel());
            jsonObject.put("deviceCsc", mAgentStatus.getDeviceCsc());
            jsonObject.put("deviceOfficialCSC", mAgentStatus.getOfficialCsc());
            jsonObject.put("deviceMnc", "");
            jsonObject.put("deviceMcc", "");
            jsonObject.put("deviceRoaming", "");
            jsonObject.put("deviceCodeVersion", mAgentStatus.getCodeVersion());
            jsonObject.put("deviceCSCVersion", mAgentStatus.getCscVersion());
            jsonObject.put("deviceModemVerson", mAgentStatus.getModemVersion());
            jsonObject.put("deviceNfcVendor", mAgentStatus.getNfcVendor());
            jsonObject.put("deviceNfcVersion", "");

            JSONObject tempError = new JSONObject();

            result = requestHttpPost(jsonObject.toString(), null);

            DebugLog.i("Response");

            if (result == null || result.trim().equals("")) {
                tempError.put("resultCode", "10100019");
                DebugLog.i("errJson : " + tempError.toString());
                result = tempError.toString();
            }

        } catch (JSONException e) {
            // On a JSON failure the current result is returned, which is an empty string unless
            // the post already ran.
            Log.e("SKMSAgent", e.getMessage());
        }

        return result;
    }
    /**
     * Fetches one named value from a GETAPIINFO reply and returns it Base64-decoded, or null on
     * any failure. A missing seId or session key gives the plain string "10300004" instead.
     * Clearing useNextUrl first sends this request to the default URL, form-encoded.
     */
    @Override
    public String getApiInfo(String seId, String apiType, String getType) {

        String msgTime = AgentUtils.formatNow("yyMMddHHmmss");
        String uuid = UUID.randomUUID().toString();
        useNextUrl = false;

        JSONObject jsonObject = new JSONObject();

        try {
            if (seId == null || msgTime == null || uuid == null) {
                Log.e("SKMSAgent", "getInfo Data Error"); return "10300004";
            }
            // Here the session key is derived from msgTime and the seId as given, before
            // uppercasing.
            String sessionKey = JniUtils.generateSessionKey(msgTime, seId);
            if (sessionKey == null) {
                Log.e("SKMSAgent", "getInfo session error");
                return "10300004";
            }
            jsonObject.put("msgCd", "GETAPIINFO");
            jsonObject.put("UUID", uuid);
            jsonObject.put("msgTime", msgTime);
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("sessionKey", sessionKey);

            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("deviceModel", mAgentStatus.getDeviceModel());
            jsonObject.put("devicePlatform", "android");
            jsonObject.put("platformVersionNo", mAgentStatus.getPlatformVersion());
            jsonObject.put("requestApi", apiType);

            String result = requestHttpPost(jsonObject.toString(), null);
            DebugLog.i("Response " + result);

            if (result == null || result.trim().equals("")) {
                DebugLog.i("err get url : " + result);
                return null;
            }

            // Only resultCode "00000001" counts as success; any other code, including an HTTP
            // error object from requestHttpPost, gives null.
            JSONObject reply = new JSONObject(result);
            String code = reply.getString("resultCode");
            if (!code.equals("00000001")) {
                Log.e("SKMSAgent", "Get URL Response Fail");
                return null;
            }

            // the requested value comes Base64 encoded
            String resultUrl = reply.getString(getType);
            if (resultUrl != null) {
                // The Base64 text is decoded to UTF-8, e.g. "YWJj" becomes "abc"; invalid Base64
                // throws IllegalArgumentException, which is caught below and turned into null.
                byte[] baseStr = resultUrl.getBytes();
                byte[] decodedUrl = Base64.decode(baseStr, Base64.DEFAULT);

                resultUrl = new String(decodedUrl, StandardCharsets.UTF_8);
                Log.i("SKMSAgent", "GetInfo");
                DebugLog.i("GetInfo : " + resultUrl);

                // Only the "nextUrl" request sets useNextUrl. The decoded URL itself is not
                // stored, so the caller must pass it as targetUrl to the next requestHttpPost.
                if("nextUrl".equalsIgnoreCase(getType)) {
                    useNextUrl = true;
                }

                return resultUrl;
            } else {
                Log.e("SKMSAgent", "URL Error");
                return null;
            }

        } catch (JSONException e) {
            Log.e("SKMSAgent", "Get JSONException " + e);
        } catch (Exception e) {
            Log.e("SKMSAgent", "Get Exception " + e);
        } catch (Error e) {
            Log.e("SKMSAgent", "Get Error " + e);
        }
        return null;
    }

    /**
     * Sends the secure element's two certificates in a STARTATTESTATION message within the current
     * session. It returns 0 on success, -1 when the secure element fails, -2 on JSON or other
     * errors, -3 on a non-success resultCode and -4 on an empty reply.
     */
    public int startAttestation(String seId, SKMSData dataOut, String cplc, String uuid, String msgTime) {

        Log.i("SKMSAgent", "Start CC");

        JSONObject jsonObject = new JSONObject();
        // A negative value from the secure element stops the call before anything is sent.
        int responseArgument = certManager.startAttestation();
        if (responseArgument < 0) {
            Log.e("SKMSAgent", "[start] get fail");
            return -1;
        }

        Log.i("SKMSAgent", "DL : " + certManager.getDrData().length());
        Log.i("SKMSAgent", "SL : " + certManager.getSvData().length());
        try {
            jsonObject.put("msgCd", "STARTATTESTATION");
            jsonObject.put("UUID", uuid);
            jsonObject.put("msgTime", msgTime);
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("serviceId", dataOut.mServiceId);
            jsonObject.put("cplc", cplc.toUpperCase(Locale.ENGLISH));
            jsonObject.put("deviceModel", mAgentStatus.getDeviceModel());
            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("deviceOfficialCSC", mAgentStatus.getOfficialCsc());
            jsonObject.put("deviceCsc", mAgentStatus.getDeviceCsc());
            jsonObject.put("deviceMnc", "");
            jsonObject.put("deviceMcc", "");
            jsonObject.put("drkCert", certManager.getDrData());
            jsonObject.put("svcCert", certManager.getSvData());
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e("SKMSAgent", "Start json put exception " + e);
            return -2;
        }

        String result = requestHttpPost(jsonObject.toString(), null);
        try {
            // A null reply throws here and is caught below as -2.
            if (result.trim().equals("")) {
                Log.e("SKMSAgent", "Start response Error");
                return -4;
            }
            JSONObject resultJson = new JSONObject(result);
            String code = resultJson.getString("resultCode");

            if (!"00000001".equals(code)) {
                Log.e("SKMSAgent", "Start Not Success");
                return -3;
            }
            // kept for initAttestation, which passes them to continueAttestation; a success reply
            // without them gives -2
            this.timeStamp = resultJson.getString("timeStamp");
            this.challenge = resultJson.getString("challenge");
            Log.i("SKMSAgent", "Start resultCode " + code);
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SKMSAgent", "Start JSON Exception " + e);
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SKMSAgent", "Start Exception " + e);
            return -2;
        }
    }

    /**
     * Reports the outcome of a flow to a URL fetched with getApiInfo and returns the server's
     * resultCode, a JSON or plain-string error, or an empty string. The getApiInfo post runs in
     * the fresh session, and the JSESSIONID it captures is what the final post sends to the
     * fetched URL.
     */
    public String sendFinalResult(String srcCPLC, String srcSeId, String srcMsgTime,
                                  String srcUUID, String sessionKey, String frResult) {
        Log.i("SKMSAgent", "Start send F-R");
        resetSession();
        String newStatus = null;
        String reason = "132";
        // rResult starts as the raw frResult; only "0\n" is turned into "SUCCESS".
        String rResult = frResult;

        try {
            JSONObject result = new JSONObject();
            String httpUrl = getApiInfo(srcSeId, "PT21", "nextUrl");
            // 10300004 is getApiInfo's data or session key error, not a URL
            if(httpUrl == null || httpUrl.trim().equals("") || httpUrl.equals("10300004")) {
                result.put("resultCode", "10100019");
                Log.e("SKMSAgent", "URL Response Null : " + result.toString());
                return result.toString();
            }

            // Only "0\n" goes on, as ACTIVATED and SUCCESS; any other non-null result returns an
            // empty string. A null frResult goes on with newStatus and rResult null, and
            // org.json's put with a null value drops the key, so neither field is in that message.
            if (frResult != null) {
                if (frResult.equalsIgnoreCase("0\n")) {
                    Log.i("SKMSAgent", "Success");
                    newStatus = "ACTIVATED";
                    rResult = "SUCCESS";
                } else {
                    Log.i("SKMSAgent", "Fail");
                    // nothing is sent, so the next request must not go to the next URL
                    useNextUrl = false;
                    return "";
                }
            }

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("msgTime", srcMsgTime);
            jsonObject.put("seId", srcSeId.toUpperCase(Locale.ENGLISH));
            jsonObject.put("cplc", srcCPLC);
            jsonObject.put("UUID", srcUUID);
            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("sessionKey", sessionKey);

            jsonObject.put("newStatus", newStatus);
            jsonObject.put("reason", reason);
            jsonObject.put("frResult", rResult);

            // the session key is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("sessionKey");
            DebugLog.v("FRA : " + logObject.toString());

            // useNextUrl, set by getApiInfo, sends this body as JSON to httpUrl.
            String response = requestHttpPost(jsonObject.toString(), httpUrl);
            DebugLog.i("Response " + response);

            // Unlike the URL failure above, this error is the plain code string, not a JSON
            // object.
            if (response == null || response.trim().equals("")) {
                return "10100019";
            }

            JSONObject reply = new JSONObject(response);
            String code = reply.getString("resultCode");

            useNextUrl = false;

            // Both branches return the code, so the result is told apart only by its value; an
            // HTTP failure comes back as a code such as "500_HTTP ERROR:".
            if(code.equals("00000001")){
                Log.i("SKMSAgent", "F-S");
                return code;
            }
            else {
                Log.e("SKMSAgent", "Send Error : " + reply.optString("resultMsg"));
                return code;
            }

        } catch (JSONException e) {
            Log.e("SKMSAgent", "F-S JSONException " + e);
        } catch (Exception e) {
            Log.e("SKMSAgent", "F-S Exception " + e);
        } catch (Error e) {
            Log.e("SKMSAgent", "F-S Error " + e);
        }
        // Reached only when an exception or error was caught.
        return "";
    }

    /**
     * Runs the full attestation flow in a fresh session. It creates certManager and, for service
     * 20003, checks engineering mode. It posts STARTATTESTATION, builds the CONTINUEATTESTATION
     * message with the caller's signing-certificate hash, has the secure element sign it, then
     * posts it with retries. Results mix the server reply, JSON error objects and plain code
     * strings such as "10000020".
     */
    public String initAttestation(String seId, String uuid, CallRequest request,
                                  String cplc, String pushToken, long timeout) {

        DebugLog.d("***** Entering attes init");

        String msgTime = AgentUtils.formatNow("yyMMddHHmmss");
        String msgcode = "CONTINUEATTESTATION";
        String result = "";
        resetSession();

        SKMSData dataOut = request.getData();

        try {
            JSONObject jsonObject = new JSONObject();
            try {
                // A secure element manager that cannot be built ends the call with
                // {"resultCode":"10000001"}.
                certManager = new SemCardManager(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.e("[cont] No SEM");
                jsonObject.put("resultCode", "10000001");
                return jsonObject.toString();
            }
            try {
                // Only service id "20003" needs this check: the manager must be connected, giving
                // plain "10000020" if not, and getStatus(43) must return 1, giving "10000021" if
                // not. A null service id throws and also gives "10000021".
                if (dataOut.mServiceId.equals("20003")) {

                    DebugLog.d("C-E");
                    EngineeringModeManager emManager = new EngineeringModeManager(mContext);

                    if(!emManager.isConnected()){
                        DebugLog.e("EM GET FAIL");
                        return "10000020";
                    }

                    int isEUL = emManager.getStatus(43);
                    if (1 != isEUL) {
                        DebugLog.e("E-T error");
                        return "10000021";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.e("E-T Excpetion " + e);
                return "10000021";
            }

            // This post shares the session just reset and, on success, leaves timeStamp and
            // challenge in the fields read below; any negative result becomes
            // {"resultCode":"10000013"}.
            int responseArgument = startAttestation(seId, dataOut, cplc, uuid, msgTime);
            if (responseArgument < 0) {
                DebugLog.e("get CertChain Fail "+responseArgument);
                jsonObject.put("resultCode", "10000013");
                return jsonObject.toString();
            }

            jsonObject.put("msgCd", msgcode);
            jsonObject.put("UUID", uuid);
            jsonObject.put("msgTime", msgTime);
            jsonObject.put("seId", seId.toUpperCase(Locale.ENGLISH));

            jsonObject.put("serviceId", dataOut.mServiceId);
            jsonObject.put("cplc", cplc.toUpperCase(Locale.ENGLISH));
            jsonObject.put("deviceModel", mAgentStatus.getDeviceModel());
            jsonObject.put("devicePlatform", "android");
            jsonObject.put("platformVersionNo", mAgentStatus.getPlatformVersion());
            jsonObject.put("location", "");
            jsonObject.put("agentVersion", mAgentStatus.getAgentVersion());
            jsonObject.put("pushReq", pushToken);
            jsonObject.put("deviceOfficialCSC", mAgentStatus.getOfficialCsc());
            jsonObject.put("deviceCsc", mAgentStatus.getDeviceCsc());
            jsonObject.put("deviceMnc", "");
            jsonObject.put("deviceMcc", "");
            // Unlike initialize, the session key is derived from msgTime and the uppercased seId.
            jsonObject.put("sessionKey", JniUtils.generateSessionKey(msgTime,
                    seId.toUpperCase(Locale.ENGLISH)));
            jsonObject.put("deviceCodeVersion", mAgentStatus.getCodeVersion());
            jsonObject.put("deviceCSCVersion", mAgentStatus.getCscVersion());
            jsonObject.put("deviceModemVersion", mAgentStatus.getModemVersion());

            // Same extras rule as initialize, but malformed extras return this message with
            // resultCode "10000012" added, so the fields already put come back with it.
            if (dataOut.mTempString[0] != null && dataOut.mTempString[0].length() > 1 &&
                    dataOut.mTempString[1] != null && dataOut.mTempString[1].length() > 1) {
                DebugLog.d("Set EJ");
                String[] keys = dataOut.mTempString[0].split(",");
                String[] values = dataOut.mTempString[1].split(",");

                if (keys == null || keys.length < 1) {
                    DebugLog.e("Extras Key null");
                    jsonObject.put("resultCode", "10000012");
                    return jsonObject.toString();
                }
                if (values == null || values.length < 1) {
                    DebugLog.e("Extras Values null");
                    jsonObject.put("resultCode", "10000012");
                    return jsonObject.toString();
                }
                if (keys.length != values.length) {
                    DebugLog.e("Extras Len");
                    jsonObject.put("resultCode", "10000012");
                    return jsonObject.toString();
                }

                JSONObject extrasObject = new JSONObject();
                for (int i = 0; i < keys.length; i++) {
                    extrasObject.put(keys[i], values[i]);
                }
                jsonObject.put("extrasObject", extrasObject);
            }

            PackageManager pm = mContext.getPackageManager();
            // The package is looked up from the request's calling process id.
            String packageName = PackageResolver.resolve(mContext, request.getCallingPid());

            // SHA-256 of the calling package's signing certificate
            try {

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Signature[] signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                byte[] cert = null;
                // digest resets after each call, so each pass hashes one certificate afresh, and
                // cert keeps the hash of the last signature only.
                for (Signature signature : signatures) {
                    cert = md.digest(cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray())).getEncoded());
                }

                DebugLog.i("callerPkgName : " + packageName);
                jsonObject.put("callerPkgName", packageName);
                jsonObject.put("callerCertHash", FileUtils.bytesToHex(cert));
                jsonObject.put("timeStamp", this.timeStamp);
                jsonObject.put("challenge", this.challenge);

            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.e("S NNFE " + e.getMessage());
                jsonObject.put("resultCode", "10000015");
                return jsonObject.toString();
            } catch (NoSuchAlgorithmException e) {
                DebugLog.e("S NSAE " + e.getMessage());
                jsonObject.put("resultCode", "10000015");
                return jsonObject.toString();
            } catch (CertificateException e) {
                DebugLog.e("S CE " + e.getMessage());
                jsonObject.put("resultCode", "10000015");
                return jsonObject.toString();
            }

            // The secure element signs the whole message, timeStamp and challenge included; a null
            // signature gives resultCode "10000014".
            String continueResponse = certManager.continueAttestation(jsonObject);
            if(continueResponse == null || continueResponse.length() < 0){
                DebugLog.e("[cont]get fail");
                jsonObject.put("resultCode", "10000014");
                return jsonObject.toString();
            }

            // timeStamp and challenge only feed the signature and are taken out before the message
            // is posted with it.
            jsonObject.remove("timeStamp");
            jsonObject.remove("challenge");

            jsonObject.put("signature", continueResponse);
            JSONObject tempError = new JSONObject();

            // retried with a growing delay while the server answers 00000009 or 90202009
            for (int i = 0; i < 5; i++) {

                if(timeout <  System.currentTimeMillis()) {
                    DebugLog.d("time over : " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));
                    tempError.put("resultCode", "10100020");
                    DebugLog.i("errJson : " + tempError.toString());
                    return tempError.toString();
                }
                // Same schedule as initialize: waits of 0 to 4 seconds, 10 seconds in all, with
                // the deadline checked before each wait, and an empty reply ending the call with
                // {"resultCode":"10100019"}.
                SystemClock.sleep(i * 1000);
                DebugLog.d("[request] try count [i] = " + i + ", time = " + AgentUtils.formatTime("yyyy/MM/dd hh:mm:ss.SSS", System.currentTimeMillis()));
                result = requestHttpPost(jsonObject.toString(), null);
                DebugLog.i("Response");
                if (result != null && !result.trim().equals("")) {
                    JSONObject response = new JSONObject(result);
                    String code = response.getString("resultCode");
                    DebugLog.i("Retry Count : " + i + " : " + code);
                    if (code.equals("00000009") || code.equals("90202009")) {
                        continue;
                    } else {
                        return result;
                    }
                }
                tempError.put("resultCode", "10100019");
                DebugLog.i("errJson : " + tempError.toString());
                return tempError.toString();
            }

            // Five retry codes in a row return the last reply as it is.
            return result;

        } catch (JSONException e) {
            DebugLog.e("JE " + e);
        } catch (Exception e) {
            DebugLog.e("Ex " + e);
        } catch (Error e) {
            DebugLog.e("Er " + e);
        }

        // Reached only after a caught exception or error, and returns a plain code string.
        return "10000014";
    }
}
