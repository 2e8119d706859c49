package com.tools.netgel.netx;

import java.io.Serializable;

/**
 * Serializable host entry with id, name and address.
 */
public class HostRecord implements Serializable {

    private int id;
    private String name;
    private String address;
    /**
     * Not set by the constructor, so it starts at 0.
     */
    int position;
    public HostRecord(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return this.id;
    }


}
