/*
 * Keeps the app's state in one SQLite database behind a single shared helper from getInstance:
 * settings as name/value rows, one row of this phone's details, the ordered port list, networks
 * with their BSSIDs, and each network's devices. Networks are matched by SSID plus either their
 * own bssid column or a network_bssids row. A network read back carries its BSSID set and a count
 * of its devices that leaves out the broadcast header entry. Devices are found by network and MAC,
 * or by network and first address when they have no MAC, for update, delete, move and status
 * writes.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's settings and store: settings, this phone's details, the port list, and the networks
 * with their BSSIDs and devices, in one SQLite database.
 */
public class AppSettings extends SQLiteOpenHelper {

    /**
     * Name of the store file, which BackupHelper also resolves through getDatabasePath to upload
     * or overwrite it.
     */
    static final String databaseName = "netx.db";
    static final String dataPath = "/NetX";
    /**
     * Relative to the external storage directory; AppLogger and exportNetworkCsv prepend that
     * directory's path.
     */
    static final String logPath = "/NetX/Log";
    static final String exportPath = "/NetX/Export";

    /**
     * readDevice reads columns by index in this order, 0 to 32, so adding or reordering a name
     * shifts every index there; the row id is not among them.
     */
    private static final String[] deviceColumns = {"network_id", "ip_addresses", "mac", "device_type", "role",
            "name", "hostname", "mdns_name", "netbios_name", "netbios_group", "vendor", "previous_ip_address",
            "first_seen", "last_seen", "last_status_change", "notes", "location", "operating_system", "model",
            "manufacturer", "services", "open_ports", "notify", "online", "ssh_username", "ssh_password",
            "ssh_ip_address", "ssh_port", "internet_ip_address", "internet_ssh_port", "wol_ip_address",
            "wol_port", "internet_wol_port"};

    /**
     * The list's header entry, stored with the devices but not one of them.
     */
    private static final String broadcastAddress = "255.255.255.255";
    /**
     * Counts a network's rows other than the header entry; its placeholder comes before any other
     * in the query, so broadcastAddress must lead the argument array.
     */
    private static final String deviceCount =
            "(SELECT COUNT(*) FROM devices WHERE network_id = networks.id AND ip_addresses <> ?)";

    /**
     * One helper for the whole process; it keeps only the application context, so no activity is
     * held by the static field.
     */
    @SuppressLint("StaticFieldLeak")
    static AppSettings instance = null;

    AppSettings(Context ctx) {
        // Version 1 with no cursor factory; onCreate builds the tables the first time the file is
        // opened.
        super(ctx.getApplicationContext(), databaseName, null, 1);
    }

