/*
 * Returns the device's first non-loopback IPv4 address as text. It walks every network interface,
 * and each address on it, in the order the platform lists them. Any exception while listing them
 * is logged through LogUtils, and the method then falls back to an empty string.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IPAddressUtils {

    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none.
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are passed over, so a device with only IPv6 or loopback
                    // addresses gets an empty string.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("getIPAddress failed: " + e.getMessage());
        }
        return "";
    }
}
