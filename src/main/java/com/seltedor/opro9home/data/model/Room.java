/*
 * Describes one room: its ID, name, default flag and devices. The fields are public, so they can
 * be read and written directly as well as through the accessors.
 */
package com.seltedor.opro9home.data.model;

import com.seltedor.iot_lib.api.BindingDevice;

import java.io.Serializable;

public class Room implements Serializable {
    public String roomId;
    public String roomDisplayName;
    public boolean isDefaultRoom;
    /**
     * Typed as BindingDevice rather than Device, so entries need not be the app's Device subclass.
     */
    public BindingDevice[] devices;

    /**
     * Leaves every field null or false until it is set.
     */
    public Room() {
    }

    public BindingDevice[] getDevices() {
        return devices;
    }

    public String getRoomDisplayName() {
        return roomDisplayName;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isDefaultRoom() {
        return isDefaultRoom;
    }

    public void setDefaultRoom(boolean defaultRoom) {
        isDefaultRoom = defaultRoom;
    }

    public void setDevices(BindingDevice[] devices) {
        this.devices = devices;
    }

    public void setRoomDisplayName(String roomDisplayName) {
        this.roomDisplayName = roomDisplayName;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
