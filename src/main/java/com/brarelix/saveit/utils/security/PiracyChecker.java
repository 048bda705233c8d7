package com.brarelix.saveit.utils.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Compares a Base64 SHA-1 hash of the app's signing certificate with an expected value.
 */
public class PiracyChecker {

    /**
     * Gets the Base64 encoded SHA-1 of the app's signing certificate
     * @param context The context of the application
     * @return SHA-1 string of the last listed signing certificate, or an empty string
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static String getCurrentSignature(Context context) {
        String signatureSha1 = "";
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Each pass overwrites the result. With several certificates, only the last one's hash
            // is returned.
            for (Signature signature : signatures) {
                // "SHA" selects SHA-1. Its 20-byte digest encodes to 28 Base64 characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                signatureSha1 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) { }
        // Base64.DEFAULT ends the output with a newline. Trimming it lets the result match an
        // expected value written without one.
        return signatureSha1.trim();
    }

    /**
     * Checks the apk is intact or not
     * @param context The context
     * @param signatureSha1 The expected SHA-1 of the signing certificate
     * @return true if the certificates are same, otherwise false
     */
    public static boolean verifySigningCertificate(Context context,
                                                   String signatureSha1) {
        String currentSignature = getCurrentSignature(context);
        // A null expected value always gives false.
        return currentSignature.equals(signatureSha1);
    }
}
