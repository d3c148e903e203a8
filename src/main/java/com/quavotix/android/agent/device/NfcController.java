/*
 * Switches the device's NFC adapter on or off and waits until the change shows in the adapter's
 * reported state. turnOnNfc and turnOffNfc first ask isNfcEnabled and call setNfcEnabled only when
 * a change is needed. setNfcEnabled calls the adapter's hidden enable or disable method through
 * reflection, then polls isNfcEnabled until it matches or ten seconds pass.
 */
package com.quavotix.android.agent.device;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

public class NfcController {

    private static boolean setNfcEnabled(Context context, boolean enabled) throws TimeoutException {
        String action = enabled ? "enable" : "disable";

        final long timeStart = System.currentTimeMillis();
        // Deadline is ten seconds after the start, e.g. start 1000 ms gives end 11000 ms.
        final long timeEnd = timeStart + 10 * 1000;

        // Stays false if there is no adapter or any reflective step fails; then no waiting happens
        // and false is returned.
        boolean success = false;
        Method method;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null) {
            DebugLog.log("Setting NFC enabled state to: " + enabled);
            try {
                // The adapter's enable/disable methods are not public, so they are invoked via reflection
                method = Class.forName(nfcAdapter.getClass().getName()).
                        getDeclaredMethod(action);
                method.setAccessible(true);
                // The returned flag only decides whether to wait; the actual state is confirmed by
                // the polling below.
                success = (boolean) method.invoke(nfcAdapter);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Wait until the adapter reports the requested state, or time out
        if (success) {
            // Spins without sleeping, rereading the state on every pass; the TimeoutException
            // propagates out through turnOnNfc or turnOffNfc.
            while (isNfcEnabled(context) != enabled) {
                if (System.currentTimeMillis() > timeEnd) {
                    throw new TimeoutException();
                }
            }
            long timeTaken = System.currentTimeMillis();
            DebugLog.log(" time_start (timestamp) = " + timeStart);
            DebugLog.log(" time_end (timestamp) = " + timeTaken);
            DebugLog.log(" period of time (msec) = " + (timeTaken - timeStart));
            DebugLog.log(" status = " + isNfcEnabled(context));
        }
        return success;
    }

    /**
     * Returns true without touching the adapter when NFC is already off.
     */
    public static boolean turnOffNfc(Context context) throws TimeoutException {
        if (isNfcEnabled(context)) {
            Log.i("SKMSAgent", "::::::::::::::: turn Off NFC ");
            return setNfcEnabled(context, false);
        }
        return true;
    }

    /**
     * Returns true without touching the adapter when NFC is already on.
     */
    public static boolean turnOnNfc(Context context) throws TimeoutException {
        if (!isNfcEnabled(context)) {
            Log.i("SKMSAgent", "::::::::::::::: turn On NFC for SKMSAgent ");
            return setNfcEnabled(context, true);
        }
        return true;
    }

    public static boolean isNfcEnabled(Context context) {
        // Queries the adapter fresh on each call, which lets the polling loop in setNfcEnabled
        // observe the change.
        return NfcAdapter.getDefaultAdapter(context).isEnabled();
    }
}
