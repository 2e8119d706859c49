/*
 * Runs the monitor service under Robolectric against real hosts that are added to the loopback
 * device, and checks the notifications it posts and the device rows it saves. Each test writes a
 * network row, and sometimes device rows, straight into the settings store, then starts the
 * service. It then alternates sweep(), which blocks until one sweep's background half has finished
 * on its own thread, with idle(), which runs that sweep's result handler on the paused main
 * looper. Hosts added with appear() are recorded so that tearDown can remove them, after it has
 * stopped the service and waited for every sweep to drain.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The monitor service as SplashActivity starts it, in the lab (build/lab.sh): its worker thread
 * loops with the scan interval from the settings, each sweep of 127.1.0.1-.6 runs as an AsyncTask
 * whose result is handled when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorServiceTest {

    private Context context;
    private AppSettings store;
    private int networkId;
    private ServiceController<NetworkMonitorService> service;
    /**
     * Gets one permit each time a sweep's background part finishes; it starts at zero, so sweep()
     * blocks until a sweep has actually completed.
     */
    private final Semaphore sweeps = new Semaphore(0);
    /**
     * Counts sweeps that have been handed to the executor but have not finished; tearDown waits
     * until it reaches zero.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final ArrayList<String> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = Lab.reset();
        // The set is static, so without this, entries left by an earlier test would survive the
        // reset and suppress announcements.
        NetworkMonitorService.notifiedDevices.clear();
        store = AppSettings.getInstance(context);
        setting("monitor_mode", "1");
        setting("scan_interval", "1");
        Lab.connectWifi(context);
        NetworkScanner.getInstance(context);
        // The channels, as SplashActivity makes them.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(NetworkScanner.serviceNotificationIdText, NetworkScanner.serviceNotificationTitle, NotificationManager.IMPORTANCE_LOW);
        NotificationChannel alerts = new NotificationChannel(NetworkScanner.notificationIdText, NetworkScanner.notificationTitle, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannels(Arrays.asList(service, alerts));
        // Each sweep runs on its own thread and is counted when its background part is done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Incremented on the submitting thread before the worker starts, so tearDown's zero
            // check cannot miss a sweep that is queued but has not begun.
            running.incrementAndGet();
            new Thread(() -> {
                task.run();
                running.decrementAndGet();
                // Released only after the decrement, so by the time sweep() returns, the running
                // count already excludes this sweep.
                sweeps.release();
            }).start();
        });
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // An interval of zero makes the service stop itself, as the ongoing-notification test
            // shows.
            setting("scan_interval", "0");
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            // No sweep may finish in the next test.
            waitFor(() -> running.get() == 0);
            // Delivers the results of the last sweeps now, so they cannot reach the next test
            // after its reset.
            idle();
        }
        for (String ip : added) {
            lab("del", ip);
        }
    }

    private void setting(String name, String value) {
        // INSERT OR REPLACE keeps one row per name, so a later call, such as the one in tearDown,
        // overwrites the earlier value.
        store.getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings VALUES (?, ?)", new Object[]{name, value});
    }

    private void saveLabNetwork(boolean notify) {
        ConnectionSettings network = new ConnectionSettings();
        network.setSsid(Lab.SSID);
        network.setType("Wireless network");
        Map<String, String> bssids = new TreeMap<>();
        bssids.put(Lab.BSSID.toUpperCase(), "");
        network.setBssids(bssids);
        network.setNotification(new BooleanHolder(notify));
        // The row id is cast to int and kept, both for the device rows and for comparing against
        // the selected network.
        networkId = (int) store.insertNetwork(network);
    }

    private void saveDevice(String ip, boolean notify, boolean online) {
        ConnectionProfile device = new ConnectionProfile(19, new ArrayList<>(Arrays.asList(ip)), "N/A", networkId);
        // The pair is read back as the watch flag first and the online flag second, as the last
        // test's assertions use it.
        device.setStatus(new BooleanPair(notify, online));
        store.insertDevice(networkId, device);
    }

    private void start() {
        service = Robolectric.buildService(NetworkMonitorService.class,
                new Intent(context, NetworkMonitorService.class)).create().startCommand(0, 1);
    }

    /**
     * A host appears (or leaves) in the lab's namespace, where this test runs.
     */
    private void lab(String action, String ip) throws Exception {
        // The lan0 interface exists only inside the lab namespace, so a run outside it fails here
        // with a clear message instead of at an ip command.
        assertNotNull("runs in the lab", NetworkInterface.getByName("lan0"));
        // A /32 address on lo makes exactly that one host answer locally; inheritIO sends the
        // command's output to the test log.
        Process p = new ProcessBuilder("ip", "addr", action, ip + "/32", "dev", "lo").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private void appear(String... ips) throws Exception {
        for (String ip : ips) {
            lab("add", ip);
            added.add(ip);
        }
    }

    /**
     * Waits for the background part of the next sweep; its result is handled at the next idle().
     */
    private void sweep() throws Exception {
        // The 30-second bound makes a stalled service fail the test instead of hanging it.
        assertTrue("a sweep ran", sweeps.tryAcquire(30, TimeUnit.SECONDS));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        // A 20000 ms deadline polled every 50 ms allows about 400 checks before the timeout
        // assertion fires.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private Notification alert() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NetworkScanner.notificationId);
    }

    private static String text(Notification n, String key) {
        CharSequence text = n.extras.getCharSequence(key);
        // The key may be absent from the extras, so null is passed through rather than converted.
        return text == null ? null : text.toString();
    }

    @Test
    public void hostThatAppearsIsSavedAsNetworkDeviceAndAnnounced() throws Exception {
        saveLabNetwork(true);
        start();
        // The first sweep sets the baseline: hosts that already answer here are not announced,
        // which is why no alert exists yet.
        sweep();
        idle();
        assertNull(alert());
        // After the first pass, the network saved above is the selected one.
        assertEquals(networkId, (int) store.getSelectedNetworkId());

        appear("127.1.0.4");
        sweep();
        idle();

        Notification n = alert();
        assertEquals("5", n.getChannelId());
        assertEquals("1 new device connected", text(n, Notification.EXTRA_TITLE));
        assertEquals("Device 127.1.0.4 is connected", text(n, Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Only the new host is saved; the hosts that answered from the start are not.
        RecordIndex devices = store.getNetworkDevices(networkId);
        assertEquals(1, devices.getAll().size());
        ConnectionProfile device = devices.getByIp(NetworkScanner.ipToLong("127.1.0.4"));
        assertEquals("Network Device", NetworkScanner.getInstance(context).getDeviceTypes().get(device.getDeviceType()).getName());
        assertTrue(device.getStatus().getFirst());
        assertTrue(device.getStatus().getSecond());
    }

    @Test
    public void onlyHostsInThePhonesSubnetAreSwept() throws Exception {
        // The lab's lan0 also holds 127.1.0.9/29: the subnet 127.1.0.8, where no other host answers.
        Lab.connectWifi(context, "127.1.0.9", Lab.SSID, Lab.BSSID);
        saveLabNetwork(true);
        start();
        sweep();
        // The hosts appear after the baseline sweep's background part has run but before its
        // result is handled, so only the second sweep sees them.
        appear("127.1.0.4", "127.1.0.12");
        idle();
        sweep();
        idle();

        assertEquals("Device 127.1.0.12 is connected", text(alert(), Notification.EXTRA_TEXT));
        assertEquals(1, store.getNetworkDevices(networkId).getAll().size());
    }

    @Test
    public void twoNewHostsGiveOneNotificationListingBoth() throws Exception {
        saveLabNetwork(true);
        start();
        sweep();
        appear("127.1.0.2", "127.1.0.4");
        idle();
        sweep();
        idle();

        Notification n = alert();
        assertEquals("2 new devices connected", text(n, Notification.EXTRA_TITLE));
        assertEquals("Devices\n127.1.0.2\n127.1.0.4\nare connected", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals(2, store.getNetworkDevices(networkId).getAll().size());
    }

    @Test
    public void networkWithNotificationsOffIsNotSwept() throws Exception {
        saveLabNetwork(false);
        start();
        // No sweep permit will ever arrive here, so a change in the selected id is the only sign
        // that a pass has run.
        waitFor(() -> store.getSelectedNetworkId() == networkId);
        appear("127.1.0.4");
        // Each pass selects the network again: wait for two more.
        for (int i = 0; i < 2; i++) {
            // Resetting the id to -1 makes the next pass's selection observable as a change.
            store.setSelectedNetworkId(-1);
            waitFor(() -> store.getSelectedNetworkId() == networkId);
        }
        idle();

        // Across all three passes, no sweep was submitted to the executor.
        assertFalse(sweeps.tryAcquire());
        assertNull(alert());
        assertTrue(store.getNetworkDevices(networkId).getAll().isEmpty());
    }

    @Test
    public void serviceShowsItsOngoingNotificationAndIntervalZeroEndsIt() throws Exception {
        // Set before start, so the service's first pass already sees an interval of zero.
        setting("scan_interval", "0");
        start();

        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(NetworkScanner.serviceNotificationId, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("55", ongoing.getChannelId());
        assertEquals("NetX service is running", text(ongoing, Notification.EXTRA_TITLE));
        assertEquals("Long click to disable this notification", text(ongoing, Notification.EXTRA_TEXT));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void savedDeviceIsAnnouncedOnlyWhenWatchedAndStatusesFollowTheSweep() throws Exception {
        saveLabNetwork(true);
        // The three saved devices are unwatched and offline, watched and offline, and watched and
        // online; only the second one both comes online and is watched.
        saveDevice("127.1.0.2", false, false);
        saveDevice("127.1.0.4", true, false);
        saveDevice("127.1.0.6", true, true);
        start();
        sweep();
        appear("127.1.0.2", "127.1.0.4");
        idle();
        sweep();
        idle();

        Notification n = alert();
        assertEquals("1 new device connected", text(n, Notification.EXTRA_TITLE));
        assertEquals("Device 127.1.0.4 is connected", text(n, Notification.EXTRA_TEXT));
        RecordIndex devices = store.getNetworkDevices(networkId);
        assertEquals(3, devices.getAll().size());
        // After a notification, every saved device's online flag is what this sweep saw.
        assertTrue(devices.getByIp(NetworkScanner.ipToLong("127.1.0.2")).getStatus().getSecond());
        assertTrue(devices.getByIp(NetworkScanner.ipToLong("127.1.0.4")).getStatus().getSecond());
        ConnectionProfile gone = devices.getByIp(NetworkScanner.ipWithSuffixToLong("127.1.0.6", 0));
        // The device stays watched but is marked offline, because it did not answer during this
        // sweep.
        assertTrue(gone.getStatus().getFirst());
        assertFalse(gone.getStatus().getSecond());
    }
}
