/*
 * Groups a home's name, ID, default flag, rooms and devices into settable fields, so the whole
 * home can be passed around as one Serializable object.
 */
package com.seltedor.opro9home.data.model;

import java.io.Serializable;

public class Home implements Serializable {
    private String homeDisplayName,homeId;
    /**
     * The setters store the given arrays by reference and the getters return them as they are, so
     * changes made through either reference show up in both.
     */
    private Room[] rooms;
    private Device[] devices;
    private boolean isDefaultHome;

    public Device[] getDevices() {
        return devices;
    }

    public String getHomeDisplayName() {
        return homeDisplayName;
    }

    public String getHomeId() {
        return homeId;
    }

    public Room[] getRooms() {
        return rooms;
    }

    public boolean isDefaultHome() {
        return isDefaultHome;
    }

    public void setDefaultHome(boolean defaultHome) {
        isDefaultHome = defaultHome;
    }

    public void setDevices(Device[] devices) {
        this.devices = devices;
    }

    public void setHomeDisplayName(String homeDisplayName) {
        this.homeDisplayName = homeDisplayName;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public void setRooms(Room[] rooms) {
        this.rooms = rooms;
    }
}
