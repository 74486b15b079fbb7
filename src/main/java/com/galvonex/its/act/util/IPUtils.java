/*
 * Walks the device's network interfaces and their addresses in enumeration order, and returns the
 * first non-loopback address of the requested family as text.
 */
package com.galvonex.its.act.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IPUtils {

    /**
     * 取得本機IP位址
     *
     * @param useIPv4 true取IPv4，false取IPv6
     * @return 第一個非loopback的位址，沒有時為空字串
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // The instanceof result equals useIPv4 only for the wanted family, so false
                    // selects any non-IPv4 address.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        String host = addr.getHostAddress();
                        // IPv6的zone (%wlan0) 不送出
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while enumerating ends the search and falls through to the empty
            // result.
            e.printStackTrace();
        }
        return "";
    }
}
