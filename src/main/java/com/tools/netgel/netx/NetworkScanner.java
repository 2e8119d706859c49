/*
 * Builds and keeps, in one shared instance, the app-wide state of a network scanner: a device-type
 * table, vendor and port lines read from raw resources, user settings, a theme resource set, and a
 * description of the current connection and of this phone. The constructor runs initialize, which
 * reads AppSettings, fills the tables, builds the theme, records this phone's OS details and then
 * calls collectNetworkInfo. collectNetworkInfo picks Wi-Fi, hotspot or mobile data from the active
 * network, fills a ConnectionSettings in place, and uses the range helpers to turn an IPv4 address
 * and prefix into network, broadcast, first and last host addresses. Static helpers convert dotted
 * IPv4 text into sortable numbers, and instance helpers convert between dotted text and the packed
 * integers that Android's Wi-Fi API returns.
 */
package com.tools.netgel.netx;

import androidx.core.content.res.ResourcesCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The tables, theme and connection fields are filled during construction; after that they change
 * only through the setters or through another call to collectNetworkInfo.
 */
public class NetworkScanner {

    /**
     * applyTheme picks Dark when style is 1 and Light for any other value.
     */
    enum ThemeMode {
        Light,
        Dark
    }

    /**
     * Used for resource lookups and system services; because the singleton holds this object, the
     * Context lives as long as the class does.
     */
    private Context context;
    /**
     * Filled in place by collectNetworkInfo during initialize with SSID, type, gateway, DNS
     * servers, prefix length and mask.
     */
    private ConnectionSettings scanResult;
    /**
     * Keyed by type id, and each key equals the id stored in its DeviceType; collectNetworkInfo
     * reads key 9 as this phone's type.
     */
    private Map<Integer, DeviceType> deviceTypes;
    /**
     * When built by loadDefaultPorts, keys are a running counter starting at 0, not port numbers.
     */
    private Map<Integer, HostRecord> defaultPorts;
    /**
     * Refreshed by collectNetworkInfo only when a WifiManager is available; otherwise the previous
     * value stays.
     */
    private Boolean tetheringEnabled = false;
    private String languageTag;
    /**
     * style and themeColor both feed applyTheme; these starting values last only until initialize
     * applies the stored settings.
     */
    private Integer style = 0;
    private Integer themeColor = 1;
    /**
     * Lines of the raw resource named oui, searched by getVendor; it stays null if loadVendorData
     * fails.
     */
    private String[] vendorLines;
    /**
     * Lines of the raw resource named oup, parsed by loadDefaultPorts.
     */
    private String[] portLines;
    private Integer hideMacAddress = 0;
    private Integer sortOrder = 0;
    /**
     * A TreeMap, so iteration follows ascending integer keys.
     */
    private Map<Integer, ConnectionSettings> scanResults = new TreeMap<Integer, ConnectionSettings>();
    /**
     * Holds the access point BSSID in upper case, written only by the Wi-Fi branch of
     * collectNetworkInfo; the other branches leave it as it was.
     */
    private String macAddress = null;
    /**
     * Profile of this phone, rebuilt by each branch of collectNetworkInfo that finds a connection.
     */
    private ConnectionProfile currentDevice = null;
    /**
     * OS details of this phone; every branch of collectNetworkInfo reads getModel from it, so it
     * must be set first.
     */
    private Credentials deviceDetails = null;

    static int notificationId = 5;
    static String notificationTitle = "NetX Notification";
    /**
     * The text forms are computed once when the class loads, so assigning a new int id later
     * leaves its text id unchanged.
     */
    static String notificationIdText = Integer.toString(notificationId);
    static int serviceNotificationId = 55;
    static String serviceNotificationTitle = "NetX Service";
    static String serviceNotificationIdText = Integer.toString(serviceNotificationId);

    /**
     * Shared through getLocale and rewritten by every setLanguageTag call; it becomes null when
     * the tag is null.
     */
    static Locale locale;
    /**
     * Holds the single object handed out by getInstance, and with it the Context passed on first
     * use.
     */
    @SuppressLint("StaticFieldLeak")
    static NetworkScanner instance = null;
    /**
     * Static, so setLogHidden on any instance changes the value every reader sees.
     */
    static Integer logHidden = 0;

    /**
     * Replaced by a new ThemeColors object on every applyTheme call.
     */
    private ThemeColors themeResources = null;

    /**
     * The whole startup runs synchronously here: settings, raw resource reads, theme building and
     * network service queries all happen before the constructor returns.
     */
    NetworkScanner(Context ctx) {
        context = ctx;
        // Initialize application components.
        AppSettings appSettings = new AppSettings(ctx);
        initialize(appSettings);
    }

