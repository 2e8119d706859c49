/*
 * Robolectric tests for AppSettings, the store of networks and their devices. Each test starts
 * from the context Lab.reset returns. The device and network helpers build a minimal profile with
 * one address, a MAC and a status, and a wireless network with one BSSID. The tests cover reading
 * everything back through a new store instance, devices without a MAC, merging two networks that
 * share an SSID, and CSV export.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = Lab.reset();
    }

    /**
     * The profile is created with network id -1; the online argument becomes the second value of
     * its status pair.
     */
    private static ConnectionProfile device(String ip, String mac, boolean online) {
        ConnectionProfile device = new ConnectionProfile(19, new ArrayList<>(Arrays.asList(ip)), mac, -1);
        device.setStatus(new BooleanPair(false, online));
        return device;
    }

    /**
     * The BSSID map holds the one given BSSID with an empty value.
     */
    private static ConnectionSettings network(String ssid, String bssid) {
        ConnectionSettings network = new ConnectionSettings();
        network.setSsid(ssid);
        network.setType("Wireless network");
        Map<String, String> bssids = new TreeMap<>();
        bssids.put(bssid, "");
        network.setBssids(bssids);
        return network;
    }

    @Test
    public void networkAndDevicesComeBackFromANewStore() {
        AppSettings store = new AppSettings(context);
        long id = store.insertNetwork(network("Home", "AA:AA:AA:AA:AA:01"));
        ConnectionProfile online = device("192.168.1.20", "00:0C:29:00:00:01", true);
        online.setName("Printer");
        online.setSshPort(22);
        store.insertDevice(id, online);
        store.insertDevice(id, device("192.168.1.30", "00:0C:29:00:00:02", false));
        store.insertDevice(id, device("192.168.1.30", "00:0C:29:00:00:03", false));
        store.setSelectedNetworkId(id);
        store.close();

        AppSettings reopened = new AppSettings(context);
        assertEquals(Integer.valueOf((int) id), reopened.getSelectedNetworkId());
        ConnectionSettings found = reopened.findNetwork("Home", "AA:AA:AA:AA:AA:01");
        assertEquals(3, found.getDeviceCount());
        // The same SSID with a BSSID the network lacks is not a match.
        assertNull(reopened.findNetwork("Home", "AA:AA:AA:AA:AA:02"));

        RecordIndex devices = reopened.getNetworkDevices(id);
        assertEquals(3, devices.getAll().size());
        ConnectionProfile printer = devices.getByIp(192168001020L);
        assertEquals("Printer", printer.getName());
        assertEquals(22, printer.getSshPort());
        // The profile was built with network id -1, so insertDevice sets it from the network id it
        // is given.
        assertEquals((int) id, printer.networkId);
        assertEquals("00:0C:29:00:00:02", devices.getByIp(1000192168001030000L).getMac());
        assertEquals("00:0C:29:00:00:03", devices.getByIp(1000192168001030001L).getMac());
        assertTrue(devices.containsMac("00:0C:29:00:00:03"));
    }

    @Test
    public void devicesWithoutMacAreKeptApartByAddress() {
        AppSettings store = AppSettings.getInstance(context);
        long id = store.insertNetwork(network("Home", "AA:AA:AA:AA:AA:01"));
        store.insertDevice(id, device("10.0.0.2", "N/A", true));
        store.insertDevice(id, device("10.0.0.3", "N/A", true));

        ConnectionProfile second = device("10.0.0.3", "N/A", true);
        // The helper leaves networkId at -1; here it is set to the stored network before the
        // update.
        second.networkId = (int) id;
        second.setName("NAS");
        store.updateDevice(second);
        store.updateDeviceNotification((int) id, "10.0.0.2", "N/A", new BooleanPair(true, false));

        RecordIndex devices = store.getNetworkDevices(id);
        assertEquals("NAS", devices.getByIp(10000000003L).getName());
        ConnectionProfile first = devices.getByIp(1000010000000002000L);
        assertNull(first.getName());
        assertTrue(first.getStatus().getFirst());
        assertFalse(first.getStatus().getSecond());

        store.deleteDevice(second);
        assertEquals(1, store.getNetworkDevices(id).getAll().size());
    }

    @Test
    public void mergedNetworkIsFoundByEitherBssidAndDeletedWithItsDevices() {
        AppSettings store = AppSettings.getInstance(context);
        int home = (int) store.insertNetwork(network("Home", "AA:AA:AA:AA:AA:01"));
        int other = (int) store.insertNetwork(network("Home", "AA:AA:AA:AA:AA:02"));
        ConnectionProfile moved = device("192.168.1.40", "00:0C:29:00:00:04", true);
        moved.networkId = other;
        store.insertDevice(other, moved);

        store.addBssid(home, "AA:AA:AA:AA:AA:01");
        store.addBssid(home, "AA:AA:AA:AA:AA:02");
        store.updateNetworkBssids(home);
        store.moveDevice(home, moved);
        store.deleteNetwork(other);

        assertEquals(home, store.findNetwork("Home", "AA:AA:AA:AA:AA:02").getId());
        assertEquals(2, store.getNetwork(home).getBssids().size());
        assertEquals(1, store.getAllNetworks().size());
        assertEquals(1, store.getNetworkDevices(home).getAll().size());

        // Deleting a network also removes its devices, as the empty device list shows.
        store.deleteNetwork(home);
        assertTrue(store.getAllNetworks().isEmpty());
        assertTrue(store.getNetworkDevices(home).getAll().isEmpty());
    }

    @Test
    public void exportWritesTheNetworkAsCsv() throws Exception {
        AppSettings store = AppSettings.getInstance(context);
        ConnectionSettings home = network("Home", "AA:AA:AA:AA:AA:01");
        // The file name checked below is built from this id.
        home.setId((int) store.insertNetwork(home));
        ConnectionProfile printer = device("192.168.1.20", "00:0C:29:00:00:01", true);
        printer.setName("Printer, upstairs");
        store.insertDevice(home.getId(), printer);

        assertTrue(store.exportNetworkCsv(home));
        File csv = new File(Environment.getExternalStorageDirectory().getPath() + AppSettings.exportPath,
                "Home_" + home.getId() + ".csv");
        String text = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(text.contains("\"Printer, upstairs\",\"192.168.1.20\",\"00:0C:29:00:00:01\""));
    }
}
