/* Stand-in for Play In-App Review (needs the Play Store; not used here): ReviewManager. The
 * request gives a no-op ReviewInfo and the review flow completes without showing anything. */
package com.google.android.play.core.review;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {

    ReviewManager() {
    }

    @NonNull
    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    @NonNull
    public Task<Void> launchReviewFlow(@NonNull Activity activity, @NonNull ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
