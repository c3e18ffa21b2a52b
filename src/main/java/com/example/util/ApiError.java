/*
 * Holds one API failure: an error code, a user-facing message, the HTTP status, an optional field
 * name, a remaining-attempts count and the raw JSON. Two checks classify the failure as an expired
 * session or as maintenance.
 */
package com.example.util;

import org.json.JSONObject;

public class ApiError {
    private final String code;
    private final String message;
    private final int httpStatus;
    private final String field;
    private final int attemptsLeft;
    private final JSONObject rawError;

    /**
     * A null code or message is replaced with a generic default, so getCode and getMessage never
     * return null; field and rawError may stay null.
     */
    public ApiError(String code, String message, int httpStatus, String field, int attemptsLeft, JSONObject rawError) {
        this.code = code != null ? code : "UNKNOWN_ERROR";
        this.message = message != null ? message : "An error occurred. Please try again.";
        this.httpStatus = httpStatus;
        this.field = field;
        this.attemptsLeft = attemptsLeft;
        this.rawError = rawError;
    }

    /**
     * Status 0 and attemptsLeft -1 mark a transport-level failure, so both isAuthExpired and
     * isMaintenance return false for it.
     */
    public static ApiError fromNetwork(String details) {
        return new ApiError("NETWORK_ERROR", "Check your connection and try again.", 0, null, -1, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getField() {
        return field;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public JSONObject getRawError() {
        return rawError;
    }

    /**
     * Both parts must hold: a 401 carrying any other code, or either code under another status,
     * returns false.
     */
    public boolean isAuthExpired() {
        return httpStatus == 401 && ("AUTH_REQUIRED".equals(code) || "SESSION_EXPIRED".equals(code));
    }

    /**
     * Either condition is enough: a 503 with any code, or the MAINTENANCE code under any status.
     */
    public boolean isMaintenance() {
        return httpStatus == 503 || "MAINTENANCE".equals(code);
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", httpStatus=" + httpStatus +
                ", field='" + field + '\'' +
                ", attemptsLeft=" + attemptsLeft +
                '}';
    }
}
