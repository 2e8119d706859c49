package com.tools.netgel.netx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds one scan task for the owner's device. MAC mode uses the MAC and port value. Otherwise it
 * needs an IP and a port other than -1, or nothing runs.
 */
class TaskLauncherThread extends Thread {
    
    final DeviceInfoFragment owner;
    
    TaskLauncherThread(DeviceInfoFragment own) {
        super();
        owner = own;
    }
    
    @Override
    public void run() {
        try {
            if (owner.device != null) {
                
                DeviceInfoFragment.ScanTask scanTask = null;
                
                if (owner.settings.isUseMac()) {
                    String macAddress = owner.device.getMacAddress();
                    scanTask = owner.new ScanTask(macAddress, owner.device.getHostname(), owner.device.getPortValue());
                } else {
                    if (owner.device.getIpAddress() != null && owner.device.getPort() != -1) {
                        scanTask = owner.new ScanTask(owner.device.getIpAddress(), owner.device.getHostname(), owner.device.getPort());
                    }
                }
    
                if (scanTask != null) {
                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
                    // Threads beyond the 60 core start only after the 80-slot queue fills. Only
                    // those extras end after 10 s idle.
                    ThreadPoolExecutor scanExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                    scanTask.executeOnExecutor(scanExecutor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
