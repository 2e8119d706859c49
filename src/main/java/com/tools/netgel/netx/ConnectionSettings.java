/*
 * Describes one network. It is either a stored entry with an id, SSID, type, known BSSIDs,
 * notification flag and device count, or the live connection whose link details are filled through
 * the setters. An id of -1 and a frequency of -1 mark values not yet set. The getters hand out the
 * live map and holder objects, so edits made through them change this instance.
 */
package com.tools.netgel.netx;

import java.util.Map;
import java.util.TreeMap;

/**
 * A network: a stored one (id, SSID, type, BSSIDs, notification flag, device count) or the
 * current connection that NetworkScanner.collectNetworkInfo fills.
 */
public class ConnectionSettings {

    private int id = -1;
    private String ssid;
    private String type;
    /**
     * A TreeMap keeps the BSSIDs sorted and unique. Its lookups are case-sensitive, so adding and
     * querying must both use upper case.
     */
    private Map<String, String> bssids = new TreeMap<>();
    /**
     * getNotification returns this same holder object, not a copy.
     */
    private BooleanHolder notification = new BooleanHolder(false);
    int deviceCount;
    boolean connected;
    public boolean selected;

    boolean wireless;
    int frequency = -1;
    int channel;
    String subtypeName;
    String gateway;
    String primaryDns;
    String secondaryDns;
    String subnetMask;
    /**
     * Null until setPrefixLength is called.
     */
    Integer prefixLength;

    ConnectionSettings() {
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    String getSsid() {
        return ssid;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    /**
     * Keys are the BSSIDs in upper case, values are "".
     */
    Map<String, String> getBssids() {
        return bssids;
    }

    void setBssids(Map<String, String> bssids) {
        // Stores the map reference as given, so later edits to the passed map show here.
        this.bssids = bssids;
    }

    BooleanHolder getNotification() {
        return notification;
    }

    void setNotification(BooleanHolder notification) {
        this.notification = notification;
    }

    int getDeviceCount() {
        return deviceCount;
    }

    /**
     * True when the phone is on this network (same SSID and one of its BSSIDs).
     */
    boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    void setWireless(boolean wireless) {
        this.wireless = wireless;
    }

    void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    void setChannel(int channel) {
        this.channel = channel;
    }

    void setSubtypeName(String subtypeName) {
        this.subtypeName = subtypeName;
    }

    void setGateway(String gateway) {
        this.gateway = gateway;
    }

    void setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
    }

    void setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
    }

    void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    /**
     * The IPv6 prefix length.
     */
    void setPrefixLength(Integer prefixLength) {
        this.prefixLength = prefixLength;
    }
}
