package com.seltedor.iot_lib.api;

/**
 * Mutable holder for one bound device's fields. Setters store arguments as given, with no checks.
 * Every String field reads null until its setter runs, and online reads false.
 */
@SuppressWarnings("unused")
public class BindingDevice {
    /**
     * This is a primitive, so a device that was never set and a device that is offline both read
     * false.
     */
    private boolean online;
    private String category;
    private String deviceID;
    private String deviceStatus;
    private String displayName;
    private String version;
    private String model;
    private String macAddress;
    private String serial;
    private String roomID;
    private String parts;

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setParts(String parts) {
        this.parts = parts;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOnline() {
        return online;
    }

    public String getCategory() {
        return category;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSerial() {
        return serial;
    }

    public String getParts() {
        return parts;
    }

    public String getRoomID() {
        return roomID;
    }

    public String getVersion() {
        return version;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
