/*
 * Plays the Android host for the tests, built on Robolectric shadows. device sets up an NFC device
 * with the agent and one caller app installed and signed alike. broadcast, run and bind drive the
 * agent's receivers and services the way the system would. job, jobCb, ccm and ccmCb build binder
 * Parcels by hand, so calls go through the agent's real onTransact paths. These Parcel layouts and
 * transaction codes must stay in step with the agent's interfaces, and device must run before any
 * broadcast or call.
 */
package com.quavotix.android.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part for the tests and the start: the device's settings, the callers' packages, the
 * delivery of broadcasts, the run of the services they start, binding and calls through transact.
 */
final class AgentHost {

    /**
     * Package of the one caller app that device installs. The tests make binder calls as its pid,
     * 4242.
     */
    static final String CALLER = "com.example.wallet";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An intact device: NFC on, LCCM 2.0 on the eSE, this agent and one caller app signed with the
     * agent's certificate, the caller running as pid 4242.
     */
    static void device() throws Exception {
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
        // AgentStatus.getLccmVersion will read this value as 20.
        ShadowSystemProperties.override("ro.vendor.ese.lccm_version", "20");
        // The agent and the caller get the same certificate file, so DeviceHelper's digest
        // comparison lets the caller through.
        sign(app().getPackageName(), "agent-cert.pem");
        installCaller(CALLER, 4242, "agent-cert.pem");
    }

    static void sign(String packageName, String certFile) throws Exception {
        // Edits the package manager's live PackageInfo for the agent's own package, which already
        // exists, so no second install is needed.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(packageName);
        info.signatures = new Signature[] {new Signature(cert(certFile))};
    }

