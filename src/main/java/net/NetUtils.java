package net;

/**
 * Helpers for host addresses.
 */
public final class NetUtils {

    /**
     * True for an IPv6 literal such as "::1" or "fe80::1%wlan0"; host names and IPv4 addresses
     * never hold a colon.
     */
    public static boolean isIpv6Address(String host) {
        // Null is not an address and gives false.
        return host != null && host.indexOf(':') != -1;
    }
}
