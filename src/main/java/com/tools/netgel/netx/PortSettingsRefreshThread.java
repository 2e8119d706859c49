package com.tools.netgel.netx;

import android.content.Intent;

/**
 * Resets the stored port list to the defaults of the raw "oup" list, hands the new list to
 * NetworkScanner and tells PortSettingsActivity with ACTION_PORT_REFRESH.
 */
class PortSettingsRefreshThread extends Thread {

    private final PortSettingsActivity activity;

    PortSettingsRefreshThread(PortSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AppSettings appSettings = activity.appSettings;
            NetworkScanner networkScanner = activity.networkScanner;
            for (HostRecord port : appSettings.getPorts().values()) {
                appSettings.removePort(port);
            }
            appSettings.addPorts(networkScanner.loadDefaultPorts());
            networkScanner.setDefaultPorts(appSettings.getPorts());
        } catch (Exception ex) {
            AppLogger.writeLog("PortSettingsRefreshThread.run", ex.getMessage());
        }
        activity.broadcastManager.sendBroadcast(new Intent("com.tools.netgel.netx.ACTION_PORT_REFRESH"));
    }
}
