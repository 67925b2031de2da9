// Stand-in for Play Services' ConnectionResult (com.google.android.gms:play-services-base, an
// AAR not used here): only the status codes the app compares with, at their real values.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
