package com.tools.netgel.netx;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves PortScanActivity.targetHost into activity.scanResult as an address string. On failure
 * it stores the exception message there and sets hasError.
 */
class HostResolveThread extends Thread {

    final PortScanActivity activity;

    HostResolveThread(PortScanActivity ctx) {
        super();
        this.activity = ctx;
    }

    @Override
    public void run() {
        try {
            activity.scanResult = InetAddress.getByName(PortScanActivity.targetHost).getHostAddress();
        } catch (UnknownHostException e) {
            activity.hasError = true;
            activity.scanResult = e.getMessage();
        }
    }
}
