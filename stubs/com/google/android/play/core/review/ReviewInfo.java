/* Stand-in for Play In-App Review (needs the Play Store; not used here): ReviewInfo. It carries
 * what the review flow reads (decompiled in BaseActivity.askForReview through ReviewInfoImpl):
 * here always a no-op review without a confirmation intent. */
package com.google.android.play.core.review;

import android.app.PendingIntent;

import androidx.annotation.Nullable;

public final class ReviewInfo {

    ReviewInfo() {
    }

    public boolean isNoOp() {
        return true;
    }

    @Nullable
    public PendingIntent getConfirmationIntent() {
        return null;
    }
}
