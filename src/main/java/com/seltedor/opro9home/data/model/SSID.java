/*
 * Holds Wi-Fi credentials (display SSID, password and PIN) plus flags for which of the 2.4 GHz and
 * 5 GHz bands apply.
 */
package com.seltedor.opro9home.data.model;

public class SSID {

    private String displaySSID, password, pinCode;
    private boolean is24GHz, is5GHz;

    /**
     * Sets the same null and false values Java gives fields by default, so this behaves like an
     * empty constructor.
     */
    public SSID() {
        this.displaySSID = null;
        this.password = null;
        this.pinCode = null;
        this.is24GHz = false;
        this.is5GHz = false;
    }

    public String getDisplaySSID() {
        return displaySSID;
    }

    public String getPassword() {
        return password;
    }

    public String getPinCode() {
        return pinCode;
    }

    public boolean is24GHz() {
        return is24GHz;
    }

    public boolean is5GHz() {
        return is5GHz;
    }

    public void setDisplaySSID(String displaySSID) {
        this.displaySSID = displaySSID;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    /**
     * The band flags have no setters, so they can be chosen only here; the three strings start out
     * null.
     */
    public SSID(boolean is24GHz, boolean is5GHz) {
        this.is24GHz = is24GHz;
        this.is5GHz = is5GHz;
    }
}
