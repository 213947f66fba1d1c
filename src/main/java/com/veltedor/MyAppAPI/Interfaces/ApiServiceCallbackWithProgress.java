package com.veltedor.MyAppAPI.Interfaces;

/**
 * A single-object callback that also hears upload progress, 0 to 100, from the worker thread.
 */
public interface ApiServiceCallbackWithProgress<T> extends ApiServiceCallback<T> {
    void progress(int progressAmount);
}
