/*
 * Converts Gson JsonObject responses into model objects: Bonjour discovery entries, bound devices,
 * homes and rooms. Every method is static and keeps no state. Each one reads fixed keys and copies
 * them into a new model through setters. All methods except getBonjourDeviceResult expect the
 * payload under a "data" key, which holds either an array of homes, an array of devices or a
 * single device object. Required keys are read with get(...).getAsX(). A missing key makes get
 * return null, and the chained call then throws NullPointerException. Only keys guarded by has(),
 * or read inside the try block of getHomeDeviceListResult, are optional.
 */
package com.seltedor.opro9home.mvc;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.opro9home.data.model.Device;
import com.seltedor.opro9home.data.model.Home;
import com.seltedor.opro9home.data.model.Room;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class JsonModel {
    /**
     * Reads six flat string fields directly from the given object, with no "data" wrapper. Port is
     * kept as a string, and a numeric JSON port is still accepted because getAsString converts
     * primitive numbers to text.
     */
    public static BonjourDevice getBonjourDeviceResult(JsonObject result){
        BonjourDevice bonjourDevice = new BonjourDevice();
        bonjourDevice.setName(result.get("name").getAsString());
        bonjourDevice.setHost(result.get("host").getAsString());
        bonjourDevice.setPort(result.get("port").getAsString());
        bonjourDevice.setMacAddress(result.get("macAddress").getAsString());
        bonjourDevice.setModel(result.get("model").getAsString());
        bonjourDevice.setStage(result.get("stage").getAsString());

        return bonjourDevice;
    }

    /**
     * Scans every home in data and fills one Home from the entry whose home_type is 0. The loop
     * does not stop at a match, so if several entries have type 0, the last one overwrites the
     * fields. If none has type 0, the returned Home has only its constructor defaults and no rooms
     * set. For example, data [{home_type 1}, {home_type 0, home_id "a"}] yields home "a" with that
     * entry's rooms.
     */
    public static Home getDefaultHome(JsonObject result){
        JsonArray homeList = result.get("data").getAsJsonArray();
        Home defaultHome = new Home();
        for (int i = 0; i < homeList.size(); i++) {
            JsonObject homeData = homeList.get(i).getAsJsonObject();
            if (homeData.get("home_type").getAsInt() == 0) {
                defaultHome.setHomeId(homeData.get("home_id").getAsString());
                defaultHome.setHomeDisplayName(homeData.get("display_name").getAsString());
                defaultHome.setDefaultHome(true);

                JsonArray roomList = homeData.getAsJsonArray("room_ids");
                // The array length equals the size of room_ids, so the loop below fills every
                // slot. A room is flagged as default when its room_type is 0.
                Room[] rooms = new Room[roomList.size()];
                for (int j = 0; j < roomList.size(); j++) {
                    JsonObject roomData = roomList.get(j).getAsJsonObject();
                    Room room = new Room();
                    room.setRoomId(roomData.get("room_id").getAsString());
                    room.setRoomDisplayName(roomData.get("display_name").getAsString());
                    room.setDefaultRoom(roomData.get("room_type").getAsInt() == 0);
                    rooms[j] = room;
                }
                defaultHome.setRooms(rooms);
            }
        }

        return defaultHome;
    }
    
    /**
     * Looks only at the first home in data and ignores its home_type; an empty data array makes
     * get(0) throw. Among that home's rooms, the last one with room_type 0 wins. If none has type
     * 0, the Room keeps only its constructor defaults.
     */
    public static Room getDefaultRoom(JsonObject result){
        JsonArray homeList = result.get("data").getAsJsonArray();
        JsonArray roomList = homeList.get(0).getAsJsonObject().get("room_ids").getAsJsonArray();
        Room defaultRoom = new Room();
        for (int i = 0; i < roomList.size(); i++) {
            JsonObject roomData = roomList.get(i).getAsJsonObject();
            if (roomData.get("room_type").getAsInt() == 0) {
                defaultRoom.setRoomId(roomData.get("room_id").getAsString());
                defaultRoom.setRoomDisplayName(roomData.get("display_name").getAsString());
                defaultRoom.setDefaultRoom(true);
            }
        }
        return defaultRoom;
    }

    /**
     * Here data is a single object, not an array. display_name and device_id are required. Model,
     * MAC, serial and firmware version are copied only when present, so absent ones keep
     * BindingDevice's defaults.
     */
    public static BindingDevice getDeviceInfoResult(JsonObject result){
        BindingDevice device = new BindingDevice();
        JsonObject data = result.get("data").getAsJsonObject();
        device.setDisplayName(data.get("display_name").getAsString());
        device.setDeviceID(data.get("device_id").getAsString());
        if (data.has("product_model_id")) {
            device.setModel(data.get("product_model_id").getAsString());
        }
        if (data.has("mac")) {
            device.setMacAddress(data.get("mac").getAsString());
        }
        if (data.has("serial")) {
            device.setSerial(data.get("serial").getAsString());
        }
        if (data.has("firmware_version")) {
            device.setVersion(data.get("firmware_version").getAsString());
        }
        return device;
    }

    /**
     * 设备列表
     */
    public static ArrayList<BindingDevice> getHomeDeviceListResult(JsonObject result){
        // Each entry is built as a Device held through the BindingDevice type, so Device must
        // extend BindingDevice. device_id and display_name are read outside the try block, so a
        // missing one throws and aborts the whole list.
        ArrayList<BindingDevice> deviceArrayList = new ArrayList<>();
        JsonArray deviceList = result.get("data").getAsJsonArray();
        for (int i = 0; i < deviceList.size(); i++) {
            JsonObject deviceData = deviceList.get(i).getAsJsonObject();
            BindingDevice device = new Device();
            device.setDeviceID(deviceData.get("device_id").getAsString());
            device.setDisplayName(deviceData.get("display_name").getAsString());
            // Any exception in this block is swallowed, and the device is still added with
            // whatever was set before the failure. A missing room_id therefore leaves the room
            // unset, while serial and model, copied earlier, are kept.
            try {
                if (deviceData.has("serial")) {
                    device.setSerial(deviceData.get("serial").getAsString());
                }
                if (deviceData.has("product_model_id")) {
                    device.setModel(deviceData.get("product_model_id").getAsString());
                }
                device.setRoomID(deviceData.get("room_id").getAsString());
            }catch (Exception e){
            }
            deviceArrayList.add(device);
        }
        return deviceArrayList;
    }

    /**
     * 设备列表
     */
    public static ArrayList<BindingDevice> getRoomDeviceListResult(JsonObject result){
        // Same mapping as getHomeDeviceListResult but without the try block, so an entry lacking
        // room_id throws and aborts the whole list.
        ArrayList<BindingDevice> deviceArrayList = new ArrayList<>();
        JsonArray deviceList = result.get("data").getAsJsonArray();
        for (int i = 0; i < deviceList.size(); i++) {
            JsonObject deviceData = deviceList.get(i).getAsJsonObject();
            BindingDevice device = new Device();
            device.setDeviceID(deviceData.get("device_id").getAsString());
            device.setDisplayName(deviceData.get("display_name").getAsString());
            if (deviceData.has("serial")) {
                device.setSerial(deviceData.get("serial").getAsString());
            }
            if (deviceData.has("product_model_id")) {
                device.setModel(deviceData.get("product_model_id").getAsString());
            }
            device.setRoomID(deviceData.get("room_id").getAsString());
            deviceArrayList.add(device);
        }
        return deviceArrayList;
    }

    /**
     * Maps every home in order and keeps all of them. Unlike getDefaultHome, home_type here only
     * sets the default flag (true for 0) and does not select an entry. Rooms are built first, so
     * each Home is complete when it is added.
     */
    public static ArrayList<Home> getHomeListResult(JsonObject result){
        ArrayList<Home> homeArrayList = new ArrayList<>();
        JsonArray homeList = result.get("data").getAsJsonArray();
        for (int i = 0; i < homeList.size(); i++) {
            JsonObject homeData = homeList.get(i).getAsJsonObject();
            JsonArray roomList = homeData.getAsJsonArray("room_ids");
            Room[] rooms = new Room[roomList.size()];
            for (int j = 0; j < roomList.size(); j++) {
                JsonObject roomData = roomList.get(j).getAsJsonObject();
                Room room = new Room();
                room.setRoomId(roomData.get("room_id").getAsString());
                room.setRoomDisplayName(roomData.get("display_name").getAsString());
                room.setDefaultRoom(roomData.get("room_type").getAsInt() == 0);
                rooms[j] = room;
            }
            Home home = new Home();
            home.setHomeId(homeData.get("home_id").getAsString());
            home.setHomeDisplayName(homeData.get("display_name").getAsString());
            home.setDefaultHome(homeData.get("home_type").getAsInt() == 0);
            home.setRooms(rooms);
            homeArrayList.add(home);
        }
        return homeArrayList;
    }

    /**
     * Returns the rooms of the first home in data only, each flagged as default when room_type is
     * 0. An empty data array throws from get(0), and an empty room_ids gives an empty list.
     */
    public static ArrayList<Room> getRoomListResult(JsonObject result){
        ArrayList<Room> roomArrayList = new ArrayList<>();
        JsonArray homeList = result.get("data").getAsJsonArray();
        JsonArray roomList = homeList.get(0).getAsJsonObject().get("room_ids").getAsJsonArray();
        for (int i = 0; i < roomList.size(); i++) {
            JsonObject roomData = roomList.get(i).getAsJsonObject();
            Room room = new Room();
            room.setRoomId(roomData.get("room_id").getAsString());
            room.setRoomDisplayName(roomData.get("display_name").getAsString());
            room.setDefaultRoom(roomData.get("room_type").getAsInt() == 0);
            roomArrayList.add(room);
        }
        return roomArrayList;
    }
}
