/*
 * Checks an E0 script's signature against the single signer key built into the class. verify turns
 * the raw 64-byte signature into the DER form that java.security.Signature expects, then checks it
 * over the signed bytes. Any failure returns false, whether from bad input or from a provider
 * exception.
 */
package com.quavotix.android.agent.device;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Checks the signature of an E0 script: ECDSA P-256 with SHA-256 by the script signer, given as
 * r||s (32 bytes each).
 */
public class SignatureVerifier {

    private static final String SIGNER_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAER1JFfkkModnB71OjDsRihd3CPF0PaWjPuJR+cnG1x7JhUslveVKRVxJbfmfLpjNeZHPMlFxvOrCDJOjSurr+6A==";

    public static boolean verify(byte[] signedPart, byte[] sig) {
        if (signedPart == null || sig == null || sig.length != 64) {
            DebugLog.error("wrong signature length");
            return false;
        }
        try {
            // The key is decoded and parsed again on every call; nothing is cached between
            // verifications.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(SIGNER_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signedPart);
            return verifier.verify(toDer(Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64)));
        } catch (Exception e) {
            DebugLog.error("verify exception " + e);
            return false;
        }
    }

    // SEQUENCE { INTEGER r, INTEGER s }
    private static byte[] toDer(byte[] r, byte[] s) {
        // The sign argument 1 makes the bytes read as unsigned. toByteArray then drops leading
        // zero bytes and adds a 0x00 when the top bit is set, as a DER INTEGER requires, so each
        // part is 1 to 33 bytes.
        byte[] rInt = new BigInteger(1, r).toByteArray();
        byte[] sInt = new BigInteger(1, s).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        // The content length is the two tag-and-length headers (4 bytes) plus both integers. That
        // is at most 4 + 33 + 33 = 70, which is below 128, so one short-form length byte is
        // enough.
        out.write(4 + rInt.length + sInt.length);
        out.write(0x02);
        out.write(rInt.length);
        out.write(rInt, 0, rInt.length);
        out.write(0x02);
        out.write(sInt.length);
        out.write(sInt, 0, sInt.length);
        return out.toByteArray();
    }
}
