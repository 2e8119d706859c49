/*
 * Runs a background loop that, while the phone is on Wi-Fi for a saved network with notifications
 * turned on, pings the local address range and notifies the user about devices that were not
 * present on the previous sweep. onHandleIntent polls connectivity once per scan interval and
 * hands each pass to scanWifiNetwork. That method builds lookup maps of the network's saved
 * devices and starts a NetworkDiscoveryTask when none is running. The task pings every address
 * through NetworkDeviceRunnable, then reads either the kernel ARP table (API 28 and below, keyed
 * by MAC) or the list of answering addresses (later, keyed by IP). Its onPostExecute compares the
 * result with knownDevices, saves and announces new hosts through pushNotification, and keeps the
 * result as the next baseline, while the rescanPending and clearPending flags decide when a sweep
 * only sets that baseline.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An IntentService handles its intents one at a time on a worker thread, and onHandleIntent here
 * does not return while the scan interval is non-zero, so a single call occupies that worker.
 */
public class NetworkMonitorService extends IntentService {
    /**
     * Addresses that answered a ping during the current sweep; doInBackground swaps in a fresh
     * list before each sweep, and ping threads append to it while holding the list's lock.
     */
    List<String> reachableHosts = new ArrayList<>();
    /**
     * Address-to-name map of everything announced so far, static and so shared by every instance
     * in the process; its size picks the single-device or multi-device notification layout.
     */
    public static Map<String, String> notifiedDevices = new TreeMap<>();
    /**
     * Latest discovery task, kept so that a new one starts only when none exists or the last one
     * has finished.
     */
    private NetworkDiscoveryTask discoveryTask = null;
    /**
     * Set on creation and on each start command; while set, the next baseline reset keeps every
     * present host as known, so the first sweep after a start announces nothing.
     */
    private Boolean rescanPending = false;
    /**
     * True at start and set again when Wi-Fi drops, or is off without tethering; the next host
     * read then rebuilds knownDevices as a baseline and clears both flags.
     */
    private Boolean clearPending = true;
    /**
     * doInBackground sets this before the sweep and then waits for refreshArpTable to clear it;
     * volatile so the waiting loop rereads the field on every check.
     */
    private volatile Boolean discoveryRunning = true;
    /**
     * Hosts from the previous sweep, keyed like the sweep result (MAC up to API 28, IP after); a
     * discovered key missing here counts as newly connected.
     */
    private Map<String, String> knownDevices = new TreeMap<>();
    /**
     * Saved network matching the current SSID and BSSID; its id tags every device that
     * onPostExecute saves.
     */
    private ConnectionSettings currentNetwork = null;
    /**
     * Saved devices of the current network keyed by MAC, rebuilt on each pass while notifications
     * are on.
     */
    private Map<String, ConnectionProfile> deviceMapByMac = null;
    /**
     * Same devices keyed by their first IP address; a device with no address is logged and left
     * out of this map.
     */
    private Map<String, ConnectionProfile> deviceMapByIp = null;

    public NetworkMonitorService() {
        super("NetworkMonitorService");
    }

    /**
     * Adds the address to notifiedDevices unless it is already there, so a repeated address keeps
     * its first name. Every call posts under the one fixed notification id, so each call replaces
     * the previous notification. Any failure is logged and swallowed.
     */
    private void pushNotification(String deviceName, String deviceAddress) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (!notifiedDevices.containsKey(deviceAddress)) {
                notifiedDevices.put(deviceAddress, deviceName);
            }

            NotificationCompat.Builder mBuilder;

            // The map size, not the new address, picks the layout: after A and B were added, a
            // third call for A still shows the two-device list.
            if (notifiedDevices.size() == 1) {
                StringBuilder notificationText = new StringBuilder(getString(R.string.device) + " " + deviceName + " " + getString(R.string.is_connected));
                mBuilder = new NotificationCompat.Builder(this, NetworkScanner.notificationIdText);

                mBuilder.setSmallIcon(R.drawable.netx);
                mBuilder.setContentTitle(notifiedDevices.size() + " " + getString(R.string.new_device_connected));
                mBuilder.setContentText(notificationText.toString());
                // DEFAULT_ALL sets every default bit, which means sound, vibration and lights.
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                mBuilder.setAutoCancel(true);
            } else {
                StringBuilder notificationText = new StringBuilder(getString(R.string.devices) + "\n");

                // TreeMap values come out ordered by their address keys, not by the order they
                // were announced in.
                for (String deviceInfo : notifiedDevices.values()) {
                    notificationText.append(deviceInfo).append("\n");
                }

                notificationText.append(getString(R.string.are_connected));

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(notificationText.toString());
                mBuilder = new NotificationCompat.Builder(this, NetworkScanner.notificationIdText);

                mBuilder.setSmallIcon(R.drawable.netx);
                mBuilder.setContentTitle(notifiedDevices.size() + " " + getString(R.string.new_devices_connected));
                mBuilder.setContentText(notificationText.toString());
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setAutoCancel(true);
            }

