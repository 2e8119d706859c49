/*
 * Holds everything known about one device on a network: its addresses, MAC, discovered names,
 * history strings, user notes and remote-access settings. Ordinary devices come from the
 * four-argument constructor. This phone comes from the five-argument one, which also attaches its
 * OS details and marks it role 1 and online. getIpAddresses returns the live list, so changes made
 * by callers show up for every reader. Element 0 is treated as the current address by the naming
 * and address-split helpers, so the list must hold at least one entry.
 */
package com.tools.netgel.netx;

import java.util.List;

/**
 * A device of a network: its addresses, MAC, names, status (first: notify, second: online), the
 * details kept for it and its Wake-on-LAN and SSH settings. A port of -1 is not set.
 */
public class ConnectionProfile {

    /**
     * 0 an ordinary device, 1 this phone, 2 the access point.
     */
    public int role = 0;
    public int position;
    public int networkId;

    /**
     * A key of NetworkScanner.getDeviceTypes; DeviceInfoFragment shows "-" and no icon when the
     * lookup gives null.
     */
    private int deviceType;
    /**
     * Element 0 is the current address; MainRefreshThread recognises the broadcast entry by
     * element 0 being 255.255.255.255.
     */
    private List<String> ipAddresses;
    private String mac;
    /**
     * Starts as not notified and offline. setStatus stores the reference it is given, so a pair
     * shared with other code changes here too.
     */
    private BooleanPair status = new BooleanPair(false, false);
    /**
     * Only set by the phone constructor; null for every other device.
     */
    private Credentials details;

    private String name;
    private String hostname;
    private String mdnsName;
    private String netbiosName;
    private String netbiosGroup;
    private String vendor;
    /**
     * The seen and change times are kept as the strings callers set; nothing here parses or
     * compares them.
     */
    private String previousIpAddress;
    private String firstSeen;
    private String lastSeen;
    private String lastStatusChange;
    private String notes;
    private String location;
    private String operatingSystem;
    private String model;
    private String manufacturer;
    private String services;
    private String openPorts;

    private String sshUsername;
    private String sshPassword;
    private String sshIpAddress;
    private int sshPort = -1;
    private String internetIpAddress;
    private int internetSshPort = -1;
    /**
     * ScanTask sends the magic packet to this address when the phone is on the device's network.
     */
    private String wolIpAddress;
    private int wolPort = -1;
    private int internetWolPort = -1;

    /**
     * Keeps the list reference passed in rather than a copy, so the caller and this profile share
     * one list. Role stays 0 and status stays offline.
     */
    ConnectionProfile(int deviceType, List<String> ipAddresses, String mac, int networkId) {
        this.deviceType = deviceType;
        this.ipAddresses = ipAddresses;
        this.mac = mac;
        this.networkId = networkId;
    }

    /**
     * This phone, with its OS details.
     */
    ConnectionProfile(int deviceType, List<String> ipAddresses, String mac, int networkId, Credentials details) {
        // The chained call first sets type, addresses, MAC and network; the lines after it then
        // overwrite role and status.
        this(deviceType, ipAddresses, mac, networkId);
        this.details = details;
        this.role = 1;
        this.status = new BooleanPair(false, true);
    }

    /**
     * The list itself, so that callers can add to it.
     */
    List<String> getIpAddresses() {
        return ipAddresses;
    }

    /**
     * The current address up to its last dot, e.g. "192.168.1.".
     */
    String getIpAddressFirstPart() {
        String ip = ipAddresses.get(0);
        return ip.substring(0, ip.lastIndexOf('.') + 1);
    }

    /**
     * The last number of the current address, e.g. "20".
     */
    String getIpAddressLastPart() {
        String ip = ipAddresses.get(0);
        return ip.substring(ip.lastIndexOf('.') + 1);
    }

    /**
     * The name to show when the user has given none.
     */
    String getDefaultName() {
        // Preference order is mDNS, then NetBIOS, then hostname, then the current address; null
        // and empty names are both skipped. For example, mdnsName "" and netbiosName "NAS" give
        // "NAS".
        if (mdnsName != null && !mdnsName.isEmpty()) {
            return mdnsName;
        }
        if (netbiosName != null && !netbiosName.isEmpty()) {
            return netbiosName;
        }
        if (hostname != null && !hostname.isEmpty()) {
            return hostname;
        }
        // Throws if the address list is empty.
        return ipAddresses.get(0);
    }

    String getMac() {
        return mac;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    BooleanPair getStatus() {
        return status;
    }

    void setStatus(BooleanPair status) {
        this.status = status;
    }

    int getDeviceType() {
        return deviceType;
    }

    void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getHostname() {
        return hostname;
    }

    void setHostname(String hostname) {
        this.hostname = hostname;
    }

    String getMdnsName() {
        return mdnsName;
    }

    void setMdnsName(String mdnsName) {
        this.mdnsName = mdnsName;
    }

    String getNetbiosName() {
        return netbiosName;
    }

    void setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
    }

    String getNetbiosGroup() {
        return netbiosGroup;
    }

    void setNetbiosGroup(String netbiosGroup) {
        this.netbiosGroup = netbiosGroup;
    }

    String getVendor() {
        return vendor;
    }

    void setVendor(String vendor) {
        this.vendor = vendor;
    }

    String getPreviousIpAddress() {
        return previousIpAddress;
    }

    void setPreviousIpAddress(String previousIpAddress) {
        this.previousIpAddress = previousIpAddress;
    }

    String getFirstSeen() {
        return firstSeen;
    }

    void setFirstSeen(String firstSeen) {
        this.firstSeen = firstSeen;
    }

    String getLastSeen() {
        return lastSeen;
    }

    void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    String getLastStatusChange() {
        return lastStatusChange;
    }

    void setLastStatusChange(String lastStatusChange) {
        this.lastStatusChange = lastStatusChange;
    }

    String getNotes() {
        return notes;
    }

    void setNotes(String notes) {
        this.notes = notes;
    }

    String getLocation() {
        return location;
    }

    void setLocation(String location) {
        this.location = location;
    }

    String getOperatingSystem() {
        return operatingSystem;
    }

    void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getManufacturer() {
        return manufacturer;
    }

    void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    String getServices() {
        return services;
    }

    void setServices(String services) {
        this.services = services;
    }

    String getOpenPorts() {
        return openPorts;
    }

    void setOpenPorts(String openPorts) {
        this.openPorts = openPorts;
    }

    String getSshUsername() {
        return sshUsername;
    }

    void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    String getSshPassword() {
        return sshPassword;
    }

    void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }

    String getSshIpAddress() {
        return sshIpAddress;
    }

    void setSshIpAddress(String sshIpAddress) {
        this.sshIpAddress = sshIpAddress;
    }

    int getSshPort() {
        return sshPort;
    }

    void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }

    String getInternetIpAddress() {
        return internetIpAddress;
    }

    void setInternetIpAddress(String internetIpAddress) {
        this.internetIpAddress = internetIpAddress;
    }

    int getInternetSshPort() {
        return internetSshPort;
    }

    void setInternetSshPort(int internetSshPort) {
        this.internetSshPort = internetSshPort;
    }

    String getWolIpAddress() {
        return wolIpAddress;
    }

    void setWolIpAddress(String wolIpAddress) {
        this.wolIpAddress = wolIpAddress;
    }

    int getWolPort() {
        return wolPort;
    }

    void setWolPort(int wolPort) {
        this.wolPort = wolPort;
    }

    int getInternetWolPort() {
        return internetWolPort;
    }

    void setInternetWolPort(int internetWolPort) {
        this.internetWolPort = internetWolPort;
    }
}
