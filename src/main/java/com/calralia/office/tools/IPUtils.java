/*
 * Resolves host names to address text and decides whether an address belongs to this machine.
 */
package com.calralia.office.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Resolves host names and tells whether an address belongs to this machine.
 */
public class IPUtils {

    private IPUtils() {
    }

    public static String detectIP(final String sHost) throws Exception {
        return InetAddress.getByName(sHost).getHostAddress();
    }

    public static boolean isMyIP(final String sIP) throws Exception {
        final InetAddress aAddress = InetAddress.getByName(sIP);
        if (aAddress.isLoopbackAddress() || aAddress.isAnyLocalAddress())
            return true;
        // Any other address counts as local only when some network interface of this machine is
        // bound to it.
        return NetworkInterface.getByInetAddress(aAddress) != null;
    }
}
