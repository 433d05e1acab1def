package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (Play services is not on these machines).
 * Only the status code that the app reads.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    /**
     * Play services is not installed. The stand-in never reports it; it is the one failure that
     * the availability check could name.
     */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
