/*
 * Holds a NetworkInfo with an optional WifiInfo and PingPacket. Only the constructor that takes a
 * WifiInfo sets wifiInfo; with the other two, getWifiInfo returns null. The one-argument
 * constructor also leaves getDetails null.
 */
package com.tools.netgel.netx;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

public class NetworkState {

    private NetworkInfo networkInfo;
    private PingPacket details;
    private WifiInfo wifiInfo;

    NetworkState(NetworkInfo networkInfo) {

        this.networkInfo = networkInfo;
    }

    NetworkState(NetworkInfo info, WifiInfo wifiInfo, PingPacket details) {

        this.networkInfo = info;
        this.wifiInfo = wifiInfo;
        this.details = details;
    }

    NetworkState(NetworkInfo info, String macAddress, PingPacket details) {

        this.networkInfo = info;
        this.details = details;
    }

    public NetworkInfo getNetworkInfo() {

        return networkInfo;
    }

    PingPacket getDetails() {

        return details;
    }

    WifiInfo getWifiInfo() {

        return wifiInfo;
    }
}
