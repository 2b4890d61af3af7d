/*
 * Maps server error cases to the HTTP status codes that response handlers check. Several names
 * share one value, so a handler can't tell them apart by code, and two names with the same value
 * can't both be case labels in one switch.
 */
package com.torvidor.freedialer.server.utils;

/**
 * Possible request response status codes
 */
public class RequestResponseStatus {
    public static final int INVALID_REQUEST_PARAMETERS = 400;
    public static final int INVALID_MISSING_CODE = 400;
    public static final int INVALID_MSISDN_OR_DEVICE_ID = 400;
    public static final int INVALID_RECEIPT_DATA = 400;

    public static final int TOKEN_ISSUES = 401;
    public static final int MSISDN_MISSING_NOT_MATCHING = 401;
    public static final int WRONG_CLI_PROVIDED = 401;
    public static final int WRONG_CODE = 401;

    public static final int INSUFFICIENT_CREDITS = 403;
    public static final int RECEIPT_ALREADY_USED = 403;
    public static final int USER_ALREADY_REFFERED = 403;
    public static final int MAX_TIMES_EXCEEDED = 403;

    public static final int DEVICE_NOT_FOUND = 404;

    public static final int TOPUP_ERROR = 500;

    public static final int GATEWAY_TIMEOUT = 504;
}
