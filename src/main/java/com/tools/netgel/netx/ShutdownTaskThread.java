/*
 * Runs the host fragment's SshCommandTask with the "shutdown" command off the calling thread. When
 * host.settings reports a connection, it targets the device's first discovered address and local
 * SSH port. Otherwise it uses the internet address and internet SSH port if both are set, and does
 * nothing if not. Any exception is only printed.
 */
package com.tools.netgel.netx;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ShutdownTaskThread extends Thread
{
    final DeviceInfoFragment host;
    ShutdownTaskThread(DeviceInfoFragment host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        try
        {
            if (host.device != null)
            {
                AsyncTask task;
                if (host.settings.isConnected())
                    task = host.new SshCommandTask(host.device.getSshUsername(), host.device.getSshPassword(), host.device.getIpAddresses().get(0), host.device.getSshPort(), "shutdown");
                else if (host.device.getInternetIpAddress() != null)
                    if (host.device.getInternetSshPort() != -1)
                        task = host.new SshCommandTask(host.device.getSshUsername(), host.device.getSshPassword(), host.device.getInternetIpAddress(), host.device.getInternetSshPort(), "shutdown");
                    else
                        task = null;
                else
                    task = null;
                if (task != null)
                {
                    LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
                    // A new pool is built on each run; calling shutdown right after submission
                    // stops it taking more work, while the submitted task still completes.
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);
                    task.executeOnExecutor(threadPoolExecutor, new Void[0]);
                    threadPoolExecutor.shutdown();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
