// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult:
// the outcome of connecting to Play services (the app only shows it with toString()).
package com.google.android.gms.common;

/**
 * Lacks the getErrorCode and resolution methods of the Play services class.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
