package com.tools.netgel.netx;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves PortScanActivity.targetHost into activity.lookupResult as an address string. On failure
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
            activity.lookupResult = InetAddress.getByName(PortScanActivity.targetHost).getHostAddress();
        } catch (UnknownHostException e) {
            activity.hasError = true;
            activity.lookupResult = e.getMessage();
        }
    }
}
