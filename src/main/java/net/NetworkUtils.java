/*
 * Answers connectivity questions for an Android Context through ConnectivityManager, each one
 * giving false when that service is unavailable, and builds an HTTP Basic Authorization header
 * value.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

/**
 * Przydatne metody wspomagające analizę sieci.
 */
public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network this gives false, as does one that exists but is not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Checks if the default active data network is metered.
     * <p/>
     * Returns true if the active data network is potentially expensive
     */
    public static boolean isNetworkMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is reported as unmetered.
        if(cm == null) return false;

        return android.support.v4.net.ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isWiFi = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        // Both must hold, so a Wi-Fi network that is still connecting gives false.
        return isWiFi && isConnected;
    }

    /**
     * Returns null only when both parts are null; a single null part becomes empty, so ("u", null)
     * encodes "u:" and gives "Basic dTo=".
     */
    public static String basicAuth(String aValue, String bValue) {
        if (aValue == null && bValue == null) {
            return null;
        }
        String a = "";
        String b = "";
        if (aValue != null) a = aValue;
        if (bValue != null) b = bValue;
        String auth = a + ":" + b;
        // getBytes uses the platform default charset; NO_WRAP keeps the Base64 text on one line so
        // it fits in a header value.
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }

}