    /**
     * Converts size in the given TypedValue unit to pixels using the system display metrics, not
     * the app's, then truncates toward zero; for example 10 dp at density 2.75 gives 27.5 and
     * returns 27.
     */
    static int dpToPixels(int unit, float        size) {
        return (int)TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Adjusts a count by signal strength: the count's remainder modulo 8 is kept, and a term grows
     * with both the whole eighths of the count and how far the signal lies below -20. With
     * signalScore -60 and cnt 20, i is 2, j is 40 and the result is 20 - 16 + 40 * 0.2 = 12.
     */
    static int calculateSignalScore(int signalScore, int cnt) {

        // cnt / 8 is integer division done before widening to double, so i is always a whole
        // number; cnt 20 gives 2.0, not 2.5.
        double i = cnt / 8;
        double j = -signalScore - 20;
        // cnt - i * 8 is cnt modulo 8 for non-negative cnt, and the int cast truncates the sum
        // toward zero.
        return (int)(cnt - i * 8 + j * (i / 10));
    }

    /**
     * Synchronized, so two threads cannot both build an instance; the Context from the first call
     * is kept, and later arguments are ignored.
     */
    static synchronized NetworkScanner getInstance(Context ctx) {
        if (instance == null) {
            instance = new NetworkScanner(ctx);
        }
        return instance;
    }

    static Long ipWithSuffixToLong(String ipAddr, Integer suffix) {
        long ip = 0;

        try {

            String[] ipAddressInArray = ipAddr.split("\\.");

            StringBuilder sb = new StringBuilder();
            for (String part : ipAddressInArray) {
                // Padding each octet to three digits gives every four-octet address the same
                // twelve-digit width, so numeric order of results follows address order.
                if (part.length() == 1) {
                    part = "00" + part;
                }
                if (part.length() == 2) {
                    part = "0" + part;
                }
                sb.append(part);
            }

            // The suffix is padded the same way, so 8 becomes 008 and 24 becomes 024.
            String SufStr = suffix.toString();

            if (SufStr.length() == 1) {
                SufStr = "00" + SufStr;
            }
            if (SufStr.length() == 2) {
                SufStr = "0" + SufStr;
            }

            // The leading 1000 keeps a first octet such as 010 from losing its zero when the text
            // is parsed.
            sb.insert(0, "1000");
            sb.append(SufStr);

            // Non-digit text makes parseLong throw, and the catch returns null; a null argument is
            // not caught here.
            ip = Long.parseLong(sb.toString());
        } catch (NumberFormatException e) {

            return null;
        }
        return ip;
    }

    // Initialize application components.
    private void initialize(AppSettings appSettings) {

        // Order matters below: device types and vendor lines must be loaded before
        // collectNetworkInfo reads type 9 and calls getVendor; the language tag must be set before
        // setStyle and setThemeColor because applyTheme reads it; deviceDetails must be set before
        // collectNetworkInfo reads getModel; and loadPortsData must run before loadDefaultPorts
        // parses its lines.
        Credentials dd;

        AppLogger.writeLog("NetXApp.initialize", "Icons");
        // Device types.
        loadDeviceTypes();
        AppLogger.writeLog("NetXApp.initialize", "Hide MAC Address");
        // Hide MAC addresses.
        setHideMacAddress(appSettings.getHideMacAddress());
        // Hide log.
        AppLogger.writeLog("NetXApp.initialize", "Hide Log");
        // Writes the static logHidden, so the stored setting affects all readers at once.
        setLogHidden(appSettings.getHideLog());

        // Vendors.
        AppLogger.writeLog("NetXApp.initialize", "Vendors");
        loadVendorData();
        // Language.
        AppLogger.writeLog("NetXApp.initialize", "Language");
        // Must precede setStyle: applyTheme calls equals on languageTag to choose the arrow icon,
        // which needs a non-null tag.
        setLanguageTag(appSettings.getLanguage());
        // Style.
        AppLogger.writeLog("NetXApp.initialize", "Style");
        // setStyle and setThemeColor each rebuild the theme; the first rebuild still uses the
        // default themeColor, and the second replaces it with one built from the stored value.
        setStyle(appSettings.getStyle());
        // Theme color.
        AppLogger.writeLog("NetXApp.initialize", "Theme");
        setThemeColor(appSettings.getTheme());
        // Device details.
        AppLogger.writeLog("NetXApp.initialize", "My device details");
        try {
            // Both branches write the same Build values; they differ only in whether AppSettings
            // is asked to add a new record or update the stored one, so stored details always
            // reflect the running system after a successful start.
            dd = appSettings.getMyDeviceDetails();
            if (dd == null) {
                // Create device details using OS details.
                dd = new Credentials();
                dd.setModel(Build.MODEL);
                // When getRadioVersion returns null, string concatenation writes the text null
                // after the dot.
                dd.setBuild(Build.ID + '.' + Build.getRadioVersion());
                dd.setRelease(Build.VERSION.RELEASE);
                dd.setSdk(String.valueOf(Build.VERSION.SDK_INT));

                appSettings.addMyDeviceDetails(dd);
            }
            else {
                // Update OS details object attributes.
                dd.setModel(Build.MODEL);
                dd.setBuild(Build.ID + '.' + Build.getRadioVersion());
                dd.setRelease(Build.VERSION.RELEASE);
                dd.setSdk(String.valueOf(Build.VERSION.SDK_INT));

                appSettings.updateMyDeviceDetails(dd);
            }
            setDeviceDetails(dd);
        }
        catch (Exception ex) {
            // On failure deviceDetails stays null, and collectNetworkInfo then throws at
            // getModel and returns null.
            ex.printStackTrace();
        }
        // Create scan result object.
        setScanResult(new ConnectionSettings());
        // Collect network information.
        collectNetworkInfo(scanResult);
        // Ports.
        loadPortsData();
        // Default ports.
        Map<Integer, HostRecord> dp;
        try {
            dp = appSettings.getPorts();
            // An empty stored map means no ports were saved yet: the list parsed from the raw
            // resource is saved, then read back, so defaultPorts holds what AppSettings returns
            // rather than the freshly parsed map.
            if (dp.size() == 0) {
                appSettings.addPorts(loadDefaultPorts());
                dp = appSettings.getPorts();
            }
            setDefaultPorts(dp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setDeviceDetails(Credentials value) {

        deviceDetails = value;
    }

    /**
     * Returns the four bytes of value lowest byte first: 0x0A01A8C0 gives C0 A8 01 0A, that is
     * 192.168.1.10. Android's DhcpInfo and WifiInfo pack the first octet into the lowest byte, so
     * this yields the address in dotted order.
     */
    private byte[] intToReversedBytes(int value) {

        byte[] ret = new byte[4];

        // First builds the big-endian form, then the loop swaps bytes from both ends toward the
        // middle.
        ret[0] = (byte) (value >>> 24);
        ret[1] = (byte) (value >>> 16);
        ret[2] = (byte) (value >>> 8);
        ret[3] = (byte) value;

        for (int i = ret.length-1, j = 0; i > j; i--, j++) {
            byte k = ret[i];
            ret[i] = ret[j];
            ret[j] = k;
        }

        return ret;
    }

    static Long ipToLong(String ipAddr) {
        long ip = 0;

        try {

            String[] ipAddressInArray = ipAddr.split("\\.");

            StringBuilder sb = new StringBuilder();
            for (String part : ipAddressInArray) {
                if (part.length() == 1) {
                    part = "00" + part;
                }
                if (part.length() == 2) {
                    part = "0" + part;
                }
                sb.append(part);
            }
            ip = Long.parseLong(sb.toString());
        }
        catch (NumberFormatException e) {
            return null;
        }
        return ip;
    }

    /**
     * Returns null for a null tag, which setLanguageTag then stores in the static locale.
     */
    private Locale parseLocale(String languageTag) {
        Locale locale;

        if (languageTag != null) {
            String[] parts = languageTag.split("-");

            // Only a two-part tag is split: pt-BR gives language pt and country BR, while en, or a
            // three-part tag such as zh-Hant-TW, is passed whole as the language.
            if (parts.length == 2) {
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(languageTag);
            }
            return locale;
        }
        return null;
    }

    /**
     * Rebuilds the theme at once, so languageTag must already be set.
     */
    private void setStyle(Integer value) {

        style = value;
        applyTheme();
    }

    /**
     * Like setStyle, triggers a full theme rebuild that reads languageTag.
     */
    private void setThemeColor(Integer value) {

        themeColor = value;
        applyTheme();
    }

    /**
     * Builds a fresh ThemeColors from style and themeColor: neutral colors shared by all themes
     * first, then colors and icons for the mode, then accent colors and icons for the chosen
     * color, whose text and item colors depend again on the mode.
     */
    private void applyTheme() {
        ThemeMode tm = ThemeMode.Light;
        ThemeColor tc;


        // Any style other than 1, including 0, keeps Light.
        if (style == 1) {
            tm = ThemeMode.Dark;
        }
        // 0 selects Orange, 1 Pink and 2 Blue; any other value, such as 3 or -1, falls to Teal, so
        // tc is always assigned.
        switch (themeColor) {
            case 0:
                tc = ThemeColor.Orange;
                break;
            case 1:
                tc = ThemeColor.Pink;
                break;
            case 2:
                tc = ThemeColor.Blue;
                break;
            default:
                tc = ThemeColor.Teal;
                break;
        }

        // A new object on every call: a reference taken earlier through getThemeResources keeps
        // the old colors and is not updated.
        themeResources = new ThemeColors();

        // getColor resolves ids into ARGB ints here, while fields such as dialogBackground,
        // itemBackgroundColorId and darkAccentColorId keep raw resource ids, so callers must know
        // which form each field holds.
        themeResources.transparentColor = context.getResources().getColor(R.color.transparent);
        themeResources.whiteColor = context.getResources().getColor(R.color.white);
        themeResources.lightGreyColor = context.getResources().getColor(R.color.light_grey);
        themeResources.darkGreyColor = context.getResources().getColor(R.color.dark_grey);
        themeResources.accentTextColor = context.getResources().getColor(R.color.white);
        themeResources.offlineColor = context.getResources().getColor(R.color.error);

        // Light mode takes the drawables whose names end in _dark, and Dark mode those ending in
        // _light.
        if (tm == ThemeMode.Light) {
            // Light style icons.
            themeResources.uploadIcon = R.drawable.upload_dark;
            themeResources.downloadIcon = R.drawable.download_dark;

            themeResources.titleBarColor = context.getResources().getColor(R.color.light_light_grey);
            themeResources.overlayColor = context.getResources().getColor(R.color.transparent_light);
            themeResources.backgroundColor = context.getResources().getColor(R.color.light_light_grey);
            themeResources.dividerColor = context.getResources().getColor(R.color.light_grey);
            // dialogBackground holds the resource id, not a resolved color.
            themeResources.dialogBackground = R.color.white;

            themeResources.checkboxSelector = R.drawable.checkbox_selector_dark;


            // WiFi signal strength icon.
            themeResources.wifiLowIcon = R.drawable.wifi_low_dark;
            themeResources.wifiMediumIcon = R.drawable.wifi_medium_dark;
            themeResources.wifiHighIcon = R.drawable.wifi_high_dark;
            themeResources.wifiIcon = R.drawable.wifi_dark;
        }
        else {
            // Dark style icons.
            themeResources.uploadIcon= R.drawable.upload;
            themeResources.downloadIcon = R.drawable.download;

            themeResources.titleBarColor = context.getResources().getColor(R.color.black);
            themeResources.overlayColor = context.getResources().getColor(R.color.transparent_dark);
            themeResources.backgroundColor = context.getResources().getColor(R.color.black);
            themeResources.dividerColor = context.getResources().getColor(R.color.dark_grey);
            themeResources.dialogBackground = R.color.dark_dark_grey;

            themeResources.checkboxSelector = R.drawable.checkbox_selector_light;

            // WiFi signal strength icon.
            themeResources.wifiLowIcon = R.drawable.wifi_low_light;
            themeResources.wifiMediumIcon = R.drawable.wifi_medium_light;
            themeResources.wifiHighIcon = R.drawable.wifi_high_light;
            themeResources.wifiIcon = R.drawable.wifi_light;
        }
        // The four color blocks assign the same set of fields in the same way and differ only in
        // resource names, so a new theme field must be added to each block.
        if (tc == ThemeColor.Pink) {
            // Pink theme.
            themeResources.themeColor = tc;

            // Icons.
            themeResources.circleIcon = R.drawable.circle_pink;
            themeResources.editIcon = R.drawable.edit_pink;
            themeResources.editMacIcon = R.drawable.edit_mac_pink;
            themeResources.addIcon = R.drawable.add_pink;

            // Four accent shades are resolved, from lightest to darkest; darkAccentColor is also
            // kept as an id in darkAccentColorId.
            themeResources.lightLightAccentColor = context.getResources().getColor(R.color.light_light_pink);

            themeResources.lightAccentColor = context.getResources().getColor(R.color.light_pink);

            themeResources.darkAccentColor = context.getResources().getColor(R.color.dark_pink);
            themeResources.darkAccentColorId = R.color.dark_pink;

            themeResources.darkDarkAccentColor = context.getResources().getColor(R.color.dark_dark_pink);

            // selectedBackground is a Drawable loaded now with no theme, unlike the icon fields,
            // which hold resource ids.
            themeResources.selectedBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selected_pink, null);

            // Light mode uses dark grey text on white items with a transparent icon tint; Dark
            // mode uses light grey text on dark items with a light grey tint.
            if (tm == ThemeMode.Light) {
                themeResources.textColor = context.getResources().getColor(R.color.dark_grey);

                themeResources.itemBackgroundColorId = R.color.white;
                themeResources.clickBackground = R.drawable.click_pink_white_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.white);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.dark_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.transparent);
            }
            else {
                themeResources.textColor = context.getResources().getColor(R.color.light_grey);

                themeResources.itemBackgroundColorId = R.color.dark_dark_grey;

                themeResources.clickBackground = R.drawable.click_pink_dark_dark_grey_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.dark_dark_grey);

                themeResources.secondaryTextColor = context.getResources().getColor(R.color.light_grey);

                themeResources.iconColor = context.getResources().getColor(R.color.light_grey);
            }
            // Arrow points left for Arabic.
            if (!(languageTag.equals("ar"))) {
                themeResources.arrowIcon = R.drawable.arrow_right_pink;
            }
            else {
                themeResources.arrowIcon = R.drawable.arrow_left_pink;
            }
            themeResources.checkIcon = R.drawable.check_pink;
            themeResources.wakeOnLanIcon = R.drawable.wake_on_lan_pink;
            themeResources.deleteCheckIcon = R.drawable.delete_check_pink;
            themeResources.deleteIcon = R.drawable.delete_pink;
            themeResources.notesIcon = R.drawable.notes_pink;
        }
        else if (tc == ThemeColor.Blue) {
            // Blue theme.
            themeResources.themeColor = tc;

            // Icons.
            themeResources.circleIcon = R.drawable.circle_blue;
            themeResources.editIcon = R.drawable.edit_blue;
            themeResources.editMacIcon = R.drawable.edit_mac_blue;
            themeResources.addIcon = R.drawable.add_blue;

            themeResources.lightLightAccentColor = context.getResources().getColor(R.color.light_light_blue);

            themeResources.lightAccentColor = context.getResources().getColor(R.color.light_blue);

            themeResources.darkAccentColor = context.getResources().getColor(R.color.dark_blue);
            themeResources.darkAccentColorId = R.color.dark_blue;

            themeResources.darkDarkAccentColor = context.getResources().getColor(R.color.dark_dark_blue);

            themeResources.selectedBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selected_blue, null);
            // Mode split as in the Pink block; clickBackground is a drawable id chosen per mode.
            if (tm == ThemeMode.Light) {
                themeResources.textColor = context.getResources().getColor(R.color.dark_grey);

                themeResources.itemBackgroundColorId = R.color.white;
                themeResources.clickBackground = R.drawable.click_blue_white_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.white);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.dark_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.transparent);

            }
            else {
                themeResources.textColor = context.getResources().getColor(R.color.light_grey);

                themeResources.itemBackgroundColorId = R.color.dark_dark_grey;
                themeResources.clickBackground = R.drawable.click_blue_dark_dark_grey_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.dark_dark_grey);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.light_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.light_grey);
            }
            // Arrow points left for Arabic.
            if (!(languageTag.equals("ar"))) {
                themeResources.arrowIcon = R.drawable.arrow_right_blue;
            }
            else {
                themeResources.arrowIcon = R.drawable.arrow_left_blue;
            }
            themeResources.checkIcon = R.drawable.check_blue;
            themeResources.wakeOnLanIcon = R.drawable.wake_on_lan_blue;
            themeResources.deleteCheckIcon = R.drawable.delete_check_blue;
            themeResources.deleteIcon = R.drawable.delete_blue;
            themeResources.notesIcon = R.drawable.notes_blue;
        }
        else if (tc == ThemeColor.Teal) {
            // Teal theme.
            themeResources.themeColor = tc;

            // Icons.
            themeResources.circleIcon = R.drawable.circle_teal;
            themeResources.editIcon = R.drawable.edit_teal;
            themeResources.editMacIcon = R.drawable.edit_mac_teal;
            themeResources.addIcon = R.drawable.add_teal;

            themeResources.lightLightAccentColor = context.getResources().getColor(R.color.light_light_teal);

            themeResources.lightAccentColor = context.getResources().getColor(R.color.light_teal);

            themeResources.darkAccentColor = context.getResources().getColor(R.color.dark_teal);
            themeResources.darkAccentColorId = R.color.dark_teal;

            themeResources.darkDarkAccentColor = context.getResources().getColor(R.color.dark_dark_teal);

            themeResources.selectedBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selected_teal, null);
            if (tm == ThemeMode.Light) {
                themeResources.textColor = context.getResources().getColor(R.color.dark_grey);

                themeResources.itemBackgroundColorId = R.color.white;
                themeResources.clickBackground = R.drawable.click_teal_white_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.white);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.dark_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.transparent);
            }
            else {
                themeResources.textColor = context.getResources().getColor(R.color.light_grey);

                themeResources.itemBackgroundColorId = R.color.dark_dark_grey;

                themeResources.clickBackground = R.drawable.click_teal_dark_dark_grey_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.dark_dark_grey);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.light_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.light_grey);
            }
            // Arrow points left for Arabic.
            if (!(languageTag.equals("ar"))) {
                themeResources.arrowIcon = R.drawable.arrow_right_teal;
            }
            else {
                themeResources.arrowIcon = R.drawable.arrow_left_teal;
            }
            themeResources.checkIcon = R.drawable.check_teal;
            themeResources.wakeOnLanIcon = R.drawable.wake_on_lan_teal;
            themeResources.deleteCheckIcon = R.drawable.delete_check_teal;
            themeResources.deleteIcon = R.drawable.delete_teal;
            themeResources.notesIcon = R.drawable.notes_teal;
        }
        else if (tc == ThemeColor.Orange) {
            // Orange theme.
            themeResources.themeColor = tc;

            // Icons.
            themeResources.circleIcon = R.drawable.circle_orange;
            themeResources.editIcon = R.drawable.edit_orange;
            themeResources.editMacIcon = R.drawable.edit_mac_orange;
            themeResources.addIcon = R.drawable.add_orange;

            themeResources.lightLightAccentColor = context.getResources().getColor(R.color.light_light_orange);

            themeResources.lightAccentColor = context.getResources().getColor(R.color.light_orange);

            themeResources.darkAccentColor = context.getResources().getColor(R.color.dark_orange);
            themeResources.darkAccentColorId = R.color.dark_orange;

            themeResources.darkDarkAccentColor = context.getResources().getColor(R.color.dark_dark_orange);

            themeResources.selectedBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selected_orange, null);
            if (tm == ThemeMode.Light) {
                themeResources.textColor = context.getResources().getColor(R.color.dark_grey);

                themeResources.itemBackgroundColorId = R.color.white;
                themeResources.clickBackground = R.drawable.click_orange_white_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.white);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.dark_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.transparent);

            }
            else {
                themeResources.textColor = context.getResources().getColor(R.color.light_grey);

                themeResources.itemBackgroundColorId = R.color.dark_dark_grey;
                themeResources.clickBackground = R.drawable.click_orange_dark_dark_grey_background;
                themeResources.itemBackgroundColor = context.getResources().getColor(R.color.dark_dark_grey);


                themeResources.secondaryTextColor = context.getResources().getColor(R.color.light_grey);
                themeResources.iconColor = context.getResources().getColor(R.color.light_grey);
            }
            // Arrow points left for Arabic.
            if (!(languageTag.equals("ar"))) {
                themeResources.arrowIcon = R.drawable.arrow_right_orange;
            }
            else {
                themeResources.arrowIcon = R.drawable.arrow_left_orange;
            }
            themeResources.checkIcon = R.drawable.check_orange;
            themeResources.wakeOnLanIcon = R.drawable.wake_on_lan_orange;
            themeResources.deleteCheckIcon = R.drawable.delete_check_orange;
            themeResources.deleteIcon = R.drawable.delete_orange;
            themeResources.notesIcon = R.drawable.notes_orange;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, from whichever
     * interface is listed first; null when none exists or enumeration throws.
     */
    private String getIpV4Address() {
        String ret = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ret = inetAddress.getHostAddress();
                            return ret;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getIpV4AddressMobileData", ex.getMessage());
        }
        return null;
    }

    /**
     * Rebuilds the table from scratch with the -1 entry and types 0 to 120, 122 entries in all; a
     * TreeMap keeps them in id order for any code that lists them.
     */
    private void loadDeviceTypes() {

        deviceTypes = new TreeMap<>();
        // The -1 entry has an empty icon and a blank name.
        deviceTypes.put(-1, new DeviceType(-1, R.drawable.empty, ""));
        deviceTypes.put(0, new DeviceType(0, R.drawable.wifi_dark, "Wifi"));
        deviceTypes.put(1, new DeviceType(1, R.drawable.access_point_dark, "Access Point"));
        deviceTypes.put(2, new DeviceType(2, R.drawable.router_dark, "Modem/Router"));
        deviceTypes.put(3, new DeviceType(3, R.drawable.router_wifi_dark, "Modem/Router Wifi"));
        deviceTypes.put(4, new DeviceType(4, R.drawable.switch_dark, "Network Switch"));
        deviceTypes.put(5, new DeviceType(5, R.drawable.desktop_dark, "Desktop"));
        deviceTypes.put(6, new DeviceType(6, R.drawable.laptop_dark, "Laptop"));
        deviceTypes.put(7, new DeviceType(7, R.drawable.netbook_dark, "Netbook"));
        deviceTypes.put(8, new DeviceType(8, R.drawable.tablet_dark, "Tablet"));
        // Entry 9 is read by every branch of collectNetworkInfo as this phone's type; changing its
        // key or id changes what they record.
        deviceTypes.put(9, new DeviceType(9, R.drawable.smartphone_dark, "Smartphone"));
        deviceTypes.put(10, new DeviceType(10, R.drawable.imac_dark, "iMac"));
        deviceTypes.put(11, new DeviceType(11, R.drawable.macbook_dark, "Macbook"));
        deviceTypes.put(12, new DeviceType(12, R.drawable.ipad_dark, "iPad"));
        deviceTypes.put(13, new DeviceType(13, R.drawable.ipad_mini_dark, "iPad mini"));
        deviceTypes.put(14, new DeviceType(14, R.drawable.iphone_dark, "iPhone"));
        deviceTypes.put(15, new DeviceType(15, R.drawable.ipod_dark, "iPod"));
        deviceTypes.put(16, new DeviceType(16, R.drawable.ebook_dark, "eBook"));
        deviceTypes.put(17, new DeviceType(17, R.drawable.nas_dark, "NAS"));
        deviceTypes.put(18, new DeviceType(18, R.drawable.mini_pc_dark, "Mini PC"));
        deviceTypes.put(19, new DeviceType(19, R.drawable.network_device_dark, "Network Device"));
        deviceTypes.put(20, new DeviceType(20, R.drawable.server_dark, "Server"));
        deviceTypes.put(21, new DeviceType(21, R.drawable.web_server_dark, "Web Server"));
        deviceTypes.put(22, new DeviceType(22, R.drawable.server_dns_dark, "DNS/DHCP Server"));
        deviceTypes.put(23, new DeviceType(23, R.drawable.file_server_dark, "File Server"));
        deviceTypes.put(24, new DeviceType(24, R.drawable.mail_server_dark, "Mail Server"));
        deviceTypes.put(25, new DeviceType(25, R.drawable.media_server_dark, "Media Server"));
        deviceTypes.put(26, new DeviceType(26, R.drawable.android_dark, "Android"));
        deviceTypes.put(27, new DeviceType(27, R.drawable.linux_dark, "Linux"));
        deviceTypes.put(28, new DeviceType(28, R.drawable.windows_dark, "Windows"));
        deviceTypes.put(29, new DeviceType(29, R.drawable.apple_dark, "Apple"));
        deviceTypes.put(30, new DeviceType(30, R.drawable.smart_tv_dark, "Smart TV"));
        deviceTypes.put(31, new DeviceType(31, R.drawable.chromecast_dark, "Chromecast"));
        deviceTypes.put(32, new DeviceType(32, R.drawable.amazon_tv_dark, "Fire TV Stick"));
        deviceTypes.put(33, new DeviceType(33, R.drawable.dvr_dark, "DVR"));
        deviceTypes.put(34, new DeviceType(34, R.drawable.ipcam_dark, "IP Camera"));
        deviceTypes.put(35, new DeviceType(35, R.drawable.bluray_dark, "Blu Ray"));
        deviceTypes.put(36, new DeviceType(36, R.drawable.sky_dark, "Sky"));
        deviceTypes.put(37, new DeviceType(37, R.drawable.playstation_dark, "Playstation"));
        deviceTypes.put(38, new DeviceType(38, R.drawable.wii_dark, "Nintendo Wii"));
        deviceTypes.put(39, new DeviceType(39, R.drawable.xbox_dark, "XBOX"));
        deviceTypes.put(40, new DeviceType(40, R.drawable.printer_dark, "Printer"));
        deviceTypes.put(41, new DeviceType(41, R.drawable.scanner_dark, "Scanner"));
        deviceTypes.put(42, new DeviceType(42, R.drawable.projector_dark, "Projector"));
        deviceTypes.put(43, new DeviceType(43, R.drawable.speaker_dark, "Speaker"));
        deviceTypes.put(44, new DeviceType(44, R.drawable.satellite_dark, "Satellite"));
        deviceTypes.put(45, new DeviceType(45, R.drawable.virtual_machine_dark, "Virtual Machine"));
        deviceTypes.put(46, new DeviceType(46, R.drawable.backup_dark, "Backup"));
        deviceTypes.put(47, new DeviceType(47, R.drawable.vpn_dark, "VPN"));
        deviceTypes.put(48, new DeviceType(48, R.drawable.cloud_dark, "Cloud"));
        deviceTypes.put(49, new DeviceType(49, R.drawable.firewall_dark, "Firewall"));
        deviceTypes.put(50, new DeviceType(50, R.drawable.database_dark, "Database"));
        deviceTypes.put(51, new DeviceType(51, R.drawable.storage_dark, "Data Storage"));
        deviceTypes.put(52, new DeviceType(52, R.drawable.ups_dark, "UPS"));
        deviceTypes.put(53, new DeviceType(53, R.drawable.arduino_dark, "Arduino"));
        deviceTypes.put(54, new DeviceType(54, R.drawable.raspberry_dark, "Raspberry Pi"));
        deviceTypes.put(55, new DeviceType(55, R.drawable.circuit_card_dark, "Circuit Card"));
        deviceTypes.put(56, new DeviceType(56, R.drawable.network_card_dark, "Network Card"));
        deviceTypes.put(57, new DeviceType(57, R.drawable.hp_ilo_dark, "iLO"));
        deviceTypes.put(58, new DeviceType(58, R.drawable.hp_dark, "Hewlett-Packard"));
        deviceTypes.put(59, new DeviceType(59, R.drawable.hpe_dark, "Hewlett-Packard Enterprise"));
        deviceTypes.put(60, new DeviceType(60, R.drawable.cisco_dark, "Cisco Systems"));
        deviceTypes.put(61, new DeviceType(61, R.drawable.dell_dark, "Dell"));
        deviceTypes.put(62, new DeviceType(62, R.drawable.juniper_dark, "Juniper Networks"));
        deviceTypes.put(63, new DeviceType(63, R.drawable.vmware_dark, "vmWare"));
        deviceTypes.put(64, new DeviceType(64, R.drawable.vcenter_dark, "vCenter"));
        deviceTypes.put(65, new DeviceType(65, R.drawable.emc_dark, "EMC"));
        deviceTypes.put(66, new DeviceType(66, R.drawable.qnap_dark, "QNAP"));
        deviceTypes.put(67, new DeviceType(67, R.drawable.synology_dark, "Synology"));
        deviceTypes.put(68, new DeviceType(68, R.drawable.netapp_dark, "NetApp"));
        deviceTypes.put(69, new DeviceType(69, R.drawable.western_digital_dark, "Western Digital"));
        deviceTypes.put(70, new DeviceType(70, R.drawable.plex_dark, "PLEX"));
        deviceTypes.put(71, new DeviceType(71, R.drawable.kodi_dark, "KODI"));
        deviceTypes.put(72, new DeviceType(72, R.drawable.dlna_dark, "dlna"));
        deviceTypes.put(73, new DeviceType(73, R.drawable.bose_dark, "bose"));
        deviceTypes.put(74, new DeviceType(74, R.drawable.bose_soundtouch_dark, "bose SoundTouch"));
        deviceTypes.put(75, new DeviceType(75, R.drawable.echo_dark, "echo/echo plus"));
        deviceTypes.put(76, new DeviceType(76, R.drawable.echo_dot_dark, "echo dot"));
        // Not every entry uses a drawable ending in _dark; several, such as this one, use names
        // without the suffix.
        deviceTypes.put(77, new DeviceType(77, R.drawable.echo_studio, "echo studio"));
        deviceTypes.put(78, new DeviceType(78, R.drawable.sonos_dark, "SONOS"));
        deviceTypes.put(79, new DeviceType(79, R.drawable.media_player_dark, "Media Player"));
        deviceTypes.put(80, new DeviceType(80, R.drawable.unitymedia_dark, "unitymedia"));
        deviceTypes.put(81, new DeviceType(81, R.drawable.sensor_dark, "Sensor"));
        deviceTypes.put(82, new DeviceType(82, R.drawable.thermostat_dark, "Thermostat"));
        deviceTypes.put(83, new DeviceType(83, R.drawable.weather_station_dark, "Weather Station"));
        deviceTypes.put(84, new DeviceType(84, R.drawable.netatmo_dark, "Netatmo"));
        deviceTypes.put(85, new DeviceType(85, R.drawable.appliance_dark, "Appliance"));
        deviceTypes.put(86, new DeviceType(86, R.drawable.smart_plug, "Smart Plug"));
        deviceTypes.put(87, new DeviceType(87, R.drawable.smart_camera, "Smart Camera"));
        deviceTypes.put(88, new DeviceType(88, R.drawable.smart_light_wifi_switch, "Smart light switch"));
        deviceTypes.put(89, new DeviceType(89, R.drawable.home_automation_dark, "Home Automation"));
        deviceTypes.put(90, new DeviceType(90, R.drawable.google_home_dark, "Google Home"));
        deviceTypes.put(91, new DeviceType(91, R.drawable.nest_dark, "nest"));
        deviceTypes.put(92, new DeviceType(92, R.drawable.hue_dark, "hue Philips"));
        deviceTypes.put(93, new DeviceType(93, R.drawable.light_bulb_dark, "Bulb"));
        deviceTypes.put(94, new DeviceType(94, R.drawable.clock_dark, "Clock"));
        deviceTypes.put(95, new DeviceType(95, R.drawable.wearable_dark, "Wearable"));
        deviceTypes.put(96, new DeviceType(96, R.drawable.fitbit_dark, "fitbit"));
        deviceTypes.put(97, new DeviceType(97, R.drawable.psp, "PSP"));
        deviceTypes.put(98, new DeviceType(98, R.drawable.nintendo_switch, "Nintendo Switch"));
        deviceTypes.put(99, new DeviceType(99, R.drawable.roku, "Roku"));
        deviceTypes.put(100, new DeviceType(100, R.drawable.home_assistant, "Home Assistant"));
        deviceTypes.put(101, new DeviceType(101, R.drawable.node_red, "Node Red"));
        deviceTypes.put(102, new DeviceType(102, R.drawable.openhab, "Openhab"));
        deviceTypes.put(103, new DeviceType(103, R.drawable.google_assistant, "Google Assistant"));
        deviceTypes.put(104, new DeviceType(104, R.drawable.alexa, "Alexa"));
        deviceTypes.put(105, new DeviceType(105, R.drawable.harmony_dark, "Logitech Harmony"));
        deviceTypes.put(106, new DeviceType(106, R.drawable.digital_radio, "Digital Radio"));
        deviceTypes.put(107, new DeviceType(107, R.drawable.voip_dark, "VoIP Phone"));
        deviceTypes.put(108, new DeviceType(108, R.drawable.hub_usb, "Hub USB"));
        deviceTypes.put(109, new DeviceType(109, R.drawable.universal_remote, "Universal Remote"));
        deviceTypes.put(110, new DeviceType(110, R.drawable.steam, "Steam"));
        deviceTypes.put(111, new DeviceType(111, R.drawable.pc_gaming, "PC Gaming"));
        deviceTypes.put(112, new DeviceType(112, R.drawable.instant_pot, "Instant Pot"));
        deviceTypes.put(113, new DeviceType(113, R.drawable.omen, "OMEN"));
        deviceTypes.put(114, new DeviceType(114, R.drawable.tado, "tado"));
        deviceTypes.put(115, new DeviceType(115, R.drawable.stadia, "STADIA"));
        deviceTypes.put(116, new DeviceType(116, R.drawable.siemens, "SIEMENS"));
        deviceTypes.put(117, new DeviceType(117, R.drawable.fortinet, "FortiNet"));
        deviceTypes.put(118, new DeviceType(118, R.drawable.google_home_mini, "Google Home mini"));
        deviceTypes.put(119, new DeviceType(119, R.drawable.sonoff, "Sonoff"));
        deviceTypes.put(120, new DeviceType(120, R.drawable.shelly, "Shelly"));
    }

    /**
     * Load ports data into array of strings.
     * Reads the raw "oup" resource, one entry per line.
     */
    private void loadPortsData() {
        try {
            // getIdentifier looks up the raw resource by name at run time and returns 0 when no
            // resource has that name.
            int id = context.getResources().getIdentifier("oup", "raw", context.getPackageName());
            InputStream inputStream = context.getResources().openRawResource(id);
            // The buffer is sized by available() and filled by one read; the copy through
            // ByteArrayOutputStream turns the bytes into text with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            outputStream.close();
            inputStream.close();

            String fileText = outputStream.toString();
            // Splitting on the newline keeps any carriage return at line ends, and String.split
            // drops trailing empty strings, so a final newline adds no empty entry.
            portLines = fileText.split("\\n");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getPortsInformation", ex.getMessage());
        }
    }

    /**
     * Load vendor data into array of strings.
     * Reads the raw "oui" resource, one entry per line.
     */
    private void loadVendorData() {

        try {
            // Same loading steps as loadPortsData; here an IOException is only printed, and
            // vendorLines stays null, so getVendor then returns null.
            int id = context.getResources().getIdentifier("oui", "raw", context.getPackageName());
            InputStream inputStream = context.getResources().openRawResource(id);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            outputStream.close();
            inputStream.close();

            String fileText = outputStream.toString();
            vendorLines = fileText.split("\\n");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up getWifiApConfiguration through reflection, keeping the last declared method with
     * that name; with no match, or if invoke or the cast fails, the result is null.
     */
    WifiConfiguration getHotspotConfiguration(WifiManager wm) {

        Method[] wmMethods;
        Method method = null;
        WifiConfiguration wc = null;

        try {
            wmMethods = wm.getClass().getDeclaredMethods();
            for (Method m : wmMethods) {
                if (m.getName().equals("getWifiApConfiguration")) {
                    method = m;
                }
            }
            if (method != null) {
                wc = (WifiConfiguration) method.invoke(wm);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return wc;
    }

    /**
     * Fills sr in place and returns a NetworkState, or null when no branch completes. The active
     * network's type picks the branch: Wi-Fi reads DHCP and connection info; mobile data checks
     * the hotspot first and falls back to operator name and first IPv4 address; with no active
     * network only the hotspot is checked; other active types set just the subtype name. Each
     * completed branch rebuilds currentDevice.
     */
    NetworkState collectNetworkInfo(ConnectionSettings sr) {

        NetworkState nri = null;
        String macAddress;

        try {
            // Frequency starts at -1 so branches that never report one leave a known value.
            sr.setFrequency(-1);
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which leads to the
            // hotspot-only branch at the end.
            NetworkInfo networkInfo = (cm != null ? cm.getActiveNetworkInfo() : null);
            if (networkInfo != null) {
                AppLogger.writeLog("NetXApp.getNetworkInfoResult", "Connection is up");
                sr.setSubtypeName(networkInfo.getSubtypeName());
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    try {
                        AppLogger.writeLog("NetXApp.getNetworkInfoResult", "Wifi network");
                        WifiManager wm = (WifiManager) context.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            WifiInfo wi = wm.getConnectionInfo();
                            DhcpInfo di = wm.getDhcpInfo();
                            // Holding a multicast lock lets the Wi-Fi stack pass multicast packets
                            // to the app; with reference counting on, each acquire needs its own
                            // release.
                            WifiManager.MulticastLock mcastLock = wm.createMulticastLock(getClass().getName());
                            mcastLock.setReferenceCounted(true);
                            mcastLock.acquire();

                            // DhcpInfo.ipAddress is in the low-byte-first packing that
                            // getNetworkRange expects.
                            PingPacket pd = getNetworkRange(di.ipAddress);

                            // The SSID is reported inside double quotes when it is valid UTF-8, so
                            // the quotes are removed before storing.
                            String networkName = wi.getSSID().replace("\"", "");

                            sr.setConnected(true);
                            sr.setWireless(true);
                            sr.setSsid(networkName);
                            sr.setType("Wireless network");
                            // getFrequency exists from API 21; earlier versions keep -1.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                sr.setFrequency(wi.getFrequency());
                            }
                            else {
                                sr.setFrequency(-1);
                            }
                            // At this point the local holds the access point BSSID, which is also
                            // stored in the field; a null BSSID makes toUpperCase throw, and this
                            // branch then returns null.
                            macAddress = wi.getBSSID().toUpperCase();
                            this.macAddress = macAddress;
                            Map<String, String> macAddresses = new TreeMap<String, String>();
                            macAddresses.put(wi.getBSSID().toUpperCase(), "");
                            sr.setBssids(macAddresses);
                            // An unset DNS server is 0, which intToIp turns into a one-byte array
                            // that InetAddress rejects, so the setter receives null.
                            sr.setGateway(intToIp(di.gateway));
                            sr.setPrimaryDns(intToIp(di.dns1));
                            sr.setSecondaryDns(intToIp(di.dns2));

                            if (pd != null) {
                                // The prefix length stored in sr comes from getCode, which
                                // getNetworkRange fills from an IPv6 prefix, while the mask below
                                // comes from the IPv4 prefix length.
                                sr.setPrefixLength(pd.getCode());
                                if (pd.getPrefixLength() == 16) {
                                    sr.setSubnetMask("255.255.0.0");
                                }
                                if (pd.getPrefixLength() == 17) {
                                    sr.setSubnetMask("255.255.128.0");
                                }
                                if (pd.getPrefixLength() == 18) {
                                    sr.setSubnetMask("255.255.192.0");
                                }
                                if (pd.getPrefixLength() == 19) {
                                    sr.setSubnetMask("255.255.224.0");
                                }
                                if (pd.getPrefixLength() == 20) {
                                    sr.setSubnetMask("255.255.240.0");
                                }
                                if (pd.getPrefixLength() == 21) {
                                    sr.setSubnetMask("255.255.248.0");
                                }
                                if (pd.getPrefixLength() == 22) {
                                    sr.setSubnetMask("255.255.252.0");
                                }
                                if (pd.getPrefixLength() == 23) {
                                    sr.setSubnetMask("255.255.254.0");
                                }
                                if (pd.getPrefixLength() == 24) {
                                    sr.setSubnetMask("255.255.255.0");
                                }
                                if (pd.getPrefixLength() == 25) {
                                    sr.setSubnetMask("255.255.255.128");
                                }
                                if (pd.getPrefixLength() == 26) {
                                    sr.setSubnetMask("255.255.255.192");
                                }
                                if (pd.getPrefixLength() == 27) {
                                    sr.setSubnetMask("255.255.255.224");
                                }
                                if (pd.getPrefixLength() == 28) {
                                    sr.setSubnetMask("255.255.255.240");
                                }
                                if (pd.getPrefixLength() == 29) {
                                    sr.setSubnetMask("255.255.255.248");
                                }
                                if (pd.getPrefixLength() == 30) {
                                    sr.setSubnetMask("255.255.255.252");
                                }
                            }
                            List<String> knownIpAddresses = new ArrayList<String>();
                            // getIpAddress uses the same low-byte-first packing as DhcpInfo, so
                            // intToIp yields the dotted address.
                            knownIpAddresses.add(intToIp(wi.getIpAddress()));

                            // Type 9 is the Smartphone entry from loadDeviceTypes. deviceDetails
                            // must already be set by initialize, or getModel below throws and
                            // this branch ends in its catch with a null result.
                            currentDevice = new ConnectionProfile(
                                    getDeviceTypes().get(9).getId(),
                                    knownIpAddresses,
                                    null,
                                    -1, deviceDetails);
                            // From here the local holds this phone's wlan0 MAC, not the BSSID;
                            // with no wlan0 it gets the 02:00:00:00:00:00 default.
                            macAddress = getWlanMacAddress();
                            currentDevice.setMac(macAddress);
                            currentDevice.setName(deviceDetails.getModel());
                            // getVendor returns null when no vendor line matches the MAC prefix.
                            currentDevice.setVendor(getVendor(macAddress));
                            nri = new NetworkState(networkInfo, wi, pd);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogger.writeLog("NetXApp.getNetworkInfoResult Wifi network", ex.getMessage());
                    }
                }
                else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    WifiManager wm = (WifiManager)context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wm != null) {
                        // isHotspotEnabled returns false when reflection fails, which sends
                        // control to the mobile-data branch below.
                        tetheringEnabled = isHotspotEnabled(wm);
                    }
                    if (tetheringEnabled) {
                        AppLogger.writeLog("NetXApp.getNetworkInfoResult", "Tethering network");
                        if (wm != null) {
                            WifiManager.MulticastLock mcastLock = wm.createMulticastLock(getClass().getName());
                            mcastLock.setReferenceCounted(true);
                            mcastLock.acquire();
                        }
                        // getTetheringIp returns null when no suitable interface exists; ipToInt
                        // then throws, and the outer catch leaves the result null.
                        String ipAddress = getTetheringIp();
                        // The hotspot range is always /24, computed from the address rather than
                        // read from the interface.
                        PingPacket pd = getHotspotRange(ipToInt(ipAddress));
                        WifiConfiguration wc = getHotspotConfiguration(wm);
                        String networkName = "";
                        if (wc != null) {
                            // The configured SSID is stored as returned, without the quote
                            // stripping done in the Wi-Fi branch.
                            networkName = wc.SSID;
                        }
                        sr.setConnected(true);
                        sr.setWireless(true);
                        sr.setSsid(networkName);
                        sr.setType("Tethering network");
                        // This phone's own wlan0 MAC is recorded as the network's BSSID.
                        macAddress = getWlanMacAddress();
                        Map<String, String> macAddresses = new TreeMap<String, String>();
                        macAddresses.put(macAddress.toUpperCase(), "");
                        sr.setBssids(macAddresses);

                        if (pd != null) {
                            // getHotspotRange sets code to 24, so the stored prefix length and the
                            // mask below agree.
                            sr.setPrefixLength(pd.getCode());
                            if (pd.getPrefixLength() == 24) {
                                sr.setSubnetMask("255.255.255.0");
                            }
                        }
                        List<String> knownIpAddresses = new ArrayList<String>();
                        knownIpAddresses.add(ipAddress);

                        currentDevice = new ConnectionProfile(
                                getDeviceTypes().get(9).getId(),
                                knownIpAddresses,
                                null,
                                -1, deviceDetails);
                        currentDevice.setMac(macAddress);
                        currentDevice.setName(deviceDetails.getModel());
                        currentDevice.setVendor(getVendor(macAddress));

                        // This NetworkState form takes the MAC instead of a WifiInfo.
                        nri = new NetworkState(networkInfo, macAddress, pd);
                    } else {
                        try {
                            AppLogger.writeLog("NetXApp.getNetworkInfoResult", "Mobile network");
                            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Without a TelephonyManager the SSID is an empty string.
                            String networkName = (tm != null ? tm.getNetworkOperatorName() : "");
                            sr.setConnected(true);
                            sr.setSsid(networkName);
                            sr.setType("Mobile data");
                            sr.setChannel(-1);
                            List<String> knownIpAddresses = new ArrayList<String>();
                            // getIpV4Address may return null, which is still added to the list.
                            knownIpAddresses.add(getIpV4Address());
                            currentDevice = new ConnectionProfile(
                                    getDeviceTypes().get(9).getId(),
                                    knownIpAddresses,
                                    null,
                                    -1, deviceDetails);
                            macAddress = getWlanMacAddress();
                            currentDevice.setMac(macAddress);
                            currentDevice.setName(deviceDetails.getModel());
                            currentDevice.setVendor(getVendor(macAddress));

                            // Only the NetworkInfo is passed, since mobile data has no range or
                            // Wi-Fi details here.
                            nri = new NetworkState(networkInfo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppLogger.writeLog("NetXApp.getNetworkInfoResult Mobile network",
                                    ex.getMessage());
                        }
                    }
                }
            }
            else {
                // With no active network only a running hotspot is handled; if none runs, the
                // result stays null.
                WifiManager wm = (WifiManager)context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    tetheringEnabled = isHotspotEnabled(wm);
                }
                if (tetheringEnabled) {
                    AppLogger.writeLog("NetXApp.getNetworkInfoResult", "Tethering network");
                    if (wm != null) {
                        WifiManager.MulticastLock mcastLock = wm.createMulticastLock(getClass().getName());
                        mcastLock.setReferenceCounted(true);
                        mcastLock.acquire();
                    }
                    String ipAddress = getTetheringIp();
                    PingPacket pd = getHotspotRange(ipToInt(ipAddress));
                    WifiConfiguration wc = getHotspotConfiguration(wm);
                    String networkName = "";
                    if (wc != null) {
                        networkName = wc.SSID;
                    }
                    sr.setConnected(true);
                    sr.setWireless(true);
                    sr.setSsid(networkName);
                    sr.setType("Tethering network");
                    macAddress = getWlanMacAddress();
                    Map<String, String> macAddresses = new TreeMap<String, String>();
                    macAddresses.put(macAddress.toUpperCase(), "");
                    sr.setBssids(macAddresses);

                    if (pd != null) {
                        sr.setPrefixLength(pd.getCode());
                        if (pd.getPrefixLength() == 24) {
                            sr.setSubnetMask("255.255.255.0");
                        }
                    }
                    List<String> knownIpAddresses = new ArrayList<String>();
                    knownIpAddresses.add(ipAddress);

                    currentDevice = new ConnectionProfile(
                            getDeviceTypes().get(9).getId(),
                            knownIpAddresses,
                            null,
                            -1, deviceDetails);
                    currentDevice.setMac(macAddress);
                    currentDevice.setName(deviceDetails.getModel());
                    currentDevice.setVendor(getVendor(macAddress));

                    // No NetworkInfo exists in this branch, so null is passed as the first
                    // argument.
                    nri = new NetworkState(null, macAddress, pd);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getNetworkInfoResult", ex.getMessage());
        }
        return nri;
    }

    /**
     * Finds the IPv4 interface address equal to ipAddress (packed low byte first) and derives
     * mask, network, broadcast and first and last host from its prefix length. Returns null when
     * no interface matches and none has an IPv6 address.
     */
    PingPacket getNetworkRange(int ipAddress) {
        PingPacket pd = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isLoopback()) {
                    continue;
                }

                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    byte[] ipAddrBytes;
                    byte[] subnetBytes;
                    byte[] networkAddressBytes;
                    byte[] broadcastAddressBytes;
                    // Each array starts as its own copy of the address in dotted order; the loops
                    // below clear or set host bits to turn them into network and broadcast forms.
                    ipAddrBytes = intToReversedBytes(ipAddress);
                    subnetBytes = intToReversedBytes(ipAddress);
                    networkAddressBytes = intToReversedBytes(ipAddress);
                    broadcastAddressBytes = intToReversedBytes(ipAddress);

                    // Get IP address as bytes. ISO-8859-1 keeps each byte as its own character.
                    String wifiIPAddress = new String(intToReversedBytes(ipAddress), "ISO-8859-1");
                    String interfaceAddress = new String(ia.getAddress().getAddress(), "ISO-8859-1");

                    // The byte-wise string comparison means only an IPv4 interface address
                    // identical to the Wi-Fi address selects this interface.
                    if (ia.getAddress().getAddress().length == 4) {
                        // This is an IPv4 address.
                        if (wifiIPAddress.equals(interfaceAddress)) {
                            if (pd == null) {
                                pd = new PingPacket();
                            }

                            byte[] cidrRouting = new byte[4];

                            // Get subnet mask from network prefix length.
                            int pl = ia.getNetworkPrefixLength();
                            pd.setPrefixLength(pl);
                            // cidrRouting gets its top pl bits set: pl 24 gives 255.255.255.0.
                            for (int i = 0; i < pl; i++) {
                                setBit(cidrRouting, i, 1);
                                pd.setReservedB(cidrRouting);
                            }

                            for (int i = pl; i < 32; i++) {
                                setBit(ipAddrBytes, i, 0);
                                setBit(networkAddressBytes, i, 0);
                                setBit(subnetBytes, i, 1);
                                setBit(broadcastAddressBytes, i, 1);
                            }
                            pd.setReservedA(ipAddrBytes);
                            // setBroadcastAddress receives subnetBytes, which hold the same
                            // host-bits-set value as broadcastAddressBytes.
                            pd.setBroadcastAddress(subnetBytes);
                            networkAddressBytes[3]++;
                            pd.setFirstHost(networkAddressBytes);
                            broadcastAddressBytes[3]--;
                            pd.setLastHost(broadcastAddressBytes);
                        }
                    }
                    else if (ia.getAddress().getAddress().length == 16) {
                        // This is IPv6 address.
                        short pl = ia.getNetworkPrefixLength();
                        if (pd == null) {
                            pd = new PingPacket();
                        }
                        pd.setCode(Integer.valueOf(pl));
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getNetworkRange", ex.getMessage());
        }
        return pd;
    }

    ConnectionSettings getScanResult() {
        return scanResult;
    }

    /**
     * Packs dotted text low byte first, matching DhcpInfo; a non-numeric part makes parseInt throw
     * to the caller, and a null address throws too.
     */
    Integer ipToInt(String addr) {
        String[] addrArray = addr.split(Pattern.quote("."));
        int num = 0;
        // The last octet ends up in the highest byte.
        for (int i = addrArray.length - 1; i >= 0; i--) {
            num = num << 8 | Integer.parseInt(addrArray[i]);
        }
        return num;
    }

    /**
     * Reverses the packing: on a little-endian device the bytes are swapped so the first octet is
     * highest, then the number's big-endian bytes go to InetAddress; 0x0A01A8C0 becomes 0xC0A8010A
     * and then 192.168.1.10.
     */
    String intToIp(Integer intIp) {
        Integer newIntIp;
        byte[] byteAddress;
        String ipAddress = null;
        InetAddress inetAddress;

        newIntIp = intIp;
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            newIntIp = Integer.reverseBytes(intIp);
        }

        byteAddress = BigInteger.valueOf(newIntIp).toByteArray();
        try {
            inetAddress = InetAddress.getByAddress(byteAddress);
            ipAddress = inetAddress.getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
        return ipAddress;
    }

    void handleConnectionInfo(NetworkState nri) {

    }

    /**
     * Overwritten by the next collectNetworkInfo whenever a WifiManager is available.
     */
    void setTetheringEnabled(Boolean value) {

        tetheringEnabled = value;
    }

    void setDefaultPorts(Map<Integer, HostRecord> dp) {

        defaultPorts = dp;
    }

    // Sets bit n (counted from the most significant bit of bytes[0]) to v.
    void setBit(byte[] bytes, int n, int v) {
        int pos = n / 8;
        int bitPos = n % 8;
        bytes[pos] = (byte) (v << (8 - (bitPos + 1)) | (byte) (bytes[pos] & 65407 >> bitPos & 0xff));
    }

    PingPacket getHotspotRange(int ipAddress) {

        PingPacket pd = null;
        byte[] ipAddrBytes;
        byte[] subnetBytes;
        byte[] networkAddressBytes;
        byte[] broadcastAddressBytes;

        try {
            ipAddrBytes = intToReversedBytes(ipAddress);
            subnetBytes = intToReversedBytes(ipAddress);

            networkAddressBytes = intToReversedBytes(ipAddress);
            broadcastAddressBytes = intToReversedBytes(ipAddress);

            pd = new PingPacket();
            byte[] cidrRouting = new byte[4];
            // Get subnet mask from network prefix length.
            int pl = 24;
            pd.setPrefixLength(pl);
            pd.setCode(pl);
            for (int i = 0; i < pl; i++) {
                setBit(cidrRouting, i, 1);
                pd.setReservedB(cidrRouting);
            }

            for (int i = pl; i < 32; i++) {
                setBit(ipAddrBytes, i, 0);
                setBit(networkAddressBytes, i, 0);
                setBit(subnetBytes, i, 1);
                setBit(broadcastAddressBytes, i, 1);
            }
            pd.setReservedA(ipAddrBytes);
            pd.setBroadcastAddress(subnetBytes);
            // As in getNetworkRange, only the last byte moves to get the first and last host.
            networkAddressBytes[3]++;
            pd.setFirstHost(networkAddressBytes);
            broadcastAddressBytes[3]--;
            pd.setLastHost(broadcastAddressBytes);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getNetworkRangeAndroidAP", ex.getMessage());
        }

        return pd;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * Takes the first three octets of an AA:BB:CC:DD:EE:FF MAC, drops the colons to get AABBCC,
     * and uses the first vendor line containing that text anywhere, matching case-sensitively. Any
     * failure, such as a null or short MAC, a short line, or missing vendor lines, returns null.
     */
    String getVendor(String macAddress) {
        String vendor = null;
        String t;

        try {
            t = macAddress.substring(0, 8).replace(":", "");
            for (String vendorLine : vendorLines) {
                if (vendorLine.contains(t)) {
                    // If the line from index 12 on begins with a double quote, the first quoted
                    // field is the vendor; otherwise it is the third comma-separated field.
                    if(vendorLine.substring(12).startsWith("\"")){
                        vendor = vendorLine.split("\"")[1];
                    } else {
                        vendor = vendorLine.split(",")[2];
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getVendor", ex.getMessage());
        }
        return vendor;
    }

    /**
     * collectNetworkInfo writes into the object passed to it, so a new scanResult is filled only
     * once collectNetworkInfo is called with it.
     */
    void setScanResult(ConnectionSettings sr) {

        scanResult = sr;
    }

    void setSortOrder(Integer order) {
        sortOrder = order;
    }

    /**
     * Calls the non-public isWifiApEnabled through reflection; any failure, including a missing
     * method, returns false.
     */
    boolean isHotspotEnabled(WifiManager wifiManager) {

        Method method;
        boolean ret = false;

        try {
            method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            // setAccessible lets invoke reach the method even when it is not public.
            method.setAccessible(true);
            ret = (Boolean)method.invoke(wifiManager);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    Locale getLocale() {
        return locale;
    }

    void setLogHidden(Integer value) {
        logHidden = value;
    }

    /**
     * Also replaces the static locale, but does not rebuild the theme, so the arrow direction
     * stays as last built until setStyle or setThemeColor runs again.
     */
    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
        locale = parseLocale(languageTag);
    }

    Integer getStyle() {
        return style;
    }

    void setHideMacAddress(Integer hideMacAddress) {
        this.hideMacAddress = hideMacAddress;
    }

    public ThemeColors getThemeResources() {
        return themeResources;
    }

    Integer getThemeColor() {
        return themeColor;
    }

    Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Turns each port line into a HostRecord keyed by its line position; if portLines is null the
     * catch returns an empty map.
     */
    Map<Integer, HostRecord> loadDefaultPorts() {
        Map<Integer, HostRecord> ports = new TreeMap<Integer, HostRecord>();
        int counter = 0;
        try {
            for (String line : portLines) {
                // Each line holds name, port and category separated by tabs; a line reading http,
                // 80 and Web becomes HostRecord(80, http, Web) at key 0. The first line that fails
                // to parse ends the loop and keeps the records before it.
                String[] parts = line.split("\\t");
                int port = Integer.parseInt(parts[1]);
                String name = parts[0];
                String category = parts[2];
                HostRecord portRecord = new HostRecord(port, name, category);
                ports.put(counter, portRecord);
                counter++;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getDefaultPorts", ex.getMessage());
        }
        return ports;
    }

    Integer getLogHidden() {
        return logHidden;
    }

    Integer getHideMacAddress() {
        return hideMacAddress;
    }

    Map<Integer, DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * Returns the first IPv4 address of the first interface that is up, not loopback, not virtual,
     * not point-to-point and reports a hardware address; null when none qualifies or enumeration
     * fails.
     */
    String getTetheringIp() {
        String tetheringIp = null;
        try {
            for (Enumeration<NetworkInterface> intf = NetworkInterface.getNetworkInterfaces();
                 intf.hasMoreElements();) {

                NetworkInterface networkInterface = intf.nextElement();
                // These checks skip loopback, virtual, down and point-to-point interfaces, and
                // those with no hardware address.
                if (networkInterface.isLoopback() || networkInterface.isVirtual()
                        || !networkInterface.isUp() || networkInterface.isPointToPoint()
                        || networkInterface.getHardwareAddress() == null) {
                    continue;
                }

                for (Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                     addrs.hasMoreElements();) {

                    InetAddress inetAddress = addrs.nextElement();

                    // A four-byte address is IPv4; the first one found on a passing interface is
                    // returned at once.
                    if (inetAddress.getAddress().length == 4) {
                        tetheringIp = inetAddress.getHostAddress();
                        AppLogger.writeLog("NetXApp.getIpAddressAndroidAP", "Tethering IP is " + tetheringIp);
                        return tetheringIp;
                    }
                }
            }
        }
        catch (SocketException ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getIpAddressAndroidAP", ex.getMessage());
        }
        AppLogger.writeLog("NetXApp.getIpAddressAndroidAP", "Tethering IP is null");
        return null;
    }

    /**
     * Returns the wlan0 hardware address as upper-case colon-separated hex, for example
     * 0A:1B:2C:3D:4E:5F. With no wlan0, or if enumeration throws first, the 02:00:00:00:00:00
     * default is returned; if wlan0 reports no hardware address the result is an empty string.
     */
    String getWlanMacAddress() {

        String macAddress = "02:00:00:00:00:00";
        byte[] mac;
        StringBuilder builder;

        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // The name match ignores case, and only the first interface named wlan0 is used.
                if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }

                mac = intf.getHardwareAddress();
                if (mac == null) {
                    macAddress = "";
                }
                else {
                    builder = new StringBuilder();
                    for (byte aMac : mac) {
                        if (builder.length() > 0) {
                            builder.append(':');
                        }
                        // %02x pads each byte to two hex digits and formats a negative byte as its
                        // unsigned value, so -1 becomes ff.
                        builder.append(String.format("%02x", aMac));
                    }
                    macAddress = builder.toString();
                }
                break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.writeLog("NetXApp.getMyDeviceMACAddress", ex.getMessage());
        }
        return macAddress.toUpperCase();
    }

    ConnectionProfile getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Returns the access point BSSID stored by the Wi-Fi branch, not this phone's MAC; null until
     * a Wi-Fi connection has been seen.
     */
    String getMacAddress() {
        return macAddress;
    }

    Map<Integer, ConnectionSettings> getScanResults() {
        return scanResults;
    }

    Map<Integer, HostRecord> getDefaultPorts() {
        return defaultPorts;
    }

    /**
     * Reflects the latest hotspot check made by collectNetworkInfo, or a value set through
     * setTetheringEnabled after it.
     */
    Boolean getTetheringEnabled() {
        return tetheringEnabled;
    }
}
