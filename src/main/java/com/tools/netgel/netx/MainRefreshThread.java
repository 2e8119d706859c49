/*
 * Runs one pass per start, off the UI thread. It locks the list returned by RecordIndex.getAll, so
 * any other code synchronising on that list waits until the deletions finish. The broadcast goes
 * out after the lock is released. An exception is logged and ends the pass before the broadcast,
 * so MainActivity is not asked to redraw.
 */
package com.tools.netgel.netx;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Removes the shown network's offline devices from the store and from the list, then asks
 * MainActivity to redraw its lists (ACTION_MAIN_REFRESH).
 */
class MainRefreshThread extends Thread {

    private final MainActivity activity;

    MainRefreshThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            RecordIndex devices = activity.getDevices();
            synchronized (devices.getAll()) {
                // Iterates a copy, so removing devices during the loop does not disturb the
                // iteration.
                for (ConnectionProfile device : new ArrayList<>(devices.getAll())) {
                    // The broadcast entry only heads the list.
                    if (!device.getStatus().getSecond() && !device.getIpAddresses().get(0).equals("255.255.255.255")) {
                        activity.database.deleteDevice(device);
                        devices.remove(device);
                        // One decrement per deleted device, matching the rows removed from the
                        // store.
                        MainActivity.totalDeviceCount--;
                    }
                }
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity.MAIN_REFRESH));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainRefreshThread.run", e.getMessage());
        }
    }
}
