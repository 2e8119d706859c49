/*
 * Holds one host's id, name and description as a Serializable value. The name and description can
 * be changed later, but the id is set only by the constructor. The package-visible position field
 * has no accessor.
 */
package com.tools.netgel.netx;

import java.io.Serializable;

/**
 * Serializable host entry with id, name and description.
 */
public class HostRecord implements Serializable {

    private int id;
    private String name;
    private String description;
    int position;
    public HostRecord(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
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
