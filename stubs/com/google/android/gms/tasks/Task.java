/* Stand-in for Google Play services Tasks (not served here): Task. The stand-ins' tasks only
 * succeed; listeners run on the main thread once the task completes (at once if it already has). */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<OnCompleteListener<TResult>> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public synchronized boolean isSuccessful() {
        return complete;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        return result;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                pending.add(listener);
                return this;
            }
        }
        MAIN.post(() -> listener.onComplete(this));
        return this;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TResult> listener) {
        // This stub ignores the activity, while in Play services a listener added this way is
        // removed when that activity stops; here it still runs.
        return addOnCompleteListener(listener);
    }

    /** The stand-ins' tasks never fail, so the listener is never called. */
    @NonNull
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        return this;
    }

    void complete(TResult value) {
        List<OnCompleteListener<TResult>> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (OnCompleteListener<TResult> listener : listeners) MAIN.post(() -> listener.onComplete(this));
    }
}
