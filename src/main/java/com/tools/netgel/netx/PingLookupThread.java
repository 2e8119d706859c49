/*
 * Resolves host away from the calling thread. It stores the address text in the activity's
 * lookupResult, or sets hasError and stores the error message. Nothing is synchronized, so read
 * those fields after the thread ends.
 */
package com.tools.netgel.netx;

import java.net.InetAddress;
import java.net.UnknownHostException;

class PingLookupThread extends Thread {

    final PingActivity activity;
    final String host;

    PingLookupThread(PingActivity _activity, String _host) {

        activity = _activity;
        host = _host;
    }

    @Override
    public void run() {

        InetAddress address;

        try {
            address = InetAddress.getByName(host);
            activity.lookupResult = address.getHostAddress();
        } catch (UnknownHostException e) {
            activity.hasError = true;
            activity.lookupResult = e.getMessage();
        }
    }
}
