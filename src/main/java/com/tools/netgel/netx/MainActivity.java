package com.tools.netgel.netx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Pull-to-refresh reaches onRefresh, which starts a scan through the same permission check as the
 * search icon.
 */
public class MainActivity extends BaseDrawerFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ViewPager viewPager;
    /**
     * Addresses that answered a ping during the current sweep. NetworkDeviceRunnable adds to it
     * under a lock on the list object, and readArpTableFromNetwork reads it on Android 10 and
     * later. doInBackground replaces it with a new list just before each sweep.
     */
    List<String> arpIpAddresses = new ArrayList<String>();
    /**
     * Position of the scan progress bar. startNetworkScan zeroes it, and every increment shown is
     * made inside a runOnUiThread body: one tick per pinged address, per ARP entry handled and per
     * device saved, then the fill loop in NetworkSaveTask.
     */
    private int progressCount = 0;
    /**
     * True while refreshArpTable is sweeping. The wait loop near the end of doInBackground reads
     * it, and refreshArpTable clears it when it returns.
     */
    private volatile Boolean arpScanRunning = true;
    /**
     * Pool that runs NetworkDiscoveryTask. startDiscovery creates it and NetworkSaveTask shuts it
     * down after the save, so its thread ends once the task has returned.
     */
    private ExecutorService executorService;
    private CustomSpinnerWithClick networkSpinner;
    /**
     * The network being shown or scanned. It is replaced by startNetworkScan with a fresh object
     * that collectNetworkInfo fills, by loadAllNetworks and loadNetwork with the stored object of
     * the same id, and by the no-connection views with an empty one.
     */
    private ConnectionSettings currentNetwork;
    /**
     * Devices of the current network, shared by the UI thread, the discovery task, the ping and
     * NetBIOS workers and the mDNS listener. Every change to it shown here is made inside a
     * synchronized (devices.getAll()) block; that lock only keeps threads apart while getAll()
     * returns the same object each time.
     */
    RecordIndex devices;
    /**
     * Devices picked by long press. While it is not empty the delete icon replaces the edit icon,
     * and refreshDeviceList clears it.
     */
    private RecordIndex selectedDevices;
    private NetworkAdapter networkAdapter;
    private NetworkDeviceAdapter deviceAdapter;
    private NetworkPagerAdapter pagerAdapter;
    private ImageView searchImageView;
    private ImageView stopImageView;
    private ImageView drawerImageView;
    private ImageView backImageView;
    private ProgressBar progressBar;
    private ImageView networkImageView;
    private ImageView questionImageView;
    private ImageView editNetworkImageView;
    private ImageView deleteNetworkDeviceImageView;
    private TextView textViewNetworkAddress;
    private TextView textViewNetworkName;
    private TextView textViewNetworkType;
    private TextView textViewNetworkId;
    private LinearLayout networkLinearLayout;
    private RelativeLayout relativeLayoutSearchStop;
    private EditText editTextDeviceName;
    private LinearLayout linearLayoutApp;
    private TextView textViewApp;
    /**
     * Row position of the device open in the pager. showDevicePager sets it from the row's hidden
     * position text and onPageScrolled updates it, and the name watcher uses it to find the device
     * whose name it saves.
     */
    private int currentPosition;
    /**
     * Spinner row last chosen in code, compared in NetworkAdapter's click handler to tell a tap on
     * the chosen row from a tap on another row.
     */
    private int selectedSpinnerPosition;
    /**
     * The running MulticastDnsThread, or null before the first Wi-Fi scan. The merge code sends
     * mDNS questions through it as devices are found.
     */
    private Thread multicastThread;
    /**
     * The current NetworkDiscoveryTask. Its own doInBackground cancels it through this field when
     * it starts after a stop.
     */
    private NetworkDiscoveryTask discoveryTask = null;
    /**
     * Set by a row's long-click handler so that the click fired by the same press does not open
     * the pager. The click handler and deselectDevice clear it.
     */
    public static Boolean isLongClick = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    LocalBroadcastManager localBroadcastManager;
    private MainBroadcastReceiver mainBroadcastReceiver;
    /**
     * Counts shown as connected/total on the selected spinner row. loadNetwork and
     * loadNetworkFromView reset and recount them; the merge code and the add and delete actions
     * change them.
     */
    public static Integer connectedDeviceCount = 0;
    public static Integer totalDeviceCount = 0;
    /**
     * Local broadcast actions handled by MainBroadcastReceiver. onCreate registers the receiver
     * for both of them.
     */
    private String CLOSE_ACTION = "com.tools.netgel.netx.ACTION_CLOSE";
    String MAIN_REFRESH = "com.tools.netgel.netx.ACTION_MAIN_REFRESH";
    /**
     * Shared by the UI and every scan thread. It is set to false only in scanWifiNetwork, and set
     * back to true by a stop, by a switch of network, by the idle views and at the end of
     * NetworkSaveTask.
     */
    private static Boolean scanStopped = true;

    // Receives the refresh and close commands
    private class MainBroadcastReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so the adapters are cleared and
         * refilled here directly. The two actions are tested separately, and any exception is
         * logged without ending the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MAIN_REFRESH.equals(intent.getAction())){
                    AppLogger.writeLog("MainActivity.MainBroadcastReceiver.onReceive", "ACTION_MAIN_REFRESH");
                    // Each adapter's add method appends, so the adapter is cleared before
                    // refreshDeviceList and refreshNetworkList refill it.
                    deviceAdapter.clearDevices();
                    refreshDeviceList();
                    networkAdapter.clearNetworks();
                    refreshNetworkList();
                }
                if (CLOSE_ACTION.equals(intent.getAction())) {
                    AppLogger.writeLog("MainActivity.MainBroadcastReceiver.onReceive", "ACTION_CLOSE");
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("MainBroadcastReceiver.onReceive", e.getMessage());
            }
        }
    }

    /**
     * Holds two mDNS sockets: the one made in the constructor, which sendMdnsQuery writes
     * questions to, and the one made in run, which only reads replies.
     */
    private class MulticastDnsThread extends Thread {
        private MulticastSocket multicastSocket = null;

        /**
         * Opens the sending socket on the mDNS port and group with a 10-second read timeout. A
         * failure is only logged, so the thread object is still created.
         */
        MulticastDnsThread() {
            try {
                multicastSocket = new MulticastSocket(5353);
                multicastSocket.joinGroup(InetAddress.getByName("224.0.0.251"));
                multicastSocket.setSoTimeout(10000);
            } catch (SocketException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.MulticastDNS SocketException:", e.getMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.MulticastDNS UnsupportedEncodingException:", e.getMessage());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.MulticastDNS UnknownHostException:", e.getMessage());
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.MulticastDNS SocketTimeoutException:", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.MulticastDNS IOException:", e.getMessage());
            }
        }

        // Sends a reverse lookup (PTR) question for the IP address
        void sendMdnsQuery(String ipAddress) {
            try {
                // The address must split into four parts. numbers[3] is the last octet, and the
                // labels are written from the last octet back to the first.
                String[] numbers = ipAddress.split("\\.");
                // first to fourth are the digit counts of the octets in that reversed order. They
                // serve as label lengths and to place every byte that follows.
                int first = numbers[3].length();
                int second = numbers[2].length();
                int third = numbers[1].length();
                int fourth = numbers[0].length();
                // At most 12 header bytes, four labels of up to 1 + 3 bytes and the 18-byte suffix
                // are used, 46 bytes in all, so the 64-byte buffer is never overrun and its unused
                // tail stays zero.
                byte[] question = new byte[64];
                // Bytes 0 to 11 are the fixed message header. The name starts at byte 12.
                question[0] = 0x00;
                question[1] = 0x00;
                question[2] = 0x00;
                question[3] = 0x00;
                question[4] = 0x00;
                question[5] = 0x01;
                question[6] = 0x00;
                question[7] = 0x00;
                question[8] = 0x00;
                question[9] = 0x00;
                question[10] = 0x00;
                question[11] = 0x00;
                // Each label is a length byte followed by that many digit characters.
                question[12] = (byte) first;
                char[] firstText = numbers[3].toCharArray();

                for (int i = 0; i < firstText.length; i++) {
                    // toHexString gives one character's ASCII code in hex and Byte.decode turns it
                    // back into a byte, so each stored byte is the digit character itself: '7'
                    // gives "37" and then 0x37.
                    question[12 + i + 1] = Byte.decode("0x" + toHexString(String.valueOf(firstText[i])));
                }
                // Each later index adds the lengths written so far plus one length byte for every
                // earlier label.
                question[12 + first + 1] = (byte) second;
                char[] secondText = numbers[2].toCharArray();
                for (int i = 0; i < secondText.length; i++) {
                    question[12 + first + i + 1 + 1] = Byte.decode("0x" + toHexString(String.valueOf(secondText[i])));
                }
                question[12 + first + second + 1 + 1] = (byte) third;
                char[] thirdText = numbers[1].toCharArray();
                for (int i = 0; i < thirdText.length; i++) {
                    question[12 + first + second + i + 1 + 1 + 1] = Byte.decode("0x" + toHexString(String.valueOf(thirdText[i])));
                }
                question[12 + first + second + third + 1 + 1 + 1] = (byte) fourth;
                char[] fourthText = numbers[0].toCharArray();
                for (int i = 0; i < fourthText.length; i++) {
                    question[12 + first + second + third + i + 1 + 1 + 1 + 1] = Byte.decode("0x" + toHexString(String.valueOf(fourthText[i])));
                }
                question[12 + first + second + third + fourth + 1 + 1 + 1 + 1] = 0x07;
                question[12 + first + second + third + fourth + 2 + 1 + 1 + 1] = 0x69;
                question[12 + first + second + third + fourth + 3 + 1 + 1 + 1] = 0x6e;
                question[12 + first + second + third + fourth + 4 + 1 + 1 + 1] = 0x2d;
                question[12 + first + second + third + fourth + 5 + 1 + 1 + 1] = 0x61;
                question[12 + first + second + third + fourth + 6 + 1 + 1 + 1] = 0x64;
                question[12 + first + second + third + fourth + 7 + 1 + 1 + 1] = 0x64;
                question[12 + first + second + third + fourth + 8 + 1 + 1 + 1] = 0x72;
                question[12 + first + second + third + fourth + 9 + 1 + 1 + 1] = 0x04;
                question[12 + first + second + third + fourth + 10 + 1 + 1 + 1] = 0x61;
                question[12 + first + second + third + fourth + 11 + 1 + 1 + 1] = 0x72;
                question[12 + first + second + third + fourth + 12 + 1 + 1 + 1] = 0x70;
                question[12 + first + second + third + fourth + 13 + 1 + 1 + 1] = 0x61;
                question[12 + first + second + third + fourth + 14 + 1 + 1 + 1] = 0x00;
                question[12 + first + second + third + fourth + 15 + 1 + 1 + 1] = 0x00;
                question[12 + first + second + third + fourth + 16 + 1 + 1 + 1] = 0x0c;
                question[12 + first + second + third + fourth + 17 + 1 + 1 + 1] = 0x00;
                question[12 + first + second + third + fourth + 18 + 1 + 1 + 1] = 0x01;
                // The whole 64-byte array is sent, including the zero bytes after the suffix.
                DatagramPacket packet = new DatagramPacket(question, question.length, InetAddress.getByName("224.0.0.251"), 5353);
                multicastSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.SendQuestionIPAddress", e.getMessage());
            }
        }

        /**
         * Listens for mDNS replies while a Wi-Fi scan runs. It stores the first label of each
         * resolved name as the mDNS name of the device whose address sent the packet. This socket
         * is separate from the sending socket, and its 10-second timeout lets scanStopped be
         * checked again at least that often. An IOException or an out-of-range index drops the
         * current packet, and the loop then waits for the next one. When the loop ends, both
         * sockets are closed.
         */
        @Override
        public void run() {
            // Reply socket, kept apart from the field of the same name that sendMdnsQuery writes
            // to.
            MulticastSocket multicastSocket;
            try {
                AppLogger.writeLog("MainActivity.MulticastDNS.run", "Start multicast listener");
                multicastSocket = new MulticastSocket(5353);
                multicastSocket.joinGroup(InetAddress.getByName("224.0.0.251"));
                // Lets the loop see scanStopped when no packet comes
                multicastSocket.setSoTimeout(10000);
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.MulticastDNS.run", e.getMessage());
                // Without a reply socket the thread ends here and no mDNS names are recorded.
                return;
            }
            // The flag is read again before every receive.
            while (!scanStopped) {
                try {
                    // A new buffer for each packet, so bytes past a short reply read as zero.
                    byte[] responseData = new byte[2048];
                    DatagramPacket responseDatagram = new DatagramPacket(responseData, responseData.length);
                    multicastSocket.receive(responseDatagram);
                    // Bytes 2 and 3 hold the header flags. QR is taken from getBit index 0 and the
                    // response code from indexes 12 to 15.
                    byte[] flagBytes = {responseDatagram.getData()[2], responseDatagram.getData()[3]};
                    // The reply is used only when QR is 1 and the four code bits add up to 0.
                    int QR = getBit(flagBytes, 0);
                    int responseCode = getBit(flagBytes, 12) + getBit(flagBytes, 13) + getBit(flagBytes, 14)
                            + getBit(flagBytes, 15);

                    // Only responses without error code are parsed
                    if ((QR != 1) || (responseCode != 0)) {
                        continue;
                    }
                    // Maps the offset where a record's name starts to its full dotted name, so a
                    // later compression pointer to that offset can be resolved.
                    Map<Integer, String> cache = new TreeMap<>();
                    StringBuilder ipAddress4 = new StringBuilder();
                    String src = responseDatagram.getAddress().getHostAddress();
                    // Bytes 6 and 7 are the answer count, read as an unsigned number.
                    byte[] numberAnswerBytes = {responseDatagram.getData()[6], responseDatagram.getData()[7]};
                    int nbrAnswer = new BigInteger(1, numberAnswerBytes).intValue();
                    String hostName = "";
                    String name = "";
                    // The first answer is read at offset 12, straight after the header.
                    int nameStartPos = 12;

                    // If answers present in the received multicast
                    while (nbrAnswer > 0) {
                        // Each pass decodes one record's name, type and data, then moves
                        // nameStartPos to the next record.
                        byte[] infoName = new byte[256];
                        // Stops when the next record would start at or past the received length,
                        // as when the count claims more answers than the packet holds.
                        if (nameStartPos >= responseDatagram.getLength()) {
                            break;
                        }
                        // endByte walks the name from its start, one label per pass, until a zero
                        // byte or a pointer.
                        int endByte = nameStartPos;

                        // byte(0) = NULL -> End of name
                        while (responseDatagram.getData()[endByte] != (byte) 0) {
                            byte[] lengthByte = {responseDatagram.getData()[endByte]};

                            // Two high bits not set: label length, else name pointer
                            if ((getBit(lengthByte, 0) + getBit(lengthByte, 1)) == 0) {
                                // The top two bits are clear, so the signed read gives 0 to 63.
                                int length = new BigInteger(lengthByte).intValue();
                                endByte++;
                                int m = 0;
                                // Copies the label's bytes into infoName from index 0; infoName is
                                // reused for every label of this record.
                                for (int j = endByte; j < endByte + length; j++) {
                                    infoName[m] = responseDatagram.getData()[j];
                                    m++;
                                }
                                // Control characters inside a label become dots.
                                String tmpName = new String(infoName, 0, length, "ASCII").replaceAll("\\p{Cc}", ".");
                                if (!name.equals("")) {
                                    tmpName = name + "." + tmpName;
                                }
                                name = tmpName;
                                // Moves to the next length byte.
                                endByte = endByte + length;
                            } else {
                                // The target offset is taken from the byte after the marker only.
                                byte[] namePointer = {responseDatagram.getData()[endByte + 1]};
                                int positionPointer = new BigInteger(1, namePointer).intValue();
                                if (!name.equals("")) {
                                    name = name + "." + cache.get(positionPointer);
                                } else {
                                    name = cache.get(positionPointer);
                                }
                                // A pointer ends the name. endByte stays on its second byte,
                                // which then stands where the zero terminator would.
                                endByte = endByte + 1;
                                break;
                            }
                        }

                        // Only names that start a record are cached, keyed by nameStartPos.
                        cache.put(nameStartPos, name);
                        // endByte is on the zero terminator or on a pointer's second byte. With it
                        // at 30, endByte becomes 32, the type is bytes 31 and 32, the data length
                        // is bytes 39 and 40 and the data starts at 41.
                        endByte = endByte + 2;
                        byte[] typeBytes = {responseDatagram.getData()[endByte - 1], responseDatagram.getData()[endByte]};
                        // Type read as an unsigned two-byte number.
                        int type = new BigInteger(1, typeBytes).intValue();

                        // Skip class and TTL up to the data length
                        int dataLengthPos = endByte + 2 + 4 + 2;
                        byte[] dataLengthBytes = {responseDatagram.getData()[dataLengthPos - 1],
                                responseDatagram.getData()[dataLengthPos]};
                        // Read signed, so a length of 0x8000 or more turns negative and the check
                        // below ends the record loop.
                        int dataLength = new BigInteger(dataLengthBytes).intValue();
                        int dataStart = dataLengthPos + 1;
                        // Ends the answers when the data length is negative or would run past the
                        // received bytes.
                        if (dataLength < 0 || dataStart + dataLength > responseDatagram.getLength()) {
                            break;
                        }
                        if (type == 1) {
                            for (int j = dataStart; j < dataStart + dataLength; j++) {
                                byte[] byteIP = {responseDatagram.getData()[j]};
                                int ipAddressPart = new BigInteger(1, byteIP).intValue();
                                if (!ipAddress4.toString().equals("")) {
                                    ipAddress4.append(".");
                                    ipAddress4.append(ipAddressPart);
                                } else {
                                    ipAddress4 = new StringBuilder(String.valueOf(ipAddressPart));
                                }
                            }
                        }
                        // Type 12 data is a name: literal labels, copied whole into infoName2 when
                        // its first byte is a label length, or a pointer whose text comes from
                        // cache and whose two bytes are taken off dataLength.
                        if (type == 12) {
                            String name2 = "";
                            byte[] infoName2 = new byte[dataLength];
                            int x = dataStart;
                            int m = 0;
                            while (x < dataStart + dataLength) {
                                byte[] firstByte = {responseDatagram.getData()[dataStart]};
                                if ((getBit(firstByte, 0) + getBit(firstByte, 1)) == 0) {
                                    infoName2[m] = responseDatagram.getData()[x];
                                    m++;
                                    x++;
                                    name2 = "";
                                    continue;
                                }
                                if (dataLength < 2) {
                                    break;
                                }
                                byte[] infoMetaP = {responseDatagram.getData()[dataStart + 1]};
                                name2 = cache.get(new BigInteger(1, infoMetaP).intValue());
                                dataLength -= 2;
                                break;
                            }
                            // Label-length bytes are control characters and so become dots: data
                            // 07 "printer" 05 "local" 00 gives ".printer.local.".
                            hostName = new String(infoName2, 0, dataLength, "ASCII").replaceAll("\\p{Cc}", ".") + name2;
                        }
                        // Keeps the first label: ".printer.local." splits into "", "printer" and
                        // "local", and the leading dot picks index 1, giving "printer". hostName
                        // keeps its value for later answers of the same packet.
                        if (hostName.length() > 0) {
                            String[] separator = hostName.split("\\.");
                            if (hostName.substring(0, 1).equals(".")) {
                                hostName = separator[1];
                            } else {
                                hostName = separator[0];
                            }
                        }
                        // Same lock the discovery task uses. The name goes only to a device
                        // already in devices whose address is the packet's sender.
                        synchronized (devices.getAll()) {
                            if (NetworkScanner.ipToLong(src) != null
                                    && devices.containsIp(NetworkScanner.ipToLong(src))) {
                                devices.getByIp(NetworkScanner.ipToLong(src)).setMdnsName(hostName);
                            }
                            nbrAnswer--;
                            // The next record starts right after this record's data.
                            nameStartPos = dataStart + dataLength;
                        }
                    }
                } catch (IOException e) {
                    // The 10-second receive timeout lands here as an IOException, after which the
                    // loop tests scanStopped again.
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.MulticastDNS.run while", e.getMessage());
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.MulticastDNS.run while", e.getMessage());
                }
            }
            // The scan is over: both sockets are released
            multicastSocket.close();
            // Also closes the sending socket of this thread object when it was created.
            if (this.multicastSocket != null) {
                this.multicastSocket.close();
            }
        }
    }

    /**
     * Runs one full sweep off the UI thread on executorService: ping range, device list, merge
     * with stored devices, NetBIOS names, then the save task. Its helpers post every UI change
     * through runOnUiThread.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkDiscoveryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in the already-online branches of fillNetworkDevice and fillNetworkDeviceNoMac and
         * reset at the end of each call.
         */
        private Boolean wasOnline = false;
        /**
         * Supplies the first and last host addresses of the range to sweep.
         */
        private PingPacket pingPacket;
        /**
         * BSSID of the connected access point; the ARP entry whose MAC equals it becomes the
         * router entry.
         */
        private String bssid;

        NetworkDiscoveryTask(PingPacket pingPacket, String bssid) {
            this.pingPacket = pingPacket;
            this.bssid = bssid;
        }

        /**
         * Adds one device found by MAC, merging it with a stored or already-found entry of the
         * same MAC. The whole merge runs under the devices lock, so other locked code never sees
         * it half done.
         */
        private void fillNetworkDevice(ConnectionProfile networkDevice) {
            try {
                synchronized (devices.getAll()) {
                    // The second status flag means online. The first flag, which the device list
                    // uses for notifications, is kept.
                    networkDevice.setStatus(new BooleanPair(networkDevice.getStatus().getFirst(), true));
                    Boolean merged = false;

                    // Check if devices list contains networkDevice MAC
                    if (devices.containsMac(networkDevice.getMac())) {
                        // An entry with the same MAC is either a stored device loaded offline by
                        // loadNetworkFromDb or one already found in this scan.
                        ConnectionProfile deviceInDB = devices.getByMac(networkDevice.getMac());

                        // If device is offline
                        if (!deviceInDB.getStatus().getSecond()) {
                            // Offline means stored but not yet found in this scan: its details are
                            // merged in and it counts as known, not as new.
                            if (networkDevice.getMac().equals(deviceInDB.getMac())) {
                                mergeDevice(networkDevice, deviceInDB);
                                // A changed address keeps the old one as previousIpAddress, shown
                                // in brackets on the row, and database.deleteDevice is called on
                                // the stored entry.
                                if (!networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                    networkDevice.setPreviousIpAddress(deviceInDB.getIpAddresses().get(0));
                                    database.deleteDevice(deviceInDB);
                                }
                                merged = true;
                            }
                        } else {
                            // If device is already on line and in DB
                            wasOnline = true;
                            // Online means this scan already found the MAC, as when one device
                            // answers on two addresses.
                            if (networkDevice.getMac().equals(deviceInDB.getMac())) {
                                mergeDevice(networkDevice, deviceInDB);
                            }
                            if (!networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                networkDevice.setPreviousIpAddress(deviceInDB.getIpAddresses().get(0));
                                database.deleteDevice(deviceInDB);
                            }
                            // Keyed by NetworkScanner.ipToLong, so there is one entry per address,
                            // ordered by that key.
                            Map<Long, ConnectionProfile> networkDevices = new TreeMap<>();
                            for (String IPAddress : deviceInDB.getIpAddresses()) {
                                networkDevices.put(NetworkScanner.ipToLong(IPAddress), deviceInDB);
                                // devices.remove runs once per address; every call removes the
                                // same stored entry.
                                devices.remove(deviceInDB);
                            }
                            for (String IPAddress : networkDevice.getIpAddresses()) {
                                networkDevices.put(NetworkScanner.ipToLong(IPAddress), networkDevice);
                                devices.remove(networkDevice);
                            }
                            // The entry with the smallest key becomes the kept device, and every
                            // address of both entries that it lacks is appended to its list.
                            ConnectionProfile firstDevice = (ConnectionProfile) networkDevices.values().toArray()[0];
                            for (ConnectionProfile device : networkDevices.values()) {
                                for (String IPAddress : device.getIpAddresses()) {
                                    if (!firstDevice.getIpAddresses().contains(IPAddress)) {
                                        firstDevice.getIpAddresses().add(IPAddress);
                                    }
                                }
                            }
                            // The kept device takes the new status, a vendor looked up from the
                            // MAC and a host name when reverse lookup finds one.
                            firstDevice.setStatus(networkDevice.getStatus());
                            firstDevice.setVendor(appData.getVendor(networkDevice.getMac()));
                            // InetAddress.getHostName returns the address text itself when reverse
                            // lookup finds no name, so only a real name is stored.
                            if (!InetAddress.getByName(firstDevice.getIpAddresses().get(0)).getHostName().equals(firstDevice.getIpAddresses().get(0))) {
                                firstDevice.setHostname(InetAddress.getByName(firstDevice.getIpAddresses().get(0)).getHostName());
                            }
                            // Asks the mDNS listener for a name. The question is sent while the
                            // devices lock is held, and replies are matched back by sender
                            // address.
                            if (multicastThread != null) {
                                ((MulticastDnsThread) multicastThread).sendMdnsQuery(firstDevice.getIpAddresses().get(0));
                            }
                            // Put back as a single entry.
                            devices.add(firstDevice);
                        }
                    }
                    // wasOnline is still false unless the online branch ran, so a new or
                    // offline-merged device is added here and counted as connected.
                    if ((!wasOnline)) {
                        networkDevice.setStatus(networkDevice.getStatus());
                        networkDevice.setVendor(appData.getVendor(networkDevice.getMac()));
                        if (!InetAddress.getByName(networkDevice.getIpAddresses().get(0)).getHostName().equals(networkDevice.getIpAddresses().get(0))) {
                            networkDevice.setHostname(InetAddress.getByName(networkDevice.getIpAddresses().get(0)).getHostName());
                        }
                        if (multicastThread != null) {
                            ((MulticastDnsThread) multicastThread).sendMdnsQuery(networkDevice.getIpAddresses().get(0));
                        }
                        devices.add(networkDevice);
                        connectedDeviceCount++;
                    }
                    // total only grows for a MAC not known before; a merged stored device was
                    // already counted by loadNetwork.
                    if ((!merged) && (!wasOnline)) {
                        totalDeviceCount++;
                    }
                    // Reset so the next call starts clean.
                    wasOnline = false;
                    // The lists are rebuilt on the UI thread after each find.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceAdapter.clearDevices();
                            refreshDeviceList();
                            networkAdapter.clearNetworks();
                            refreshNetworkList();
                        }
                    });
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.fillNetworkDevice", e.getMessage());
            }
        }

        /**
         * Copies stored details, role and Wake-on-LAN and SSH settings onto a freshly found device
         * and removes the stored one from devices. It also copies the stored MAC, since devices
         * found without a MAC carry "N/A".
         */
        private void mergeDevice(ConnectionProfile networkDevice, ConnectionProfile deviceInDB) {
            networkDevice.setDeviceType(deviceInDB.getDeviceType());
            networkDevice.setNetbiosName(deviceInDB.getNetbiosName());
            networkDevice.setNetbiosGroup(deviceInDB.getNetbiosGroup());
            networkDevice.setHostname(deviceInDB.getHostname());
            networkDevice.setMdnsName(deviceInDB.getMdnsName());
            networkDevice.setName(deviceInDB.getName());
            networkDevice.setFirstSeen(deviceInDB.getFirstSeen());
            networkDevice.setLastStatusChange(deviceInDB.getLastStatusChange());
            networkDevice.setNotes(deviceInDB.getNotes());
            networkDevice.setLocation(deviceInDB.getLocation());
            networkDevice.setOperatingSystem(deviceInDB.getOperatingSystem());
            networkDevice.setModel(deviceInDB.getModel());
            networkDevice.setManufacturer(deviceInDB.getManufacturer());
            networkDevice.setServices(deviceInDB.getServices());
            networkDevice.setOpenPorts(deviceInDB.getOpenPorts());
            networkDevice.setLastSeen(deviceInDB.getLastSeen());
            networkDevice.setMac(deviceInDB.getMac());
            networkDevice.role = deviceInDB.role;
            networkDevice.setSshUsername(deviceInDB.getSshUsername());
            networkDevice.setSshPassword(deviceInDB.getSshPassword());
            networkDevice.setSshIpAddress(deviceInDB.getSshIpAddress());
            networkDevice.setSshPort(deviceInDB.getSshPort());
            networkDevice.setInternetIpAddress(deviceInDB.getInternetIpAddress());
            networkDevice.setInternetSshPort(deviceInDB.getInternetSshPort());
            networkDevice.setWolIpAddress(deviceInDB.getWolIpAddress());
            networkDevice.setWolPort(deviceInDB.getWolPort());
            networkDevice.setInternetWolPort(deviceInDB.getInternetWolPort());
            // role 1 gets its first status flag cleared; any other role keeps the stored flag.
            // Every merged device is marked online.
            if (networkDevice.role == 1) {
                networkDevice.setStatus(new BooleanPair(false, true));
            } else {
                networkDevice.setStatus(new BooleanPair(deviceInDB.getStatus().getFirst(), true));
            }
            // The caller adds networkDevice, or the merged entry, in its place.
            devices.remove(deviceInDB);
        }

        /**
         * Sends a NetBIOS request to each address found online, split over five pools of 20
         * threads. An address no longer found by getByIp reaches its runnable as null and is
         * skipped there.
         */
        private void refreshNetBiosInformation(List<Long> onLineIPAddresses) {
            try {
                ExecutorService ipExecutor1 = Executors.newFixedThreadPool(20);
                ExecutorService ipExecutor2 = Executors.newFixedThreadPool(20);
                ExecutorService ipExecutor3 = Executors.newFixedThreadPool(20);
                ExecutorService ipExecutor4 = Executors.newFixedThreadPool(20);
                ExecutorService ipExecutor5 = Executors.newFixedThreadPool(20);
                // Each of the first four pools gets size / 5 addresses and the fifth the rest: 12
                // addresses give 2, 2, 2, 2 and 4, and fewer than 5 all go to the fifth pool.
                for (int i = 0; i < onLineIPAddresses.size() / 5; i++) {
                    Long networkDeviceIP = onLineIPAddresses.get(i);
                    ipExecutor1.execute(new NetBiosRunnable(devices.getByIp(networkDeviceIP)));
                }
                // The pools are shut down but not awaited, so requests can still be waiting up to
                // 10 seconds for replies while the task goes on.
                ipExecutor1.shutdown();
                for (int j = onLineIPAddresses.size() / 5; j < (onLineIPAddresses.size() / 5) * 2; j++) {
                    Long networkDeviceIP = onLineIPAddresses.get(j);
                    ipExecutor2.execute(new NetBiosRunnable(devices.getByIp(networkDeviceIP)));
                }
                ipExecutor2.shutdown();
                for (int k = (onLineIPAddresses.size() / 5) * 2; k < (onLineIPAddresses.size() / 5) * 3; k++) {
                    Long networkDeviceIP = onLineIPAddresses.get(k);
                    ipExecutor3.execute(new NetBiosRunnable(devices.getByIp(networkDeviceIP)));
                }
                ipExecutor3.shutdown();
                for (int l = (onLineIPAddresses.size() / 5) * 3; l < (onLineIPAddresses.size() / 5) * 4; l++) {
                    Long networkDeviceIP = onLineIPAddresses.get(l);
                    ipExecutor4.execute(new NetBiosRunnable(devices.getByIp(networkDeviceIP)));
                }
                ipExecutor4.shutdown();
                for (int m = (onLineIPAddresses.size() / 5) * 4; m < onLineIPAddresses.size(); m++) {
                    Long networkDeviceIP = onLineIPAddresses.get(m);
                    ipExecutor5.execute(new NetBiosRunnable(devices.getByIp(networkDeviceIP)));
                }
                ipExecutor5.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.refreshNetBIOSInformation", e.getMessage());
            }
        }

        private void refreshArpTable(List<Integer> ipForQuery, List<Integer> lastAddress) {
            try {
                int firstIPAddressStart = ipForQuery.get(1);
                int firstIPAddressEnd = lastAddress.get(1) + 1;
                // The second octet runs from ipForQuery[1] to lastAddress[1] inclusive, and the
                // third from ipForQuery[2] to lastAddress[2] inclusive. A start above its end
                // skips the loop.
                for (int i = firstIPAddressStart; i < firstIPAddressEnd; i++) {
                    // Bounds are read again for every block.
                    int secondIPAddressStart = ipForQuery.get(2);
                    int secondIPAddressEnd = lastAddress.get(2) + 1;
                    for (int j = secondIPAddressStart; j < secondIPAddressEnd; j++) {
                        // ipRange holds the block's first three octets; tmpIP, its .0 address, is
                        // only shown as the block being scanned.
                        String ipRange = ipForQuery.get(0) + "." + i + "." + j;
                        String tmpIP = ipRange + ".0";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.refreshArpTable", "Scanning Network " + tmpIP);
                                if (textViewNetworkAddress != null) {
                                    textViewNetworkAddress.setText(getResources().getString(R.string.scanning) + " " + tmpIP);
                                }
                            }
                        });
                        // Five new pools per block, each shut down once its share is queued.
                        ExecutorService ipExecutor1 = Executors.newFixedThreadPool(20);
                        ExecutorService ipExecutor2 = Executors.newFixedThreadPool(20);
                        ExecutorService ipExecutor3 = Executors.newFixedThreadPool(20);
                        ExecutorService ipExecutor4 = Executors.newFixedThreadPool(20);
                        ExecutorService ipExecutor5 = Executors.newFixedThreadPool(20);
                        int thirdIPAddressStart = ipForQuery.get(3);
                        // The range from ipForQuery[3] to lastAddress[3] is split into five
                        // parts of (lastAddress[3] - ipForQuery[3]) / 5 addresses, the last one
                        // taking the rest. With 1 and 254: 1-50, 51-100, 101-150, 151-200 and
                        // 201-254.
                        int thirdIPAddressStep = (lastAddress.get(3) - thirdIPAddressStart) / 5;
                        // End of the first part, and step for every later part boundary.
                        int thirdIPAddressEnd = thirdIPAddressStart + thirdIPAddressStep;
                        for (int k = thirdIPAddressStart; k < thirdIPAddressEnd; k++) {
                            ipExecutor1.execute(new NetworkDeviceRunnable(ipRange + "." + k));
                        }
                        ipExecutor1.shutdown();
                        for (int l = thirdIPAddressEnd; l < thirdIPAddressStart + thirdIPAddressStep * 2; l++) {
                            ipExecutor2.execute(new NetworkDeviceRunnable(ipRange + "." + l));
                        }
                        ipExecutor2.shutdown();
                        for (int m = thirdIPAddressStart + thirdIPAddressStep * 2; m < thirdIPAddressStart + thirdIPAddressStep * 3; m++) {
                            ipExecutor3.execute(new NetworkDeviceRunnable(ipRange + "." + m));
                        }
                        ipExecutor3.shutdown();
                        for (int n = thirdIPAddressStart + thirdIPAddressStep * 3; n < thirdIPAddressStart + thirdIPAddressStep * 4; n++) {
                            ipExecutor4.execute(new NetworkDeviceRunnable(ipRange + "." + n));
                        }
                        ipExecutor4.shutdown();
                        // The fifth part runs to the last host's fourth octet inclusive, taking
                        // any remainder of the division.
                        for (int i1 = thirdIPAddressStart + thirdIPAddressStep * 4; i1 < lastAddress.get(3) + 1; i1++) {
                            ipExecutor5.execute(new NetworkDeviceRunnable(ipRange + "." + i1));
                        }
                        ipExecutor5.shutdown();
                        // All five pools finish before the next block starts, so at most 100 ping
                        // threads of this method run at a time.
                        ipExecutor1.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        ipExecutor2.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        ipExecutor3.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        ipExecutor4.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        ipExecutor5.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.refreshArpTable", e.getMessage());
            }
            // Reached when every block is done, or after an exception.
            arpScanRunning = false;
        }

        /**
         * Builds devices from the kernel ARP table, used on Android 9 and earlier, and returns the
         * addresses handled.
         */
        private List<Long> readArpTable(String wifiBSSID) {
            List<Long> onLineIPAddresses = new ArrayList<>();
            BufferedReader br = null;
            try {
                // /proc/net/arp lists one neighbour per line after a header line.
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                // Stops reading as soon as a stop is seen.
                while (((line = br.readLine()) != null) && (!scanStopped)) {
                    // Only lines containing "0x2" are taken; the others, such as the header, are
                    // skipped.
                    if (line.contains("0x2")) {
                        // Columns are split on runs of spaces.
                        String[] splitted = line.split(" +");
                        if (splitted.length >= 4) {
                            try {
                                // Index 0 is the IP address, index 3 is the MAC address
                                String ipAddress = splitted[0];
                                // MACs are uppercased before they are compared and stored.
                                String macAddress = splitted[3].toUpperCase();
                                List<String> ipAddresses = new ArrayList<>();
                                ipAddresses.add(ipAddress);
                                // Entry 19 of getDeviceTypes() is the default type; an entry whose
                                // MAC equals the BSSID gets entry 0 and role 2 instead.
                                ConnectionProfile networkDevice = new ConnectionProfile(appData.getDeviceTypes().get(19).getId(), ipAddresses,
                                        macAddress, currentNetwork.getId());
                                if (macAddress.equals(wifiBSSID.toUpperCase())) {
                                    networkDevice = new ConnectionProfile(appData.getDeviceTypes().get(0).getId(), ipAddresses,
                                            macAddress, currentNetwork.getId());
                                    networkDevice.role = 2;
                                }
                                // Merges or adds it; an exception for one line skips that line
                                // only.
                                fillNetworkDevice(networkDevice);
                                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable",
                                        networkDevice.getIpAddresses().get(0) + " is on line = " + networkDevice.getStatus().getSecond());
                                // Address list handed on to refreshNetBiosInformation.
                                onLineIPAddresses.add(NetworkScanner.ipToLong(networkDevice.getIpAddresses().get(0)));
                                // One progress tick per ARP entry handled.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressBar != null) {
                                            progressBar.setProgress(progressCount);
                                            progressBar.setSecondaryProgress(progressCount);
                                        }
                                        progressCount++;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable lineSplit", e.getMessage());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable", e.getMessage());
            } finally {
                // The reader is closed in every case, also after a read error.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return onLineIPAddresses;

        }

        /**
         * The same merge as fillNetworkDevice, but matched by address instead of MAC. Here
         * networkDevice is always added, and counted as connected unless it was already online in
         * this scan. totalDeviceCount grows unless an offline entry with the same first address
         * was merged.
         */
        private void fillNetworkDeviceNoMac(ConnectionProfile networkDevice) {
            try {
                synchronized (devices.getAll()) {
                    networkDevice.setStatus(new BooleanPair(networkDevice.getStatus().getFirst(), true));
                    Boolean merged = false;

                    // Check if devices list contains networkDevice IP
                    if (devices.containsIp(NetworkScanner.ipToLong(networkDevice.getIpAddresses().get(0))) ||
                            (devices.containsIp(NetworkScanner.ipWithSuffixToLong(networkDevice.getIpAddresses().get(0), 0)))) {
                        // Looked up by the address key and, when that misses, by
                        // ipWithSuffixToLong(address, 0).
                        ConnectionProfile deviceInDB =
                                devices.getByIp(NetworkScanner.ipToLong(networkDevice.getIpAddresses().get(0)));
                        if (deviceInDB == null) {
                            deviceInDB =
                                    devices.getByIp(NetworkScanner.ipWithSuffixToLong(networkDevice.getIpAddresses().get(0), 0));
                        }
                        // If device is offline
                        if (!deviceInDB.getStatus().getSecond()) {
                            // An offline entry is merged only when its first address equals the
                            // new one.
                            if (networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                mergeDevice(networkDevice, deviceInDB);
                                if (!networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                    networkDevice.setPreviousIpAddress(deviceInDB.getIpAddresses().get(0));
                                    database.deleteDevice(deviceInDB);
                                }
                                merged = true;
                            }
                        } else {
                            // If device is already on line and in DB
                            wasOnline = true;
                            // Online means already found in this scan; both entries are folded
                            // into one by the same address map as in fillNetworkDevice.
                            if (networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                mergeDevice(networkDevice, deviceInDB);
                            }
                            if (!networkDevice.getIpAddresses().get(0).equals(deviceInDB.getIpAddresses().get(0))) {
                                networkDevice.setPreviousIpAddress(deviceInDB.getIpAddresses().get(0));
                                database.deleteDevice(deviceInDB);
                            }
                            Map<Long, ConnectionProfile> networkDevices = new TreeMap<>();
                            for (String IPAddress : deviceInDB.getIpAddresses()) {
                                networkDevices.put(NetworkScanner.ipToLong(IPAddress), deviceInDB);
                                devices.remove(deviceInDB);
                            }
                            for (String IPAddress : networkDevice.getIpAddresses()) {
                                networkDevices.put(NetworkScanner.ipToLong(IPAddress), networkDevice);
                                devices.remove(networkDevice);
                            }
                            ConnectionProfile firstDevice = (ConnectionProfile) networkDevices.values().toArray()[0];
                            for (ConnectionProfile device : networkDevices.values()) {
                                for (String IPAddress : device.getIpAddresses()) {
                                    if (!firstDevice.getIpAddresses().contains(IPAddress)) {
                                        firstDevice.getIpAddresses().add(IPAddress);
                                    }
                                }
                            }
                            firstDevice.setStatus(networkDevice.getStatus());
                            firstDevice.setVendor(appData.getVendor(networkDevice.getMac()));
                            if (!InetAddress.getByName(firstDevice.getIpAddresses().get(0)).getHostName().equals(firstDevice.getIpAddresses().get(0))) {
                                firstDevice.setHostname(
                                        InetAddress.getByName(firstDevice.getIpAddresses().get(0)).getHostName());
                            }
                            if (multicastThread != null) {
                                ((MulticastDnsThread) multicastThread).sendMdnsQuery(firstDevice.getIpAddresses().get(0));
                            }
                            devices.add(firstDevice);
                        }
                    }

                    // Unlike fillNetworkDevice, this part runs in every case.
                    networkDevice.setStatus(networkDevice.getStatus());
                    networkDevice.setVendor(appData.getVendor(networkDevice.getMac()));
                    if (!InetAddress.getByName(networkDevice.getIpAddresses().get(0)).getHostName().equals(networkDevice.getIpAddresses().get(0))) {
                        networkDevice.setHostname(InetAddress.getByName(networkDevice.getIpAddresses().get(0)).getHostName());
                    }
                    if (multicastThread != null) {
                        ((MulticastDnsThread) multicastThread).sendMdnsQuery(networkDevice.getIpAddresses().get(0));
                    }
                    devices.add(networkDevice);
                    // connected grows only when the address was not already online in this scan.
                    if (!wasOnline) {
                        connectedDeviceCount++;
                        if (!merged) {
                            totalDeviceCount++;
                        }
                    }
                    wasOnline = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceAdapter.clearDevices();
                            refreshDeviceList();
                            networkAdapter.clearNetworks();
                            refreshNetworkList();
                        }
                    });
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.fillNetworkDeviceNoMAC", e.getMessage());
            }
        }

        /**
         * Builds devices from the ping responders in arpIpAddresses, used from Android 10 on. No
         * MAC is known here, so each gets "N/A".
         */
        private List<Long> readArpTableFromNetwork() {
            List<Long> onLineIPAddresses = new ArrayList<>();
            try {
                for (String arpIpAddress : arpIpAddresses) {
                    if (!scanStopped) {
                        try {
                            String macAddress = "N/A";
                            List<String> ipAddresses = new ArrayList<>();
                            ipAddresses.add(arpIpAddress);
                            // Same default type as readArpTable.
                            ConnectionProfile networkDevice = new ConnectionProfile(appData.getDeviceTypes().get(19).getId(), ipAddresses,
                                    macAddress, currentNetwork.getId());
                            if (macAddress.equals(bssid.toUpperCase())) {
                                networkDevice = new ConnectionProfile(appData.getDeviceTypes().get(0).getId(), ipAddresses,
                                        macAddress, currentNetwork.getId());
                                networkDevice.role = 2;
                            }
                            // Merged by address, since every entry here carries the same "N/A"
                            // MAC.
                            fillNetworkDeviceNoMac(networkDevice);
                            AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable",
                                    networkDevice.getIpAddresses().get(0) + " is on line = " + networkDevice.getStatus().getSecond());
                            // Collected for the NetBIOS step.
                            onLineIPAddresses.add(NetworkScanner.ipToLong(networkDevice.getIpAddresses().get(0)));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressBar != null) {
                                        progressBar.setProgress(progressCount);
                                        progressBar.setSecondaryProgress(progressCount);
                                    }
                                    progressCount++;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable lineSplit", e.getMessage());
                        }
                    } else {
                        // A stop ends the walk and returns the addresses handled so far.
                        return onLineIPAddresses;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.readArpTable", e.getMessage());
            }
            return onLineIPAddresses;
        }

        /**
         * Reads the range bounds and then, unless the scan is already stopped, sweeps, reads and
         * names devices, and finally queues the save on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Get the first and last addresses of the range
            byte[] ipAddress = pingPacket.getFirstHost();
            // Each byte becomes its unsigned octet value: byte -64 is 0xC0 and gives 192.
            int first = Integer.parseInt(Integer.toHexString(ipAddress[0] & 0xFF), 16);
            int second = Integer.parseInt(Integer.toHexString(ipAddress[1] & 0xFF), 16);
            int third = Integer.parseInt(Integer.toHexString(ipAddress[2] & 0xFF), 16);
            int fourth = Integer.parseInt(Integer.toHexString(ipAddress[3] & 0xFF), 16);
            List<Integer> ipForQuery = new ArrayList<>();
            ipForQuery.add(0, first);
            ipForQuery.add(1, second);
            ipForQuery.add(2, third);
            ipForQuery.add(3, fourth);
            // The getLastHost() bytes are read into lastAddress the same way. refreshArpTable uses
            // them as inclusive upper bounds for the second and third octets and to split the
            // fourth.
            byte[] lastAddressBytes = pingPacket.getLastHost();
            int first2 = Integer.parseInt(Integer.toHexString(lastAddressBytes[0] & 0xFF), 16);
            int second2 = Integer.parseInt(Integer.toHexString(lastAddressBytes[1] & 0xFF), 16);
            int third2 = Integer.parseInt(Integer.toHexString(lastAddressBytes[2] & 0xFF), 16);
            int fourth2 = Integer.parseInt(Integer.toHexString(lastAddressBytes[3] & 0xFF), 16);
            List<Integer> lastAddress = new ArrayList<>();
            lastAddress.add(0, first2);
            lastAddress.add(1, second2);
            lastAddress.add(2, third2);
            lastAddress.add(3, fourth2);
            // Set before the sweep and cleared by refreshArpTable when its sweep ends, or below
            // when the scan was already stopped. The loop near the end of this method waits on it.
            arpScanRunning = true;
            // A scan stopped before this task ran skips all work and only clears the flags.
            if (!scanStopped) {
                // The phone's own entry goes in first, through the same merge as any other find.
                fillNetworkDevice(appData.getCurrentDevice());
                // A new list for this sweep's ping responders.
                arpIpAddresses = new ArrayList<>();
                long startDate = System.currentTimeMillis();
                // Refresh ARP table
                refreshArpTable(ipForQuery, lastAddress);
                // Timings of each step are written to the log.
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.doInBackground",
                        "Refresh ARP table in " + (System.currentTimeMillis() - startDate) + " ms");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startDate = System.currentTimeMillis();
                List<Long> onLineIPAddresses = new ArrayList<>();
                // Up to Android 9 the kernel ARP table is read with MACs; later versions use the
                // ping results instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    onLineIPAddresses = readArpTable(bssid);
                } else {
                    onLineIPAddresses = readArpTableFromNetwork();
                }
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.doInBackground",
                        "Read ARP table in " + (System.currentTimeMillis() - startDate) + " ms");
                startDate = System.currentTimeMillis();
                // Refresh NetBIOS information using datagram sockets
                refreshNetBiosInformation(onLineIPAddresses);
                // Logged after the NetBIOS requests are queued, not after their replies.
                AppLogger.writeLog("MainActivity.NetworkDiscoveryTask.doInBackground",
                        "Refresh NetBIOS information in " + (System.currentTimeMillis() - startDate) + " ms");
            } else {
                // Clears both flags and cancels this task, so the wait loop below ends at once and
                // no save is queued.
                scanStopped = true;
                arpScanRunning = false;
                discoveryTask.cancel(true);
            }
            // refreshArpTable clears arpScanRunning before it returns, so on both paths this loop
            // ends without spinning.
            while (arpScanRunning) {
            }
            // A stop during the sweep skips the save; stopNetworkScan has already saved.
            if (!scanStopped) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // AsyncTask must be started from the UI thread, so the save task is
                        // created there on its own 20-thread pool, which is shut down after this
                        // one task.
                        ExecutorService executorService = Executors.newFixedThreadPool(20);
                        new NetworkSaveTask().executeOnExecutor(executorService);
                        executorService.shutdown();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the sweep and empties the bar.
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
    }

    /**
     * Saves the scan results off the UI thread, then fills the progress bar and, in onPostExecute,
     * puts the controls back into their idle state.
     */
    @SuppressLint("StaticFieldLeak")
    private class NetworkSaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A stop while the save was queued skips it, since stopNetworkScan saves on its
                // own.
                if (!scanStopped) {
                    long startTime = System.currentTimeMillis();
                    saveNetwork();
                    AppLogger.writeLog("MainActivity.NetworkSaveTask.doInBackground",
                            "Save network in " + (System.currentTimeMillis() - startTime) + " ms");
                }
                // Shuts down the pool the discovery task ran on; that task has returned or is
                // about to.
                executorService.shutdown();
                // This loop runs on the UI thread and sleeps 3 ms per step until progressCount
                // reaches the bar's maximum or scanStopped is set. Going from 1000 to a
                // maximum of 1636 is 636 steps, about 2 seconds.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fill the progress bar
                        while (!scanStopped) {
                            progressBar.setProgress(progressCount);
                            progressBar.setSecondaryProgress(progressCount);
                            progressCount++;
                            try {
                                Thread.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (progressCount >= progressBar.getMax()) {
                                AppLogger.writeLog("MainActivity.NetworkSaveTask.doInBackground", "Progress bar full");
                                break;
                            }
                        }
                    }
                });
                multicastThread.interrupt();
                AppLogger.writeLog("MainActivity.NetworkSaveTask.doInBackground", "Stop multicast listener");
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkSaveTask.doInBackground", e.getMessage());
            }
            return null;
        }

        /**
         * Runs on the UI thread, where runOnUiThread runs its body at once. The fill runnable was
         * queued before this, so the bar fills before the controls reset, and setting scanStopped
         * ends the mDNS listener within its 10-second timeout.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewNetworkAddress.setText("");
                    textViewNetworkAddress.setVisibility(View.GONE);
                    editNetworkImageView.setVisibility(View.VISIBLE);
                    deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
                    unlockDrawer();
                    networkSpinner.setEnabled(true);
                    scanStopped = true;
                    searchImageView.setVisibility(View.VISIBLE);
                    stopImageView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Rows of the network spinner, one per entry of appData.getScanResults(), in that map's
     * iteration order.
     */
    private class NetworkAdapter extends BaseAdapter {

        private ArrayList<Map.Entry<Integer, ConnectionSettings>> networkEntries;
        private Context context;
        private int layoutResId;

        /**
         * Copies the entries, so later changes to the map show only after clearNetworks and
         * addNetworks.
         */
        NetworkAdapter(Context context, int resource, Map<Integer, ConnectionSettings> objects) {
            this.context = context;
            this.layoutResId = resource;
            this.networkEntries = new ArrayList<>();
            networkEntries.addAll(objects.entrySet());
        }

        /**
         * Always paired with addNetworks through refreshNetworkList, since addNetworks appends.
         */
        void clearNetworks() {
            this.networkEntries.clear();
        }

        void addNetworks(Map<Integer, ConnectionSettings> objects) {
            this.networkEntries.addAll(objects.entrySet());
        }

        @Override
        public int getCount() {
            return networkEntries.size();
        }

        @Override
        public Map.Entry<Integer, ConnectionSettings> getItem(int position) {
            return networkEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a row's holder through its tag, then fills id, name, type and device count and
         * sets a click handler for this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            NetworkViewHolder holder;
            if (row == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new NetworkViewHolder();
                holder.networkIdTextView = row.findViewById(R.id.textViewNetworkId);
                holder.networkNameTextView = row.findViewById(R.id.textViewNetwork);
                holder.networkTypeTextView = row.findViewById(R.id.textViewNetworkType);
                holder.deviceCounterTextView = row.findViewById(R.id.textViewOnOff);
                holder.devicesTextView = row.findViewById(R.id.textViewDevices);
                holder.devicesCountTextView = row.findViewById(R.id.textViewDevicesCount);
                holder.networkItemLayout = row.findViewById(R.id.networkItemLinearLayout);
                holder.devicesLayout = row.findViewById(R.id.devicesLinearLayout);
                row.setTag(holder);
            } else {
                holder = (NetworkViewHolder) row.getTag();
            }
            final Map.Entry<Integer, ConnectionSettings> item = getItem(position);
            // Hidden id text that loadNetworkFromView reads back from the tapped row.
            holder.networkIdTextView.setText(String.valueOf(item.getValue().getId()));
            holder.networkNameTextView.setText(item.getValue().getSsid());
            holder.networkTypeTextView.setText(item.getValue().getType());
            holder.devicesCountTextView.setText(String.valueOf(item.getValue().getDeviceCount()));
            // Stored type strings are replaced by localised text for display.
            if (item.getValue().getType().equals("Wireless network")) {
                holder.networkTypeTextView.setText(getResources().getString(R.string.wifi_network));
            }
            if (item.getValue().getType().equals("Network inserted manually")) {
                holder.networkTypeTextView.setText(getResources().getString(R.string.network_inserted_manually));
            }
            holder.networkTypeTextView.setTextColor(theme.accentTextColor);
            // The selected network shows its type and the connected/total counter on the accent
            // background; others show only their stored device count.
            if (item.getValue().selected) {
                holder.networkNameTextView.setTextColor(theme.accentTextColor);
                holder.networkTypeTextView.setVisibility(View.VISIBLE);
                holder.deviceCounterTextView.setVisibility(View.VISIBLE);
                holder.deviceCounterTextView.setTextColor(theme.accentTextColor);
                // With 5 devices online of 12 this reads "5/12".
                String deviceCounter = connectedDeviceCount.toString() + "/" + totalDeviceCount.toString();
                holder.deviceCounterTextView.setText(deviceCounter);
                holder.networkItemLayout.setBackgroundColor(theme.darkAccentColor);
                holder.devicesLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.networkNameTextView.setTextColor(theme.textColor);
                holder.networkTypeTextView.setVisibility(View.INVISIBLE);
                holder.deviceCounterTextView.setVisibility(View.GONE);
                holder.networkItemLayout.setBackgroundResource(theme.clickBackground);
                holder.devicesLayout.setVisibility(View.VISIBLE);
                holder.devicesTextView.setTextColor(theme.textColor);
                holder.devicesCountTextView.setTextColor(theme.textColor);
            }
            // Mobile data hides the counter even when selected.
            if (item.getValue().getType().equals("Mobile data")) {
                holder.networkTypeTextView.setText(getResources().getString(R.string.mobile_data));
                holder.deviceCounterTextView.setVisibility(View.GONE);
            }
            // A tap on another network switches to it; a tap on the chosen row opens or closes the
            // drop-down.
            holder.networkItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int networkId = item.getValue().getId();
                        // A network missing from the database only toggles the drop-down.
                        ConnectionSettings existingNetwork = database.getNetwork(networkId);
                        // If network is not null
                        if (existingNetwork != null) {
                            // If the click is not on the selected spinner item
                            if (selectedSpinnerPosition != position) {
                                // If network is not mobile
                                if (!existingNetwork.getType().equals("Mobile data")) {
                                    // If network is the same as the current network
                                    if (currentNetwork.getId() == networkId) {
                                        // Spinner positions follow getScanResults() order, the
                                        // same order refreshNetworkList fills the adapter in, so
                                        // the index of the matching id is the row to select.
                                        int tmpPosition = 0;
                                        for (ConnectionSettings network : appData.getScanResults().values()) {
                                            if (network.getId() == currentNetwork.getId()) {
                                                networkSpinner.setSelection(tmpPosition);
                                                selectedSpinnerPosition = tmpPosition;
                                            }
                                            tmpPosition++;
                                        }
                                    } else {
                                        // If network ID is not -1 (mobile network)
                                        if (networkId != -1) {
                                            // Shows the tapped stored network, starting a scan
                                            // when it is the connected one.
                                            loadNetworkFromView(view);
                                            // Reloads the map from the database so the new
                                            // selection is highlighted before the spinner is
                                            // synced.
                                            loadAllNetworks();
                                            int tmpPosition = 0;
                                            for (ConnectionSettings network : appData.getScanResults().values()) {
                                                if (network.getId() == currentNetwork.getId()) {
                                                    networkSpinner.setSelection(tmpPosition);
                                                    selectedSpinnerPosition = tmpPosition;
                                                }
                                                tmpPosition++;
                                            }
                                        }
                                    }
                                }
                                // If spinner is displayed
                                if (networkSpinner.isDropDownOpen()) {
                                    closeSpinnerDropDown(networkSpinner);
                                }
                            } else {
                                // If spinner is NOT displayed
                                if (!networkSpinner.isDropDownOpen()) {
                                    // performClick opens the drop-down.
                                    networkSpinner.performClick();
                                } else {
                                    closeSpinnerDropDown(networkSpinner);
                                }
                            }
                        } else {
                            // If spinner is NOT displayed
                            if (!networkSpinner.isDropDownOpen()) {
                                networkSpinner.performClick();
                            } else {
                                closeSpinnerDropDown(networkSpinner);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.writeLog("MainActivity.NetworkAdapter.getView", e.getMessage());
                    }
                }
            });
            return row;
        }

        class NetworkViewHolder {
            TextView networkIdTextView;
            TextView networkNameTextView;
            TextView networkTypeTextView;
            TextView deviceCounterTextView;
            TextView devicesTextView;
            TextView devicesCountTextView;
            LinearLayout networkItemLayout;
            LinearLayout devicesLayout;
        }
    }

    /**
     * Pings one address and adds a responder to arpIpAddresses. Each run that is not stopped adds
     * one progress tick, reachable or not.
     */
    private class NetworkDeviceRunnable implements Runnable {

        private String ipAddress;

        NetworkDeviceRunnable(String ip) {
            this.ipAddress = ip;
        }

        @Override
        public void run() {
            try {
                if (!scanStopped) {
                    // InetAddress.isReachable with a 1000 ms timeout; a stop skips both the ping
                    // and the tick.
                    if (InetAddress.getByName(ipAddress).isReachable(1000)) {
                        // Locked on the list object, as many pool threads add to it at once.
                        synchronized (arpIpAddresses) {
                            try {
                                arpIpAddresses.add(ipAddress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setProgress(progressCount);
                                progressBar.setSecondaryProgress(progressCount);
                            }
                            progressCount++;
                        }
                    });
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDeviceRunnable.run UnknownHostException:", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.writeLog("MainActivity.NetworkDeviceRunnable.run IOException:", e.getMessage());
            }
        }
    }

    /**
     * Asks one device for its NetBIOS names on UDP port 137 and stores the group and machine names
     * found in the reply.
     */
    private class NetBiosRunnable implements Runnable {

        // NetBIOS node status request
        private final byte[] NETBIOS_datagram = {
                (byte) 0x82, 0x28, 0, 0, 0, 0x01, 0, 0, 0, 0, 0, 0, 0x20, 0x43, 0x4b, 0x41,
                0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
                0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0, 0, 0x21, 0, 0x01
        };
        /**
         * Entry whose names are set; it is the object held in devices.
         */
        private ConnectionProfile device;

        NetBiosRunnable(ConnectionProfile networkDevice) {
            this.device = networkDevice;
        }

        @Override
        public void run() {
            DatagramSocket netbiosSocket = null;
            if (!scanStopped) {
                try {
                    byte[] recv = new byte[2048];
                    // A null device, from an address no longer in devices, sends nothing.
                    if (device != null) {
                        InetAddress inetAddress = InetAddress.getByName(device.getIpAddresses().get(0));
                        netbiosSocket = new DatagramSocket();
                        // Waits up to 10 seconds for one reply; a timeout is logged and the device
                        // keeps its names.
                        netbiosSocket.setSoTimeout(10000);
                        DatagramPacket recv_packet = new DatagramPacket(recv, recv.length, inetAddress, 137);
                        DatagramPacket send_packet = new DatagramPacket(NETBIOS_datagram, NETBIOS_datagram.length, inetAddress, 137);
                        netbiosSocket.send(send_packet);
                        netbiosSocket.receive(recv_packet);
                        byte[] datas = recv_packet.getData();

                        if (datas != null) {
                            // Byte 56 holds the number of name entries, read as a signed byte.
                            byte[] nameCount = {datas[56]};
                            int nbr_name = new BigInteger(nameCount).intValue();
                            // The window for each entry starts one byte before the name. Bytes
                            // namePos+1 to namePos+15 are read as text, the suffix byte is at
                            // namePos+16 and the flags byte at namePos+17, and entries are 18
                            // bytes apart. For the first entry: text 57-71, suffix 72, flags 73.
                            // The next entry's suffix is at 90.
                            int namePos = 56;
                            // Each pass reads one 18-byte entry.
                            while (nbr_name != 0) {
                                byte[] infoName = new byte[16];
                                int i = namePos;
                                int j = 0;
                                while (i < namePos + 16) {
                                    infoName[j] = recv_packet.getData()[i];
                                    j++;
                                    i++;
                                }
                                // trim() removes characters up to space at both ends, so the
                                // padding is dropped.
                                String NETBIOSNAME = new String(infoName, 1, 15, "ASCII").trim();
                                // getBit index 0 of the flags byte picks which suffix list
                                // applies.
                                byte[] infoStatus = {recv_packet.getData()[namePos + 17]};
                                int nameStatus = getBit(infoStatus, 0);
                                // With a 0 flag bit, suffix 27 or 29 sets the group and any suffix
                                // in the long list sets the name; otherwise suffix 0, 0x1c or 0x1e
                                // sets the group. A later entry overwrites what an earlier one
                                // set.
                                if (nameStatus == 0) {
                                    if ((recv_packet.getData()[namePos + 16] == (byte) 27) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 29)) {
                                        device.setNetbiosGroup(NETBIOSNAME);
                                    }

                                    if ((recv_packet.getData()[namePos + 16] == (byte) 0) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x01) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x03) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x06) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x1f) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x20) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x21) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x22) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x23) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x24) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x30) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x31) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x43) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x44) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x45) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x46) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x4c) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x42) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x52) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x87) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x6a) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0xbe) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0xbf)) {
                                        device.setNetbiosName(NETBIOSNAME);
                                    }
                                } else {
                                    if ((recv_packet.getData()[namePos + 16] == (byte) 0) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x1c) ||
                                            (recv_packet.getData()[namePos + 16] == (byte) 0x1e)) {
                                        device.setNetbiosGroup(NETBIOSNAME);
                                    }
                                }
                                nbr_name--;
                                namePos += 18;
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run SocketException:", e.getMessage());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run UnsupportedEncodingException:", e.getMessage());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run UnknownHostException:", e.getMessage());
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run SocketTimeoutException:", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run IOException:", e.getMessage());
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.NetBIOSRunnable.run ArrayIndexOutOfBoundsException:", e.getMessage());
                } finally {
                    // The socket is closed after every outcome, including a timeout.
                    if (netbiosSocket != null) {
                        netbiosSocket.close();
                    }
                }
            }
        }
    }

    /**
     * Holds the device detail fragments shown in the pager.
     */
    private class NetworkPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        NetworkPagerAdapter(FragmentManager fm, List<Fragment> data) {
            super(fm);
            this.fragments = data;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * POSITION_NONE makes the pager drop and rebuild every page on a data change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Rows of the device list, backed by its own RecordIndex copy that clearDevices and addDevices
     * rebuild from devices.
     */
    private class NetworkDeviceAdapter extends BaseAdapter {

        /**
         * Shadows the activity's devices; rows read only this copy, not the shared index.
         */
        private RecordIndex devices;
        private Context context;
        private int layoutResId;

        NetworkDeviceAdapter(Context context, int resource, RecordIndex objects) {
            this.context = context;
            this.layoutResId = resource;
            this.devices = new RecordIndex();
            for (ConnectionProfile device : objects.getAll()) {
                this.devices.add(device);
            }
        }

        void clearDevices() {
            this.devices.clear();
        }

        void addDevices(RecordIndex objects) {
            for (ConnectionProfile device : objects.getAll()) {
                this.devices.add(device);
            }
        }

        @Override
        public int getCount() {
            // Count of the copy, including the header entry.
            return devices.getAll().size();
        }

        @Override
        public ConnectionProfile getItem(int position) {
            // Position is the index in the copy's getAll() iteration order.
            return (ConnectionProfile) devices.getAll().toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder from the row tag, then fills the row from the device at this position
         * and sets its handlers.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            DeviceViewHolder holder;
            if (row == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new DeviceViewHolder();
                holder.questionImageView = row.findViewById(R.id.imageViewQuestion);
                holder.checkImageView = row.findViewById(R.id.imageViewCheck);
                holder.circleImageView = row.findViewById(R.id.imageViewCircle);
                holder.circle2ImageView = row.findViewById(R.id.imageViewCircle2);
                holder.circle3ImageView = row.findViewById(R.id.imageViewCircle3);
                holder.circle4ImageView = row.findViewById(R.id.imageViewCircle4);
                holder.circle5ImageView = row.findViewById(R.id.imageViewCircle5);
                holder.iconImageView = row.findViewById(R.id.imageViewIcon);
                holder.nameTextView = row.findViewById(R.id.textViewName);
                holder.ipAddressCountTextView = row.findViewById(R.id.textViewNumberIPAddress);
                holder.macAddressTextView = row.findViewById(R.id.textViewMACAddress);
                holder.ipAddressFirstPartTextView = row.findViewById(R.id.textViewIpAddressFirstPart);
                holder.ipAddressLastPartTextView = row.findViewById(R.id.textViewIpAddressLastPart);
                holder.vendorTextView = row.findViewById(R.id.textViewVendor);
                holder.changeTextView = row.findViewById(R.id.textViewChange);
                holder.onLineTextView = row.findViewById(R.id.textViewOnLine);
                holder.positionTextView = row.findViewById(R.id.textViewPosition);
                holder.itemLayout = row.findViewById(R.id.linearLayout);
                holder.ipAddressLayout = row.findViewById(R.id.ipAddressLinearLayout);
                holder.dividerView = row.findViewById(R.id.view);
                row.setTag(holder);
            } else {
                holder = (DeviceViewHolder) row.getTag();
            }

            final ConnectionProfile device = getItem(position);
            // The divider is hidden above the first row.
            if (position == 0) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            final DeviceViewHolder finalHolder = holder;
            holder.dividerView.setBackgroundColor(theme.dividerColor);
            holder.ipAddressFirstPartTextView.setTextColor(theme.textColor);
            holder.macAddressTextView.setTextColor(theme.textColor);
            holder.vendorTextView.setTextColor(theme.textColor);
            holder.changeTextView.setTextColor(theme.textColor);
            holder.ipAddressCountTextView.setTextColor(theme.secondaryTextColor);
            if (device != null) {
                // If there is secondary IP address
                if (device.getIpAddresses().size() > 1) {
                    // Shows the extra address count: 12 addresses give "+11" and three circles;
                    // over 99 give five circles.
                    String ipNbr = "+" + (device.getIpAddresses().size() - 1);
                    holder.ipAddressCountTextView.setText(ipNbr);
                    holder.circleImageView.setVisibility(View.VISIBLE);
                    if (device.getIpAddresses().size() > 9) {
                        holder.circle2ImageView.setVisibility(View.VISIBLE);
                        holder.circle3ImageView.setVisibility(View.VISIBLE);
                    }
                    if (device.getIpAddresses().size() > 99) {
                        holder.circle4ImageView.setVisibility(View.VISIBLE);
                        holder.circle5ImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A single address clears the counter and hides all five circles.
                    holder.ipAddressCountTextView.setText("");
                    holder.circleImageView.setVisibility(View.INVISIBLE);
                    holder.circle2ImageView.setVisibility(View.INVISIBLE);
                    holder.circle3ImageView.setVisibility(View.INVISIBLE);
                    holder.circle4ImageView.setVisibility(View.INVISIBLE);
                    holder.circle5ImageView.setVisibility(View.INVISIBLE);
                }
                // The check mark follows selectedDevices.
                if (isDeviceSelected(device)) {
                    holder.checkImageView.setImageResource(theme.checkIcon);
                } else {
                    holder.checkImageView.setImageResource(R.drawable.empty);
                }
                holder.itemLayout.setBackgroundResource(theme.clickBackground);
                holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // If IP Address is not broadcast
                        if (!device.getIpAddresses().get(0).equals("255.255.255.255")) {
                            // A long press selects the row, except the broadcast header row.
                            isLongClick = true;
                            finalHolder.checkImageView.setImageResource(theme.checkIcon);
                            selectDevice(device);
                        }
                        // Returning false lets the same press also fire the click handler, which
                        // sees isLongClick and does not open the pager.
                        return false;
                    }
                });
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isLongClick) {
                            // If device is not selected
                            if (!isDeviceSelected(device)) {
                                // A plain tap opens the pager for an unselected device and
                                // deselects a selected one.
                                showDevicePager(view);
                            } else {
                                deselectDevice(device);
                                finalHolder.checkImageView.setImageResource(R.drawable.empty);
                            }
                        }
                        isLongClick = false;
                    }
                });
                if (device.getIpAddresses().get(0).equals("255.255.255.255")) {
                    holder.dividerView.setVisibility(View.INVISIBLE);
                    holder.ipAddressLayout.setVisibility(View.INVISIBLE);
                    holder.macAddressTextView.setVisibility(View.INVISIBLE);
                } else {
                    holder.ipAddressLayout.setVisibility(View.VISIBLE);
                    holder.macAddressTextView.setVisibility(View.VISIBLE);
                }
                holder.ipAddressFirstPartTextView.setText(device.getIpAddressFirstPart());
                holder.ipAddressLastPartTextView.setText(device.getIpAddressLastPart());
                String MAC = device.getMac();
                String myWifiMac = appData.getMacAddress();
                // The MAC text colour is set when the MAC contains the phone's Wi-Fi MAC minus its
                // last character.
                if (myWifiMac != null && MAC.contains(myWifiMac.substring(0, myWifiMac.length() - 1))) {
                    holder.macAddressTextView.setTextColor(theme.textColor);
                }
                // A hide setting of 0 shows the MAC; any other value masks it.
                if (appData.getHideMacAddress() == 0) {
                    holder.macAddressTextView.setText(MAC);
                } else {
                    holder.macAddressTextView.setText("XX:XX:XX:XX:XX:XX");
                }
                holder.vendorTextView.setText(device.getVendor());
                // Hidden position text that showDevicePager reads to pick the page.
                holder.positionTextView.setText(String.valueOf(device.position));
                // A previous address is shown in brackets after an address change.
                if (device.getPreviousIpAddress() == null) {
                    holder.changeTextView.setVisibility(View.GONE);
                } else {
                    String changeText = "(" + device.getPreviousIpAddress() + ")";
                    holder.changeTextView.setText(changeText);
                    holder.changeTextView.setVisibility(View.VISIBLE);
                }
                holder.nameTextView.setVisibility(View.VISIBLE);
                holder.nameTextView.setGravity(Gravity.CENTER_VERTICAL);
                holder.changeTextView.setGravity(Gravity.CENTER_VERTICAL);
                // Name order: user name, then mDNS name, then NetBIOS name, then host name.
                if ((device.getName() != null) && (!device.getName().isEmpty())) {
                    holder.nameTextView.setText(device.getName());
                } else {
                    if ((device.getMdnsName() != null) && (!device.getMdnsName().isEmpty())) {
                        holder.nameTextView.setText(device.getMdnsName());
                    } else {
                        if ((device.getNetbiosName() != null) && (!device.getNetbiosName().isEmpty())) {
                            holder.nameTextView.setText(device.getNetbiosName());
                        } else {
                            if ((device.getHostname() != null) && (!device.getHostname().isEmpty())) {
                                String hostname = device.getHostname().replace("-", ".");
                                if (!device.getIpAddresses().get(0).equals(hostname)) {
                                    holder.nameTextView.setText(device.getHostname());
                                } else {
                                    holder.nameTextView.setText("");
                                    holder.nameTextView.setVisibility(View.GONE);
                                }
                            } else {
                                holder.nameTextView.setText("");
                                holder.nameTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // With both a name and a previous address shown, the name sits at the bottom of
                // its view and the change text at the top of its own.
                if ((holder.nameTextView.getVisibility() == View.VISIBLE) && (holder.changeTextView.getVisibility() == View.VISIBLE)) {
                    holder.nameTextView.setGravity(Gravity.BOTTOM);
                    holder.changeTextView.setGravity(Gravity.TOP);
                }
                holder.circleImageView.setImageResource(theme.circleIcon);
                holder.circle2ImageView.setImageResource(theme.circleIcon);
                holder.circle3ImageView.setImageResource(theme.circleIcon);
                holder.circle4ImageView.setImageResource(theme.circleIcon);
                holder.circle5ImageView.setImageResource(theme.circleIcon);
                float alphaValue;
                if (device.getStatus().getSecond()) {
                    alphaValue = 1f;
                    // Hidden text holds the last octet when online and the last octet plus 1000
                    // when offline, so .20 gives "20" or "1020".
                    holder.onLineTextView.setText(String.valueOf(Integer.parseInt(device.getIpAddressLastPart())));
                    holder.iconImageView.setImageResource(appData.getDeviceTypes().get(device.getDeviceType()).getIcon());
                    holder.ipAddressLastPartTextView.setTextColor(theme.darkAccentColor);
                    holder.nameTextView.setTextColor(theme.darkAccentColor);
                    holder.ipAddressLastPartTextView.setAlpha(alphaValue);
                    holder.nameTextView.setAlpha(alphaValue);
                } else {
                    // Offline rows are drawn at 38% opacity.
                    alphaValue = 0.38f;
                    holder.onLineTextView.setText(String.valueOf(Integer.parseInt(device.getIpAddressLastPart()) + 1000));
                    holder.iconImageView.setImageResource(appData.getDeviceTypes().get(device.getDeviceType()).getIcon());
                    holder.ipAddressLastPartTextView.setTextColor(theme.textColor);
                    holder.nameTextView.setTextColor(theme.textColor);
                    holder.ipAddressLastPartTextView.setAlpha(alphaValue);
                    holder.nameTextView.setAlpha(alphaValue);
                }
                holder.ipAddressFirstPartTextView.setAlpha(alphaValue);
                holder.macAddressTextView.setAlpha(alphaValue);
                holder.vendorTextView.setAlpha(alphaValue);
                holder.changeTextView.setAlpha(alphaValue);
                holder.ipAddressCountTextView.setAlpha(alphaValue);
                holder.iconImageView.setAlpha(alphaValue);
                holder.circleImageView.setAlpha(alphaValue);
                holder.circle2ImageView.setAlpha(alphaValue);
                holder.circle3ImageView.setAlpha(alphaValue);
                holder.circle4ImageView.setAlpha(alphaValue);
                holder.circle5ImageView.setAlpha(alphaValue);
                holder.dividerView.setAlpha(alphaValue);
                // The first status flag marks notifications as on for this device.
                if (device.getStatus().getFirst() != null && device.getStatus().getFirst()) {
                    holder.questionImageView.setImageResource(R.drawable.warning);
                } else {
                    holder.questionImageView.setImageResource(R.drawable.empty);
                }
                // Create listener on notification question mark
                if (((device.role == 0) || (device.role == 2)) && (!device.getIpAddresses().get(0).equals("255.255.255.255"))) {
                    // Only role 0 and role 2 entries, never the header, get the toggle.
                    holder.questionImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If monitoring was already set
                            if (device.getStatus().getFirst() != null) {
                                // If monitoring
                                if (device.getStatus().getFirst()) {
                                    // A set flag is cleared and updated in the database.
                                    finalHolder.questionImageView.setImageResource(R.drawable.empty);
                                    device.setStatus(new BooleanPair(false, device.getStatus().getSecond()));
                                    try {
                                        database.updateDeviceNotification(device.networkId, device.getIpAddresses().get(0), device.getMac(), device.getStatus());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Toast toast = Toast.makeText(view.getContext(), getResources().getString(R.string.notifications_disabled), Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    // A cleared flag is set and updated in the database.
                                    finalHolder.questionImageView.setImageResource(R.drawable.warning);
                                    device.setStatus(new BooleanPair(true, device.getStatus().getSecond()));
                                    try {
                                        database.updateDeviceNotification(device.networkId, device.getIpAddresses().get(0), device.getMac(), device.getStatus());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Toast toast = Toast.makeText(view.getContext(), getResources().getString(R.string.notifications_enabled), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            } else {
                                // A null flag is turned on with an insert instead of an update.
                                finalHolder.questionImageView.setImageResource(R.drawable.warning);
                                device.setStatus(new BooleanPair(true, device.getStatus().getSecond()));
                                try {
                                    database.insertDeviceNotification(device.networkId, device.getIpAddresses().get(0), device.getMac(), device.getStatus());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast toast = Toast.makeText(view.getContext(), getResources().getString(R.string.notifications_enabled), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                }
            }
            return row;
        }

        class DeviceViewHolder {
            ImageView questionImageView;
            ImageView checkImageView;
            ImageView circleImageView;
            ImageView circle2ImageView;
            ImageView circle3ImageView;
            ImageView circle4ImageView;
            ImageView circle5ImageView;
            ImageView iconImageView;
            TextView nameTextView;
            TextView ipAddressCountTextView;
            TextView macAddressTextView;
            TextView ipAddressFirstPartTextView;
            TextView ipAddressLastPartTextView;
            TextView vendorTextView;
            TextView changeTextView;
            TextView onLineTextView;
            TextView positionTextView;
            LinearLayout itemLayout;
            LinearLayout ipAddressLayout;
            View dividerView;
        }
    }

    /**
     * Rows of the merge dialog: networks with the same SSID as the current one. Tapping one folds
     * it into the current network and closes the dialog.
     */
    private class NetworkToMergeAdapter extends BaseAdapter {
        private Context context;
        private int layoutResId;
        private Dialog dialog;
        private ConnectionSettings selectedNetwork;
        private ArrayList<Map.Entry<Integer, ConnectionSettings>> networkEntries;

        NetworkToMergeAdapter(Context context, int resource, Dialog dialog, Map<Integer, ConnectionSettings> objects,
                              ConnectionSettings currentNetwork) {
            this.context = context;
            this.layoutResId = resource;
            this.dialog = dialog;
            this.selectedNetwork = currentNetwork;
            this.networkEntries = new ArrayList<>();
            networkEntries.addAll(objects.entrySet());
        }

        @Override
        public int getCount() {
            return networkEntries.size();
        }

        @Override
        public Map.Entry<Integer, ConnectionSettings> getItem(int position) {
            return networkEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            MergeViewHolder holder;
            if (row == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder = new MergeViewHolder();
                holder.networkIdTextView = row.findViewById(R.id.textViewNetworkId);
                holder.networkNameTextView = row.findViewById(R.id.textViewNetwork);
                holder.devicesTextView = row.findViewById(R.id.textViewDevices);
                holder.devicesCountTextView = row.findViewById(R.id.textViewDevicesCount);
                holder.networkItemLayout = row.findViewById(R.id.networkItemLinearLayout);
                holder.devicesLayout = row.findViewById(R.id.devicesLinearLayout);
                row.setTag(holder);
            } else {
                holder = (MergeViewHolder) row.getTag();
            }
            final Map.Entry<Integer, ConnectionSettings> item = getItem(position);
            holder.networkIdTextView.setText(String.valueOf(item.getValue().getId()));
            holder.networkNameTextView.setText(item.getValue().getSsid());
            holder.devicesCountTextView.setText(String.valueOf(item.getValue().getDeviceCount()));
            holder.networkNameTextView.setTextColor(theme.textColor);
            holder.devicesTextView.setTextColor(theme.textColor);
            holder.devicesCountTextView.setTextColor(theme.textColor);
            holder.networkItemLayout.setBackgroundResource(theme.clickBackground);
            holder.devicesLayout.setVisibility(View.VISIBLE);
            holder.networkItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Merge the clicked network into the selected network
                        ConnectionSettings network = item.getValue();
                        // The four checks cover one or several BSSIDs on each side; a network with
                        // no BSSIDs matches none of them, and then only the devices are moved.
                        if ((selectedNetwork.getBssids().size() == 1) && (network.getBssids().size() == 1)) {
                            database.addBssid(selectedNetwork.getId(), String.valueOf(selectedNetwork.getBssids().keySet().toArray()[0]));
                            database.addBssid(selectedNetwork.getId(), String.valueOf(network.getBssids().keySet().toArray()[0]));
                            database.updateNetworkBssids(selectedNetwork.getId());
                            database.updateNetworkBssids(network.getId());
                        }
                        if ((selectedNetwork.getBssids().size() == 1) && (network.getBssids().size() > 1)) {
                            database.addBssid(selectedNetwork.getId(), String.valueOf(selectedNetwork.getBssids().keySet().toArray()[0]));
                            database.updateNetworkBssids(selectedNetwork.getId());
                            database.mergeBssids(selectedNetwork.getId(), network.getId());
                        }
                        if ((selectedNetwork.getBssids().size() > 1) && (network.getBssids().size() == 1)) {
                            database.addBssid(selectedNetwork.getId(), String.valueOf(network.getBssids().keySet().toArray()[0]));
                            database.updateNetworkBssids(network.getId());
                        }
                        if ((selectedNetwork.getBssids().size() > 1) && (network.getBssids().size() > 1)) {
                            database.mergeBssids(selectedNetwork.getId(), network.getId());
                        }
                        // Read once before the loop, so devices moved in this loop are not seen as
                        // present by later ones.
                        RecordIndex selectedNetworkDevices = database.getNetworkDevices(selectedNetwork.getId());
                        for (ConnectionProfile networkDevice : database.getNetworkDevices(network.getId()).getAll()) {
                            // A device the selected network already has is deleted from the
                            // tapped network; any other device moves. Devices found without a MAC
                            // all carry "N/A", so they are known by address, as in saveNetwork.
                            String ip = networkDevice.getIpAddresses().get(0);
                            boolean present = networkDevice.getMac().equals("N/A")
                                    ? selectedNetworkDevices.containsIp(NetworkScanner.ipToLong(ip))
                                            || selectedNetworkDevices.containsIp(NetworkScanner.ipWithSuffixToLong(ip, 0))
                                    : selectedNetworkDevices.containsMac(networkDevice.getMac());
                            if (present) {
                                database.deleteDevice(networkDevice);
                            } else {
                                database.moveDevice(selectedNetwork.getId(), networkDevice);
                            }
                        }
                        // The tapped network is deleted after its devices are moved or deleted.
                        database.deleteNetwork(network.getId());
                        // Load all networks manually
                        loadAllNetworks();
                        // Reloads the merged network with stored statuses and re-selects its
                        // spinner row.
                        loadNetwork(selectedNetwork.getId(), false);
                        int tmpPosition = 0;
                        for (ConnectionSettings net : appData.getScanResults().values()) {
                            if (net.getId() == currentNetwork.getId()) {
                                networkSpinner.setSelection(tmpPosition);
                                selectedSpinnerPosition = tmpPosition;
                            }
                            tmpPosition++;
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.writeLog("MainActivity.NetworkToMergeAdapter.getView", e.getMessage());
                    }
                }
            });
            return row;
        }

        class MergeViewHolder {
            TextView networkIdTextView;
            TextView networkNameTextView;
            TextView devicesTextView;
            TextView devicesCountTextView;
            LinearLayout networkItemLayout;
            LinearLayout devicesLayout;
        }
    }

    /**
     * Chooses the network to show at start-up. A sort order of 0 means the stored selected network
     * id is used, and a stored id of 0 starts a scan; any other sort order value is itself passed
     * as the network id.
     */
    private void restoreSelection() {
        try {
            if (appData.getSortOrder() == 0) {
                Integer selectedNetworkID = database.getSelectedNetworkId();
                if (selectedNetworkID != 0) {
                    loadAllNetworks();
                    loadNetwork(selectedNetworkID, false);
                    if (appData.getScanResults() != null) {
                        int i = 0;
                        for (ConnectionSettings network : appData.getScanResults().values()) {
                            // With no current network the spinner goes to row 0 and i does not
                            // advance.
                            if (currentNetwork != null) {
                                if (network.getId() == currentNetwork.getId()) {
                                    networkSpinner.setSelection(i);
                                    selectedSpinnerPosition = i;
                                }
                                i++;
                            } else {
                                networkSpinner.setSelection(0);
                                selectedSpinnerPosition = 0;
                                AppLogger.writeLog("MainActivity.currentScanNetworkInitialize", "network is null");
                            }
                        }
                    } else {
                        networkSpinner.setSelection(0);
                        selectedSpinnerPosition = 0;
                        AppLogger.writeLog("MainActivity.currentScanNetworkInitialize", "networks is null");
                    }
                } else {
                    checkPermissionAndScan();
                }
            } else {
                loadAllNetworks();
                loadNetwork(appData.getSortOrder(), false);
                if (appData.getScanResults() != null) {
                    int i = 0;
                    for (ConnectionSettings network : appData.getScanResults().values()) {
                        if (currentNetwork != null) {
                            if (network.getId() == currentNetwork.getId()) {
                                networkSpinner.setSelection(i);
                                selectedSpinnerPosition = i;
                            }
                            i++;
                        } else {
                            networkSpinner.setSelection(0);
                            selectedSpinnerPosition = 0;
                            AppLogger.writeLog("MainActivity.currentScanNetworkInitialize", "network is null");
                        }
                    }
                } else {
                    networkSpinner.setSelection(0);
                    selectedSpinnerPosition = 0;
                    AppLogger.writeLog("MainActivity.currentScanNetworkInitialize", "networks is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.currentScanNetworkInitialize", e.getMessage());
        }
    }

    private void exportNetworkData() {
        Toast toast;
        try {
            // Shows a toast for the result of exportNetworkCsv on the current network.
            if (database.exportNetworkCsv(currentNetwork)) {
                toast = Toast.makeText(this, getResources().getString(R.string.exportCSV_success), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(this, getResources().getString(R.string.exportCSV_failed), Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.exportNetworkData", e.getMessage());
        }
    }

    /**
     * Inserts the current network if its SSID and first BSSID key aren't stored. It then inserts
     * devices whose MAC (or, without one, address) is not yet stored under that network and
     * updates the rest. Called from NetworkSaveTask's background thread and from stopNetworkScan.
     * With an empty BSSID map, toArray()[0] throws and nothing is saved.
     */
    private void saveNetwork() {
        try {
            // Looked up by SSID and the first BSSID key, the same pair loadNetworkFromDb uses.
            ConnectionSettings existingNetwork = database.findNetwork(currentNetwork.getSsid(),
                    String.valueOf(currentNetwork.getBssids().keySet().toArray()[0]));
            long networkId;
            if (existingNetwork == null) {
                networkId = database.insertNetwork(currentNetwork);
            } else {
                networkId = existingNetwork.getId();
            }
            // NetworkSaveTask calls this off the UI thread, so the view is set there.
            String networkIdText = String.valueOf(networkId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewNetworkId.setText(networkIdText);
                }
            });
            // Stored devices are read once, before any of this save's inserts.
            RecordIndex devicesInNetwork = database.getNetworkDevices(networkId);
            // Held for the whole loop, so locked workers can't change devices in the middle of the
            // save.
            synchronized (devices.getAll()) {
                for (ConnectionProfile networkDevice : devices.getAll()) {
                    // Devices found without a MAC all carry "N/A", so they are known by address.
                    String ip = networkDevice.getIpAddresses().get(0);
                    boolean stored = networkDevice.getMac().equals("N/A")
                            ? devicesInNetwork.containsIp(NetworkScanner.ipToLong(ip))
                                    || devicesInNetwork.containsIp(NetworkScanner.ipWithSuffixToLong(ip, 0))
                            : devicesInNetwork.containsMac(networkDevice.getMac());
                    if (!stored) {
                        // New entries get the network id before they are inserted.
                        networkDevice.networkId = (int) networkId;
                        database.insertDevice(networkId, networkDevice);
                    } else {
                        database.updateDevice(networkDevice);
                    }
                    // One progress tick per device saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setProgress(progressCount);
                                progressBar.setSecondaryProgress(progressCount);
                            }
                            progressCount++;
                        }
                    });
                }
            }
            // The id and the stored selection are set only after every device is written.
            currentNetwork.setId((int) networkId);
            database.setSelectedNetworkId(networkId);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.saveNetwork", e.getMessage());
        }
    }

    /**
     * Finds the current network by SSID and first BSSID, or inserts it, then loads its stored
     * devices marked offline so the scan can merge finds into them.
     */
    private void loadNetworkFromDb() {
        try {
            // Check if the current SSID and BSSID are in the database
            ConnectionSettings existingNetwork =
                    database.findNetwork(currentNetwork.getSsid(), String.valueOf(currentNetwork.getBssids().keySet().toArray()[0]));

            // If SSID and BSSID are not found in the database, create new network in the database
            if (existingNetwork != null) {
                currentNetwork.setId(existingNetwork.getId());
                currentNetwork.setNotification(existingNetwork.getNotification());
                // position counts only entries with an id of 0 or more. For ids -1, 3 and 5 and a
                // current id of 5: -1 leaves position at 0, 3 moves it to 1, and 5 matches at 1.
                int position = 0;
                for (ConnectionSettings network : appData.getScanResults().values()) {
                    if (network.getId() == currentNetwork.getId()) {
                        networkSpinner.setSelection(position);
                        selectedSpinnerPosition = position;
                        break;
                    }
                    if (network.getId() >= 0) {
                        position++;
                    }
                }
                // The counts made here are replaced when loadNetwork resets and recounts them
                // below.
                totalDeviceCount = 0;
                for (ConnectionProfile networkDevice : database.getNetworkDevices(existingNetwork.getId()).getAll()) {
                    synchronized (devices.getAll()) {
                        if (networkDevice.getStatus().getSecond()) {
                            connectedDeviceCount++;
                        }
                        devices.add(networkDevice);
                        if (!networkDevice.getIpAddresses().get(0).equals("255.255.255.255")) {
                            totalDeviceCount++;
                        }
                    }
                }
            } else {
                // A new network starts with notifications off and becomes the last spinner row.
                currentNetwork.setNotification(new BooleanHolder(false));
                currentNetwork.setId((int) database.insertNetwork(currentNetwork));
                appData.getScanResults().put(currentNetwork.getId(), currentNetwork);
                networkSpinner.setSelection(appData.getScanResults().size() - 1);
                selectedSpinnerPosition = appData.getScanResults().size() - 1;
            }
            currentNetwork.selected = true;
            // loadAllNetworks reads this id text to mark the network selected.
            textViewNetworkId.setText(String.valueOf(currentNetwork.getId()));
            deviceAdapter.clearDevices();
            refreshDeviceList();
            // Reloads the map from the database, so currentNetwork becomes the stored object of
            // this id.
            loadAllNetworks();
            // statsOnly true loads every stored device as offline, so fillNetworkDevice treats
            // each as stored but not yet found.
            loadNetwork(currentNetwork.getId(), true);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.getWifiNetworkInformationFromDB", e.getMessage());
        }
    }

    /**
     * Clears the list and collects fresh connection details into a new currentNetwork, then shows
     * the Wi-Fi scan, the mobile view, the tethering view or the no-connection view.
     */
    private void startNetworkScan() {
        swipeRefreshLayout.setRefreshing(true);
        AppLogger.writeLog("MainActivity.startNetworkScan", "Start to scan the network");
        try {
            // Progress restarts at 0 for each scan.
            progressCount = 0;
            synchronized (devices.getAll()) {
                devices.clear();
                deviceAdapter.clearDevices();
                deviceAdapter.notifyDataSetChanged();
            }
            currentNetwork = new ConnectionSettings();
            // A null result means no connection; a result without network info is shown as no
            // connection too.
            NetworkState r = appData.collectNetworkInfo(currentNetwork);
            // If r is null there is no network connection
            if (r != null) {
                // If connection interface is up
                if (r.getNetworkInfo() != null) {
                    AppLogger.writeLog("MainActivity.startNetworkScan", "Connection is up");
                    textViewNetworkName.setText(currentNetwork.getSsid());
                    networkSpinner.setVisibility(View.VISIBLE);
                    textViewNetworkName.setVisibility(View.GONE);
                    textViewNetworkType.setVisibility(View.GONE);
                    // If wifi
                    if (r.getNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                        AppLogger.writeLog("MainActivity.startNetworkScan", "Wifi network");
                        if (r.getDetails() != null) {
                            // Only getPrefixLength() values 16 to 30 set a maximum. Any other value
                            // keeps the bar's previous maximum.
                            if (r.getDetails().getPrefixLength() == 16) {
                                progressBar.setMax(196708);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 196708");
                            }
                            if (r.getDetails().getPrefixLength() == 17) {
                                progressBar.setMax(98404);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 98404");
                            }
                            if (r.getDetails().getPrefixLength() == 18) {
                                progressBar.setMax(49252);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 49252");
                            }
                            if (r.getDetails().getPrefixLength() == 19) {
                                progressBar.setMax(24576);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 24576");
                            }
                            if (r.getDetails().getPrefixLength() == 20) {
                                progressBar.setMax(12388);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 12388");
                            }
                            if (r.getDetails().getPrefixLength() == 21) {
                                progressBar.setMax(6244);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 6244");
                            }
                            if (r.getDetails().getPrefixLength() == 22) {
                                progressBar.setMax(3172);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 3172");
                            }
                            if (r.getDetails().getPrefixLength() == 23) {
                                progressBar.setMax(1636);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 1636");
                            }
                            if (r.getDetails().getPrefixLength() == 24) {
                                progressBar.setMax(868);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 868");
                            }
                            if (r.getDetails().getPrefixLength() == 25) {
                                progressBar.setMax(484);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 484");
                            }
                            if (r.getDetails().getPrefixLength() == 26) {
                                progressBar.setMax(292);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 292");
                            }
                            if (r.getDetails().getPrefixLength() == 27) {
                                progressBar.setMax(196);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 196");
                            }
                            if (r.getDetails().getPrefixLength() == 28) {
                                progressBar.setMax(148);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 148");
                            }
                            if (r.getDetails().getPrefixLength() == 29) {
                                progressBar.setMax(124);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 124");
                            }
                            if (r.getDetails().getPrefixLength() == 30) {
                                progressBar.setMax(112);
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Progressbar Max value = 112");
                            }
                        }
                        // The progress maximum is set before the scan starts.
                        scanWifiNetwork(r);
                        questionImageView.setVisibility(View.VISIBLE);
                    } else {
                        // If mobile
                        if (r.getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                            // Mobile data is shown as a network under key -1 that holds only the
                            // phone itself.
                            if (!appData.getTetheringEnabled()) {
                                AppLogger.writeLog("MainActivity.startNetworkScan", "Mobile network");
                                currentNetwork.selected = true;
                                appData.getScanResults().put(-1, currentNetwork);
                                networkAdapter.clearNetworks();
                                refreshNetworkList();
                                networkSpinner.setSelection(0);
                                selectedSpinnerPosition = 0;
                                scanMobileNetwork();
                                swipeRefreshLayout.setRefreshing(false);
                                deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
                            } else {
                                // Tethering network
                                showTetheringNetwork();
                            }
                        }
                    }
                } else {
                    // Without network info the no-connection view is shown unless tethering is on.
                    if (!appData.getTetheringEnabled()) {
                        AppLogger.writeLog("MainActivity.startNetworkScan", "No connection, networkInfoResult not null");
                        networkSpinner.setVisibility(View.INVISIBLE);
                        textViewNetworkName.setVisibility(View.VISIBLE);
                        textViewNetworkType.setVisibility(View.VISIBLE);
                        showNetworkNoConnected();
                        editNetworkImageView.setVisibility(View.INVISIBLE);
                        deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
                        questionImageView.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Tethering network
                        showTetheringNetwork();
                    }
                }
            } else {
                if (!appData.getTetheringEnabled()) {
                    AppLogger.writeLog("MainActivity.startNetworkScan", "No connection, networkInfoResult is null");
                    networkSpinner.setVisibility(View.INVISIBLE);
                    textViewNetworkName.setVisibility(View.VISIBLE);
                    textViewNetworkType.setVisibility(View.VISIBLE);
                    showNetworkNoConnected();
                    editNetworkImageView.setVisibility(View.INVISIBLE);
                    deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
                    questionImageView.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Tethering network
                    showTetheringNetwork();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.startNetworkScan", e.getMessage());
        }
    }

    /**
     * On Android 10 and later without fine location permission, the scan waits for
     * onRequestPermissionsResult; otherwise it starts now.
     */
    private void checkPermissionAndScan() {
        // Check if device is running Android 10 and above and Fine location permission has not been granted
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Request code 1; the result handler starts the scan whether or not the permission is
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            startNetworkScan();
        }
    }

    /**
     * Stops a running scan from the UI: workers see scanStopped and end, what was found so far is
     * saved here on the UI thread and the list is reloaded from the database.
     */
    private void stopNetworkScan() {
        AppLogger.writeLog("MainActivity.stopNetworkScan", "Stop to scan the network");
        try {
            scanStopped = true;
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            // Saves here because NetworkSaveTask skips its save once scanStopped is set.
            saveNetwork();
            loadAllNetworks();
            deviceAdapter.clearDevices();
            refreshDeviceList();
            unlockDrawer();
            networkSpinner.setEnabled(true);
            searchImageView.setVisibility(View.VISIBLE);
            stopImageView.setVisibility(View.INVISIBLE);
            textViewNetworkAddress.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.stopNetworkScan", e.getMessage());
        }
    }

    /**
     * Sets the controls for a running scan, then starts the listener, loads the stored network and
     * starts discovery.
     */
    private void scanWifiNetwork(NetworkState networkInfoResult) {
        try {
            editNetworkImageView.setVisibility(View.INVISIBLE);
            deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
            lockDrawer();
            networkSpinner.setEnabled(false);
            // Cleared before the listener starts, because its loop runs only while scanStopped is
            // false.
            scanStopped = false;
            searchImageView.setVisibility(View.INVISIBLE);
            stopImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            networkImageView.setImageResource(R.drawable.wifi_light);
            textViewNetworkType.setText(R.string.wifi_network);

            // A new listener thread for every scan; the field lets the merge code send questions
            // through it.
            multicastThread = new MulticastDnsThread();
            multicastThread.start();

            textViewNetworkAddress.setVisibility(View.VISIBLE);

            // Create network and device record in DB
            loadNetworkFromDb();

            // Runs after loadNetworkFromDb so the stored devices are already in devices, offline,
            // when the first finds are merged.
            startDiscovery(networkInfoResult);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.scanWifiNetwork", e.getMessage());
        }
    }

    /**
     * Pings the broadcast address once, then runs NetworkDiscoveryTask on a new pool kept in
     * executorService.
     */
    private void startDiscovery(NetworkState networkInfoResult) {
        try {
            // The round trip through bytesToInt, intToBytes and bytesToInt reverses the byte order
            // of the broadcast address. One of 14 01 A8 C0 gives addr 0xC0A80114.
            byte[] ipAddressByte = intToBytes(bytesToInt(networkInfoResult.getDetails().getBroadcastAddress()));
            int addr = bytesToInt(ipAddressByte);
            String ipAddress = appData.intToIp(addr);
            // A one-task pool for the broadcast ping, shut down once its task ends.
            ExecutorService executorService = Executors.newFixedThreadPool(20);
            // The broadcast address goes through the same runnable as the sweep.
            executorService.execute(new NetworkDeviceRunnable(ipAddress));
            executorService.shutdown();
            this.executorService = Executors.newFixedThreadPool(20);

            discoveryTask = new NetworkDiscoveryTask(networkInfoResult.getDetails(), networkInfoResult.getWifiInfo().getBSSID());
            discoveryTask.executeOnExecutor(this.executorService);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.getWifiNetworkInformation", e.getMessage());
        }
    }

    /**
     * Big-endian: {192, 168, 1, 20} gives 0xC0A80114.
     */
    private int bytesToInt(byte[] buf) {
        return ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) |
                ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
    }

    // Converts to bytes and reverses the byte order
    private byte[] intToBytes(final int integer) {
        byte[] ret = new byte[4];
        ret[3] = (byte) (integer & 0xFF);
        ret[2] = (byte) ((integer >> 8) & 0xFF);
        ret[1] = (byte) ((integer >> 16) & 0xFF);
        ret[0] = (byte) ((integer >> 24) & 0xFF);
        // Reverses the big-endian bytes in place: 0x0A000001 gives {0x01, 0x00, 0x00, 0x0A}.
        for (int i = (ret.length - 1), j = 0; i > j; ++j, --i) {
            byte b = ret[i];
            ret[i] = ret[j];
            ret[j] = b;
        }
        return ret;
    }

    /**
     * Hex of the string's ASCII bytes with no leading zeros: "7" gives "37" and "12" gives "3132".
     */
    private String toHexString(String s) throws UnsupportedEncodingException {
        return String.format("%x", new BigInteger(1, s.getBytes("ASCII")));
    }

    /**
     * Shows mobile data without a sweep: the controls go idle, scanStopped is set and the list
     * holds only the phone's own entry.
     */
    private void scanMobileNetwork() {
        try {
            unlockDrawer();
            networkSpinner.setEnabled(true);
            scanStopped = true;
            searchImageView.setVisibility(View.VISIBLE);
            stopImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            questionImageView.setImageResource(R.drawable.empty);
            networkImageView.setImageResource(R.drawable.data_light);
            textViewNetworkType.setText(R.string.mobile_data);
            synchronized (devices.getAll()) {
                devices.add(appData.getCurrentDevice());
            }
            deviceAdapter.clearDevices();
            refreshDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.scanMobileNetwork", e.getMessage());
        }
    }

    /**
     * Reloads every stored network into appData.getScanResults(), marks the one the phone is
     * connected to and the one whose id textViewNetworkId holds, and refreshes the spinner.
     */
    private void loadAllNetworks() {
        int currentNetworkId = -1;
        try {
            // Empty id text means no selection and is taken as -1.
            if (textViewNetworkId.getText().toString().equals("")) {
                currentNetworkId = -1;
            } else {
                currentNetworkId = Integer.valueOf(textViewNetworkId.getText().toString());
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo.getSSID() wraps a UTF-8 SSID in quotes; they are removed before
                // comparing with stored SSIDs.
                String SSID = wifiInfo.getSSID();
                if (!SSID.equals("")) {
                    SSID = SSID.replace("\"", "");
                } else {
                    SSID = null;
                }
                String BSSID = null;
                if (wifiInfo.getBSSID() != null) {
                    // Uppercased before it is compared with the stored BSSID keys.
                    BSSID = wifiInfo.getBSSID().toUpperCase();
                }
                // Get all networks from database
                Map<Integer, ConnectionSettings> networkMap = database.getAllNetworks();
                // Clearing also drops entries that are not in the database, such as the mobile
                // entry under -1.
                appData.getScanResults().clear();
                // For each database network
                for (ConnectionSettings network : networkMap.values()) {
                    network.setConnected(false);
                    // Connected means the same SSID and one stored BSSID key equal to the current
                    // BSSID.
                    if (network.getSsid().equals(SSID)) {
                        for (String mac : network.getBssids().keySet()) {
                            if (mac.equals(BSSID)) {
                                network.setConnected(true);
                            }
                        }
                    }
                    // The stored object with the selected id replaces currentNetwork.
                    if (network.getId() == currentNetworkId) {
                        network.selected = true;
                        currentNetwork = network;
                    } else {
                        network.selected = false;
                    }
                    // Empty id text becomes "-1" here once any network is stored.
                    textViewNetworkId.setText(String.valueOf(currentNetworkId));
                    appData.getScanResults().put(network.getId(), network);
                }
            }
            networkAdapter.clearNetworks();
            refreshNetworkList();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.loadAllNetworks", e.getMessage());
        }
    }

    /**
     * Shows a stored network: resets the counts, reloads its devices and stores it as the selected
     * network. With statsOnly true every device is loaded offline; otherwise stored statuses are
     * kept, except role 1, which is always shown online.
     */
    private void loadNetwork(Integer networkRecordID, Boolean statsOnly) {
        try {
            totalDeviceCount = 0;
            connectedDeviceCount = 0;

            // Clear devices array
            synchronized (devices.getAll()) {
                devices.clear();
                deviceAdapter.clearDevices();
                deviceAdapter.notifyDataSetChanged();
                // A network not in the map leaves the list empty and changes nothing else.
                ConnectionSettings network = appData.getScanResults().get(networkRecordID);

                if (network != null) {
                    // Highlight item
                    network.selected = true;

                    currentNetwork = network;
                    textViewNetworkId.setText(String.valueOf(networkRecordID));

                    // Change icon
                    ImageView networkImageView = findViewById(R.id.networkImageView);
                    // The network icon becomes the Wi-Fi icon.
                    networkImageView.setImageResource(R.drawable.wifi_light);
                    if ((currentNetwork != null) && (currentNetwork.getType() != null)) {
                        // A null notification value shows no warning icon.
                        if (currentNetwork.getNotification().getValue() == null) {
                            questionImageView.setImageResource(R.drawable.empty);
                        } else if (currentNetwork.getNotification().getValue()) {
                            questionImageView.setImageResource(R.drawable.warning);
                        } else {
                            questionImageView.setImageResource(R.drawable.empty);
                        }
                    }
                    String ssid;
                    String networkType;
                    ssid = network.getSsid();
                    networkType = network.getType();
                    textViewNetworkName.setText(ssid);
                    textViewNetworkType.setText(networkType);

                    if (network.getType().equals("Mobile data")) {
                        textViewNetworkType.setText(getResources().getString(R.string.mobile_data));
                    }
                    if (network.getType().equals("Wireless network")) {
                        textViewNetworkType.setText(getResources().getString(R.string.wifi_network));
                    }
                    if (network.getType().equals("Network inserted manually")) {
                        textViewNetworkType.setText(getResources().getString(R.string.network_inserted_manually));
                    }

                    // Load database stored devices
                    for (ConnectionProfile networkDevice : database.getNetworkDevices(networkRecordID).getAll()) {

                        // If not statistics only
                        if (!statsOnly) {
                            // Stored devices other than role 1 keep their stored status and count
                            // as connected when online.
                            if (networkDevice.role != 1) {
                                devices.add(networkDevice);

                                // If device is on line
                                if (networkDevice.getStatus().getSecond()) {
                                    connectedDeviceCount++;
                                }
                            } else {
                                // role 1 is always shown online with its first flag cleared.
                                networkDevice.setStatus(new BooleanPair(false, true));
                                devices.add(networkDevice);
                                connectedDeviceCount++;
                            }
                        } else {
                            // Stats mode keeps the first flag and marks the device offline.
                            networkDevice.setStatus(new BooleanPair(networkDevice.getStatus().getFirst(), false));
                            devices.add(networkDevice);
                        }
                        // The header entry is not counted in the total.
                        if (!networkDevice.getIpAddresses().get(0).equals("255.255.255.255")) {
                            totalDeviceCount++;
                        }
                    }
                    refreshDeviceList();
                    networkAdapter.clearNetworks();
                    refreshNetworkList();
                    database.setSelectedNetworkId(networkRecordID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.loadNetwork", e.getMessage());
        }
    }

    private void refreshDeviceList() {
        // Add Broadcast address to get the list header
        synchronized (devices.getAll()) {
            List<String> IPAddresses = new ArrayList<>();
            IPAddresses.add("255.255.255.255");
            ConnectionProfile broadcastDevice = new ConnectionProfile(-1, IPAddresses, "", -1);
            broadcastDevice.setStatus(new BooleanPair(false, false));
            devices.add(broadcastDevice);
            int i = 0;
            for (ConnectionProfile networkDevice : devices.getAll()) {
                // position is read back by showDevicePager from the row's hidden text.
                networkDevice.position = i;
                i++;
            }
            deviceAdapter.addDevices(devices);
        }
        deviceAdapter.notifyDataSetChanged();
        // Any selection is dropped, so the delete icon is hidden below.
        selectedDevices.clear();
        editNetworkImageView.setVisibility(View.VISIBLE);
        deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends every scan result to the spinner adapter; each caller clears it first.
     */
    private void refreshNetworkList() {
        networkAdapter.addNetworks(appData.getScanResults());
        networkAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the shared indexes and adapters; the pager starts with pages for the still empty
     * device list.
     */
    private void initAdapters() {
        currentNetwork = new ConnectionSettings();
        devices = new RecordIndex();
        selectedDevices = new RecordIndex();
        networkAdapter = new NetworkAdapter(this, R.layout.network, appData.getScanResults());
        pagerAdapter = new NetworkPagerAdapter(getSupportFragmentManager(), buildDevicePages(devices));
    }

    /**
     * One detail fragment per device other than the header, keyed by MAC and first address.
     */
    private List<Fragment> buildDevicePages(RecordIndex data) {
        List<Fragment> pages = new ArrayList<>();
        for (ConnectionProfile networkDevice : data.getAll()) {
            if (!networkDevice.getIpAddresses().get(0).equals("255.255.255.255")) {
                pages.add(NetworkDeviceDetailsFragment.newInstance(networkDevice.getMac(), networkDevice.getIpAddresses().get(0)));
            }
        }
        return pages;
    }

    /**
     * Explains the location permission. Either button goes on to restoreSelection; Cancel also
     * stores "dontshowagain" so onCreate skips the dialog next time.
     */
    private void showPermissionDialog(Context context, final SharedPreferences.Editor editor, ThemeColors appTheme) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_permission);
        LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(appTheme.backgroundColor);
        LinearLayout linearLayoutTitle = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
        linearLayoutTitle.setBackgroundColor(appTheme.darkAccentColor);
        TextView textViewDescription = (TextView) dialog.findViewById(R.id.textViewDescription);
        textViewDescription.setTextColor(appTheme.textColor);
        TextView textViewEnable = (TextView) dialog.findViewById(R.id.textViewEnable);
        textViewEnable.setTextColor(appTheme.darkAccentColor);
        textViewEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreSelection();
                dialog.dismiss();
            }
        });
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewCancel.setTextColor(appTheme.darkAccentColor);
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                restoreSelection();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Deletes a network and its spinner entry. When it was the network shown, the list is emptied
     * and the first remaining network is loaded; with none left the header stays empty.
     */
    private void removeNetwork(ConnectionSettings network) {
        try {
            database.deleteNetwork(network.getId());
            appData.getScanResults().remove(network.getId());
            networkAdapter.clearNetworks();
            refreshNetworkList();
            // Check if network to delete is the selected network
            if (Integer.parseInt(textViewNetworkId.getText().toString()) == network.getId()) {
                synchronized (devices.getAll()) {
                    devices.clear();
                    deviceAdapter.clearDevices();
                    deviceAdapter.notifyDataSetChanged();
                }
                networkImageView.setImageResource(android.R.color.transparent);
                questionImageView.setImageResource(R.drawable.empty);
                textViewNetworkName.setText("");
                textViewNetworkType.setText("");
                // The first value in map order becomes the shown network.
                if (appData.getScanResults().size() > 0) {
                    ConnectionSettings firstNetwork = (ConnectionSettings) appData.getScanResults().values().toArray()[0];
                    textViewNetworkId.setText(String.valueOf(firstNetwork.getId()));
                    loadNetwork(firstNetwork.getId(), false);
                    networkSpinner.setSelection(0);
                    selectedSpinnerPosition = 0;
                }
            }

            if (networkSpinner.isDropDownOpen()) {
                closeSpinnerDropDown(networkSpinner);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.removeNetwork", e.getMessage());
        }
    }

    /**
     * While anything is selected, the delete icon replaces the edit icon.
     */
    private void selectDevice(ConnectionProfile networkDevice) {
        selectedDevices.add(networkDevice);
        editNetworkImageView.setVisibility(View.INVISIBLE);
        deleteNetworkDeviceImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes one device; the delete icon stays while any device is still selected.
     */
    private void deselectDevice(ConnectionProfile networkDevice) {
        selectedDevices.remove(networkDevice);
        editNetworkImageView.setVisibility(View.INVISIBLE);
        deleteNetworkDeviceImageView.setVisibility(View.VISIBLE);
        if (selectedDevices.getAll().size() == 0) {
            editNetworkImageView.setVisibility(View.VISIBLE);
            deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
        }
        // Cleared so the next tap is read as a plain click.
        isLongClick = false;
    }

    /**
     * Matches the entry itself, since devices found without a MAC all carry "N/A".
     */
    private Boolean isDeviceSelected(ConnectionProfile networkDevice) {
        Boolean selected = false;
        if (selectedDevices.getAll().contains(networkDevice)) {
            selected = true;
        }
        return  selected;
    }

    /**
     * Shows the networks that share the current SSID in a dialog whose rows merge on tap.
     */
    private void mergeNetwork(final Map<Integer, ConnectionSettings> networkMap,
                              final ConnectionSettings currentNetwork) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_merge_network);
            LinearLayout linearLayoutTitle = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
            linearLayoutTitle.setBackgroundColor(theme.darkAccentColor);
            LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            NetworkToMergeAdapter networkToMergeAdapter = new NetworkToMergeAdapter(this, R.layout.network, dialog, networkMap, currentNetwork);
            ListView lv = (ListView) dialog.findViewById(R.id.networkToMergeListView);
            lv.setBackgroundColor(theme.backgroundColor);
            lv.setAdapter(networkToMergeAdapter);
            lv.setDivider(null);
            lv.setDividerHeight(0);
            ImageView imageViewClose = dialog.findViewById(R.id.imageViewClose);
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.mergeNetwork", e.getMessage());
        }
    }

    /**
     * Opens the detail pager at the tapped row's position.
     */
    private void showDevicePager(View view) {
        currentPosition = Integer.valueOf(((TextView) view.findViewById(R.id.textViewPosition)).getText().toString());
        synchronized (devices.getAll()) {
            // The last position gets no pager. buildDevicePages leaves out the header entry, so
            // row positions match page indexes when that entry comes last in getAll() order.
            if (currentPosition != (devices.getAll().size() - 1)) {
                lockDrawer();
                networkSpinner.setEnabled(false);
                drawerImageView.setVisibility(View.INVISIBLE);
                relativeLayoutSearchStop.setVisibility(View.INVISIBLE);
                backImageView.setVisibility(View.VISIBLE);
                viewPager.removeAllViews();
                // Pages are rebuilt from the current devices each time.
                pagerAdapter = new NetworkPagerAdapter(getSupportFragmentManager(), buildDevicePages(devices));
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentPosition);
                networkLinearLayout.setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                editTextDeviceName.setVisibility(View.VISIBLE);
                textViewApp.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns from the pager to the list; the drawer and spinner are unlocked only when no scan is
     * running.
     */
    private void showNetworkList() {
        linearLayoutApp.setBackgroundColor(theme.darkAccentColor);
        textViewApp.setText(getResources().getString(R.string.app_name));
        textViewApp.setVisibility(View.VISIBLE);
        drawerImageView.setVisibility(View.VISIBLE);
        editTextDeviceName.setVisibility(View.INVISIBLE);
        backImageView.setVisibility(View.INVISIBLE);
        relativeLayoutSearchStop.setVisibility(View.VISIBLE);
        if (scanStopped) {
            unlockDrawer();
            networkSpinner.setEnabled(true);
        }
        viewPager.setVisibility(View.INVISIBLE);
        networkLinearLayout.setVisibility(View.VISIBLE);
        deviceAdapter.clearDevices();
        refreshDeviceList();
    }

    /**
     * Switching to a stored network stops any running scan and shows the network from the
     * database. If it is the network the phone is connected to (same SSID and one BSSID key
     * matches), a new scan starts. Otherwise it becomes the stored selection.
     */
    private void loadNetworkFromView(View view) {
        try {
            // Counts start at 0 and are recounted from the stored devices below.
            totalDeviceCount = 0;
            connectedDeviceCount = 0;
            editNetworkImageView.setVisibility(View.VISIBLE);
            deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);

            // Stops any running scan; its workers end on this flag.
            scanStopped = true;
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            unlockDrawer();
            networkSpinner.setEnabled(true);
            searchImageView.setVisibility(View.VISIBLE);
            stopImageView.setVisibility(View.INVISIBLE);
            textViewNetworkAddress.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            closeDrawer();

            // Clear devices array
            synchronized (devices.getAll()) {
                devices.clear();
                deviceAdapter.clearDevices();
                deviceAdapter.notifyDataSetChanged();
                // The network id comes from the hidden id text of the tapped row.
                int networkRecordID = Integer.parseInt(((TextView) view.findViewById(R.id.textViewNetworkId)).getText().toString());
                ConnectionSettings network = appData.getScanResults().get(networkRecordID);

                // Highlight item
                network.selected = true;
                currentNetwork = network;
                textViewNetworkId.setText(String.valueOf(networkRecordID));

                ImageView networkImageView = findViewById(R.id.networkImageView);
                // The database icon marks a network shown from storage.
                networkImageView.setImageResource(R.drawable.database_light);
                if ((currentNetwork != null) && (currentNetwork.getType() != null)) {
                    if (!currentNetwork.getType().equals("Mobile data")) {
                        questionImageView.setVisibility(View.VISIBLE);
                        if (currentNetwork.getNotification().getValue() == null) {
                            questionImageView.setImageResource(R.drawable.empty);
                        } else if (currentNetwork.getNotification().getValue()) {
                            questionImageView.setImageResource(R.drawable.warning);
                        } else {
                            questionImageView.setImageResource(R.drawable.empty);
                        }
                    } else {
                        questionImageView.setVisibility(View.INVISIBLE);
                    }
                }
                Map<String, String> bssids;
                String ssid;
                String networkType = network.getType();
                bssids = network.getBssids();
                ssid = network.getSsid();
                textViewNetworkName.setText(ssid);
                textViewNetworkType.setText(networkType);
                if (network.getType().equals("Mobile data")) {
                    textViewNetworkType.setText(getResources().getString(R.string.mobile_data));
                }
                if (network.getType().equals("Wireless network")) {
                    textViewNetworkType.setText(getResources().getString(R.string.wifi_network));
                }
                if (network.getType().equals("Network inserted manually")) {
                    textViewNetworkType.setText(getResources().getString(R.string.network_inserted_manually));
                }
                // Load database stored devices
                for (ConnectionProfile networkDevice : database.getNetworkDevices(networkRecordID).getAll()) {
                    // Stored statuses are kept here, unlike loadNetwork in stats mode.
                    devices.add(networkDevice);
                    if (networkDevice.getStatus().getSecond()) {
                        connectedDeviceCount++;
                    }
                    if (!networkDevice.getIpAddresses().get(0).equals("255.255.255.255")) {
                        totalDeviceCount++;
                    }
                }
                refreshDeviceList();
                networkAdapter.clearNetworks();
                refreshNetworkList();
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (null != wifiManager) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String SSID = wifiInfo.getSSID();
                    if (!SSID.equals("")) {
                        SSID = SSID.replace("\"", "");
                    } else {
                        SSID = null;
                    }
                    String BSSID = null;
                    if (wifiInfo.getBSSID() != null) {
                        BSSID = wifiInfo.getBSSID().toUpperCase();
                    }
                    // Map keys are unique, so at most one matches and the scan starts at most
                    // once.
                    if (ssid.equals(SSID)) {
                        for (String mac : bssids.keySet()) {
                            if (mac.equals(BSSID)) {
                                checkPermissionAndScan();
                            }
                        }
                    } else {
                        database.setSelectedNetworkId(networkRecordID);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.loadNetwork", e.getMessage());
        }
    }

    /**
     * Idle view for no connection; currentNetwork becomes an empty object.
     */
    private void showNetworkNoConnected() {
        try {
            unlockDrawer();
            networkSpinner.setEnabled(true);
            scanStopped = true;
            searchImageView.setVisibility(View.VISIBLE);
            stopImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            networkImageView.setImageResource(R.drawable.no_connection);
            textViewNetworkType.setText(R.string.no_connection);
            currentNetwork = new ConnectionSettings();
            textViewNetworkName.setText(R.string.no_network);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.networkNoConnected", e.getMessage());
        }
    }

    /**
     * Same idle view as with no connection, with the tethering message.
     */
    private void showTetheringNetwork() {
        AppLogger.writeLog("MainActivity.startNetworkScan", "Tethering network");
        networkSpinner.setVisibility(View.INVISIBLE);
        textViewNetworkName.setVisibility(View.VISIBLE);
        textViewNetworkType.setVisibility(View.VISIBLE);
        showNoTetheringSupported();
        editNetworkImageView.setVisibility(View.INVISIBLE);
        deleteNetworkDeviceImageView.setVisibility(View.INVISIBLE);
        questionImageView.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }


    private void showNoTetheringSupported() {
        try {
            unlockDrawer();
            networkSpinner.setEnabled(true);
            scanStopped = true;
            searchImageView.setVisibility(View.VISIBLE);
            stopImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            networkImageView.setImageResource(R.drawable.no_connection);
            textViewNetworkType.setText(R.string.no_tethering_supported);
            currentNetwork = new ConnectionSettings();
            textViewNetworkName.setText(R.string.no_network);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.networkNoConnected", e.getMessage());
        }
    }

    /**
     * A running scan is stopped, and so saved, before the activity finishes.
     */
    private void closeActivity() {
        if (!scanStopped) {
            stopNetworkScan();
        }
        finish();
    }

    /**
     * Adds a network by name only, with no scan data.
     */
    private void showAddNetworkDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_network);
            LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            LinearLayout linearLayoutTitle = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
            linearLayoutTitle.setBackgroundColor(theme.darkAccentColor);
            TextView textViewNetworkNameDialog = (TextView) dialog.findViewById(R.id.textViewNetworkNameDialog);
            textViewNetworkNameDialog.setTextColor(theme.textColor);
            final EditText editTextNetworkNameValueDialog = (EditText) dialog.findViewById(R.id.editTextNetworkNameValueDialog);
            editTextNetworkNameValueDialog.setTextColor(theme.textColor);
            ImageView imageViewSave = (ImageView) dialog.findViewById(R.id.imageViewSave);
            imageViewSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String networkName = String.valueOf(editTextNetworkNameValueDialog.getText());
                        // An empty name shows a toast and keeps the dialog open.
                        if (!networkName.equals("")) {
                            currentNetwork = new ConnectionSettings();
                            currentNetwork.setSsid(networkName);
                            currentNetwork.setType("Network inserted manually");
                            currentNetwork.selected = false;
                            currentNetwork.setConnected(false);
                            currentNetwork.setNotification(new BooleanHolder(false));
                            Map<String, String> BSSIDs = new TreeMap<>();
                            // The BSSID map gets one key, the current number of networks as text,
                            // such as "3" with three networks, and an empty value.
                            BSSIDs.put(String.valueOf(appData.getScanResults().size()), "");
                            currentNetwork.setBssids(BSSIDs);
                            long networkRecordID = (int) database.insertNetwork(currentNetwork);
                            currentNetwork.setId((int) networkRecordID);
                            appData.getScanResults().put(currentNetwork.getId(), currentNetwork);
                            networkAdapter.clearNetworks();
                            refreshNetworkList();
                            closeDrawer();
                            // The new network is the last row; loadAllNetworks and loadNetwork
                            // then show it.
                            networkSpinner.setSelection(appData.getScanResults().size() - 1);
                            selectedSpinnerPosition = appData.getScanResults().size() - 1;
                            dialog.dismiss();
                            loadAllNetworks();
                            loadNetwork((int) networkRecordID, false);
                        } else {
                            Toast toast = Toast.makeText(view.getContext(),
                                    getResources().getString(R.string.network_name_no_valid),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.writeLog("MainActivity.addNetwork.imageViewSave.onClick", e.getMessage());
                    }
                }
            });
            ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.addNetwork", e.getMessage());
        }
    }

    /**
     * Adds a device by hand to the current network after checking the MAC, then the address, then
     * that the MAC is not already listed.
     */
    private void showAddDeviceDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_device);
            LinearLayout linearLayoutTitle = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
            linearLayoutTitle.setBackgroundColor(theme.darkAccentColor);
            LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            final EditText editTextDeviceNameValueDialog = (EditText) dialog.findViewById(R.id.editTextDeviceNameValueDialog);
            final EditText editTextMACAddressValueDialog = (EditText) dialog.findViewById(R.id.editTextMACAddressValueDialog);
            editTextMACAddressValueDialog.setSingleLine();
            final EditText editTextIPAddressValueDialog = (EditText) dialog.findViewById(R.id.editTextIPAddressValueDialog);
            editTextIPAddressValueDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            editTextIPAddressValueDialog.setSingleLine();
            ImageView imageViewSave = (ImageView) dialog.findViewById(R.id.imageViewSave);
            imageViewSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast toast;
                    String deviceName = String.valueOf(editTextDeviceNameValueDialog.getText());
                    String macAddress = String.valueOf(editTextMACAddressValueDialog.getText());
                    String ipAddress = String.valueOf(editTextIPAddressValueDialog.getText());
                    if (!isValidMac(macAddress)) {
                        toast = Toast.makeText(view.getContext(), getResources().getString(R.string.mac_address_no_valid), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        if (!BaseFragmentActivity.isValidIpAddress(ipAddress)) {
                            toast = Toast.makeText(view.getContext(), getResources().getString(R.string.ip_address_no_valid), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {

                            // Check if MAC address is already in the list
                            synchronized (devices.getAll()) {
                                // A duplicate MAC shows a toast and keeps the dialog open.
                                if (devices.containsMac(macAddress)) {
                                    toast = Toast.makeText(view.getContext(), getResources().getString(R.string.mac_address_already_present), Toast.LENGTH_SHORT);
                                    toast.show();
                                    return;
                                }
                                List<String> IPAddresses = new ArrayList<>();
                                IPAddresses.add(ipAddress);
                                ConnectionProfile networkDevice = new ConnectionProfile(appData.getDeviceTypes().get(19).getId(), IPAddresses, macAddress, currentNetwork.getId());
                                networkDevice.setName(deviceName);
                                // Added offline with notifications off, so only the total grows.
                                networkDevice.setStatus(new BooleanPair(false, false));
                                networkDevice.setVendor(appData.getVendor(networkDevice.getMac()));
                                database.insertDevice(currentNetwork.getId(), networkDevice);
                                devices.add(networkDevice);
                                totalDeviceCount++;
                                deviceAdapter.clearDevices();
                                refreshDeviceList();
                                loadAllNetworks();
                                networkAdapter.clearNetworks();
                                refreshNetworkList();
                            }
                            dialog.dismiss();
                        }
                    }
                }
            });
            ImageView imageViewClose = (ImageView) dialog.findViewById(R.id.imageViewClose);
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.addNetworkDevice", e.getMessage());
        }
    }

    /**
     * Builds the network menu. Add-device, delete and export are hidden for mobile data, merge is
     * hidden without another network of the same SSID, and remove-offline is hidden without an
     * offline device.
     */
    private void showNetworkMenu() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_network);
        LinearLayout linearLayoutMain = (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(theme.backgroundColor);
        View oneView = dialog.findViewById(R.id.oneView);
        oneView.setBackgroundColor(theme.dividerColor);
        View twoView = dialog.findViewById(R.id.twoView);
        twoView.setBackgroundColor(theme.dividerColor);
        ImageView addNetworkImageView = (ImageView) dialog.findViewById(R.id.addNetworkImageView);
        addNetworkImageView.setColorFilter(theme.iconColor);
        TextView addNetworkTextView = (TextView) dialog.findViewById(R.id.addNetworkTextView);
        addNetworkTextView.setTextColor(theme.textColor);
        LinearLayout addNetworkLinearLayout = (LinearLayout) dialog.findViewById(R.id.addNetworkLinearLayout);
        addNetworkLinearLayout.setBackgroundResource(theme.clickBackground);
        addNetworkLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showAddNetworkDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.ShowNetworkMenu.addNetwork", e.getMessage());
                }
            }
        });
        ImageView addNetworkDeviceImageView = (ImageView) dialog.findViewById(R.id.addNetworkDeviceImageView);
        addNetworkDeviceImageView.setColorFilter(theme.iconColor);
        TextView addNetworkDeviceTextView = (TextView) dialog.findViewById(R.id.addNetworkDeviceTextView);
        addNetworkDeviceTextView.setTextColor(theme.textColor);
        LinearLayout addNetworkDeviceLinearLayout = (LinearLayout) dialog.findViewById(R.id.addNetworkDeviceLinearLayout);
        if (currentNetwork.getType().equals("Mobile data")) {
            addNetworkDeviceLinearLayout.setVisibility(View.GONE);
        } else {
            addNetworkDeviceLinearLayout.setVisibility(View.VISIBLE);
        }
        addNetworkDeviceLinearLayout.setBackgroundResource(theme.clickBackground);
        addNetworkDeviceLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showAddDeviceDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.showNetworkMenu.addNetworkDevice", e.getMessage());
                }
            }
        });
        ImageView mergeNetworkImageView = (ImageView) dialog.findViewById(R.id.mergeNetworkImageView);
        mergeNetworkImageView.setColorFilter(theme.iconColor);
        TextView mergeNetworkTextView = (TextView) dialog.findViewById(R.id.mergeNetworkTextView);
        mergeNetworkTextView.setTextColor(theme.textColor);
        // Other networks with the same SSID are the merge candidates.
        final Map<Integer, ConnectionSettings> availableNetworks = new TreeMap<>();
        for (ConnectionSettings net : appData.getScanResults().values()) {
            if (!(net.getId() == currentNetwork.getId()) && net.getSsid().equals(currentNetwork.getSsid())) {
                availableNetworks.put(net.getId(), net);
            }
        }
        LinearLayout mergeNetworkLinearLayout = (LinearLayout) dialog.findViewById(R.id.mergeNetworkLinearLayout);
        if (availableNetworks.size() != 0) {
            mergeNetworkLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mergeNetworkLinearLayout.setVisibility(View.GONE);
        }
        mergeNetworkLinearLayout.setBackgroundResource(theme.clickBackground);
        mergeNetworkLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mergeNetwork(availableNetworks, currentNetwork);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.showNetworkMenu.mergeNetwork", e.getMessage());
                }
            }
        });
        ImageView removeOffLineDevicesImageView = (ImageView) dialog.findViewById(R.id.removeOffLineDevicesImageView);
        removeOffLineDevicesImageView.setColorFilter(theme.iconColor);
        TextView removeOffLineDevicesTextView = (TextView) dialog.findViewById(R.id.removeOffLineDevicesTextView);
        removeOffLineDevicesTextView.setTextColor(theme.textColor);
        Boolean hasOffLineDevices = true;
        try {
            // Look for an off line device that is not the broadcast entry
            Iterator<ConnectionProfile> iterator = database.getNetworkDevices(currentNetwork.getId()).getAll().iterator();
            ConnectionProfile networkDevice;
            // Walks the stored devices until one is offline and not the header; reaching the end
            // sets hasOffLineDevices to false. If the lookup throws, the entry stays shown.
            do {
                if (!iterator.hasNext()) {
                    hasOffLineDevices = false;
                    break;
                }
                networkDevice = iterator.next();
            } while (networkDevice.getStatus().getSecond() || networkDevice.getIpAddresses().get(0).equals("255.255.255.255"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout removeOffLineDevicesLinearLayout = (LinearLayout) dialog.findViewById(R.id.removeOffLineDevicesLinearLayout);
        if (!hasOffLineDevices) {
            removeOffLineDevicesLinearLayout.setVisibility(View.GONE);
        } else {
            removeOffLineDevicesLinearLayout.setVisibility(View.VISIBLE);
        }
        removeOffLineDevicesLinearLayout.setBackgroundResource(theme.clickBackground);
        removeOffLineDevicesLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    removeOffLineDevices();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.showNetworkMenu.removeOffLineDevices", e.getMessage());
                }
            }
        });
        ImageView deleteNetworkImageView = (ImageView) dialog.findViewById(R.id.deleteNetworkImageView);
        deleteNetworkImageView.setColorFilter(theme.iconColor);
        TextView deleteNetworkTextView = (TextView) dialog.findViewById(R.id.deleteNetworkTextView);
        deleteNetworkTextView.setTextColor(theme.textColor);
        LinearLayout deleteNetworkLinearLayout = (LinearLayout) dialog.findViewById(R.id.deleteNetworkLinearLayout);
        if (currentNetwork.getType().equals("Mobile data")) {
            deleteNetworkLinearLayout.setVisibility(View.GONE);
        } else {
            deleteNetworkLinearLayout.setVisibility(View.VISIBLE);
        }
        deleteNetworkLinearLayout.setBackgroundResource(theme.clickBackground);
        deleteNetworkLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    removeNetwork(currentNetwork);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.showNetworkMenu.removeNetwork", e.getMessage());
                }
            }
        });
        ImageView exportDataImageView = (ImageView) dialog.findViewById(R.id.exportDataImageView);
        exportDataImageView.setColorFilter(theme.iconColor);
        TextView exportDataTextView = (TextView) dialog.findViewById(R.id.exportDataTextView);
        exportDataTextView.setTextColor(theme.textColor);
        LinearLayout exportDataLinearLayout = (LinearLayout) dialog.findViewById(R.id.exportDataLinearLayout);
        if (currentNetwork.getType().equals("Mobile data")) {
            exportDataLinearLayout.setVisibility(View.GONE);
        } else {
            exportDataLinearLayout.setVisibility(View.VISIBLE);
        }
        exportDataLinearLayout.setBackgroundResource(theme.clickBackground);
        exportDataLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    exportNetworkData();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.showNetworkMenu.exportNetworkData", e.getMessage());
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation; Yes starts MainRefreshThread.
     */
    private void removeOffLineDevices() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView titleTextView = new TextView(this);
            titleTextView.setText(R.string.are_you_sure_remove_off);
            titleTextView.setTextSize(14);
            titleTextView.setTextColor(theme.textColor);
            titleTextView.setPadding(70, 70, 70, 0);
            titleTextView.setGravity(Gravity.FILL);
            builder.setCustomTitle(titleTextView);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new MainRefreshThread(MainActivity.this).start();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(theme.dialogBackground);
            }
            dialog.show();
            // AlertDialog buttons exist only after show(), so they are coloured here.
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (nbutton != null) {
                nbutton.setTextColor(theme.darkAccentColor);
            }
            Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (pbutton != null) {
                pbutton.setTextColor(theme.darkAccentColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.writeLog("MainActivity.removeOffLineDevices", e.getMessage());
        }
    }

    public void OpenDrawableMain(View view) {
        // The drawer opens only while no scan runs.
        if (scanStopped) {
            super.openDrawer(view);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts a scan through the permission check.
        checkPermissionAndScan();
    }

    /**
     * Registers the local receiver, wires up views and handlers, then restores the shown network,
     * after a location permission dialog on Android 10 and later when needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        filter.addAction(MAIN_REFRESH);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mainBroadcastReceiver = new MainBroadcastReceiver();
        // Unregistered in onDestroy.
        localBroadcastManager.registerReceiver(mainBroadcastReceiver, filter);

        // Clear notified devices
        if (NetworkMonitorService.notifiedDevices != null) {
            NetworkMonitorService.notifiedDevices.clear();
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(theme.darkAccentColorId);
        // Runs before deviceAdapter is made below, since that copies devices.
        initAdapters();
        linearLayoutApp = (LinearLayout) findViewById(R.id.linearLayoutApp);
        linearLayoutApp.setBackgroundColor(theme.darkAccentColor);
        textViewApp = (TextView) findViewById(R.id.textViewApp);
        textViewApp.setVisibility(View.VISIBLE);
        editTextDeviceName = (EditText) findViewById(R.id.editTextDeviceName);
        editTextDeviceName.setVisibility(View.INVISIBLE);
        editTextDeviceName.setTextColor(theme.accentTextColor);
        editTextDeviceName.setHintTextColor(theme.accentTextColor);
        editTextDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Saves the edited name to the device at currentPosition on every change.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    ConnectionProfile device = deviceAdapter.getItem(currentPosition);
                    device.setName((editable != null) ? editable.toString() : "");
                    database.updateDevice(device);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.onCreate.afterTextChanged", e.getMessage());
                }
            }
        });
        drawerImageView = (ImageView) findViewById(R.id.drawerImageView);
        backImageView = (ImageView) findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkList();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        LinearLayout networkInfoLinearLayout = (LinearLayout) findViewById(R.id.networkInfoLinearLayout);
        networkInfoLinearLayout.setBackgroundColor(theme.darkAccentColor);
        networkImageView = (ImageView) findViewById(R.id.networkImageView);
        textViewNetworkAddress = (TextView) findViewById(R.id.textViewNetworkAddress);
        textViewNetworkAddress.setTextColor(theme.textColor);
        textViewNetworkName = (TextView) findViewById(R.id.textViewNetworkName);
        textViewNetworkType = (TextView) findViewById(R.id.textViewNetworkType);
        textViewNetworkId = (TextView) findViewById(R.id.textViewNetworkId);
        editNetworkImageView = (ImageView) findViewById(R.id.editNetworkImageView);
        editNetworkImageView.setImageResource(theme.editIcon);
        editNetworkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkMenu();
            }
        });
        deleteNetworkDeviceImageView = (ImageView) findViewById(R.id.deleteNetworkDeviceImageView);
        deleteNetworkDeviceImageView.setImageResource(theme.deleteIcon);
        deleteNetworkDeviceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedDevices();
            }
        });
        questionImageView = (ImageView) findViewById(R.id.questionImageView);
        networkSpinner = (CustomSpinnerWithClick) findViewById(R.id.spinnerNetworks);
        networkSpinner.setAdapter(networkAdapter);
        // Before the drop-down opens, every network but the current one loses its highlight.
        networkSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Remove the highlight from all networks except the current one
                for (ConnectionSettings network : appData.getScanResults().values()) {
                    if (!(currentNetwork.getId() == network.getId())) {
                        network.selected = false;
                    }
                }

                // Returning false lets the spinner handle the touch as well.
                view.performClick();
                return false;
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(theme.darkAccentColor, PorterDuff.Mode.SRC_IN);
        progressBar.setBackgroundColor(theme.backgroundColor);
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        deviceAdapter = new NetworkDeviceAdapter(this, R.layout.network_device, devices);
        ListView lv = (ListView) findViewById(R.id.networkDeviceListView);
        lv.setBackgroundColor(theme.backgroundColor);
        lv.setAdapter(deviceAdapter);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        networkLinearLayout = (LinearLayout) findViewById(R.id.networkLinearLayout);
        networkLinearLayout.setBackgroundColor(theme.backgroundColor);
        relativeLayoutSearchStop = (RelativeLayout) findViewById(R.id.relativeLayoutSearchStop);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setBackgroundColor(theme.backgroundColor);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                try {
                    currentPosition = position;
                    if (editTextDeviceName.getVisibility() == View.VISIBLE) {
                        ConnectionProfile device = deviceAdapter.getItem(currentPosition);
                        if (device.getStatus().getSecond()) {
                            linearLayoutApp.setBackgroundColor(theme.darkAccentColor);
                        } else {
                            linearLayoutApp.setBackgroundColor(theme.offlineColor);
                        }
                        // setText fires the name watcher, which writes the same name back to the
                        // database.
                        editTextDeviceName.setText(device.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.onCreate.addOnPageChangeListener.onPageScrolled", e.getMessage());
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        searchImageView = (ImageView) findViewById(R.id.searchImageView);
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionAndScan();
            }
        });
        stopImageView = (ImageView) findViewById(R.id.stopImageView);
        stopImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopNetworkScan();
            }
        });
        closeSpinnerDropDown(networkSpinner);
        // Check if device is running Android 10 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Holds whether the user asked not to see the permission dialog again.
            SharedPreferences settings = getSharedPreferences("permission", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // If Location permission is not granted and user has not requested not to show again
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) && !settings.getBoolean("dontshowagain", false)) {
                showPermissionDialog(MainActivity.this, editor, theme);
            } else {
                restoreSelection();
            }
        } else {
            restoreSelection();
        }
        // Shows the network notification icon for the network restored above; mobile data hides
        // it.
        if ((currentNetwork != null) && (currentNetwork.getType() != null)) {
            if (!currentNetwork.getType().equals("Mobile data")) {
                questionImageView.setVisibility(View.VISIBLE);
                if ((currentNetwork.getNotification() != null) && (currentNetwork.getNotification().getValue() != null) && currentNetwork.getNotification().getValue()) {
                    questionImageView.setImageResource(R.drawable.warning);
                } else {
                    questionImageView.setImageResource(R.drawable.empty);
                }
            } else {
                questionImageView.setVisibility(View.INVISIBLE);
            }
        }
        questionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Toggles notifications for the current network; a null value is turned on
                    // with an insert.
                    if ((currentNetwork == null) || (currentNetwork.getType() == null)) {
                        return;
                    }
                    if (!currentNetwork.getType().equals("Mobile data")) {
                        questionImageView.setVisibility(View.VISIBLE);
                        Toast toast;
                        if (currentNetwork.getNotification() != null) {
                            if (currentNetwork.getNotification().getValue() != null) {
                                if (currentNetwork.getNotification().getValue()) {
                                    questionImageView.setImageResource(R.drawable.empty);
                                    currentNetwork.setNotification(new BooleanHolder(false));
                                    database.updateNetworkNotification(currentNetwork.getId(), new BooleanHolder(currentNetwork.getNotification().getValue()));
                                    toast = Toast.makeText(view.getContext(), getResources().getString(R.string.network_notifications_disabled), Toast.LENGTH_SHORT);
                                } else {
                                    questionImageView.setImageResource(R.drawable.warning);
                                    currentNetwork.setNotification(new BooleanHolder(true));
                                    database.updateNetworkNotification(currentNetwork.getId(), currentNetwork.getNotification());
                                    toast = Toast.makeText(view.getContext(), getResources().getString(R.string.network_notifications_enabled), Toast.LENGTH_SHORT);
                                }
                            } else {
                                questionImageView.setImageResource(R.drawable.warning);
                                currentNetwork.setNotification(new BooleanHolder(true));
                                database.insertNetworkNotification(currentNetwork.getId(), currentNetwork.getNotification());
                                toast = Toast.makeText(view.getContext(), getResources().getString(R.string.network_notifications_enabled), Toast.LENGTH_SHORT);
                            }
                        } else {
                            questionImageView.setImageResource(R.drawable.warning);
                            currentNetwork.setNotification(new BooleanHolder(true));
                            database.insertNetworkNotification(currentNetwork.getId(), currentNetwork.getNotification());
                            toast = Toast.makeText(view.getContext(), getResources().getString(R.string.network_notifications_enabled), Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    } else {
                        questionImageView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.writeLog("MainActivity.onCreate.questionImageView.onClick", e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }

    // Handle back and menu buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the pager first. On the list it needs a second press while exitPressed is
        // set, which then stops any scan and finishes. Menu is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (backEnabled) {
                    // Back from the device pager to the network list
                    if (backImageView.getVisibility() == View.VISIBLE) {
                        showNetworkList();
                    } else {
                        if (!exitPressed) {
                            exitToast = Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_LONG);
                            exitToast.show();
                            new BaseDrawerFragmentActivity.BackPressResetThread().start();
                        } else {
                            exitToast.cancel();
                            closeActivity();
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both outcomes start the scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startNetworkScan();
        } else {
            startNetworkScan();
        }
    }

    public ConnectionSettings getCurrentNetwork() {
        return currentNetwork;
    }

    /**
     * Returns the shared index; outside changes need the same devices.getAll() lock.
     */
    public RecordIndex getDevices() {
        return devices;
    }

    /**
     * Deletes each selected device from the database and from devices, lowering the connected
     * count for online ones and the total for each, then rebuilds both lists.
     */
    public void deleteSelectedDevices() {
        for (ConnectionProfile networkDevice : selectedDevices.getAll()) {
            database.deleteDevice(networkDevice);
            synchronized (devices.getAll()) {
                devices.remove(networkDevice);
                if (networkDevice.getStatus().getSecond()) {
                    connectedDeviceCount--;
                }
                totalDeviceCount--;
            }
        }
        selectedDevices.clear();
        deviceAdapter.clearDevices();
        refreshDeviceList();
        networkAdapter.clearNetworks();
        refreshNetworkList();
    }
}
