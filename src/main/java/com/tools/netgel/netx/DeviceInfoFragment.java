/*
 * onCreateView reads the device and its network from the parent NetworkDeviceDetailsFragment,
 * fills the rows and, for devices other than this phone, wires three action buttons. Each button
 * starts a thread that is given this fragment. ScanTask does the Wake-on-LAN send and
 * SshCommandTask runs an SSH command, both off the UI thread. Both read this fragment's device and
 * settings fields and report through showOutcome as a toast.
 */
package com.tools.netgel.netx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The Info tab: the device's names, addresses, MAC, vendor and type, and the buttons that wake it
 * (Wake-on-LAN), shut it down or put it to sleep (SSH).
 */
public class DeviceInfoFragment extends Fragment {

    /**
     * Copied from the parent fragment in onCreateView; they stay null when there is no parent.
     */
    ConnectionProfile device;
    ConnectionSettings settings;

    /**
     * Set in onCreateView; both tasks load their result strings from it.
     */
    private Context appContext;

    public DeviceInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_device_details_info, container, false);
        appContext = view.getContext().getApplicationContext();
        NetworkScanner networkScanner = NetworkScanner.getInstance(view.getContext());
        ThemeColors theme = networkScanner.getThemeResources();
        if (getParentFragment() != null) {
            device = ((NetworkDeviceDetailsFragment) getParentFragment()).device;
            settings = ((NetworkDeviceDetailsFragment) getParentFragment()).settings;
        }
        view.findViewById(R.id.linearLayoutMain).setBackgroundColor(theme.backgroundColor);
        // Without a device, only the background is themed.
        if (device == null) {
            return view;
        }

        int[] labels = {R.id.textViewName, R.id.textViewType, R.id.textViewIpAddress, R.id.textViewMacAddress, R.id.textViewVendor, R.id.textViewHostname};
        for (int id : labels) {
            ((TextView) view.findViewById(id)).setTextColor(theme.textColor);
        }
        DeviceType deviceType = networkScanner.getDeviceTypes().get(device.getDeviceType());
        String mac = device.getMac();
        // The MAC is masked only when the setting equals 1. A null MAC stays null and shows "-".
        if (mac != null && networkScanner.getHideMacAddress() == 1) {
            mac = "XX:XX:XX:XX:XX:XX";
        }
        // A name set by the user wins; otherwise getDefaultName falls back through mDNS, NetBIOS,
        // hostname and address.
        setRow(view, R.id.textViewNameValue, device.getName() != null && !device.getName().isEmpty() ? device.getName() : device.getDefaultName(), theme);
        setRow(view, R.id.textViewTypeValue, deviceType != null ? deviceType.getName() : null, theme);
        // Each address goes on its own line.
        setRow(view, R.id.textViewIpAddressValue, TextUtils.join("\n", device.getIpAddresses()), theme);
        setRow(view, R.id.textViewMacAddressValue, mac, theme);
        setRow(view, R.id.textViewVendorValue, device.getVendor(), theme);
        setRow(view, R.id.textViewHostnameValue, device.getHostname(), theme);
        if (deviceType != null) {
            ImageView typeIcon = view.findViewById(R.id.imageViewType);
            typeIcon.setImageResource(deviceType.getIcon());
            typeIcon.setColorFilter(theme.iconColor);
        }

        // This phone has no Settings tab, so it has no Wake-on-LAN or SSH settings to use.
        LinearLayout actions = view.findViewById(R.id.linearLayoutActions);
        if (device.role == 1) {
            actions.setVisibility(View.GONE);
            return view;
        }
        view.findViewById(R.id.oneView).setBackgroundColor(theme.dividerColor);
        ImageView wakeOnLanIcon = view.findViewById(R.id.imageViewWakeOnLan);
        wakeOnLanIcon.setImageResource(theme.wakeOnLanIcon);
        int[] actionTexts = {R.id.textViewWakeOnLan, R.id.textViewShutdown, R.id.textViewSleep};
        for (int id : actionTexts) {
            ((TextView) view.findViewById(id)).setTextColor(theme.secondaryTextColor);
        }
        LinearLayout wakeOnLan = view.findViewById(R.id.linearLayoutWakeOnLan);
        wakeOnLan.setBackgroundResource(theme.clickBackground);
        // Each tap starts a new thread, so repeated taps send repeated requests.
        wakeOnLan.setOnClickListener(v -> new TaskLauncherThread(this).start());
        LinearLayout shutdown = view.findViewById(R.id.linearLayoutShutdown);
        shutdown.setBackgroundResource(theme.clickBackground);
        shutdown.setOnClickListener(v -> new ShutdownTaskThread(this).start());
        LinearLayout sleep = view.findViewById(R.id.linearLayoutSleep);
        sleep.setBackgroundResource(theme.clickBackground);
        sleep.setOnClickListener(v -> new SleepTaskThread(this).start());
        return view;
    }

    private void setRow(View view, int valueId, String value, ThemeColors theme) {
        TextView textView = view.findViewById(valueId);
        // Null and empty values both show "-".
        textView.setText(value == null || value.isEmpty() ? "-" : value);
        textView.setTextColor(theme.secondaryTextColor);
    }

    /**
     * Shows the outcome of a task; the tab may be gone by then, so the application context is
     * used.
     */
    private void showOutcome(String message) {
        // appContext is null only before onCreateView has run.
        if (appContext != null) {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wake-on-LAN: sends the magic packet (6 bytes 0xFF, then the device's MAC 16 times) by UDP.
     * On the device's network the launcher passes the MAC and the packet goes to the local
     * Wake-on-LAN address; elsewhere it goes to the address passed (the internet address).
     */
    class ScanTask extends AsyncTask<Void, Void, String> {

        private final String address;
        private final String hostname;
        private final int port;

        ScanTask(String macOrAddress, String hostname, int port) {
            // When the phone is on this network, the stored Wake-on-LAN address is used and the
            // first argument is ignored; otherwise the first argument is the destination.
            this.address = settings.isConnected() ? device.getWolIpAddress() : macOrAddress;
            this.hostname = hostname;
            this.port = port;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String target = (hostname != null ? hostname + " " : "") + address + ":" + port;
            try {
                // Accepts ':' or '-' as separators. A MAC that does not split into six parts
                // throws, and a null MAC throws NullPointerException; the catch below turns both
                // into the error message.
                String[] hex = device.getMac().split("[:-]");
                if (hex.length != 6) {
                    throw new IllegalArgumentException(device.getMac());
                }
                // 102 bytes: 6 bytes of 0xFF, then 16 copies of the 6 MAC bytes.
                byte[] packet = new byte[6 + 16 * 6];
                for (int i = 0; i < 6; i++) {
                    packet[i] = (byte) 0xFF;
                }
                for (int i = 6; i < packet.length; i++) {
                    // (i - 6) % 6 cycles through the MAC bytes: i = 6 gives byte 0, i = 11 gives
                    // byte 5, and i = 12 gives byte 0 again. A part that is not hex throws
                    // NumberFormatException.
                    packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
                }
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Broadcast must be enabled for a send to a broadcast address to be allowed.
                    socket.setBroadcast(true);
                    // getByName may do a DNS lookup for a name. try-with-resources closes the
                    // socket even when the send fails.
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(address), port));
                }
                AppLogger.writeLog("DeviceInfoFragment.ScanTask", "magic packet sent to " + target);
                return appContext.getString(R.string.wol_sent, target);
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the formatting still works.
                return appContext.getString(R.string.wol_error, target, String.valueOf(e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread, which the toast needs.
            showOutcome(message);
        }
    }

    /**
     * Runs one command (sleep, shutdown) on the device over SSH and shows its exit status and
     * output, or the SSH error.
     */
    class SshCommandTask extends AsyncTask<Void, Void, String> {

        private final String user;
        private final String password;
        private final String host;
        private final int port;
        private final String command;

        SshCommandTask(String user, String password, String host, int port, String command) {
            this.user = user;
            this.password = password;
            this.host = host;
            this.port = port;
            this.command = command;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Declared outside the try so that finally can disconnect whatever connect returned,
            // even when the command fails.
            Session session = null;
            try {
                session = SshConnector.connect(user, password, host, port);
                // The same buffer is passed for both output streams, so the message shows them as
                // one text.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int status = SshConnector.run(session, command, output, output);
                AppLogger.writeLog("DeviceInfoFragment.SshCommandTask", command + " on " + host + ":" + port + " exit " + status);
                // The output is decoded as UTF-8 and trimmed before it goes into the message.
                return appContext.getString(R.string.ssh_command_result, command, host, status, output.toString("UTF-8").trim());
            } catch (Exception e) {
                return appContext.getString(R.string.ssh_error, e.getMessage());
            } finally {
                if (session != null) {
                    session.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String message) {
            showOutcome(message);
        }
    }
}
