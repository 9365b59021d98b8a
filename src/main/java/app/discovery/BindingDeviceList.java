/*
 * Builds a fixed list of four BindingDevice entries with hard-coded device ids, display names and
 * model ids. Each call returns a new list, so callers can modify it without affecting later calls.
 */
package app.discovery;

import com.seltedor.iot_lib.api.BindingDevice;

import java.util.ArrayList;

public class BindingDeviceList {

    /**
     * Fills only the id, name and model fields, and leaves every other BindingDevice field at its
     * default.
     */
    private static BindingDevice createBindingDevice(String deviceID, String displayName, String model) {
        BindingDevice device = new BindingDevice();
        device.setDeviceID(deviceID);
        device.setDisplayName(displayName);
        device.setModel(model);
        return device;
    }

    /**
     * The list is a raw ArrayList, so callers must cast its elements to BindingDevice.
     */
    public static ArrayList getDefaultDevices() {
        ArrayList devices = new ArrayList<>();
        devices.add(createBindingDevice("158292d1-49e1-4b81-ae2f-eab8047e1f1d", "水洗機", "109915fb-29a4-4713-8ae0-b544a17a8b1b"));
        devices.add(createBindingDevice("158292d1-49e1-4b81-ae2f-eab8047e1f1d", "插座f192", "109915fb-29a4-4713-8ae0-b544a17a8b1b"));
        devices.add(createBindingDevice("52ee1a1761734aee9938005357a2d2bf", "插座130e", "109915fb-29a4-4713-8ae0-b544a17a8b1b"));
        devices.add(createBindingDevice("a88bc55225f94dc998b47de5e98764d6", "燈泡2982", "968b87bf-6f9a-4cef-af2b-cd01f3cb7f08"));
        return devices;
    }
}
