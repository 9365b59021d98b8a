package com.seltedor.iot_lib.api;

/**
 * Plain holder of name, MAC address, model, host, port and stage strings. Nothing is validated,
 * every field stays null until set, and port is kept as text, not a number.
 */
@SuppressWarnings("unused")
public class BonjourDevice {
    private String name;
    private String macAddress;
    private String model;
    private String host;
    private String port;
    private String stage;

    public void setName(String name) {
        this.name = name;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }
}
