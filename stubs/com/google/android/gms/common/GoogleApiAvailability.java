package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services common API, written for this project. The barcode detector
 * here runs inside the app (ZXing), so the services are always available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; Play services checks the device.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Nothing to show: isGooglePlayServicesAvailable never reports an error.
     */
    public void showErrorNotification(Context context, int errorCode) {
    }
}
