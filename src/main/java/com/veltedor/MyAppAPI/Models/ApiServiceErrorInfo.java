package com.veltedor.MyAppAPI.Models;

/**
 * Why a request failed: the HTTP status (0 when none was received), an error code and a message
 * fit to show the user.
 */
public class ApiServiceErrorInfo {
    public int responseCode;
    public String errorCode;
    public String errorMessage;

    public ApiServiceErrorInfo(int responseCode, String errorCode, String errorMessage) {
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
