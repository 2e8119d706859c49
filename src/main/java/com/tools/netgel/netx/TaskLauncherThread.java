package com.tools.netgel.netx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds one Wake-on-LAN task for the owner's device. On its network it uses the MAC and the local
 * Wake-on-LAN port. Otherwise it needs the internet address and an internet Wake-on-LAN port other
 * than -1, or nothing runs.
 */
class TaskLauncherThread extends Thread {
    
    final DeviceInfoFragment owner;
    
    TaskLauncherThread(DeviceInfoFragment owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        try {
            if (owner.device != null) {
                
                DeviceInfoFragment.ScanTask scanTask = null;
                
                if (owner.settings.isConnected()) {
                    scanTask = owner.new ScanTask(owner.device.getMac(), owner.device.getHostname(), owner.device.getWolPort());
                } else {
                    if (owner.device.getInternetIpAddress() != null && owner.device.getInternetWolPort() != -1) {
                        scanTask = owner.new ScanTask(owner.device.getInternetIpAddress(), owner.device.getHostname(), owner.device.getInternetWolPort());
                    }
                }
    
                if (scanTask != null) {
                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
                    // Threads beyond the 60 core start only after the 80-slot queue fills. Shut
                    // down once the task is handed over, the pool ends when the task is done.
                    ThreadPoolExecutor scanExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                    scanTask.executeOnExecutor(scanExecutor);
                    scanExecutor.shutdown();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
