/*
 * A fixed triple of id, drawable resource and display name. DeviceInfoFragment shows the name in
 * the Type row and tints the icon with the theme's icon colour.
 */
package com.tools.netgel.netx;

/**
 * A device type: its id (the key of NetworkScanner.getDeviceTypes), its icon and its name.
 */
public class DeviceType {

    private int id;
    private int icon;
    private String name;

    DeviceType(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    int getId() {
        return id;
    }

    int getIcon() {
        return icon;
    }

    String getName() {
        return name;
    }
}
