/* Stand-in for the Google UMP consent SDK (not served here): ConsentInformation. The status is
 * always NOT_REQUIRED, ads may be requested, and an update succeeds (later, on the main thread)
 * without any network. */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class ConsentInformation {

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(@NonNull Activity activity, @NonNull ConsentRequestParameters params,
                                         @NonNull OnConsentInfoUpdateSuccessListener onSuccess,
                                         @NonNull OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        return ConsentStatus.NOT_REQUIRED;
    }

    public boolean canRequestAds() {
        return true;
    }

    /** Forgets the consent given; none is stored here, so nothing changes. */
    public void reset() {
    }

    public @interface ConsentStatus {
        int NOT_REQUIRED = 1;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(@NonNull FormError error);
    }
}
