/*
 * Runs the app's main screen as a user would, with Robolectric for the UI and real sockets for the
 * scans, which sweep the network Lab.connectWifi reports. setUp resets the singletons and opens a
 * fresh AppSettings store. Tests seed data with network() and device(), start the screen with
 * start(), and act through view clicks and the helpers menu(), addDevice() and tapNetwork().
 * Results are read from the rendered rows via shownAddresses(), rowOf() and text(), and also from
 * the store, so each check covers both what is shown and what is saved. Scans run off the main
 * thread, so waitScan() and found() poll instead of assuming an order.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start and the main screen's jobs, run as a user would, scans against the lab's network.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private AppSettings store;

    @Before
    public void setUp() {
        context = Lab.reset();
        store = AppSettings.getInstance(context);
        // Location permission is granted before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Job 1
    @Test
    public void splashOpensMainScreenWhichScansTheWifiNetworkOnFirstStart() throws Exception {
        Lab.connectWifi(context);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Passes only if the splash starts another activity within the limit of 30 given to
        // StartApp.waitFor.
        assertTrue(StartApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The monitor service runs by default; it sweeps the networks whose notifications are on.
        assertEquals(NetworkMonitorService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());

        // Nothing is stored yet, so the main screen scans the network at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitScan(main);
        View row = selectedNetworkRow(main);
        assertEquals(Lab.SSID, text(row, R.id.textViewNetwork));
        assertEquals("Wi-Fi network", text(row, R.id.textViewNetworkType));
        // These are the phone and the two hosts that answer; the silent .2, .4 and .6 are left
        // out.
        assertEquals(Arrays.asList("127.1.0.1", "127.1.0.3", "127.1.0.5"), shownAddresses(main));
    }

    // Job 2
    @Test
    public void searchIconScansTheLabListsWhatAnswersAndSavesIt() throws Exception {
        Lab.connectWifi(context);
        int lab = network(Lab.SSID, Lab.BSSID);
        // A stored device at a silent address, offline, so the scan must keep it without finding
        // it.
        device(lab, "127.1.0.4", "AA:BB:CC:00:00:04", false);
        // A host found before without a MAC, with the Wake-on-LAN and SSH settings the user saved.
        ConnectionProfile saved = new ConnectionProfile(19, new ArrayList<>(Arrays.asList("127.1.0.3")), "N/A", lab);
        saved.setWolIpAddress("127.1.0.3");
        saved.setWolPort(9);
        saved.setSshUsername("user");
        saved.setSshPort(22);
        store.insertDevice(lab, saved);
        store.setSelectedNetworkId(lab);
        MainActivity main = start();
        // Before any scan the list shows only what is stored.
        assertEquals(Arrays.asList("127.1.0.3", "127.1.0.4"), shownAddresses(main));

        main.findViewById(R.id.searchImageView).performClick();
        waitScan(main);
        // The stored device stays listed, offline, after the hosts that answered.
        assertEquals(Arrays.asList("127.1.0.1", "127.1.0.3", "127.1.0.5", "127.1.0.4"), shownAddresses(main));
        // Three of the four counted devices answered; the broadcast header counts in neither
        // number.
        assertEquals("3/4", text(selectedNetworkRow(main), R.id.textViewOnOff));
        RecordIndex stored = store.getNetworkDevices(lab);
        List<String> online = new ArrayList<>();
        for (ConnectionProfile d : stored.getAll()) {
            // The second flag of the status pair is the online state, as device() sets it.
            if (d.getStatus().getSecond()) {
                online.add(d.getIpAddresses().get(0));
            }
        }
        assertEquals(Arrays.asList("127.1.0.1", "127.1.0.3", "127.1.0.5"), online);
        // The list's broadcast header is stored with the devices but not counted or exported as one.
        assertEquals(4, store.getNetwork(lab).getDeviceCount());
        menu(main, R.id.exportDataLinearLayout);
        // The file name is the SSID with spaces turned into underscores, then "_", the network id
        // and ".csv"; for id 1 that is NetX_Lab_1.csv.
        File csv = new File(Environment.getExternalStorageDirectory() + AppSettings.exportPath, Lab.SSID.replace(' ', '_') + "_" + lab + ".csv");
        assertEquals(5, Files.readAllLines(csv.toPath()).size());
        // The scan keeps what the user saved, and this phone's role.
        ConnectionProfile host = stored.getByIp(NetworkScanner.ipToLong("127.1.0.3"));
        assertEquals(Arrays.asList("127.1.0.3", 9, "user", 22),
                Arrays.asList(host.getWolIpAddress(), host.getWolPort(), host.getSshUsername(), host.getSshPort()));
        // The phone's role is 1 both in the stored copy and in the screen's own list.
        assertEquals(1, stored.getByIp(NetworkScanner.ipToLong(Lab.PHONE)).role);
        assertEquals(1, main.getDevices().getByIp(NetworkScanner.ipToLong(Lab.PHONE)).role);

        // Found hosts have no MAC: selecting .3 leaves .5 unselected, and tapping .5 opens it.
        View third = rowOf(main, "127.1.0.3").findViewById(R.id.linearLayout);
        third.performLongClick();
        third.performClick();
        rowOf(main, "127.1.0.5").findViewById(R.id.linearLayout).performClick();
        // Drains the main looper so the detail pager opened by the tap is showing when checked.
        StartApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
    }

    @Test
    public void scanProbesOnlyThePhonesSubnet() throws Exception {
        // The lab's lan0 also holds 127.1.0.9/29, whose subnet 127.1.0.8 has no other host.
        Lab.connectWifi(context, "127.1.0.9", Lab.SSID, Lab.BSSID);
        store.setSelectedNetworkId(network(Lab.SSID, Lab.BSSID));
        MainActivity main = start();
        main.findViewById(R.id.searchImageView).performClick();
        waitScan(main);
        assertEquals(Arrays.asList("127.1.0.9"), shownAddresses(main));
    }

    @Test
    public void mobileDataShowsAsTheCurrentNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On mobile data the operator name stands as the network name.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Lab Mobile");
        MainActivity main = start();
        main.findViewById(R.id.searchImageView).performClick();
        // Only the main looper is drained here, instead of waiting for the search icon as waitScan
        // does.
        StartApp.idle();
        View row = selectedNetworkRow(main);
        assertEquals("Lab Mobile", text(row, R.id.textViewNetwork));
        assertEquals("Mobile data", text(row, R.id.textViewNetworkType));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewNetworkType).getVisibility());
    }

    @Test
    public void stopIconStopsTheScanAndKeepsWhatWasFound() throws Exception {
        Lab.connectWifi(context);
        int lab = network(Lab.SSID, Lab.BSSID);
        store.setSelectedNetworkId(lab);
        MainActivity main = start();
        main.findViewById(R.id.searchImageView).performClick();
        // The lab's sweep is quick: stop as soon as the scan has found this phone, its first device.
        long end = System.currentTimeMillis() + 10000;
        // Polls every millisecond through found(), which reads under the list's lock, for up to 10
        // s.
        while (!found(main, Lab.PHONE) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        main.findViewById(R.id.stopImageView).performClick();
        // The search icon is back at once, before the background work has ended.
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchImageView).getVisibility());
        // The pause and looper drain give late results a chance to reach the list; the check then
        // proves none were added after the stop.
        Thread.sleep(1500);
        StartApp.idle();
        assertEquals(Arrays.asList(Lab.PHONE), shownAddresses(main));
        assertEquals(Lab.PHONE, store.getNetworkDevices(lab).getAll().iterator().next().getIpAddresses().get(0));
    }

    @Test
    public void stopBeforeTheDiscoveryTaskRunsLetsTheTaskEnd() throws Exception {
        Lab.connectWifi(context);
        store.setSelectedNetworkId(network(Lab.SSID, Lab.BSSID));
        MainActivity main = start();
        // The discovery task is held back until the user has stopped the scan.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected in tasks instead of running, so the stop click lands before
        // the task starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        main.findViewById(R.id.searchImageView).performClick();
        main.findViewById(R.id.stopImageView).performClick();
        // The held task runs on a daemon thread, so a task that ignored the stop could not keep
        // the JVM alive; it must end within 5 s.
        Thread task = new Thread(tasks.get(0));
        task.setDaemon(true);
        task.start();
        task.join(5000);
        assertFalse(task.isAlive());
    }

    @Test
    public void scanOfANetworkWithManyStoredDevicesEndsByItself() throws Exception {
        Lab.connectWifi(context);
        int lab = network(Lab.SSID, Lab.BSSID);
        // Devices seen over time at the silent addresses: with them the bar's count passes its
        // maximum (124 for the lab's /29) before the scan ends.
        for (int i = 0; i < 120; i++) {
            // i % 3 cycles through 0, 1 and 2, giving .2, .4 and .6. The last MAC byte runs from
            // 00 to 77 hex, so all 120 MACs differ.
            device(lab, "127.1.0." + (2 + 2 * (i % 3)), String.format("AA:BB:CC:00:01:%02X", i), false);
        }
        store.setSelectedNetworkId(lab);
        MainActivity main = start();
        // A bar loop that never ended would hold the main thread; this stop from another thread
        // after 30 s ends it, so that the case fails instead of hanging.
        Field stopped = MainActivity.class.getDeclaredField("scanStopped");
        stopped.setAccessible(true);
        Thread stop = new Thread(() -> {
            try {
                Thread.sleep(30000);
                stopped.set(null, true);
            } catch (Exception ignored) {
            }
        });
        stop.setDaemon(true);
        stop.start();
        main.findViewById(R.id.searchImageView).performClick();
        waitScan(main);
        // The stopper must still be asleep, which shows the scan ended by itself; interrupting it
        // then lets the thread end.
        assertTrue(stop.isAlive());
        stop.interrupt();
        // Three hosts are online out of 120 stored devices plus 3 found, 123 in all.
        assertEquals("3/123", text(selectedNetworkRow(main), R.id.textViewOnOff));
    }

    @Test
    public void scanNamesAHostFromItsNetbiosAndMdnsReplies() throws Exception {
        Lab.connectWifi(context);
        int lab = network(Lab.SSID, Lab.BSSID);
        store.setSelectedNetworkId(lab);
        MainActivity main = start();
        // 127.1.0.3 answers the NetBIOS node status query with a full 15-character name.
        DatagramSocket netbios = new DatagramSocket(new InetSocketAddress("127.1.0.3", 137));
        new Thread(() -> {
            try {
                byte[] query = new byte[512];
                DatagramPacket packet = new DatagramPacket(query, query.length);
                // Blocks until one query arrives. Closing the socket in the finally block below
                // makes this throw IOException, which ends the thread.
                netbios.receive(packet);
                // The query's first two bytes are its transaction id; echoing them lets the reply
                // match the query.
                byte[] reply = netbiosReply(query[0], query[1], "LABPRINTER-0003");
                netbios.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }).start();
        // The mDNS listener joins its group through this route, which the lab does not have.
        assertEquals(0, ip("route", "add", "224.0.0.0/4", "dev", "lan0"));
        ConnectionProfile host = null;
        try (MulticastSocket mdns = new MulticastSocket(new InetSocketAddress("127.1.0.3", 0))) {
            main.findViewById(R.id.searchImageView).performClick();
            // The scan goes on until the main looper runs, so the replies come while it runs.
            long end = System.currentTimeMillis() + 20000;
            // The mDNS response is sent only once .3 is listed, so there is an entry for the names
            // to attach to.
            while (!found(main, "127.1.0.3") && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            byte[] reply = mdnsReply();
            // The multicast goes out on lan0, the interface the route added above points at.
            mdns.setNetworkInterface(NetworkInterface.getByName("lan0"));
            mdns.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("224.0.0.251"), 5353));
            while ((host == null || host.getMdnsName() == null || host.getNetbiosName() == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                // Reads under the same lock as found(), because the scan fills this list from
                // other threads.
                synchronized (main.getDevices().getAll()) {
                    host = main.getDevices().getByIp(NetworkScanner.ipToLong("127.1.0.3"));
                }
            }
        } finally {
            // The route is removed and the NetBIOS socket closed even when the test fails, so
            // neither outlasts this test.
            ip("route", "del", "224.0.0.0/4", "dev", "lan0");
            netbios.close();
        }
        waitScan(main);
        host = store.getNetworkDevices(lab).getByIp(NetworkScanner.ipToLong("127.1.0.3"));
        // Of the two mDNS names, the kept one is the second, printer.local, without its .local
        // suffix.
        assertEquals(Arrays.asList("printer", "LABPRINTER-0003"), Arrays.asList(host.getMdnsName(), host.getNetbiosName()));
        // The row's name shows the mDNS name.
        assertEquals("printer", text(rowOf(main, "127.1.0.3"), R.id.textViewName));
    }

    // Job 3
    @Test
    public void spinnerSwitchesNetworksAndTappingTheConnectedOneScansIt() throws Exception {
        Lab.connectWifi(context);
        int home = network("Home", "11:22:33:44:55:66");
        device(home, "192.168.1.20", "AA:BB:CC:00:00:20", false);
        int lab = network(Lab.SSID, Lab.BSSID);
        store.setSelectedNetworkId(home);
        MainActivity main = start();
        // Only the stored device of the selected home network is shown.
        assertEquals(Arrays.asList("192.168.1.20"), shownAddresses(main));
        // Tapping the shown network opens the drop-down, and tapping it again closes it.
        CustomSpinnerWithClick spinner = main.findViewById(R.id.spinnerNetworks);
        View shown = selectedNetworkRow(main);
        shown.performClick();
        assertTrue(spinner.isDropDownOpen());
        shown.performClick();
        assertFalse(spinner.isDropDownOpen());

        // The lab is the connected network, so picking it starts a scan, which shows the stop
        // icon.
        tapNetwork(main, lab);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopImageView).getVisibility());
        waitScan(main);
        assertEquals(Arrays.asList("127.1.0.1", "127.1.0.3", "127.1.0.5"), shownAddresses(main));

        // Switching back shows home's stored devices again, and the choice is saved as the
        // selected network.
        tapNetwork(main, home);
        assertEquals(Arrays.asList("192.168.1.20"), shownAddresses(main));
        assertEquals(Integer.valueOf(home), store.getSelectedNetworkId());
    }

    // Job 4
    @Test
    public void networkMenuAddsNetworkAndDeviceExportsAndDeletes() throws Exception {
        int home = network("Home", "11:22:33:44:55:66");
        store.setSelectedNetworkId(home);
        MainActivity main = start();

        // menu() returns the newest dialog, here the one the entry opened.
        Dialog dialog = menu(main, R.id.addNetworkLinearLayout);
        ((EditText) dialog.findViewById(R.id.editTextNetworkNameValueDialog)).setText("Office");
        dialog.findViewById(R.id.imageViewSave).performClick();
        // The new network becomes the current one.
        int office = main.getCurrentNetwork().getId();
        assertEquals("Office", store.getNetwork(office).getSsid());
        assertEquals("Network inserted manually", text(selectedNetworkRow(main), R.id.textViewNetworkType));

        // The device is added to Office, the current network.
        addDevice(main, "Printer", "00:11:22:33:44:55", "10.0.0.9");
        assertEquals(Arrays.asList("10.0.0.9"), shownAddresses(main));
        assertEquals("Printer", store.getNetworkDevices(office).getByMac("00:11:22:33:44:55").getName());

        menu(main, R.id.exportDataLinearLayout);
        assertEquals("The network was exported to CSV", ShadowToast.getTextOfLatestToast());
        File csv = new File(Environment.getExternalStorageDirectory() + AppSettings.exportPath, "Office_" + office + ".csv");
        assertTrue(csv.exists());

        // Deleting the current network switches to the remaining one, home.
        menu(main, R.id.deleteNetworkLinearLayout);
        assertNull(store.getNetwork(office));
        assertEquals(home, main.getCurrentNetwork().getId());
    }

    @Test
    public void networkMenuRefusesAnEmptyNameABadMacABadIpAndAListedMac() throws Exception {
        int home = network("Home", "11:22:33:44:55:66");
        device(home, "192.168.1.20", "AA:BB:CC:00:00:20", false);
        store.setSelectedNetworkId(home);
        MainActivity main = start();

        Dialog dialog = menu(main, R.id.addNetworkLinearLayout);
        // Saves with the name field left empty.
        dialog.findViewById(R.id.imageViewSave).performClick();
        assertEquals("The network name is not valid", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open and stores nothing.
        assertTrue(dialog.isShowing());
        assertEquals(1, store.getAllNetworks().size());

        // Five groups are one too few for a MAC, and 300 is above the 255 an octet can hold. The
        // third MAC is already on the list.
        assertEquals("The MAC address is not valid", addDevice(main, "A", "00:11:22:33:44", "192.168.1.30"));
        assertEquals("The IP address is not valid", addDevice(main, "A", "00:11:22:33:44:55", "192.168.1.300"));
        assertEquals("This MAC address is already in the list", addDevice(main, "A", "AA:BB:CC:00:00:20", "192.168.1.30"));
        // None of the three refused devices reached the store.
        assertEquals(1, store.getNetworkDevices(home).getAll().size());
    }

    @Test
    public void mergeMovesEachDeviceOnceAndKeepsTheSelectedNetworksCopy() throws Exception {
        int first = network("Home", "11:22:33:44:55:66");
        device(first, "192.168.1.20", "AA:BB:CC:00:00:20", false);
        device(first, "192.168.1.21", "AA:BB:CC:00:00:21", false);
        int second = network("Home", "11:22:33:44:55:77");
        device(second, "192.168.1.20", "AA:BB:CC:00:00:20", false);
        device(second, "192.168.1.22", "AA:BB:CC:00:00:22", false);
        store.setSelectedNetworkId(first);
        MainActivity main = start();

        Dialog dialog = menu(main, R.id.mergeNetworkLinearLayout);
        ListView list = dialog.findViewById(R.id.networkToMergeListView);
        // Row 0 of the merge list is second, which is merged into first and then deleted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.networkItemLinearLayout).performClick();

        assertNull(store.getNetwork(second));
        // First ends up with the BSSIDs of both networks, in key order.
        assertEquals(new ArrayList<>(Arrays.asList("11:22:33:44:55:66", "11:22:33:44:55:77")),
                new ArrayList<>(store.getNetwork(first).getBssids().keySet()));
        // .20 has the same MAC in both networks, so it appears once: two devices from first plus
        // .22 from second make three.
        assertEquals(Arrays.asList("192.168.1.20", "192.168.1.21", "192.168.1.22"), shownAddresses(main));
        assertEquals(3, store.getNetworkDevices(first).getAll().size());
    }

    @Test
    public void mergeMovesTheDevicesFoundWithoutAMacByAddress() throws Exception {
        int first = network("Home", "11:22:33:44:55:66");
        // "N/A" marks a device with no MAC.
        device(first, "192.168.1.20", "N/A", false);
        int second = network("Home", "11:22:33:44:55:77");
        device(second, "192.168.1.20", "N/A", false);
        device(second, "192.168.1.22", "N/A", false);
        store.setSelectedNetworkId(first);
        MainActivity main = start();

        Dialog dialog = menu(main, R.id.mergeNetworkLinearLayout);
        ListView list = dialog.findViewById(R.id.networkToMergeListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.networkItemLinearLayout).performClick();

        // With no MAC to match on, .20 is matched by address, leaving one .20 and .22: two
        // devices.
        assertEquals(Arrays.asList("192.168.1.20", "192.168.1.22"), shownAddresses(main));
        assertEquals(2, store.getNetworkDevices(first).getAll().size());
    }

    @Test
    public void aDeviceAddedWhereOneWasDeletedLeavesTheOtherAtThatAddress() throws Exception {
        int home = network("Home", "11:22:33:44:55:66");
        device(home, "192.168.1.20", "AA:BB:CC:00:00:20", false);
        // Two devices share .20 and differ only by MAC.
        device(home, "192.168.1.20", "AA:BB:CC:00:00:21", false);
        store.setSelectedNetworkId(home);
        MainActivity main = start();

        // Long click and click on row 0 select the device with MAC ending :20 for the delete that
        // follows.
        View first = deviceRow(main, 0).findViewById(R.id.linearLayout);
        first.performLongClick();
        first.performClick();
        main.findViewById(R.id.deleteNetworkDeviceImageView).performClick();
        addDevice(main, "Printer", "00:11:22:33:44:55", "192.168.1.20");
        assertEquals(Arrays.asList("192.168.1.20", "192.168.1.20"), shownAddresses(main));
        // The other device at .20 is untouched by both the delete and the add.
        assertEquals("AA:BB:CC:00:00:21", text(deviceRow(main, 1), R.id.textViewMACAddress));
    }

    @Test
    public void removeOfflineDevicesDeletesOnlyTheOfflineOnes() throws Exception {
        int home = network("Home", "11:22:33:44:55:66");
        // Online.
        device(home, "192.168.1.20", "AA:BB:CC:00:00:20", true);
        // Offline.
        device(home, "192.168.1.21", "AA:BB:CC:00:00:21", false);
        store.setSelectedNetworkId(home);
        MainActivity main = start();

        menu(main, R.id.removeOffLineDevicesLinearLayout);
        // The entry asks for confirmation first; the positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal finishes asynchronously, so the list is polled until it has one row.
        assertTrue(StartApp.waitFor(() -> shownAddresses(main).size() == 1, 10));
        assertEquals(Arrays.asList("192.168.1.20"), shownAddresses(main));
        assertEquals(1, store.getNetworkDevices(home).getAll().size());
        // menu(main, 0) opens the menu without tapping an entry; the entry is hidden once no
        // offline device is left.
        assertEquals(View.GONE, menu(main, 0).findViewById(R.id.removeOffLineDevicesLinearLayout).getVisibility());
    }

    // Job 5
    @Test
    public void notificationsSelectionDeleteAndRenameFromTheTitleBar() throws Exception {
        int home = network("Home", "11:22:33:44:55:66");
        device(home, "192.168.1.20", "AA:BB:CC:00:00:20", true);
        device(home, "192.168.1.21", "AA:BB:CC:00:00:21", true);
        store.setSelectedNetworkId(home);
        MainActivity main = start();

        // The question icon on a row flips that device's notification flag, the first of its
        // status pair.
        deviceRow(main, 0).findViewById(R.id.imageViewQuestion).performClick();
        assertEquals("Notifications enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(store.getNetworkDevices(home).getByMac("AA:BB:CC:00:00:20").getStatus().getFirst());
        deviceRow(main, 0).findViewById(R.id.imageViewQuestion).performClick();
        assertEquals("Notifications disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(store.getNetworkDevices(home).getByMac("AA:BB:CC:00:00:20").getStatus().getFirst());
        // The title bar's question icon does the same for the whole network.
        main.findViewById(R.id.questionImageView).performClick();
        assertEquals("Network notifications enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(store.getNetwork(home).getNotification().getValue());

        // Long click and then click select row 1, which brings up the delete icon.
        View row = deviceRow(main, 1).findViewById(R.id.linearLayout);
        row.performLongClick();
        row.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.deleteNetworkDeviceImageView).getVisibility());
        main.findViewById(R.id.deleteNetworkDeviceImageView).performClick();
        assertEquals(Arrays.asList("192.168.1.20"), shownAddresses(main));
        assertNull(store.getNetworkDevices(home).getByMac("AA:BB:CC:00:00:21"));

        // Tapping row 0 opens that device's details.
        deviceRow(main, 0).findViewById(R.id.linearLayout).performClick();
        StartApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpager).getVisibility());
        EditText name = main.findViewById(R.id.editTextDeviceName);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The name is stored as the text changes, with no save step.
        name.setText("Printer");
        assertEquals("Printer", store.getNetworkDevices(home).getByMac("AA:BB:CC:00:00:20").getName());
        // Back leaves the details and returns to the network list.
        main.findViewById(R.id.backImageView).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.networkLinearLayout).getVisibility());
    }

    // Job 6
    @Test
    public void drawerOpensTheToolScreensAndBackTwiceExits() throws Exception {
        store.setSelectedNetworkId(network("Home", "11:22:33:44:55:66"));
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        main.findViewById(R.id.drawerImageView).performClick();
        // Robolectric draws no frames; computeScroll is each frame's step of the drawer's slide.
        for (int frame = 0; frame < 60 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Each entry is paired with the activity it must start, index by index.
        int[] entries = {R.id.networkToolsLinearLayout, R.id.wifiNetworksLinearLayout, R.id.portSettingsLinearLayout};
        Class<?>[] screens = {NetworkTools.class, WifiNetworksActivity.class, PortSettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The first back press only shows a toast; the second one finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void getBitCountsFromTheMostSignificantBitOfTheFirstByte() {
        BaseDrawerFragmentActivity base = new BaseDrawerFragmentActivity();
        // DNS flags of a response with no error (0x84 0x00) and with RCODE 3 (0x81 0x83).
        byte[] ok = {(byte) 0x84, 0x00};
        byte[] nxdomain = {(byte) 0x81, (byte) 0x83};
        // Bits are numbered from 0, the top bit of byte 0, to 15, the low bit of byte 1. 0x84 is
        // 1000 0100, so bits 0 and 5 are set. 0x83 is 1000 0011, so bits 12 and 13 are clear and
        // 14 and 15 are set.
        assertEquals(1, base.getBit(ok, 0));
        assertEquals(0, base.getBit(ok, 1));
        assertEquals(1, base.getBit(ok, 5));
        assertEquals(0, base.getBit(ok, 15));
        assertEquals(Arrays.asList(1, 0, 0, 1, 1), Arrays.asList(base.getBit(nxdomain, 0), base.getBit(nxdomain, 12),
                base.getBit(nxdomain, 13), base.getBit(nxdomain, 14), base.getBit(nxdomain, 15)));
        // A label length byte has both top bits clear, a name pointer (0xC0) both set.
        assertEquals(2, base.getBit(new byte[]{(byte) 0xC0}, 0) + base.getBit(new byte[]{(byte) 0xC0}, 1));
    }

    /**
     * A node status reply naming one unique workstation name (RFC 1002).
     */
    private static byte[] netbiosReply(byte id0, byte id1, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply starts with the two id bytes the caller took from the query.
        out.write(new byte[]{id0, id1, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0x20, 'C', 'K'});
        out.write("A".repeat(30).getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{0, 0, 0x21, 0, 1, 0, 0, 0, 0, 0, 18 + 1 + 46, 1});
        // %-15s pads a shorter name with spaces to 15 characters and leaves a longer one as it is.
        out.write(String.format("%-15s", name).getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{0, 0x04, 0});
        out.write(new byte[46]);
        return out.toByteArray();
    }

    /**
     * An mDNS response with two names for 127.1.0.3; the second answer's name points back to the
     * first's.
     */
    private static byte[] mdnsReply() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This header is 12 bytes, so the first name starts at offset 12, the offset the 0xC0 12
        // pointer below refers to.
        out.write(new byte[]{0, 0, (byte) 0x84, 0, 0, 0, 0, 2, 0, 0, 0, 0});
        out.write(dnsName("3.0.1.127.in-addr.arpa"));
        // The last two bytes before each name hold its encoded length: host.local takes 1+4+1+5+1
        // = 12 bytes.
        out.write(new byte[]{0, 12, 0, 1, 0, 0, 0, 120, 0, 12});
        out.write(dnsName("host.local"));
        // printer.local takes 1+7+1+5+1 = 15 bytes, matching the 15.
        out.write(new byte[]{(byte) 0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 120, 0, 15});
        out.write(dnsName("printer.local"));
        return out.toByteArray();
    }

    private static byte[] dnsName(String dotted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each label is written as its length byte followed by its ASCII bytes, and a zero byte
        // ends the name. A label longer than 255 characters would wrap its length byte.
        for (String label : dotted.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        out.write(0);
        return out.toByteArray();
    }

    private static int ip(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ip"));
        command.addAll(Arrays.asList(args));
        // Runs ip with the test's own output streams and returns its exit code, so the caller can
        // check the route change.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains pending main-thread work so the startup loads are done before the test reads the
        // screen.
        StartApp.idle();
        return main;
    }

    private static boolean found(MainActivity main, String ip) {
        // Takes the same lock as the mDNS loop, so the check does not race with entries being
        // added.
        synchronized (main.getDevices().getAll()) {
            return main.getDevices().containsIp(NetworkScanner.ipToLong(ip));
        }
    }

    private static void waitScan(MainActivity main) throws InterruptedException {
        // A scan counts as done when the search icon shows again, within the limit of 60.
        assertTrue(StartApp.waitFor(() -> main.findViewById(R.id.searchImageView).getVisibility() == View.VISIBLE, 60));
    }

    private int network(String ssid, String bssid) {
        ConnectionSettings network = new ConnectionSettings();
        network.setSsid(ssid);
        network.setType("Wireless network");
        Map<String, String> bssids = new TreeMap<>();
        // The BSSID is stored upper-cased with an empty value, in a TreeMap so that keys stay
        // sorted.
        bssids.put(bssid.toUpperCase(), "");
        network.setBssids(bssids);
        // The store returns a long id; the tests use it as an int.
        return (int) store.insertNetwork(network);
    }

    private void device(int networkId, String ip, String mac, boolean online) {
        ConnectionProfile device = new ConnectionProfile(19, new ArrayList<>(Arrays.asList(ip)), mac, networkId);
        // The first flag is the notification setting, left off; the second is the online state.
        device.setStatus(new BooleanPair(false, online));
        store.insertDevice(networkId, device);
    }

    /**
     * Opens the network menu and taps the entry (none for 0); returns the dialog that is then on top.
     */
    private static Dialog menu(MainActivity main, int entry) {
        main.findViewById(R.id.editNetworkImageView).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Passing 0 only opens the menu.
        if (entry != 0) {
            menu.findViewById(entry).performClick();
            // Drains the looper so whatever dialog or change the entry causes is in place.
            StartApp.idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String addDevice(MainActivity main, String name, String mac, String ip) {
        Dialog dialog = menu(main, R.id.addNetworkDeviceLinearLayout);
        ((EditText) dialog.findViewById(R.id.editTextDeviceNameValueDialog)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextMACAddressValueDialog)).setText(mac);
        ((EditText) dialog.findViewById(R.id.editTextIPAddressValueDialog)).setText(ip);
        // Clears earlier toasts so the returned text comes from this save only.
        ShadowToast.reset();
        dialog.findViewById(R.id.imageViewSave).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void tapNetwork(MainActivity main, int networkId) {
        Spinner spinner = main.findViewById(R.id.spinnerNetworks);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            // Rows are matched by the network id text, not by position.
            if (text(row, R.id.textViewNetworkId).equals(String.valueOf(networkId))) {
                row.findViewById(R.id.networkItemLinearLayout).performClick();
                return;
            }
        }
        // Reached only when no row carries that id.
        throw new AssertionError("no row for network " + networkId);
    }

    private static View selectedNetworkRow(MainActivity main) {
        Spinner spinner = main.findViewById(R.id.spinnerNetworks);
        // Renders the selected row afresh, so its texts reflect the current state.
        return spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner);
    }

    private static View deviceRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.networkDeviceListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static View rowOf(MainActivity main, String ip) {
        Adapter adapter = ((ListView) main.findViewById(R.id.networkDeviceListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = deviceRow(main, i);
            // The address is split over two text views and joined for the match.
            if ((text(row, R.id.textViewIpAddressFirstPart) + text(row, R.id.textViewIpAddressLastPart)).equals(ip)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + ip);
    }

    /**
     * The addresses the device list shows, in order; the broadcast entry that heads the list shows
     * none.
     */
    private static List<String> shownAddresses(MainActivity main) {
        List<String> shown = new ArrayList<>();
        Adapter adapter = ((ListView) main.findViewById(R.id.networkDeviceListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = deviceRow(main, i);
            // Rows whose address block is hidden, such as the broadcast header, are skipped.
            if (row.findViewById(R.id.ipAddressLinearLayout).getVisibility() == View.VISIBLE) {
                shown.add(text(row, R.id.textViewIpAddressFirstPart) + text(row, R.id.textViewIpAddressLastPart));
            }
        }
        return shown;
    }

    private static String text(Object parent, int id) {
        // Accepts either the activity or a row view as the parent.
        View view = parent instanceof MainActivity ? ((MainActivity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
