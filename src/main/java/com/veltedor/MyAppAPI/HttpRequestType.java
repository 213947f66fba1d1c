package com.veltedor.MyAppAPI;

/**
 * The HTTP methods the services use; each name is what HttpURLConnection.setRequestMethod takes.
 */
public enum HttpRequestType {
    GET,
    POST,
    PUT,
    DELETE
}
