/*
 * Decides whether an app calling over binder may use the agent, by comparing signing certificates.
 * hasAidPermission resolves the caller's pid to a package and hashes that package's certificate.
 * isTrustedSignature hashes the agent's own certificate the same way and compares the two. Both
 * sides go through certDigest, so the digests are computed alike.
 */
package com.quavotix.android.agent.util;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quavotix.android.agent.device.DebugLog;
import com.quavotix.android.agent.device.PackageResolver;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.json.JSONArray;

public class DeviceHelper {

    /**
     * Status of the last SEMS script, as SemsOutputListener maps it.
     */
    public static int SASError = 0;

    /**
     * True when the caller's certificate digest equals this agent's own signing certificate digest.
     */
    public static boolean isTrustedSignature(String packageName, byte[] certSha256) {
        // Uses the process's Application rather than a passed context, so the check returns false
        // if it runs before the application exists.
        Context context = ActivityThread.currentApplication();
        if (context == null || certSha256 == null) {
            return false;
        }
        byte[] own = certDigest(context, context.getPackageName());
        // Arrays.equals compares contents. A null own digest, which comes from a lookup failure,
        // never matches.
        boolean trusted = own != null && Arrays.equals(own, certSha256);
        DebugLog.log(packageName + " trusted : " + trusted);
        return trusted;
    }

    /**
     * The calling package, found from its pid, must be signed like this agent.
     */
    public static boolean hasAidPermission(Context context, JSONArray aids, int pid) {
        String packageName = PackageResolver.resolve(context, pid);
        // An unknown pid or a null aids list denies access before any certificate is read.
        if (packageName == null || aids == null) {
            return false;
        }
        // The decision rests only on the two digests; packageName is used for the log line.
        return isTrustedSignature(packageName, certDigest(context, packageName));
    }

    // SHA-256 of the package's last signing certificate, or null
    private static byte[] certDigest(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = null;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // digest is overwritten on each pass, so the last signature's hash is returned. An
            // empty signatures array leaves it null.
            for (Signature signature : signatures) {
                // The bytes are parsed as an X.509 certificate and re-encoded before hashing.
                // Bytes that do not parse throw into the catch, and the method returns null.
                digest = MessageDigest.getInstance("SHA-256").digest(cf.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray())).getEncoded());
            }
            return digest;
        } catch (Exception e) {
            DebugLog.error("signature of " + packageName + " : " + e);
            return null;
        }
    }
}
