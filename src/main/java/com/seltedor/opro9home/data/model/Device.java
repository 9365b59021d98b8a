/*
 * Holds one bound device's details as plain get/set pairs on top of BindingDevice. The MAC address
 * and online flag live in this class's own fields, macAddress2 and online2, through overrides that
 * never call the superclass versions. So a value set through a Device reference is read back from
 * these fields, not from whatever BindingDevice keeps.
 */
package com.seltedor.opro9home.data.model;

import com.seltedor.iot_lib.api.BindingDevice;

public class Device extends BindingDevice {
    private String brandID;
    private String deviceDisplayName,deviceId;
    private String firmwareVersion;
    private String ip;
    private String modeDisplayName;
    private String modeID;
    private boolean online2;
    private String macAddress2;

    public String getBrandID() {
        return brandID;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Returns null until setMacAddress is called on this object, even if the superclass holds an
     * address.
     */
    @Override
    public String getMacAddress() {
        return macAddress2;
    }

    public String getModeDisplayName() {
        return modeDisplayName;
    }

    public String getModeID() {
        return modeID;
    }

    /**
     * Starts false until setOnline is called here, for the same reason as the MAC address.
     */
    @Override
    public boolean isOnline() {
        return online2;
    }

    @Override
    public void setOnline(boolean online) {
        this.online2 = online;
    }

    public void setBrandID(String brandID) {
        this.brandID = brandID;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress2 = macAddress;
    }

    public void setModeDisplayName(String modeDisplayName) {
        this.modeDisplayName = modeDisplayName;
    }

    public void setModeID(String modeID) {
        this.modeID = modeID;
    }
}
