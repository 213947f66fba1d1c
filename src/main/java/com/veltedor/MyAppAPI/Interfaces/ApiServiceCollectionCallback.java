package com.veltedor.MyAppAPI.Interfaces;

import com.veltedor.MyAppAPI.Models.ApiServiceErrorInfo;

import java.util.List;

/**
 * Receives the result of a collection request. On failure the list is null and errorInfo says
 * why; on success errorInfo is null.
 */
public interface ApiServiceCollectionCallback<T> {
    void result(List<T> result, ApiServiceErrorInfo errorInfo);
}
