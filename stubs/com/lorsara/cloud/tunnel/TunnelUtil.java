/*
 * Stand-in for the vendor's relay tunnel, which can't be had here. The real one opens a tunnel to
 * port 9000 of a device that is not on the local network; here the device (or its stand-in,
 * com.lorsara.stubs.DeviceServer) is reached directly, so there is nothing to open.
 */
package com.lorsara.cloud.tunnel;

public class TunnelUtil {

    public static void open9000Tunnel() {
    }
}
