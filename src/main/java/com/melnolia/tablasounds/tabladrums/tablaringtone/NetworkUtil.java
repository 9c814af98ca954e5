/*
 * Checks only local interface state and sends no request to any server, so a connected interface
 * without internet access still counts as available.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state read from the machine's own interfaces.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
