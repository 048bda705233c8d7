/* Stand-in for Play In-App Review (needs the Play Store; not used here): ReviewManagerFactory. */
package com.google.android.play.core.review;

import android.content.Context;

import androidx.annotation.NonNull;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    @NonNull
    public static ReviewManager create(@NonNull Context context) {
        return new ReviewManager();
    }
}