    /**
     * synchronized so that two threads asking first at the same moment still share one instance.
     */
    static synchronized AppSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppSettings(ctx);
        }
        return instance;
    }

    /**
     * Runs once, when the file has no schema. networks.bssid holds a network's first BSSID until
     * updateNetworkBssids clears it, network_bssids holds its list with a UNIQUE pair that lets
     * addBssid and mergeBssids skip repeats, and devices.ip_addresses is a comma-joined list whose
     * first entry identifies devices without a MAC.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE my_device (id INTEGER PRIMARY KEY, model TEXT, build TEXT, release TEXT, sdk TEXT)");
        db.execSQL("CREATE TABLE ports (position INTEGER PRIMARY KEY, port INTEGER, name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE networks (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, type TEXT, bssid TEXT, notification INTEGER)");
        db.execSQL("CREATE TABLE network_bssids (network_id INTEGER, bssid TEXT, UNIQUE (network_id, bssid))");
        db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY AUTOINCREMENT, network_id INTEGER, ip_addresses TEXT, "
                + "mac TEXT, device_type INTEGER, role INTEGER, name TEXT, hostname TEXT, mdns_name TEXT, "
                + "netbios_name TEXT, netbios_group TEXT, vendor TEXT, previous_ip_address TEXT, first_seen TEXT, "
                + "last_seen TEXT, last_status_change TEXT, notes TEXT, location TEXT, operating_system TEXT, "
                + "model TEXT, manufacturer TEXT, services TEXT, open_ports TEXT, notify INTEGER, online INTEGER, "
                + "ssh_username TEXT, ssh_password TEXT, ssh_ip_address TEXT, ssh_port INTEGER, "
                + "internet_ip_address TEXT, internet_ssh_port INTEGER, wol_ip_address TEXT, wol_port INTEGER, "
                + "internet_wol_port INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Settings.

    private String getSetting(String name, String defaultValue) {
        // Gives the stored text, or defaultValue only when no row has this name; a row whose value
        // is NULL gives null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name = ?", new String[]{name})) {
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        }
    }

    private void setSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE on the name primary key makes this an upsert: writing the same name
        // again replaces the earlier row.
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The Integer getters parse the stored text with Integer.valueOf, which throws
     * NumberFormatException for text that is not a whole number.
     */
    Integer getHideMacAddress() {
        return Integer.valueOf(getSetting("hide_mac_address", "0"));
    }

    Integer getHideLog() {
        return Integer.valueOf(getSetting("hide_log", "0"));
    }

    String getLanguage() {
        return getSetting("language", "en");
    }

    /**
     * 1 is dark, anything else light.
     */
    Integer getStyle() {
        return Integer.valueOf(getSetting("style", "0"));
    }

    /**
     * 0 Orange, 1 Pink, 2 Blue, anything else Teal.
     */
    Integer getTheme() {
        // With nothing stored the default 3 falls to Teal.
        return Integer.valueOf(getSetting("theme", "3"));
    }

    /**
     * 0 leaves the monitor service off. It runs by default, and sweeps only the networks whose
     * notifications are on.
     */
    Integer getMonitorMode() {
        return Integer.valueOf(getSetting("monitor_mode", "1"));
    }

    /**
     * Seconds between the monitor service's passes; 0 ends the service.
     */
    Integer getScanInterval() {
        return Integer.valueOf(getSetting("scan_interval", "60"));
    }

    /**
     * AUTOINCREMENT ids start at 1, so the default 0 matches no stored network.
     */
    Integer getSelectedNetworkId() {
        return Integer.valueOf(getSetting("selected_network_id", "0"));
    }

    /**
     * Takes a long, as insertNetwork returns, and stores its decimal text for getSelectedNetworkId
     * to parse back.
     */
    void setSelectedNetworkId(long networkId) {
        setSetting("selected_network_id", String.valueOf(networkId));
    }

    // This phone's details.

    Credentials getMyDeviceDetails() {
        // Only the first row is read; updateMyDeviceDetails rewrites every row, so one row is all
        // that is used.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT model, build, release, sdk FROM my_device", null)) {
            if (!c.moveToFirst()) {
                // With no row yet, updateMyDeviceDetails would change nothing; addMyDeviceDetails
                // makes the first row.
                return null;
            }
            Credentials details = new Credentials();
            details.setModel(c.getString(0));
            details.setBuild(c.getString(1));
            details.setRelease(c.getString(2));
            details.setSdk(c.getString(3));
            return details;
        }
    }

    void addMyDeviceDetails(Credentials details) {
        // id is left out, so SQLite assigns it and each call adds another row.
        getWritableDatabase().insert("my_device", null, myDeviceValues(details));
    }

    void updateMyDeviceDetails(Credentials details) {
        // No where clause: every row in my_device is overwritten.
        getWritableDatabase().update("my_device", myDeviceValues(details), null, null);
    }

    private ContentValues myDeviceValues(Credentials details) {
        ContentValues values = new ContentValues();
        values.put("model", details.getModel());
        values.put("build", details.getBuild());
        values.put("release", details.getRelease());
        values.put("sdk", details.getSdk());
        return values;
    }

    // Ports.

    /**
     * Keyed by each port's position, which is set on the entries.
     */
    Map<Integer, HostRecord> getPorts() {
        // TreeMap keeps the ports in position order when iterated.
        Map<Integer, HostRecord> ports = new TreeMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position, port, name, description FROM ports ORDER BY position", null)) {
            while (c.moveToNext()) {
                HostRecord port = new HostRecord(c.getInt(1), c.getString(2), c.getString(3));
                // position is not a constructor argument, so it is set from column 0; updatePort
                // and removePort find the row by it.
                port.position = c.getInt(0);
                ports.put(port.position, port);
            }
        }
        return ports;
    }

    /**
     * Each port's position is overwritten with its map key, so the keys become the stored
     * positions. The inserts share one transaction, and endTransaction in finally rolls it back if
     * an exception escapes before setTransactionSuccessful.
     */
    void addPorts(Map<Integer, HostRecord> ports) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, HostRecord> entry : ports.entrySet()) {
                entry.getValue().position = entry.getKey();
                db.insert("ports", null, portValues(entry.getValue()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the port after the last one.
     */
    void addPort(HostRecord port) {
        // COALESCE turns the NULL MAX of an empty table into 0, so the first port gets position 0;
        // with positions 0, 1 and 4 stored the next is 5.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(MAX(position) + 1, 0) FROM ports", null)) {
            c.moveToFirst();
            port.position = c.getInt(0);
        }
        getWritableDatabase().insert("ports", null, portValues(port));
    }

    void updatePort(HostRecord port) {
        // Matched by position, which the port must carry from getPorts or addPort; a position with
        // no row changes nothing.
        getWritableDatabase().update("ports", portValues(port), "position = ?", new String[]{String.valueOf(port.position)});
    }

    void removePort(HostRecord port) {
        getWritableDatabase().delete("ports", "position = ?", new String[]{String.valueOf(port.position)});
    }

    private ContentValues portValues(HostRecord port) {
        ContentValues values = new ContentValues();
        values.put("position", port.position);
        // getId is the port number, stored in the port column.
        values.put("port", port.getId());
        values.put("name", port.getName());
        values.put("description", port.getDescription());
        return values;
    }

    // Networks.

    /**
     * The stored network with this SSID that has this BSSID, or null.
     */
    ConnectionSettings findNetwork(String ssid, String bssid) {
        // bssid is bound twice, once for the network's own column and once for the network_bssids
        // subquery. With several matches the first row returned wins, and that network is loaded
        // again by id through getNetwork.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM networks WHERE ssid = ? AND (bssid = ? "
                + "OR id IN (SELECT network_id FROM network_bssids WHERE bssid = ?))", new String[]{ssid, bssid, bssid})) {
            return c.moveToFirst() ? getNetwork(c.getInt(0)) : null;
        }
    }

    ConnectionSettings getNetwork(int networkId) {
        // Arguments bind in placeholder order, and the deviceCount subquery's placeholder comes
        // before the id's.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, ssid, type, bssid, notification, " + deviceCount
                + " FROM networks WHERE id = ?", new String[]{broadcastAddress, String.valueOf(networkId)})) {
            return c.moveToFirst() ? readNetwork(c) : null;
        }
    }

    Map<Integer, ConnectionSettings> getAllNetworks() {
        Map<Integer, ConnectionSettings> networks = new TreeMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, ssid, type, bssid, notification, " + deviceCount
                + " FROM networks ORDER BY id", new String[]{broadcastAddress})) {
            while (c.moveToNext()) {
                ConnectionSettings network = readNetwork(c);
                networks.put(network.getId(), network);
            }
        }
        return networks;
    }

    /**
     * Expects the column order id, ssid, type, bssid, notification, device count, as getNetwork
     * and getAllNetworks select it. A second query for the BSSID list runs while the caller's
     * cursor is still open.
     */
    private ConnectionSettings readNetwork(Cursor c) {
        ConnectionSettings network = new ConnectionSettings();
        network.setId(c.getInt(0));
        network.setSsid(c.getString(1));
        network.setType(c.getString(2));
        network.setNotification(new BooleanHolder(c.getInt(4) != 0));
        network.deviceCount = c.getInt(5);
        // Used as a sorted set of BSSIDs; every value is an empty string.
        Map<String, String> bssids = new TreeMap<>();
        try (Cursor b = getReadableDatabase().rawQuery("SELECT bssid FROM network_bssids WHERE network_id = ?",
                new String[]{String.valueOf(network.getId())})) {
            while (b.moveToNext()) {
                bssids.put(b.getString(0), "");
            }
        }
        // The bssid column counts only while the list is empty, so once list rows exist the column
        // is not shown; a network with neither gets an empty map.
        if (bssids.isEmpty() && c.getString(3) != null) {
            bssids.put(c.getString(3), "");
        }
        network.setBssids(bssids);
        return network;
    }

    /**
     * Stores the network with its first BSSID and returns its id.
     */
    long insertNetwork(ConnectionSettings network) {
        ContentValues values = new ContentValues();
        values.put("ssid", network.getSsid());
        values.put("type", network.getType());
        // Only the first key in the map's iteration order is stored, and NULL when the map is
        // empty; addBssid writes the BSSIDs into the list.
        values.put("bssid", network.getBssids().isEmpty() ? null : network.getBssids().keySet().iterator().next());
        values.put("notification", network.getNotification().getValue() ? 1 : 0);
        // The new row id, or -1 when SQLiteDatabase.insert fails.
        return getWritableDatabase().insert("networks", null, values);
    }

    /**
     * Removes the devices and list BSSIDs stored under this id, then the network row itself.
     */
    void deleteNetwork(int networkId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(networkId)};
        db.delete("devices", "network_id = ?", args);
        db.delete("network_bssids", "network_id = ?", args);
        db.delete("networks", "id = ?", args);
    }

    void insertNetworkNotification(int networkId, BooleanHolder notification) {
        updateNetworkNotification(networkId, notification);
    }

    /**
     * Stored as 1 or 0; an id with no row changes nothing.
     */
    void updateNetworkNotification(int networkId, BooleanHolder notification) {
        ContentValues values = new ContentValues();
        values.put("notification", notification.getValue() ? 1 : 0);
        getWritableDatabase().update("networks", values, "id = ?", new String[]{String.valueOf(networkId)});
    }

    /**
     * Adds a BSSID to the network's list of BSSIDs.
     */
    void addBssid(int networkId, String bssid) {
        ContentValues values = new ContentValues();
        values.put("network_id", networkId);
        values.put("bssid", bssid);
        // With the UNIQUE (network_id, bssid) pair, CONFLICT_IGNORE makes adding a BSSID already
        // listed a no-op.
        getWritableDatabase().insertWithOnConflict("network_bssids", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * From now on the network's BSSIDs are its list: the single BSSID is cleared.
     */
    void updateNetworkBssids(int networkId) {
        ContentValues values = new ContentValues();
        values.putNull("bssid");
        // Afterwards readNetwork and findNetwork see only the network_bssids rows, so a BSSID held
        // only in the column is dropped unless addBssid stored it first.
        getWritableDatabase().update("networks", values, "id = ?", new String[]{String.valueOf(networkId)});
    }

    /**
     * Adds the BSSIDs of the second network to the first one's list.
     */
    void mergeBssids(int networkId, int otherNetworkId) {
        // One INSERT ... SELECT copies every listed BSSID of otherNetworkId under networkId, and
        // OR IGNORE skips pairs already there. The other network's bssid column is not copied, and
        // its rows are left in place.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO network_bssids (network_id, bssid) "
                + "SELECT ?, bssid FROM network_bssids WHERE network_id = ?", new Object[]{networkId, otherNetworkId});
    }

    // Devices.

    /**
     * The network's devices, indexed as RecordIndex indexes them.
     */
    RecordIndex getNetworkDevices(long networkId) {
        // Rows come in id order, which with AUTOINCREMENT is the order devices were first
        // inserted.
        RecordIndex devices = new RecordIndex();
        try (Cursor c = getReadableDatabase().query("devices", deviceColumns, "network_id = ?",
                new String[]{String.valueOf(networkId)}, null, null, "id")) {
            while (c.moveToNext()) {
                devices.add(readDevice(c));
            }
        }
        return devices;
    }

    void insertDevice(long networkId, ConnectionProfile device) {
        ContentValues values = deviceValues(device);
        // network_id is not in deviceValues, so it is only set here and by moveDevice;
        // updateDevice never changes a device's network.
        values.put("network_id", networkId);
        getWritableDatabase().insert("devices", null, values);
    }

    void updateDevice(ConnectionProfile device) {
        // Every row matching the device's network and MAC, or its first address without a MAC, is
        // updated.
        getWritableDatabase().update("devices", deviceValues(device), deviceWhere(device.getMac()),
                deviceArgs(device.networkId, device.getIpAddresses().get(0), device.getMac()));
    }

    void deleteDevice(ConnectionProfile device) {
        getWritableDatabase().delete("devices", deviceWhere(device.getMac()),
                deviceArgs(device.networkId, device.getIpAddresses().get(0), device.getMac()));
    }

    void moveDevice(int networkId, ConnectionProfile device) {
        ContentValues values = new ContentValues();
        values.put("network_id", networkId);
        getWritableDatabase().update("devices", values, deviceWhere(device.getMac()),
                deviceArgs(device.networkId, device.getIpAddresses().get(0), device.getMac()));
        // The object follows its row, so later update and delete calls on it look in the new
        // network.
        device.networkId = networkId;
    }

    void insertDeviceNotification(int networkId, String ip, String mac, BooleanPair status) {
        updateDeviceNotification(networkId, ip, mac, status);
    }

    /**
     * Only the two flags are written: the pair's first value is notify, its second online.
     */
    void updateDeviceNotification(int networkId, String ip, String mac, BooleanPair status) {
        ContentValues values = new ContentValues();
        values.put("notify", status.getFirst() ? 1 : 0);
        values.put("online", status.getSecond() ? 1 : 0);
        getWritableDatabase().update("devices", values, deviceWhere(mac), deviceArgs(networkId, ip, mac));
    }

    /**
     * A device is known by its MAC within its network; without a MAC ("N/A" or "") by its address.
     */
    private String deviceWhere(String mac) {
        if (hasMac(mac)) {
            return "network_id = ? AND mac = ?";
        }
        return "network_id = ? AND (mac = ? OR mac IS NULL) AND (ip_addresses = ? OR ip_addresses LIKE ?)";
    }

    /**
     * Count and order must match deviceWhere for the same mac: two arguments with a MAC, four
     * without.
     */
    private String[] deviceArgs(int networkId, String ip, String mac) {
        if (hasMac(mac)) {
            return new String[]{String.valueOf(networkId), mac};
        }
        return new String[]{String.valueOf(networkId), String.valueOf(mac), ip, ip + ",%"};
    }

    private boolean hasMac(String mac) {
        // "N/A" counts as no MAC, as do null and empty.
        return mac != null && !mac.isEmpty() && !mac.equals("N/A");
    }

    private ContentValues deviceValues(ConnectionProfile device) {
        ContentValues values = new ContentValues();
        // readDevice splits this back on commas, and the first entry is the address deviceWhere
        // matches.
        values.put("ip_addresses", String.join(",", device.getIpAddresses()));
        values.put("mac", device.getMac());
        values.put("device_type", device.getDeviceType());
        values.put("role", device.role);
        values.put("name", device.getName());
        values.put("hostname", device.getHostname());
        values.put("mdns_name", device.getMdnsName());
        values.put("netbios_name", device.getNetbiosName());
        values.put("netbios_group", device.getNetbiosGroup());
        values.put("vendor", device.getVendor());
        values.put("previous_ip_address", device.getPreviousIpAddress());
        values.put("first_seen", device.getFirstSeen());
        values.put("last_seen", device.getLastSeen());
        values.put("last_status_change", device.getLastStatusChange());
        values.put("notes", device.getNotes());
        values.put("location", device.getLocation());
        values.put("operating_system", device.getOperatingSystem());
        values.put("model", device.getModel());
        values.put("manufacturer", device.getManufacturer());
        values.put("services", device.getServices());
        values.put("open_ports", device.getOpenPorts());
        values.put("notify", device.getStatus().getFirst() ? 1 : 0);
        values.put("online", device.getStatus().getSecond() ? 1 : 0);
        values.put("ssh_username", device.getSshUsername());
        values.put("ssh_password", device.getSshPassword());
        values.put("ssh_ip_address", device.getSshIpAddress());
        values.put("ssh_port", device.getSshPort());
        values.put("internet_ip_address", device.getInternetIpAddress());
        values.put("internet_ssh_port", device.getInternetSshPort());
        values.put("wol_ip_address", device.getWolIpAddress());
        values.put("wol_port", device.getWolPort());
        values.put("internet_wol_port", device.getInternetWolPort());
        return values;
    }

    /**
     * Reads by index in deviceColumns order: 0 network_id, 1 ip_addresses, 2 mac, 3 device_type,
     * and so on to 32.
     */
    private ConnectionProfile readDevice(Cursor c) {
        // Copied into an ArrayList because Arrays.asList is fixed-size; an empty stored string
        // gives a list with one empty entry.
        List<String> ipAddresses = new ArrayList<>(Arrays.asList(c.getString(1).split(",")));
        // Given device_type, the address list, mac and network_id, in that order.
        ConnectionProfile device = new ConnectionProfile(c.getInt(3), ipAddresses, c.getString(2), c.getInt(0));
        device.role = c.getInt(4);
        device.setName(c.getString(5));
        device.setHostname(c.getString(6));
        device.setMdnsName(c.getString(7));
        device.setNetbiosName(c.getString(8));
        device.setNetbiosGroup(c.getString(9));
        device.setVendor(c.getString(10));
        device.setPreviousIpAddress(c.getString(11));
        device.setFirstSeen(c.getString(12));
        device.setLastSeen(c.getString(13));
        device.setLastStatusChange(c.getString(14));
        device.setNotes(c.getString(15));
        device.setLocation(c.getString(16));
        device.setOperatingSystem(c.getString(17));
        device.setModel(c.getString(18));
        device.setManufacturer(c.getString(19));
        device.setServices(c.getString(20));
        device.setOpenPorts(c.getString(21));
        // notify becomes the pair's first value and online its second, as deviceValues writes
        // them.
        device.setStatus(new BooleanPair(c.getInt(22) != 0, c.getInt(23) != 0));
        device.setSshUsername(c.getString(24));
        device.setSshPassword(c.getString(25));
        device.setSshIpAddress(c.getString(26));
        device.setSshPort(c.getInt(27));
        device.setInternetIpAddress(c.getString(28));
        device.setInternetSshPort(c.getInt(29));
        device.setWolIpAddress(c.getString(30));
        device.setWolPort(c.getInt(31));
        device.setInternetWolPort(c.getInt(32));
        return device;
    }

    /**
     * Writes the network's devices to "<SSID>_<id>.csv" in the export folder; false when that
     * fails.
     */
    boolean exportNetworkCsv(ConnectionSettings network) {
        // The result of mkdirs is not checked; if the folder can't be made, FileWriter throws and
        // the method returns false.
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + exportPath);
        folder.mkdirs();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and the id is appended: SSID "Home Wi-Fi" with id 3 gives Home_Wi-Fi_3.csv.
        File file = new File(folder, network.getSsid().replaceAll("[^A-Za-z0-9._-]", "_") + "_" + network.getId() + ".csv");
        // Opened without append, so an earlier export of the same network is overwritten.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Name,IP Addresses,MAC Address,Vendor,Hostname,Online\n");
            for (ConnectionProfile device : getNetworkDevices(network.getId()).getAll()) {
                // Skips the header entry, whose first address is the broadcast address.
                if (device.getIpAddresses().get(0).equals(broadcastAddress)) {
                    continue;
                }
                // Addresses are joined with spaces so they stay in one cell; the online flag is
                // written unquoted as true or false.
                writer.write(csv(device.getName()) + "," + csv(String.join(" ", device.getIpAddresses())) + ","
                        + csv(device.getMac()) + "," + csv(device.getVendor()) + "," + csv(device.getHostname()) + ","
                        + device.getStatus().getSecond() + "\n");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("AppSettings.exportNetworkCsv", ex.getMessage());
            return false;
        }
    }

    private String csv(String value) {
        // Quotes every non-null value and doubles inner quotes, so a"b becomes "a""b"; null
        // becomes an empty, unquoted cell.
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
