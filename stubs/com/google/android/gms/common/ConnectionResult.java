package com.google.android.gms.common;

/**
 * Stand-in for the Play services common API, written for this project: only the result code
 * the app checks.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
