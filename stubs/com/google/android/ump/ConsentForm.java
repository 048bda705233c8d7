/* Stand-in for the Google UMP consent SDK (not served here): ConsentForm, only for its
 * dismissed listener (no form is ever shown here). */
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError error);
    }
}