    /**
     * Installs a caller app signed with the given certificate and lists its process under pid.
     */
    static void installCaller(String packageName, int pid, String certFile) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 30;
        info.signatures = new Signature[] {new Signature(cert(certFile))};
        shadowOf(app().getPackageManager()).installPackage(info);
        // The explicit pkgList makes PackageResolver.resolve return packageName from pkgList[0]
        // for this pid.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, pid, null);
        process.pkgList = new String[] {packageName};
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Copies the current list and appends to it, so each call adds a caller instead of
        // replacing earlier ones.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(am.getRunningAppProcesses());
        processes.add(process);
        shadowOf(am).setProcesses(processes);
    }

    private static byte[] cert(String file) throws Exception {
        // The certificate file comes from the test classpath. A missing resource gives a null
        // stream, and readAllBytes then throws.
        try (InputStream in = AgentHost.class.getClassLoader().getResourceAsStream(file)) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Strips the BEGIN and END armour lines and all whitespace, then Base64-decodes the
            // body to the DER bytes that Signature wraps.
            return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
        }
    }

    /**
     * Delivers the broadcast to the manifest's receivers and returns the services they started.
     */
    static List<Intent> broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Delivery waits on the main looper. Idling the looper runs the receivers' onReceive
        // before the started services are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent next;
        // Drains Robolectric's queue of started services, so each call returns only the services
        // started since the previous drain.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            started.add(next);
        }
        return started;
    }

    /**
     * Runs an IntentService that a receiver started, as the host would.
     */
    @SuppressWarnings("unchecked")
    static void run(Intent started) throws ClassNotFoundException {
        // The class name comes from the started intent's component, so the service that runs is
        // the one the receiver chose.
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
        // create, handleIntent and destroy run onCreate, onHandleIntent and onDestroy, in that
        // order, synchronously on the test thread. By the time this returns, the service's work is
        // done.
        Robolectric.buildIntentService(cls, started).create().handleIntent().destroy();
    }

    static IBinder bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action);
        // onBind is called directly with an intent whose action is the given string. The tests
        // transact on the returned binder.
        return Robolectric.buildService(cls, intent).create().get().onBind(intent);
    }

    static SKMSData data(int cmd, String serviceId, String fcId, String... temp) {
        SKMSData data = new SKMSData();
        data.mCmd = cmd;
        data.mServiceId = serviceId;
        data.mFCId = fcId;
        // The values fill mTempString from index 0. Passing more values than the array holds
        // throws an index exception.
        System.arraycopy(temp, 0, data.mTempString, 0, temp.length);
        return data;
    }

    // The SKMSAgent descriptor, then the parceled request.
    private static Parcel agentRequest(SKMSData data) {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken("com.quavotix.android.agent.SKMSAgent");
        // The 1 is the non-null marker that AIDL writes before a parcelable argument. The SKMSData
        // fields follow it.
        request.writeInt(1);
        data.writeToParcel(request, 0);
        return request;
    }

    /**
     * SKMSAgent.jobExecutorManager through transact, from the caller's pid.
     */
    static String job(IBinder agent, SKMSData data, int callerPid) throws RemoteException {
        Parcel request = agentRequest(data);
        Parcel reply = Parcel.obtain();
        // Sets the pid that Binder.getCallingPid reports inside the agent, so the permission check
        // resolves this caller's package.
        ShadowBinder.setCallingPid(callerPid);
        // Transaction code 1 is IBinder.FIRST_CALL_TRANSACTION, the first method of the interface.
        agent.transact(1, request, reply, 0);
        // Rethrows any exception the agent wrote into the reply, before the string result is read.
        reply.readException();
        return reply.readString();
    }

    /**
     * SKMSAgent.jobExecutorManagerCb through transact; returns command, service id, code and extra
     * as the callback got them.
     */
    static String[] jobCb(IBinder agent, SKMSData data, int callerPid) throws Exception {
        // Capacity 1: one callback is expected. A second add throws IllegalStateException on the
        // agent's calling thread.
        BlockingQueue<String[]> results = new ArrayBlockingQueue<>(1);
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) {
                // Throws if the agent calls back with a different interface token, so a mismatched
                // callback interface fails instead of being misread.
                in.enforceInterface("com.quavotix.android.agent.ICallback");
                // Reads an int and then three strings, which must match the callback method's
                // argument order.
                results.add(new String[] {String.valueOf(in.readInt()), in.readString(), in.readString(), in.readString()});
                return true;
            }
        };
        Parcel request = agentRequest(data);
        Parcel reply = Parcel.obtain();
        // The callback binder goes after the parcelable, as the method's second argument.
        request.writeStrongBinder(callback);
        ShadowBinder.setCallingPid(callerPid);
        // Transaction code 2 is the interface's second method.
        agent.transact(2, request, reply, 0);
        reply.readException();
        // Only a reply of 1 goes on to wait for the callback. Any other value returns null at
        // once.
        if (reply.readInt() != 1) {
            return null;
        }
        // Waits up to 120 seconds. poll returns null on timeout, so null from this method means
        // either a refused call or a missing callback.
        return results.poll(120, TimeUnit.SECONDS);
    }

    /**
     * CcmInterface.handleCcm through transact.
     */
    static int ccm(IBinder ccm, byte[] script) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInterfaceToken("com.quavotix.android.agent.CcmInterface");
        // The script is written as the byte array and then its length, as two separate arguments.
        request.writeByteArray(script);
        request.writeInt(script.length);
        ccm.transact(1, request, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    /**
     * CcmInterface.handleCcmCb through transact; returns the call's code, then the event's code and
     * data as the callback got them.
     */
    static Object[] ccmCb(IBinder ccm, byte[] script) throws Exception {
        BlockingQueue<Object[]> events = new ArrayBlockingQueue<>(1);
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) {
                in.enforceInterface("com.quavotix.android.agent.ICcmCallback");
                events.add(new Object[] {in.readInt(), in.readString()});
                return true;
            }
        };
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInterfaceToken("com.quavotix.android.agent.CcmInterface");
        request.writeByteArray(script);
        request.writeInt(script.length);
        request.writeStrongBinder(callback);
        ccm.transact(2, request, reply, 0);
        reply.readException();
        int code = reply.readInt();
        // A nonzero call code returns at once, with null event fields, and does not wait for the
        // callback.
        if (code != 0) {
            return new Object[] {code, null, null};
        }
        Object[] event = events.poll(120, TimeUnit.SECONDS);
        // On timeout the call's code is kept and both event fields are null.
        return new Object[] {code, event == null ? null : event[0], event == null ? null : event[1]};
    }
}
