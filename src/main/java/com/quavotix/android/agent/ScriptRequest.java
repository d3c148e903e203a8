/*
 * Holds the byte array of a script request made to a CcmService.
 */
package com.quavotix.android.agent;

class ScriptRequest {

    byte data[];

    ScriptRequest(final CcmService service, final byte[] data,
            final CcmServiceBinder callback) {
        this.data = data;
    }

};
