// Stand-in for the platform's NFC extras entry point: gives the embedded execution environment
// (the secure element reached through the NFC stack), one per process, backed by stubs.EseModel.
package com.android.nfc_extras;

import android.nfc.NfcAdapter;

public final class NfcAdapterExtras {

    private static final NfcAdapterExtras INSTANCE = new NfcAdapterExtras();
    private static final NfcExecutionEnvironment EMBEDDED = new NfcExecutionEnvironment();

    private NfcAdapterExtras() {
    }

    public static NfcAdapterExtras get(NfcAdapter adapter) {
        return adapter == null ? null : INSTANCE;
    }

    public NfcExecutionEnvironment getEmbeddedExecutionEnvironment() {
        return EMBEDDED;
    }
}
