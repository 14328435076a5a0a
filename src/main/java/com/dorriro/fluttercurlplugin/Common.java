/*
 * Checks whether a string is a dotted IPv4 address: exactly four dot-separated integers, each from
 * 0 to 255.
 */
package com.dorriro.fluttercurlplugin;

public class Common {
    public static boolean is_ip(String ip_str) {
        // Null, or 24 or more characters, fails before any splitting.
        if (ip_str == null || ip_str.length() >= 24) {
            return false;
        }

        //按点分隔ip地址
        String[] ips = ip_str.split("\\.");
        if (ips.length != 4) {
            return false;
        }
        int ip1, ip2, ip3, ip4;
        try {
            ip1 = Integer.parseInt(ips[0]);
            ip2 = Integer.parseInt(ips[1]);
            ip3 = Integer.parseInt(ips[2]);
            ip4 = Integer.parseInt(ips[3]);
        } catch (NumberFormatException e) {
            return false;
        }

        if ((ip1 >= 0) && (ip1 <= 255) && (ip2 >= 0) && (ip2 <= 255) && (ip3 >= 0) && (ip3 <= 255) && (ip4 >= 0) && (ip4 <= 255)) {
            return true;
        }
        return false;
    }
}
