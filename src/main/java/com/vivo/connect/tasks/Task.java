package com.vivo.connect.tasks;

/**
 * The result of a call to the connectivity service, settled later on the main looper. Listeners
 * added through the addOn*Listener methods run on the main thread.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isCanceled();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /**
     * The service's status code for a failed task ("res" of its reply), or the client's own code
     * (403 bind refused, 307 bad argument); 0 otherwise.
     */
    public abstract int getErrorCode();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
