// Stand-in for the platform's NFC extras exception thrown when the execution environment is
// already open.
package com.android.nfc_extras;

import java.io.IOException;

public class EeAlreadyOpenException extends IOException {

    private static final long serialVersionUID = 1L;

    public EeAlreadyOpenException(String message) {
        super(message);
    }
}
