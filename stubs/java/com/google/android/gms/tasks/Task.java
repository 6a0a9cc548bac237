// Stand-in for Google Play services tasks (not served): a task that is already complete when it is
// handed out, so listeners run at once on the caller's thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * Gives null on failure, where Play services' Task throws.
     */
    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }
}
