/* Stand-in for Play Core (needs the Play Store; not used here): the Play Core Task, here always
 * complete and successful; success listeners run later on the main thread. */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class Task<ResultT> {
    private final ResultT result;

    /** Stand-in plumbing: a task already completed with this result. */
    public Task(ResultT result) {
        this.result = result;
    }

    @NonNull
    public Task<ResultT> addOnSuccessListener(@NonNull OnSuccessListener<? super ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
