/*
 * Robolectric tests of the device details page that MainActivity opens when a device row is
 * tapped. They cover its tabs, the Settings dialogs, Wake-on-LAN, the Monitor tab and the shutdown
 * and sleep commands. After connecting Wi-Fi, setUp stores a network with Lab's SSID and
 * upper-cased BSSID and selects it, so the main list shows the devices the tests insert. open
 * starts MainActivity once per test and taps a row, tab switches tabs on a page, and waitFor polls
 * while running the main looper, because results appear only after later looper work. Tests that
 * need SSH start LabSshd first, and tearDown destroys the activity.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The device details page (Info, Settings, Tools and Monitor tabs) opened from the main list, with
 * Wake-on-LAN to a UDP listener and SSH to Debian's sshd in the lab (LabSshd).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {

    /**
     * Address of the device under test; MAC's bytes are the ones magicPacket expects repeated.
     */
    private static final String HOST = "127.1.0.3";
    private static final String MAC = "00:1A:2B:3C:4D:03";

    private Context context;
    private AppSettings store;
    /**
     * Row id of the stored lab network that devices are inserted into.
     */
    private int lab;
    /**
     * Built by the first open call and shared by later calls in the same test, so the main list
     * keeps its state between pages.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = Lab.reset();
        store = AppSettings.getInstance(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Lab.connectWifi(context);
        ConnectionSettings network = new ConnectionSettings();
        network.setSsid(Lab.SSID);
        network.setType("Wireless network");
        Map<String, String> bssids = new TreeMap<>();
        bssids.put(Lab.BSSID.toUpperCase(), "");
        network.setBssids(bssids);
        lab = (int) store.insertNetwork(network);
        store.setSelectedNetworkId(lab);
    }

    @After
    public void tearDown() {
        // Destroying the page stops the Monitor tab's loops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // Job 1
    @Test
    public void deviceFromTheMainListShowsItsTabsMonitorNeedsAnSshUserToolsOpenPingAndPortScan() throws Exception {
        // HOST gets role 0 and the phone role 1; the page for role 1 shows one tab fewer.
        device(HOST, MAC, 0);
        device(Lab.PHONE, "00:1A:2B:3C:4D:01", 1);
        NetworkDeviceDetailsFragment page = open(HOST);
        TabHost tabs = page.getView().findViewById(R.id.tabHost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        View info = tab(page, 0).getView();
        assertEquals(HOST, text(info, R.id.textViewIpAddressValue));
        assertEquals(MAC, text(info, R.id.textViewMacAddressValue));

        // Monitor is tab 3; without an SSH user the tap only shows a toast, and the Info tab stays
        // current.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        assertEquals(context.getString(R.string.configure_ssh), ShadowToast.getTextOfLatestToast());
        assertEquals("Info", tabs.getCurrentTabTag());

        // This phone has no Settings tab: Info, Tools, Monitor.
        controller.get().findViewById(R.id.backImageView).performClick();
        page = open(Lab.PHONE);
        tabs = page.getView().findViewById(R.id.tabHost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        // Without a Settings tab, index 1 is Tools.
        View tools = tab(page, 1).getView();
        assertEquals("Tools", tabs.getCurrentTabTag());
        tools.findViewById(R.id.linearLayoutPing).performClick();
        Intent ping = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PingActivity.class.getName(), ping.getComponent().getClassName());
        assertEquals(Lab.PHONE, ping.getStringExtra("ipv4"));
        tools.findViewById(R.id.linearLayoutPortScan).performClick();
        Intent scan = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PortScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(PageType.LinearLayout, scan.getSerializableExtra("pageType"));
    }

    @Test
    public void pageOfADeviceGoneFromTheListOpensWithoutTabs() throws Exception {
        device(Lab.PHONE, "00:1A:2B:3C:4D:01", 1);
        device(HOST, MAC, 0);
        ConnectionProfile gone = device("127.1.0.5", "00:1A:2B:3C:4D:05", 0);
        open(Lab.PHONE);
        // A rescan that no longer finds 127.1.0.5 drops it, then the user swipes on.
        controller.get().getDevices().remove(controller.get().getDevices().getByMac(gone.getMac()));
        androidx.viewpager.widget.ViewPager pager = controller.get().findViewById(R.id.viewpager);
        // Swiping one step at a time, with the looper run after each, makes the pager build the
        // next pages, including one for the removed address.
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(2);
        idle();
        boolean shown = false;
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            // Every fragment here is expected to carry arguments with its page's address.
            if ("127.1.0.5".equals(page.getArguments().getString("network_device_ip"))) {
                // The page is there, with no tabs set up.
                assertNull(((TabHost) page.getView().findViewById(R.id.tabHost)).getTabWidget());
                shown = true;
            }
        }
        assertTrue(shown);
    }

    // Job 2
    @Test
    public void settingsSaveWakeOnLanAndSshRefusingPortsThatAreNoNumbers() throws Exception {
        device(HOST, MAC, 0);
        View settings = tab(open(HOST), 1).getView();
        ThemeColors theme = NetworkScanner.getInstance(context).getThemeResources();
        assertEquals(R.drawable.close_dark, icon(settings, R.id.imageViewLocalWOL));

        settings.findViewById(R.id.linearLayoutWakeOnLAN).performClick();
        Dialog wol = ShadowDialog.getLatestDialog();
        assertEquals(MAC, text(wol.findViewById(R.id.textViewMACAddressValueDialog)));
        type(wol, R.id.editTextLocalIPAddressValueDialog, "127.1.0.7");
        type(wol, R.id.editTextLocalWOLPortValueDialog, "nine");
        wol.findViewById(R.id.imageViewSave).performClick();
        assertEquals("Local port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(wol.isShowing());
        assertEquals("-1", text(wol.findViewById(R.id.editTextLocalWOLPortValueDialog)));
        assertEquals(-1, stored().getWolPort());
        type(wol, R.id.editTextLocalWOLPortValueDialog, "9");
        wol.findViewById(R.id.imageViewSave).performClick();
        assertFalse(wol.isShowing());
        assertEquals("127.1.0.7", stored().getWolIpAddress());
        assertEquals(9, stored().getWolPort());
        assertEquals(theme.checkIcon, icon(settings, R.id.imageViewLocalWOL));
        assertEquals(R.drawable.close_dark, icon(settings, R.id.imageViewInternetWOL));

        settings.findViewById(R.id.linearLayoutSSH).performClick();
        Dialog ssh = ShadowDialog.getLatestDialog();
        assertEquals(HOST, text(ssh.findViewById(R.id.editTextLocalIPAddressValueDialog)));
        type(ssh, R.id.editTextUsernameValueDialog, "admin");
        type(ssh, R.id.editTextPasswordValueDialog, "secret");
        type(ssh, R.id.editTextLocalSSHPortValueDialog, "22");
        type(ssh, R.id.editTextInternetSSHPortValueDialog, "22x");
        ssh.findViewById(R.id.imageViewSave).performClick();
        assertEquals("Remote port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(ssh.isShowing());
        type(ssh, R.id.editTextInternetSSHPortValueDialog, "-1");
        ssh.findViewById(R.id.imageViewSave).performClick();
        assertFalse(ssh.isShowing());
        ConnectionProfile saved = stored();
        assertEquals(Arrays.asList("admin", "secret", HOST, 22), Arrays.asList(saved.getSshUsername(),
                saved.getSshPassword(), saved.getSshIpAddress(), saved.getSshPort()));
        assertEquals(theme.checkIcon, icon(settings, R.id.imageViewLocalSSH));
        assertEquals(R.drawable.close_dark, icon(settings, R.id.imageViewInternetSSH));
    }

    @Test
    public void sshDialogKeepsTheStoredSshAddress() throws Exception {
        ConnectionProfile device = device(HOST, MAC, 0);
        device.setSshIpAddress("127.1.0.5");
        store.updateDevice(device);
        View settings = tab(open(HOST), 1).getView();
        settings.findViewById(R.id.linearLayoutSSH).performClick();
        Dialog ssh = ShadowDialog.getLatestDialog();
        assertEquals("127.1.0.5", text(ssh.findViewById(R.id.editTextLocalIPAddressValueDialog)));
        ssh.findViewById(R.id.imageViewSave).performClick();
        assertEquals("127.1.0.5", stored().getSshIpAddress());
    }

    // Job 3, and off the device's network the internet address and port
    @Test
    public void wakeOnLanSendsTheMagicPacketToTheSavedAddress() throws Exception {
        try (DatagramSocket local = new DatagramSocket(0, InetAddress.getByName("127.1.0.5"));
             DatagramSocket internet = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            ConnectionProfile device = device(HOST, MAC, 0);
            device.setWolIpAddress("127.1.0.5");
            device.setWolPort(local.getLocalPort());
            device.setInternetIpAddress("127.0.0.1");
            device.setInternetWolPort(internet.getLocalPort());
            store.updateDevice(device);
            NetworkDeviceDetailsFragment page = open(HOST);
            View info = tab(page, 0).getView();

            info.findViewById(R.id.linearLayoutWakeOnLan).performClick();
            // Each receive waits up to 10 seconds, so a packet sent to the wrong target fails the
            // test with a timeout.
            assertArrayEquals(magicPacket(), receive(local));
            String sent = "Wake-on-LAN packet sent to 127.1.0.5:" + local.getLocalPort();
            assertTrue(waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10));

            page.settings.setConnected(false);
            info.findViewById(R.id.linearLayoutWakeOnLan).performClick();
            assertArrayEquals(magicPacket(), receive(internet));
        }
    }

    // Job 4
    @Test
    public void monitorShowsTheRemoteLinuxOverSsh() throws Exception {
        LabSshd.start();
        sshDevice(LabSshd.PASSWORD);
        View monitor = monitor(open(HOST));
        // Keep every CPU busy, so that the usage is not below 1 %.
        AtomicBoolean busy = new AtomicBoolean(true);
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Thread spin = new Thread(() -> {
                while (busy.get()) {
                    Math.sqrt(Math.random());
                }
            });
            spin.setDaemon(true);
            spin.start();
        }
        try {
            assertTrue(waitFor(() -> monitor.findViewById(R.id.osLinearLayout).getVisibility() == View.VISIBLE
                    && text(monitor, R.id.textViewCpuPercentage).matches("CPU usage \\d+%"), 40));
        } finally {
            busy.set(false);
        }
        assertTrue(text(monitor, R.id.osTextView).contains("Linux"));
        String cpu = context.getString(R.string.not_available);
        // The first "model name" line gives the name; without one, the page is expected to show
        // not_available.
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            if (line.startsWith("model name")) {
                cpu = line.split(":")[1].trim();
                break;
            }
        }
        assertEquals(cpu, text(monitor, R.id.textViewCpuName));
        long memTotal = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                // The line's digits are in kB, so dividing by 1024 gives MB: 16384000 kB gives
                // 16000 MB.
                memTotal = Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        assertEquals(memTotal / 1024 + " MB RAM", text(monitor, R.id.ramTextView));
        assertTrue(text(monitor, R.id.textViewRam).matches("RAM usage \\d+ MB"));
        ListView disks = monitor.findViewById(R.id.disksListView);
        boolean found = false;
        // Rows are built through the adapter because the list need not have laid them out.
        for (int i = 0; i < disks.getAdapter().getCount(); i++) {
            View row = disks.getAdapter().getView(i, null, disks);
            if (text(row, R.id.textViewDiskName).equals(LabSshd.DISK)) {
                assertEquals(LabSshd.DISK_MB + " MB free of " + LabSshd.DISK_MB + " MB", text(row, R.id.textViewFreeTotal));
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void monitorShowsTheRemoteValuesAgainWhenTheUserComesBack() throws Exception {
        LabSshd.start();
        sshDevice(LabSshd.PASSWORD);
        NetworkDeviceDetailsFragment page = open(HOST);
        View first = monitor(page);
        assertTrue(waitFor(() -> text(first, R.id.osTextView).contains("Linux"), 40));
        // Switching to Info leaves the Monitor tab, which ends its session.
        tab(page, 0);
        // The tasks stop and close the session within their 2 s sleep.
        Thread.sleep(3000);
        // Coming back must open a new session and show the values again.
        View again = monitor(page);
        assertTrue(waitFor(() -> text(again, R.id.osTextView).contains("Linux"), 40));
    }

    @Test
    public void monitorReadsMacVolumeSizesInTheirUnits() throws Exception {
        LabSshd.start();
        sshDevice(LabSshd.PASSWORD);
        ConnectionProfile mac = stored();
        mac.setSshPort(LabSshd.MAC_PORT);
        store.updateDevice(mac);
        ListView disks = monitor(open(HOST)).findViewById(R.id.disksListView);
        // The waitFor ends once both volumes are listed, and the rows are checked in this order.
        assertTrue(waitFor(() -> disks.getAdapter().getCount() == 2, 40));
        assertEquals("1331 GB free of 1843 GB", text(disks.getAdapter().getView(0, null, disks), R.id.textViewFreeTotal));
        assertEquals("400 MB free of 500 MB", text(disks.getAdapter().getView(1, null, disks), R.id.textViewFreeTotal));
    }

    @Test
    public void monitorWithAWrongPasswordShowsTheSshError() throws Exception {
        LabSshd.start();
        sshDevice("wrong");
        View monitor = monitor(open(HOST));
        // With the wrong password, the scanning text shows the SSH error and the monitor layout
        // stays hidden.
        assertTrue(waitFor(() -> text(monitor, R.id.scanningTextView).startsWith("SSH error: Auth fail"), 20));
        assertEquals(View.GONE, monitor.findViewById(R.id.linearLayoutMonitor).getVisibility());
    }

    // Job 5
    @Test
    public void monitorShowsThisPhonesStorageRamAndBattery() throws Exception {
        // The phone has role 1, so Monitor is tab 2. Storage, memory and battery are set before
        // the page opens so it reads them at once: 1024 MB available of 4096 gives 3072 MB used.
        device(Lab.PHONE, "00:1A:2B:3C:4D:01", 1);
        File storage = ContextCompat.getExternalFilesDirs(context, null)[0];
        // 4 KiB blocks: 32 GB, 8 GB of them free.
        ShadowStatFs.registerStats(storage, 8388608, 2097152, 2097152);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The broadcast is sticky, so a receiver registered later still gets level 64.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64));

        NetworkDeviceDetailsFragment page = open(Lab.PHONE);
        View monitor = tab(page, 2).getView();
        assertTrue(waitFor(() -> monitor.findViewById(R.id.linearLayoutMonitor).getVisibility() == View.VISIBLE, 10));
        assertEquals("8.0 GB free of 32.0 GB", text(monitor, R.id.textViewDeviceStorage));
        assertEquals("4096 MB RAM", text(monitor, R.id.ramTextView));
        assertEquals("RAM usage 3072 MB", text(monitor, R.id.textViewRam));
        assertEquals("64%", text(monitor, R.id.batteryTextView));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.batteryLinearLayout).getVisibility());
        // Leaving the tab lets the battery receiver go.
        tab(page, 0);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    // Job 6
    @Test
    public void shutdownAndSleepRunOverSshAsTheTestUser() throws Exception {
        // SSH runs as LabSshd.USER, so both commands reach the server but fail; sleep with no
        // argument exits with status 1. The sshd log shows a password login as that user.
        LabSshd.start();
        sshDevice(LabSshd.PASSWORD);
        View info = tab(open(HOST), 0).getView();
        info.findViewById(R.id.linearLayoutShutdown).performClick();
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("shutdown on " + HOST + ": exit status "), 20));
        // An unprivileged user can't power off: the command is refused or not found.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("shutdown on " + HOST + ": exit status 0"));
        info.findViewById(R.id.linearLayoutSleep).performClick();
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("sleep on " + HOST + ": exit status 1 sleep: missing operand"), 20));
        assertTrue(new String(Files.readAllBytes(Paths.get("target/sshd/sshd.log"))).contains("Accepted password for " + LabSshd.USER));
    }

    /**
     * Returns the in-memory profile, which callers change and pass to updateDevice.
     */
    private ConnectionProfile device(String ip, String mac, int role) {
        ConnectionProfile device = new ConnectionProfile(19, new ArrayList<>(Arrays.asList(ip)), mac, lab);
        device.role = role;
        device.setStatus(new BooleanPair(false, true));
        store.insertDevice(lab, device);
        return device;
    }

    /**
     * The device keeps HOST as its address, while its SSH settings point at LabSshd's host and
     * port.
     */
    private void sshDevice(String password) {
        ConnectionProfile device = device(HOST, MAC, 0);
        device.setSshUsername(LabSshd.USER);
        device.setSshPassword(password);
        device.setSshIpAddress(LabSshd.HOST);
        device.setSshPort(LabSshd.PORT);
        store.updateDevice(device);
    }

    /**
     * Reads the device back from the store by MAC, so assertions see what was saved rather than
     * the in-memory profile.
     */
    private ConnectionProfile stored() {
        return store.getNetworkDevices(lab).getByMac(MAC);
    }

    /**
     * Starts the main screen on the lab network (once) and taps the device's row.
     */
    private NetworkDeviceDetailsFragment open(String ip) {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
        }
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.networkDeviceListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row's address is split over two text views and joined for the comparison.
            if ((text(row, R.id.textViewIpAddressFirstPart) + text(row, R.id.textViewIpAddressLastPart)).equals(ip)) {
                row.findViewById(R.id.linearLayout).performClick();
                idle();
                // The pager keeps neighbouring pages alive, so the visible page is picked by its
                // user-visible hint and first address.
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof NetworkDeviceDetailsFragment && fragment.getUserVisibleHint()
                            && ((NetworkDeviceDetailsFragment) fragment).device.getIpAddresses().get(0).equals(ip)) {
                        return (NetworkDeviceDetailsFragment) fragment;
                    }
                }
            }
        }
        // Reached when no row has the address or no visible page matches it.
        throw new AssertionError("no page for " + ip);
    }

    private static Fragment tab(NetworkDeviceDetailsFragment page, int index) {
        TabHost tabs = page.getView().findViewById(R.id.tabHost);
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        idle();
        // If the click was refused, as with Monitor without SSH, this returns the current tab's
        // fragment instead.
        return page.getChildFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    private static View monitor(NetworkDeviceDetailsFragment page) {
        Fragment monitor = tab(page, 3);
        assertTrue(monitor instanceof NetworkDeviceDetailsFragment2);
        return monitor.getView();
    }

    private static byte[] magicPacket() {
        // A Wake-on-LAN magic packet is six 0xFF bytes followed by the MAC 16 times: 6 + 96 = 102
        // bytes.
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        byte[] mac = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x03};
        for (int i = 6; i < packet.length; i++) {
            // (i - 6) % 6 walks the MAC bytes in order: index 6 gets 0x00, index 11 gets 0x03, and
            // index 12 starts again.
            packet[i] = mac[(i - 6) % 6];
        }
        return packet;
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        socket.setSoTimeout(10000);
        // The 200-byte buffer holds more than a magic packet; copyOf trims it to the received
        // length, so a longer datagram would fail the comparison.
        DatagramPacket packet = new DatagramPacket(new byte[200], 200);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static int icon(View parent, int id) {
        // Compares by the resource id the drawable was created from, as Robolectric records it.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static void idle() {
        // Runs every task now queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each pass runs the main looper first, so posted UI updates land before the condition is
        // checked; the method returns false once the seconds have passed.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
