package com.veltedor.MyAppAPI.Interfaces;

import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;

/**
 * Receives the result of a single-object request. On failure the result is null and errorInfo
 * says why; on success errorInfo is null.
 */
public interface ApiServiceCallback<T> {
    void result(T result, ApiServiceErrorInfo errorInfo);
}
