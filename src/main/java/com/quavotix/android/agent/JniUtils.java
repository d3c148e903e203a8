/*
 * Java wrappers around native calls for bean checks, session keys and the stored server URL, plus
 * the SemServiceManager ICD check. getUrl and generateSessionKey consult
 * SKMSAgentApplication.isJniLoaded before calling native code. checkBean and checkIcd instead
 * catch exceptions and link errors and return a fallback value.
 */
package com.quavotix.android.agent;

import android.content.Context;
import android.util.Log;

import com.samsung.android.service.SemService.SemServiceManager;
import com.quavotix.android.agent.device.FileUtils;

public class JniUtils {
    
    public static native int jniCheckBean(int level);
    
    public static native byte[] jniGenSessionKey(String msgTime, String FCId);

    public static native String jniGetURL();

    public static native int jniSaveURL(String addr, String port);

    public static native void jniAgentLog(int level,String tag);
    
    
    public static int checkBean(int BeanIndex) {
        // Returned unchanged when the native call throws, including when the native method is not
        // linked.
        int beanCheckResult = -5;
        try {
            beanCheckResult = jniCheckBean(BeanIndex);
        } catch (Exception e) {
            Log.e("SKMSAgent", e.getMessage());
        } catch (NoClassDefFoundError nde) {
            Log.e("SKMSAgent", nde.getMessage());
        } catch (UnsatisfiedLinkError ule) {
            Log.e("SKMSAgent", ule.getMessage());
        }
        return beanCheckResult;
    }
    
    public static int checkIcd(Context ctx) {
            if (ctx == null) {
                Log.e("SKMSAgent", "null context");
                // A null context yields 0, the same value returned when the native check throws.
                return 0;
            }
            int icdCheckResult = 0;
            SemServiceManager semManager = null;
            try {
                semManager = new SemServiceManager(ctx);
            } catch (NoClassDefFoundError nde) {
                nde.printStackTrace();
                // A missing SemServiceManager class is not absorbed: it becomes an
                // IllegalStateException that propagates to the caller.
                throw new IllegalStateException("no sem");
            }
            try {
                icdCheckResult = semManager.jniICD();
            } catch (Exception e) {
                Log.e("SKMSAgent", e.getMessage());
            } catch (NoClassDefFoundError nde) {
                Log.e("SKMSAgent", nde.getMessage());
            } catch (UnsatisfiedLinkError ule) {
                Log.e("SKMSAgent", ule.getMessage());
            }
            return icdCheckResult;
        }
    
    public static String getUrl() {
        // Returns null rather than calling native code when the library failed to load, since that
        // call would throw UnsatisfiedLinkError.
        if(SKMSAgentApplication.isJniLoaded()) {
            return jniGetURL();
        }
        return null;
    }
    
    public static String generateSessionKey(String msgTime, String FCId) {
        byte[] sessionKey = null;
        if(SKMSAgentApplication.isJniLoaded()) {
            // Both inputs must be non-empty and at most 50 characters long; for example, a
            // 51-character msgTime returns null without any native call.
            if (msgTime == null || msgTime.isEmpty() || (msgTime.length() > 50)) {
                Log.e("SKMSAgent", "invalid msgTime");
                return null;
            }
            if (FCId == null || FCId.isEmpty() || (FCId.length() > 50)) {
                Log.e("SKMSAgent", "invalid FcID");
                return null;
            }
            sessionKey = jniGenSessionKey(msgTime, FCId);
            if (sessionKey != null) {
                // The native byte result is handed back as a hex string built by
                // FileUtils.bytesToHex.
                return FileUtils.bytesToHex(sessionKey);
            } else {
                Log.e("SKMSAgent", "null string is returned");
                return null;
            }
        } else {
            Log.e("SKMSAgent", "jni load failed");
            return null;
        }
    }

}
