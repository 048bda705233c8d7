/*
 * Wraps one signature check in an AsyncTask. The constructor takes the response, its Base64
 * signature and a callback. execute() runs the check on a worker thread, and onPostExecute hands
 * the result to the callback on the main thread.
 */
package com.brarelix.saveit.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks, off the main thread, that a purchase's response data carries Google Play's signature
 * for this app (SHA1withRSA under the app's Play licence key), then reports on the main thread.
 * Anything that fails to verify, including a missing key, counts as not purchased.
 */
@SuppressLint("StaticFieldLeak")
public class VerifyPurchase extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onVerified(boolean isPurchased);
    }

    /** The app's Play licence key (Base64 X.509); the build holds only the placeholder. */
    private static final String LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    private final String responseData;
    private final String signature;
    private final Callback callback;

    public VerifyPurchase(String responseData, String signature, Callback callback) {
        this.responseData = responseData;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        // Missing data fails before any key is built.
        if (responseData == null || signature == null) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(LICENSE_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The check covers the exact UTF-8 bytes of the response string, so any change to the
            // text makes it fail.
            verifier.update(responseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isPurchased) {
        // Runs on the main thread, and is not called when the task was cancelled.
        callback.onVerified(isPurchased);
    }
}
