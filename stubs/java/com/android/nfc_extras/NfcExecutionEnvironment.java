// Stand-in for the platform's NFC execution environment (the embedded secure element reached
// through the NFC stack): open/close hold the session of the process-wide chip stubs.EseModel,
// transceive sends through it.
package com.android.nfc_extras;

import java.io.IOException;

import stubs.EseModel;

public final class NfcExecutionEnvironment {

    NfcExecutionEnvironment() {
    }

    /**
     * Never checks that NFC is on, whereas the platform's open() throws EeNfcDisabledException
     * when NFC is disabled.
     */
    public void open() throws IOException {
        if (EseModel.isOwner(this)) {
            throw new EeAlreadyOpenException("execution environment already open");
        }
        if (!EseModel.openSession(this)) {
            throw new IOException("secure element busy");
        }
    }

    public void close() throws IOException {
        if (!EseModel.closeSession(this)) {
            throw new IOException("execution environment not open");
        }
    }

    public byte[] transceive(byte[] apdu) throws IOException {
        if (!EseModel.isOwner(this)) {
            throw new IOException("execution environment not open");
        }
        if (apdu == null) {
            throw new IOException("null command");
        }
        return EseModel.process(apdu);
    }
}
