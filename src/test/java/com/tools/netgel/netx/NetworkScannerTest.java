/*
 * Checks what the network scanner reports for the lab's network: the Wi-Fi settings and this phone
 * after a connection, nothing when no network is active, vendor names found by MAC prefix, and the
 * default port list kept in the store. Every test starts from Lab.reset(), and the scanner
 * singleton and AppSettings are built from the context it returns. The last test clears the static
 * scanner instance, so the next getInstance has to read the ports back from the store.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkScannerTest {

    private Context context;

    @Before
    public void setUp() {
        context = Lab.reset();
    }

    /**
     * Turns raw address bytes into dotted text so the range bounds can be compared with strings;
     * for a literal address, getByAddress makes no name lookup.
     */
    private static String ip(byte[] address) throws Exception {
        return InetAddress.getByAddress(address).getHostAddress();
    }

    @Test
    public void wifiConnectionFillsTheCurrentNetworkAndThisPhone() throws Exception {
        Lab.connectWifi(context);
        NetworkScanner scanner = NetworkScanner.getInstance(context);

        ConnectionSettings network = scanner.getScanResult();
        assertEquals(Lab.SSID, network.getSsid());
        assertEquals("Wireless network", network.getType());
        // The BSSID is given in lower case but expected upper-cased, both as a key of the BSSID
        // map and as the reported MAC address.
        assertTrue(network.getBssids().containsKey(Lab.BSSID.toUpperCase()));
        assertEquals(Lab.BSSID.toUpperCase(), scanner.getMacAddress());
        assertEquals("127.1.0.6", network.gateway);
        assertEquals("127.1.0.6", network.primaryDns);
        assertEquals("255.255.255.248", network.subnetMask);
        assertEquals(2437, network.frequency);

        ConnectionProfile phone = scanner.getCurrentDevice();
        assertEquals(Lab.PHONE, phone.getIpAddresses().get(0));
        assertEquals(1, phone.role);
        assertEquals("Smartphone", scanner.getDeviceTypes().get(phone.getDeviceType()).getName());
        assertEquals(Build.MODEL, phone.getName());
        assertEquals(Build.MODEL, AppSettings.getInstance(context).getMyDeviceDetails().getModel());

        PingPacket range = scanner.getNetworkRange(Lab.toDhcp(Lab.PHONE));
        assertEquals(29, range.getPrefixLength());
        assertEquals("127.1.0.1", ip(range.getFirstHost()));
        assertEquals("127.1.0.6", ip(range.getLastHost()));
        assertEquals("127.1.0.7", ip(range.getBroadcastAddress()));
    }

    @Test
    public void noActiveNetworkGivesNoNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkScanner scanner = NetworkScanner.getInstance(context);
        // With the active network info set to null, collectNetworkInfo returns null instead of the
        // settings passed in, and no current device is set.
        assertNull(scanner.collectNetworkInfo(new ConnectionSettings()));
        assertNull(scanner.getCurrentDevice());
    }

    @Test
    public void vendorComesFromTheOuiList() {
        NetworkScanner scanner = NetworkScanner.getInstance(context);
        assertEquals("VMware Inc", scanner.getVendor("00:0C:29:AB:CD:EF"));
        assertEquals("TP-LINK TECHNOLOGIES CO.,LTD.", scanner.getVendor("00:1D:0F:01:02:03"));
        // A prefix that is not in the list and an empty string both give null rather than an
        // exception.
        assertNull(scanner.getVendor("AA:BB:CC:01:02:03"));
        assertNull(scanner.getVendor(""));
    }

    @Test
    public void defaultPortsAreSeededOnceAndReadBack() {
        NetworkScanner scanner = NetworkScanner.getInstance(context);
        Map<Integer, HostRecord> ports = scanner.getDefaultPorts();
        // The stored map must hold exactly as many ports as loadDefaultPorts builds, so each
        // default is seeded once. It is keyed by position, so key 1 is ssh on port 22.
        assertEquals(scanner.loadDefaultPorts().size(), ports.size());
        assertEquals("ssh", ports.get(1).getName());
        assertEquals(22, ports.get(1).getId());
        assertEquals(1, ports.get(1).position);

        AppSettings store = AppSettings.getInstance(context);
        for (HostRecord port : ports.values()) {
            // Removes every port except 22 from the store, leaving a single row to read back.
            if (port.getId() != 22) {
                store.removePort(port);
            }
        }
        // Dropping the singleton makes getInstance build a new scanner. The test expects that
        // scanner to read the one stored port, still at key 1, and not to seed the defaults again.
        NetworkScanner.instance = null;
        ports = NetworkScanner.getInstance(context).getDefaultPorts();
        assertEquals(1, ports.size());
        assertEquals("Secure Shell", ports.get(1).getDescription());
    }
}
