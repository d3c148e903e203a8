/*
 * Application class that tries once per process to load sem_jni and records the outcome for
 * JniUtils. At startup it kills its own process on a factory binary. It also holds the NFC
 * receiver registration flag and returns the application instance only to binder calls from its
 * own uid.
 */
package com.quavotix.android.agent;

import android.app.Application;
import android.content.Context;
import android.os.Binder;
import android.util.Log;

import com.quavotix.android.agent.device.AgentStatus;
import com.quavotix.android.agent.device.DebugLog;

public class SKMSAgentApplication extends Application {

    /**
     * Stays true unless the static loader below catches UnsatisfiedLinkError; it is read through
     * isJniLoaded.
     */
    private static boolean JNI_LOADED = true;
    static {
        try {
            System.loadLibrary("sem_jni");
            Log.i("SKMSAgent", "sem_jni load success");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("SKMSAgent", "sem_jni load fail");
            JNI_LOADED = false;
        }
    }
    private boolean nfcReceiverRegistered = false;
    @Override
    public void onCreate() {
        Log.i("SKMSAgent", "application onCreate");
        super.onCreate();
        // When the factory binary property equals "factory", the process kills itself, so onCreate
        // does not continue on such builds.
        if("factory".equals(AgentStatus.getSystemProperty("ro.factory.factory_binary"))){
            Log.i("SKMSAgent", "Factory Bianry Check");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }else{
            DebugLog.info("Normal Binary");
            // The bean check result is only logged: any value other than -1, including the -5
            // fallback from JniUtils.checkBean, logs DBEAN.
            int beanCheckResult = JniUtils.checkBean(3);
            if(beanCheckResult != -1){
                DebugLog.info("DBEAN");
            }
        }
    }
    @Override
    public void onTerminate() {
        Log.i("SKMSAgent", "application onTerminate");
        super.onTerminate();
    }
    
    public static SKMSAgentApplication getAppFromContext(Context ctx) {
        int uid = android.os.Process.myUid();
        int callingUid = Binder.getCallingUid();
        Log.i("SKMSAgent", String.format("%d, %d", uid, callingUid));
        // Outside a binder transaction the calling uid is this process's own uid, so local calls
        // pass; calls from another uid get null.
        if (uid == callingUid) {
            return (SKMSAgentApplication) ctx.getApplicationContext();
        }
        return null;
    }
    
    public void setNfcReceiverRegistered(boolean value) {
        Log.i("SKMSAgent", "NFC Receiver register set as " + value);
        nfcReceiverRegistered = value;
    }
    
    public static boolean isJniLoaded() {
        return JNI_LOADED;
    }
    public boolean getNfcReceiverRegistered() {
        return nfcReceiverRegistered;
    }
}