            // Tapping opens SplashActivity; FLAG_UPDATE_CURRENT keeps an existing pending intent
            // with request code 0 but replaces its extra data.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            // Posting is skipped when the notification manager is unavailable.
            if (mNotificationManager != null) {
                mNotificationManager.notify(NetworkScanner.notificationId, mBuilder.build());
            }

            AppLogger.writeLog("NetworkMonitorService.pushNotification", "Notification sent");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("NetworkMonitorService.pushNotification", e.getMessage());
        }
    }

    /**
     * Runs on the worker thread for each pass while connected. Matches the connection to a saved
     * network by SSID, without the quotes Android adds, and by upper-case BSSID, then selects that
     * network. Only if the network's notification value is true does it rebuild both device maps
     * and start a sweep over the range derived from the DHCP address. An unknown network, a null
     * or false notification value, or a null range ends the pass without a sweep.
     */
    private void scanWifiNetwork(NetworkInfo networkInfo, AppSettings appSettings, NetworkScanner networkScanner) {
        try {
            Context context = getApplicationContext();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifi != null) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                DhcpInfo dhcpInfo = wifi.getDhcpInfo();

                // Only an active Wi-Fi network leads to a scan; other network types end the pass
                // here.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    currentNetwork = appSettings.findNetwork(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID().toUpperCase());

                    if (currentNetwork != null) {
                        networkScanner.setSortOrder(currentNetwork.getId());
                        appSettings.setSelectedNetworkId(currentNetwork.getId());

                        if (currentNetwork.getNotification() != null && currentNetwork.getNotification().getValue() != null) {
                            if (currentNetwork.getNotification().getValue()) {
                                deviceMapByMac = new TreeMap<>();
                                deviceMapByIp = new TreeMap<>();

                                for (ConnectionProfile deviceSettings : appSettings.getNetworkDevices(currentNetwork.getId()).getAll()) {
                                    deviceMapByMac.put(deviceSettings.getMac(), deviceSettings);

                                    try {
                                        deviceMapByIp.put(deviceSettings.getIpAddresses().get(0), deviceSettings);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLogger.writeLog("NetworkMonitorService.scanAndroidAP", e.getMessage());
                                    }
                                }

                                // getNetworkRange takes the DHCP-assigned address as an int; a
                                // null result means there is no range to sweep.
                                PingPacket networkRange = networkScanner.getNetworkRange(dhcpInfo.ipAddress);

                                if (networkRange != null) {
                                    // A task starts only when there is none or the previous one
                                    // has FINISHED, so at most one sweep runs at a time. A pass
                                    // that finds a task still pending or running does nothing and
                                    // waits for the next interval.
                                    if (discoveryTask == null) {
                                        discoveryTask = new NetworkDiscoveryTask(networkRange, appSettings, networkScanner);
                                        discoveryTask.execute();
                                    } else if (discoveryTask.getStatus() == AsyncTask.Status.FINISHED) {
                                        discoveryTask = new NetworkDiscoveryTask(networkRange, appSettings, networkScanner);
                                        discoveryTask.execute();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("NetworkMonitorService.scanWifiNetwork", e.getMessage());
        }
    }

    /**
     * On Android O and later the service runs in the foreground behind a persistent notification
     * on the service channel. rescanPending makes the first sweep only set the baseline.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationCompat.Builder serviceNotificationBuilder = new NotificationCompat.Builder(this, NetworkScanner.serviceNotificationIdText);

            serviceNotificationBuilder.setSmallIcon(R.drawable.netx);
            serviceNotificationBuilder.setContentTitle(getResources().getString(R.string.netx_service_running));
            serviceNotificationBuilder.setContentText(getResources().getString(R.string.long_click_disable_notification));

            startForeground(NetworkScanner.serviceNotificationId, serviceNotificationBuilder.build());
        }

        rescanPending = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Keeps monitoring after an unexpected error; only a zero scan interval ends the loop
        while (true) {
            try {
                while (true) {
                    // The singletons are fetched on every pass, so setting changes such as the
                    // scan interval take effect on the next pass.
                    AppSettings appSettings = AppSettings.getInstance(this);
                    NetworkScanner networkScanner = NetworkScanner.getInstance(this);
                    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = null;

                    if (connectivityManager != null) {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        if (wifiManager != null) {
                            // Tethering state is refreshed on each pass because it decides below
                            // whether Wi-Fi being off counts as a disconnect.
                            networkScanner.setTetheringEnabled(networkScanner.isHotspotEnabled(wifiManager));

                            // With no active network, the baseline is left as it is. Wi-Fi on but
                            // not connected, or Wi-Fi off with no hotspot, forgets the known hosts
                            // and flags a baseline reset for the next sweep.
                            if (networkInfo != null) {
                                if (wifiManager.isWifiEnabled()) {
                                    if (networkInfo.isConnected()) {
                                        scanWifiNetwork(networkInfo, appSettings, networkScanner);
                                    } else {
                                        knownDevices.clear();
                                        clearPending = true;
                                    }
                                } else if (!networkScanner.getTetheringEnabled()) {
                                    knownDevices.clear();
                                    clearPending = true;
                                }
                            }
                        }
                    }

                    try {
                        // The interval is in seconds, so 30 sleeps 30 000 ms. An interrupted sleep
                        // is logged and the loop goes straight on to the next pass.
                        Integer networkScanInterval = appSettings.getScanInterval();

                        if (networkScanInterval != 0) {
                            Thread.sleep(networkScanInterval * 1000);
                        } else {
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.onHandleIntent", e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each start request sets rescanPending, so the next baseline reset treats every present host
     * as known. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        rescanPending = true;
        return START_STICKY;
    }

    /**
     * One sweep: doInBackground pings the range and collects hosts on a background thread, then
     * onPostExecute compares them with the baseline on the main thread. As an inner class it reads
     * and writes the service's maps and flags directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkDiscoveryTask extends AsyncTask<Void, Void, Void> {
        private PingPacket networkRange;
        private AppSettings configStore;
        private NetworkScanner dataStore;
        /**
         * Sweep result, keyed by MAC with the IP as value up to API 28, otherwise keyed by IP with
         * an empty value; null until doInBackground sets it.
         */
        private Map<String, String> discoveredHosts = null;

        NetworkDiscoveryTask(PingPacket networkRange, AppSettings configStore, NetworkScanner dataStore) {
            this.networkRange = networkRange;
            this.configStore = configStore;
            this.dataStore = dataStore;
        }

        /**
         * Parses /proc/net/arp, whose columns are IP address, HW type, Flags, HW address, Mask and
         * Device, splitting each line on runs of spaces. Only lines containing 0x2, the flag of a
         * completed entry, are kept, keyed by upper-case MAC; if a MAC appears twice, the first IP
         * wins. An IOException is logged and the hosts read so far are returned without the
         * baseline step.
         */
        private Map<String, String> readArpTable() {
            Map<String, String> arpHosts = new TreeMap<>();
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains("0x2")) {
                        String[] splitted = line.split(" +");

                        try {
                            if (splitted.length >= 4) {
                                // Basic sanity check
                                String ip = splitted[0];
                                String mac = splitted[3].toUpperCase();

                                if (!arpHosts.containsKey(mac)) {
                                    arpHosts.put(mac, ip);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLogger.writeLog("NetworkMonitorService.NetworkDiscoveryTask.readArpTable lineSplit", e.getMessage());
                        }
                    }
                }

                if (clearPending) {
                    // knownDevices becomes a copy of the result, so the removals below leave the
                    // result whole.
                    knownDevices = new TreeMap<>(arpHosts);

                    // Unless this follows a start, saved devices whose first flag is true and that
                    // are present are dropped from the baseline, so onPostExecute announces them
                    // again after a reconnect while other present hosts stay silent.
                    if (!rescanPending) {
                        for (ConnectionProfile deviceSettings : deviceMapByMac.values()) {
                            if (deviceSettings.getStatus().getFirst() != null) {
                                if (deviceSettings.getStatus().getFirst() && arpHosts.containsKey(deviceSettings.getMac())) {
                                    knownDevices.remove(deviceSettings.getMac());
                                }
                            }
                        }
                    }

                    // Once both flags are cleared, later sweeps compare against the previous
                    // result that onPostExecute stores.
                    rescanPending = false;
                    clearPending = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.NetworkDiscoveryTask.readArpTable", e.getMessage());
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return arpHosts;
        }

        /**
         * Pings each address in the range so that hosts that answer reach the ARP table and
         * reachableHosts. The first octet comes from the minimum only. Every pair of second and
         * third octets between the bounds gets the same last-octet span, and each /24 block waits
         * for all its pings before the next block starts.
         */
        private void refreshArpTable(List<Integer> minIpAddress, List<Integer> maxIpAddress) {
            try {
                for (int k = minIpAddress.get(1); k < maxIpAddress.get(1) + 1; k++) {
                    for (int l = minIpAddress.get(2); l < maxIpAddress.get(2) + 1; l++) {
                        String baseIP = minIpAddress.get(0) + "." + k + "." + l;

                        // The last octet range is pinged in five parallel batches
                        ExecutorService pingExecutor = Executors.newFixedThreadPool(20);
                        ExecutorService pingExecutor2 = Executors.newFixedThreadPool(20);
                        ExecutorService pingExecutor3 = Executors.newFixedThreadPool(20);
                        ExecutorService pingExecutor4 = Executors.newFixedThreadPool(20);
                        ExecutorService pingExecutor5 = Executors.newFixedThreadPool(20);

                        // The last octet, from the minimum to the maximum, is split into five
                        // batches of (max - min) / 5 addresses, the last one taking the rest.
                        // With 1 and 254: 1–50, 51–100, 101–150, 151–200 and 201–254.
                        int min = minIpAddress.get(3);
                        // When max - min is under 5 the step is 0: with 1 and 3, the first four
                        // batches are empty and the fifth pings 1, 2 and 3.
                        int step = (maxIpAddress.get(3) - min) / 5;
                        for (int j = min; j < min + step; j++) {
                            pingExecutor.execute(new NetworkDeviceRunnable(baseIP + "." + j));
                        }

                        pingExecutor.shutdown();

                        for (int j = min + step; j < min + step * 2; j++) {
                            pingExecutor2.execute(new NetworkDeviceRunnable(baseIP + "." + j));
                        }

                        pingExecutor2.shutdown();

                        for (int j = min + step * 2; j < min + step * 3; j++) {
                            pingExecutor3.execute(new NetworkDeviceRunnable(baseIP + "." + j));
                        }

                        pingExecutor3.shutdown();

                        for (int j = min + step * 3; j < min + step * 4; j++) {
                            pingExecutor4.execute(new NetworkDeviceRunnable(baseIP + "." + j));
                        }

                        pingExecutor4.shutdown();

                        for (int j = min + step * 4; j < maxIpAddress.get(3) + 1; j++) {
                            pingExecutor5.execute(new NetworkDeviceRunnable(baseIP + "." + j));
                        }

                        pingExecutor5.shutdown();

                        // Waiting up to Long.MAX_VALUE ms on each pool blocks until every ping of
                        // this block has finished; with 20 threads, a 50-address batch runs in
                        // three rounds of pings.
                        pingExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        pingExecutor2.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        pingExecutor3.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        pingExecutor4.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        pingExecutor5.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    }
                }

                // Reached after every block has been swept, which lets the wait loop in
                // doInBackground end.
                discoveryRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.NetworkDiscoveryTask.refreshArpTable", e.getMessage());
            }
        }

        /**
         * Builds the result from reachableHosts instead of the ARP file, keyed by IP with an empty
         * string as the value because no MAC is read; duplicate addresses collapse into one key.
         * The baseline step mirrors readArpTable, matching saved devices by their first IP.
         */
        private Map<String, String> readArpTableNoMAC() {
            Map<String, String> arpHosts = new TreeMap<>();

            try {
                for (String reachableHost : reachableHosts) {
                    try {
                        if (!arpHosts.containsKey(reachableHost)) {
                            arpHosts.put(reachableHost, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.writeLog("NetworkMonitorService.NetworkDiscoveryTask.readArpTableNoMAC", e.getMessage());
                    }
                }

                if (clearPending) {
                    knownDevices = new TreeMap<>(arpHosts);

                    if (!rescanPending) {
                        for (ConnectionProfile deviceSettings : deviceMapByIp.values()) {
                            if (deviceSettings.getStatus().getFirst() != null) {
                                if (deviceSettings.getStatus().getFirst() && arpHosts.containsKey(deviceSettings.getIpAddresses().get(0))) {
                                    knownDevices.remove(deviceSettings.getIpAddresses().get(0));
                                }
                            }
                        }
                    }

                    rescanPending = false;
                    clearPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.NetworkDiscoveryTask.readArpTableNoMAC", e.getMessage());
            }

            return arpHosts;
        }

        /**
         * Turns the range bounds into octet lists, resets reachableHosts, runs the sweep, pauses
         * half a second, then reads the hosts with the method suited to the API level. The return
         * value is unused; the outcome reaches onPostExecute through discoveredHosts.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // getFirstHost holds the lowest address of the range and getLastHost the highest.
                // Masking with 0xff turns each signed byte into an octet, for example -64 becomes
                // 192.
                byte[] minAddressBytes = networkRange.getFirstHost();
                // The hex round trip gives the same number as the mask alone.
                int octet1 = Integer.parseInt(Integer.toHexString(minAddressBytes[0] & 0xff), 16);
                int octet2 = Integer.parseInt(Integer.toHexString(minAddressBytes[1] & 0xff), 16);
                int octet3 = Integer.parseInt(Integer.toHexString(minAddressBytes[2] & 0xff), 16);
                int octet4 = Integer.parseInt(Integer.toHexString(minAddressBytes[3] & 0xff), 16);

                List<Integer> minIpAddress = new ArrayList<>();
                minIpAddress.add(0, octet1);
                minIpAddress.add(1, octet2);
                minIpAddress.add(2, octet3);
                minIpAddress.add(3, octet4);

                byte[] maxAddressBytes = networkRange.getLastHost();
                octet1 = Integer.parseInt(Integer.toHexString(maxAddressBytes[0] & 0xff), 16);
                octet2 = Integer.parseInt(Integer.toHexString(maxAddressBytes[1] & 0xff), 16);
                octet3 = Integer.parseInt(Integer.toHexString(maxAddressBytes[2] & 0xff), 16);
                octet4 = Integer.parseInt(Integer.toHexString(maxAddressBytes[3] & 0xff), 16);

                List<Integer> maxIpAddress = new ArrayList<>();
                maxIpAddress.add(0, octet1);
                maxIpAddress.add(1, octet2);
                maxIpAddress.add(2, octet3);
                maxIpAddress.add(3, octet4);

                // Set before the sweep, so the wait below holds until refreshArpTable clears the
                // flag.
                discoveryRunning = true;

                try {
                    // A new list for each sweep, so addresses from an earlier sweep are not
                    // reported again.
                    reachableHosts = new ArrayList<>();

                    refreshArpTable(minIpAddress, maxIpAddress);

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Up to API 28 (P) the ARP file supplies MACs; above that, the list of
                    // answering addresses is used instead.
                    discoveredHosts = (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) ? readArpTable() : readArpTableNoMAC();

                    // Waits until the ping sweep has finished
                    while (discoveryRunning) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Each unknown key becomes a new saved device with the type at index 19 and flags (true,
         * true), and triggers a notification. A saved device triggers one only when its first flag
         * is true. The IP is passed as the name and the MAC as the key (above API 28, which gives
         * no MAC, the IP).
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Set by any announcement; the saved devices' second flags are refreshed only when
                // it is set.
                boolean notify = false;

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                    for (String mac : discoveredHosts.keySet()) {
                        // Keys from the previous sweep, or kept in the baseline, are skipped, so a
                        // host is only announced on the sweep where it appears.
                        if (!knownDevices.containsKey(mac)) {
                            String ip = discoveredHosts.get(mac);

                            if (!deviceMapByMac.containsKey(mac)) {
                                List<String> ipAddresses = new ArrayList<>();
                                ipAddresses.add(ip);

                                // Every auto-added device gets the device type at index 19 of the
                                // scanner's list; currentNetwork must still hold the network from
                                // the pass that started this task.
                                ConnectionProfile deviceSettings = new ConnectionProfile(dataStore.getDeviceTypes().get(19).getId(), ipAddresses, mac, currentNetwork.getId());
                                deviceSettings.setVendor(dataStore.getVendor(mac));
                                deviceSettings.setStatus(new BooleanPair(true, true));

                                configStore.insertDevice(deviceSettings.networkId, deviceSettings);

                                pushNotification(ip, mac);
                                notify = true;
                            } else if (deviceMapByMac.get(mac).getStatus().getFirst() != null) {
                                if (deviceMapByMac.get(mac).getStatus().getFirst()) {
                                    pushNotification(ip, mac);
                                    notify = true;
                                }
                            }
                        }
                    }

                    // For each saved device with a non-empty MAC, the second flag becomes true
                    // when the device has role 1 or its MAC is in this sweep, and false otherwise,
                    // while the first flag is kept. For example, a role-0 device missing from the
                    // sweep gets (first, false).
                    if (notify) {
                        for (ConnectionProfile deviceSettings : deviceMapByMac.values()) {
                            if (!deviceSettings.getMac().equals("")) {
                                if (deviceSettings.role != 1) {
                                    if (!discoveredHosts.containsKey(deviceSettings.getMac())) {
                                        configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), false));
                                    } else {
                                        configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), true));
                                    }
                                } else {
                                    configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), true));
                                }
                            }
                        }
                    }
                } else {
                    for (String ip : discoveredHosts.keySet()) {
                        if (!knownDevices.containsKey(ip)) {
                            // A saved device supplies its stored MAC; an unsaved one gets the
                            // empty value from the result.
                            String macAddress = deviceMapByIp.containsKey(ip) ? deviceMapByIp.get(ip).getMac() : discoveredHosts.get(ip);

                            if (!deviceMapByIp.containsKey(ip)) {
                                List<String> ipAddresses = new ArrayList<>();
                                ipAddresses.add(ip);

                                ConnectionProfile deviceSettings = new ConnectionProfile(dataStore.getDeviceTypes().get(19).getId(), ipAddresses, macAddress, currentNetwork.getId());
                                deviceSettings.setVendor(dataStore.getVendor(macAddress));
                                deviceSettings.setStatus(new BooleanPair(true, true));
                                configStore.insertDevice(deviceSettings.networkId, deviceSettings);

                                pushNotification(ip, ip);
                                notify = true;
                            } else if (deviceMapByIp.get(ip).getStatus().getFirst() != null) {
                                if (deviceMapByIp.get(ip).getStatus().getFirst()) {
                                    pushNotification(ip, ip);
                                    notify = true;
                                }
                            }
                        }
                    }

                    // Same second-flag refresh as above, matched on the first IP instead of the
                    // MAC.
                    if (notify) {
                        for (ConnectionProfile deviceSettings : deviceMapByIp.values()) {
                            if (!deviceSettings.getMac().equals("")) {
                                if (deviceSettings.role != 1) {
                                    if (!discoveredHosts.containsKey(deviceSettings.getIpAddresses().get(0))) {
                                        configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), false));
                                    } else {
                                        configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), true));
                                    }
                                } else {
                                    configStore.updateDeviceNotification(deviceSettings.networkId, deviceSettings.getIpAddresses().get(0), deviceSettings.getMac(), new BooleanPair(deviceSettings.getStatus().getFirst(), true));
                                }
                            }
                        }
                    }
                }

                // The sweep result becomes the next baseline, so a host that leaves and later
                // returns is checked again on the sweep where it comes back.
                knownDevices = discoveredHosts;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pings one dotted address with a 1000 ms timeout and, if it answers, appends it to
     * reachableHosts under the list's lock, since up to 100 of these run at once within a block. A
     * numeric address is parsed without a name lookup, and failures are logged with the address
     * left out.
     */
    private class NetworkDeviceRunnable implements Runnable {
        private final String address;

        NetworkDeviceRunnable(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                InetAddress ipAddress = InetAddress.getByName(address);

                if (ipAddress.isReachable(1000)) {
                    synchronized (reachableHosts) {
                        try {
                            reachableHosts.add(address);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.NetworkDeviceRunnable.run", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("NetworkMonitorService.NetworkDeviceRunnable.run", e.getMessage());
            }
        }
    }
}
