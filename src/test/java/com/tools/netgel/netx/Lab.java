/*
 * Sets up the shared test world. reset() drops the app's singletons between tests and returns the
 * application context. connectWifi() makes the Robolectric connectivity and Wi-Fi shadows report
 * the lab connection that the scans run against. A test calls reset() first, then connectWifi()
 * before the screen under test starts.
 */
package com.tools.netgel.netx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The test network that build/lab.sh makes: this phone is 127.1.0.1/29 on lan0; 127.1.0.3 and
 * 127.1.0.5 answer, 127.1.0.2, .4 and .6 do not. Starts each test with new app singletons.
 */
class Lab {

    static final String PHONE = "127.1.0.1";
    static final String SSID = "NetX Lab";
    static final String BSSID = "00:0c:29:12:34:56";

    static Context reset() {
        NetworkScanner.instance = null;
        // The old store is closed before it is dropped, so the next getInstance builds a new one
        // and each test starts with empty data.
        if (AppSettings.instance != null) {
            AppSettings.instance.close();
        }
        AppSettings.instance = null;
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reports the lab's Wi-Fi connection, with 127.1.0.6 as its gateway and DNS server.
     */
    static void connectWifi(Context context) throws Exception {
        DhcpInfo dhcp = connectWifi(context, PHONE, SSID, BSSID);
        // The gateway and DNS are set on the object returned by the general form, the same one it
        // handed to the Wi-Fi shadow.
        dhcp.gateway = toDhcp("127.1.0.6");
        dhcp.dns1 = toDhcp("127.1.0.6");
    }

    /**
     * Reports a Wi-Fi connection as the phone would: the active network, the connection and DHCP.
     */
    static DhcpInfo connectWifi(Context context, String ip, String ssid, String bssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active Wi-Fi network in state CONNECTED, so the app sees a Wi-Fi connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setFrequency(2437);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // Only the address is filled here; gateway and DNS stay zero unless the caller sets them.
        dhcp.ipAddress = toDhcp(ip);
        shadowOf(wm).setDhcpInfo(dhcp);
        return dhcp;
    }

    /**
     * DhcpInfo keeps the first octet in the low byte.
     */
    static int toDhcp(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
