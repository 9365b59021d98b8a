/*
 * The homes, rooms, devices, zones and shares of the cloud stand-in (CloudStandIn), kept in memory.
 * A device belongs to a room and so to that room's home and its owner. The owner may change
 * everything in a home; a user the home is shared with (once accepted) sees it as home_type 2 and
 * may only read it. Every user has one default home (home_type 0) and every home one default room
 * (room_type 0); neither can be deleted. Refusals are CloudStandIn.Refused (400 {"error": ...}).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Homes {
    private static final int DEFAULT_TYPE = 0;
    private static final int NORMAL_TYPE = 1;
    private static final int SHARED_HOME_TYPE = 2;

    private static final class Home {
        final String id = UUID.randomUUID().toString();
        final String ownerId;
        String name;
        int type;

        Home(String ownerId, String name, int type) {
            this.ownerId = ownerId;
            this.name = name;
            this.type = type;
        }
    }

    private static final class Room {
        final String id = UUID.randomUUID().toString();
        final String homeId;
        String name;
        int type;

        Room(String homeId, String name, int type) {
            this.homeId = homeId;
            this.name = name;
            this.type = type;
        }
    }

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        String mac;
        String name;
        String modelId;
        String serial;
        String firmwareVersion = "";
        String roomId;
    }

    private static final class Zone {
        final String id = UUID.randomUUID().toString();
        final String homeId;
        final List<String> roomIds = new ArrayList<>();
        String name;

        Zone(String homeId, String name) {
            this.homeId = homeId;
            this.name = name;
        }
    }

    private static final class Share {
        final String id = UUID.randomUUID().toString();
        final String homeId;
        final String sharerId;
        int permission;
        boolean accepted;

        Share(String homeId, String sharerId, int permission) {
            this.homeId = homeId;
            this.sharerId = sharerId;
            this.permission = permission;
        }
    }

    private final Accounts accounts;
    // Linked maps keep creation order, which is the order of every list answered.
    private final Map<String, Home> homes = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Zone> zones = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    /** Why sharers turned shares down: "home_id email: reason". */

    Homes(Accounts accounts) {
        this.accounts = accounts;
    }

    // ---- homes

    void createDefaultHome(String userId) {
        addHome(userId, "My Home", DEFAULT_TYPE);
    }

    /** All homes the user sees when homeId is "", else a one-element array with that home. */
    JsonArray listHomes(String userId, String homeId) {
        JsonArray list = new JsonArray();
        if (!homeId.isEmpty()) {
            list.add(homeJson(visibleHome(userId, homeId), userId));
            return list;
        }
        for (Home home : homes.values()) {
            if (home.ownerId.equals(userId)) {
                list.add(homeJson(home, userId));
            }
        }
        for (Home home : homes.values()) {
            if (acceptedShare(home.id, userId) != null) {
                list.add(homeJson(home, userId));
            }
        }
        return list;
    }

    JsonObject createHome(String userId, String name) {
        requireName(name);
        return homeJson(addHome(userId, name, NORMAL_TYPE), userId);
    }

    /** Renames the home when name is not empty; type 0 makes it the user's default home. */
    JsonObject editHome(String userId, String homeId, String name, int type) {
        Home home = ownedHome(userId, homeId);
        if (!name.isEmpty()) {
            home.name = name;
        }
        if (type == DEFAULT_TYPE) {
            defaultHome(userId).type = NORMAL_TYPE;
            home.type = DEFAULT_TYPE;
        }
        return homeJson(home, userId);
    }

    /** Deletes the home with its rooms, zones and shares; its devices are unbound. */
    JsonObject deleteHome(String userId, String homeId) {
        Home home = ownedHome(userId, homeId);
        if (home.type == DEFAULT_TYPE) {
            throw new CloudStandIn.Refused("the default home cannot be deleted");
        }
        for (Room room : roomsOf(home.id)) {
            devices.values().removeIf(device -> device.roomId.equals(room.id));
            rooms.remove(room.id);
        }
        zones.values().removeIf(zone -> zone.homeId.equals(home.id));
        shares.values().removeIf(share -> share.homeId.equals(home.id));
        homes.remove(home.id);
        return CloudStandIn.success();
    }

    // ---- rooms

    JsonObject room(String userId, String roomId) {
        return roomJson(visibleRoom(userId, roomId));
    }

    JsonObject createRoom(String userId, String homeId, String name) {
        Home home = ownedHome(userId, homeId);
        requireName(name);
        return roomJson(addRoom(home.id, name, NORMAL_TYPE));
    }

    /** Renames the room when name is not empty; type 0 makes it its home's default room. */
    JsonObject editRoom(String userId, String homeId, String roomId, String name, int type) {
        Room room = ownedRoom(userId, roomId);
        if (!homeId.isEmpty() && !homeId.equals(room.homeId)) {
            throw new CloudStandIn.Refused("room not found in that home");
        }
        if (!name.isEmpty()) {
            room.name = name;
        }
        if (type == DEFAULT_TYPE) {
            defaultRoom(room.homeId).type = NORMAL_TYPE;
            room.type = DEFAULT_TYPE;
        }
        return roomJson(room);
    }

    /** Deletes the room; its devices move to the home's default room. */
    JsonObject deleteRoom(String userId, String roomId) {
        Room room = ownedRoom(userId, roomId);
        if (room.type == DEFAULT_TYPE) {
            throw new CloudStandIn.Refused("the default room cannot be deleted");
        }
        Room defaultRoom = defaultRoom(room.homeId);
        for (Device device : devices.values()) {
            if (device.roomId.equals(room.id)) {
                device.roomId = defaultRoom.id;
            }
        }
        for (Zone zone : zones.values()) {
            zone.roomIds.remove(room.id);
        }
        rooms.remove(room.id);
        return CloudStandIn.success();
    }

    // ---- devices

    /** The devices the user sees, narrowed to a home and a room when those are not "". */
    JsonArray listDevices(String userId, String homeId, String roomId) {
        if (!homeId.isEmpty()) {
            visibleHome(userId, homeId);
        }
        if (!roomId.isEmpty()) {
            Room room = visibleRoom(userId, roomId);
            if (!homeId.isEmpty() && !homeId.equals(room.homeId)) {
                throw new CloudStandIn.Refused("room not found in that home");
            }
        }
        JsonArray list = new JsonArray();
        for (Device device : devices.values()) {
            Room room = rooms.get(device.roomId);
            boolean inPlace = (homeId.isEmpty() || homeId.equals(room.homeId))
                    && (roomId.isEmpty() || roomId.equals(room.id));
            if (inPlace && canSee(userId, homes.get(room.homeId))) {
                list.add(deviceJson(device));
            }
        }
        return list;
    }

    JsonObject device(String userId, String deviceId) {
        return deviceJson(visibleDevice(userId, deviceId));
    }

    /** Renames the device and/or moves it to another of the owner's rooms; null leaves a field. */
    JsonObject editDevice(String userId, String deviceId, String name, String roomId) {
        Device device = ownedDevice(userId, deviceId);
        if (name != null) {
            requireName(name);
        }
        if (roomId != null) {
            device.roomId = ownedRoom(userId, roomId).id;
        }
        if (name != null) {
            device.name = name;
        }
        return deviceJson(device);
    }

    JsonObject unbindDevice(String userId, String deviceId) {
        devices.remove(ownedDevice(userId, deviceId).id);
        return CloudStandIn.success();
    }

    /**
     * Device side: binds a device to the user, into the default room of their default home. A MAC
     * that is already registered keeps its device id and moves to the new owner.
     */
    String registerDevice(String userId, String mac, String name, String modelId, String serial,
                          String firmwareVersion) {
        if (!accounts.exists(userId)) {
            throw new CloudStandIn.Refused("unknown user \"" + userId + "\"");
        }
        Device device = mac.isEmpty() ? null : deviceWithMac(mac);
        if (device == null) {
            device = new Device();
            device.name = "Device";
            devices.put(device.id, device);
        }
        device.mac = mac;
        device.modelId = modelId;
        device.serial = serial;
        device.firmwareVersion = firmwareVersion;
        if (!name.isEmpty()) {
            device.name = name;
        }
        device.roomId = defaultRoom(defaultHome(userId).id).id;
        return device.id;
    }

    /** Device side: the firmware version shown in the device detail. */
    void setFirmware(String deviceId, String version) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new CloudStandIn.Refused("device not found");
        }
        device.firmwareVersion = version;
    }

    // ---- zones

    /** The zones of a home, or of every home the user sees when homeId is "". */
    JsonArray listZones(String userId, String homeId) {
        if (!homeId.isEmpty()) {
            visibleHome(userId, homeId);
        }
        JsonArray list = new JsonArray();
        for (Zone zone : zones.values()) {
            boolean inHome = homeId.isEmpty() || homeId.equals(zone.homeId);
            if (inHome && canSee(userId, homes.get(zone.homeId))) {
                list.add(zoneJson(zone));
            }
        }
        return list;
    }

    JsonObject createZone(String userId, String homeId, String name) {
        Home home = ownedHome(userId, homeId);
        requireName(name);
        Zone zone = new Zone(home.id, name);
        zones.put(zone.id, zone);
        return zoneJson(zone);
    }

    JsonObject renameZone(String userId, String zoneId, String name) {
        Zone zone = ownedZone(userId, zoneId);
        requireName(name);
        zone.name = name;
        return zoneJson(zone);
    }

    JsonObject deleteZone(String userId, String homeId, String zoneId) {
        Zone zone = ownedZone(userId, zoneId);
        if (!homeId.isEmpty() && !homeId.equals(zone.homeId)) {
            throw new CloudStandIn.Refused("zone not found in that home");
        }
        zones.remove(zone.id);
        return CloudStandIn.success();
    }

    JsonObject addZoneRoom(String userId, String zoneId, String roomId) {
        Zone zone = ownedZone(userId, zoneId);
        Room room = rooms.get(roomId);
        if (room == null || !room.homeId.equals(zone.homeId)) {
            throw new CloudStandIn.Refused("room not found in the zone's home");
        }
        if (!zone.roomIds.contains(room.id)) {
            zone.roomIds.add(room.id);
        }
        return zoneJson(zone);
    }

    JsonObject removeZoneRoom(String userId, String zoneId, String roomId) {
        Zone zone = ownedZone(userId, zoneId);
        if (!zone.roomIds.remove(roomId)) {
            throw new CloudStandIn.Refused("room not found in that zone");
        }
        return zoneJson(zone);
    }

    // ---- shares, owner side

    /** The shares of the user's homes, or of one of them when homeId is not "". */
    JsonArray ownerShares(String userId, String homeId) {
        if (!homeId.isEmpty()) {
            ownedHome(userId, homeId);
        }
        JsonArray list = new JsonArray();
        for (Share share : shares.values()) {
            boolean inHome = homeId.isEmpty() || homeId.equals(share.homeId);
            if (inHome && homes.get(share.homeId).ownerId.equals(userId)) {
                list.add(ownerShareJson(share));
            }
        }
        return list;
    }

    JsonObject invite(String userId, String homeId, String email, int permission) {
        Home home = ownedHome(userId, homeId);
        String sharerId = accounts.idOf(email);
        if (sharerId == null) {
            throw new CloudStandIn.Refused("no account with that email");
        }
        if (sharerId.equals(userId)) {
            throw new CloudStandIn.Refused("a home cannot be shared with its owner");
        }
        if (shareOf(home.id, sharerId) != null) {
            throw new CloudStandIn.Refused("the home is already shared with that account");
        }
        Share share = new Share(home.id, sharerId, permission);
        shares.put(share.id, share);
        return ownerShareJson(share);
    }

    JsonObject editShare(String userId, String homeId, String email, int permission) {
        Home home = ownedHome(userId, homeId);
        String sharerId = accounts.idOf(email);
        Share share = sharerId == null ? null : shareOf(home.id, sharerId);
        if (share == null) {
            throw new CloudStandIn.Refused("the home is not shared with that account");
        }
        share.permission = permission;
        return ownerShareJson(share);
    }

    /** Cancels the home's shares, or only the one with that email when email is not null. */
    JsonObject cancelShares(String userId, String homeId, String email) {
        Home home = ownedHome(userId, homeId);
        String sharerId = email == null ? null : accounts.idOf(email);
        if (email != null && (sharerId == null || shareOf(home.id, sharerId) == null)) {
            throw new CloudStandIn.Refused("the home is not shared with that account");
        }
        shares.values().removeIf(share -> share.homeId.equals(home.id)
                && (sharerId == null || share.sharerId.equals(sharerId)));
        return CloudStandIn.success();
    }

    // ---- shares, sharer side

    JsonArray offeredShares(String userId) {
        JsonArray list = new JsonArray();
        for (Share share : shares.values()) {
            if (share.sharerId.equals(userId)) {
                list.add(sharerShareJson(share));
            }
        }
        return list;
    }

    JsonObject acceptShare(String userId, String groupId) {
        Share share = offeredShare(userId, groupId);
        share.accepted = true;
        return sharerShareJson(share);
    }

    /** Drops the share. */
    JsonObject rejectShare(String userId, String groupId) {
        Share share = offeredShare(userId, groupId);
        shares.remove(share.id);
        return CloudStandIn.success();
    }

    JsonObject leaveShare(String userId, String groupId) {
        shares.remove(offeredShare(userId, groupId).id);
        return CloudStandIn.success();
    }

    // ---- lookups

    private boolean canSee(String userId, Home home) {
        return home.ownerId.equals(userId) || acceptedShare(home.id, userId) != null;
    }

    private Home visibleHome(String userId, String homeId) {
        Home home = homes.get(homeId);
        if (home == null || !canSee(userId, home)) {
            throw new CloudStandIn.Refused("home not found");
        }
        return home;
    }

    private Home ownedHome(String userId, String homeId) {
        Home home = visibleHome(userId, homeId);
        if (!home.ownerId.equals(userId)) {
            throw new CloudStandIn.Refused(403, "only the owner can change a shared home");
        }
        return home;
    }

    private Room visibleRoom(String userId, String roomId) {
        Room room = rooms.get(roomId);
        if (room == null || !canSee(userId, homes.get(room.homeId))) {
            throw new CloudStandIn.Refused("room not found");
        }
        return room;
    }

    private Room ownedRoom(String userId, String roomId) {
        Room room = visibleRoom(userId, roomId);
        ownedHome(userId, room.homeId);
        return room;
    }

    private Device visibleDevice(String userId, String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null || !canSee(userId, homes.get(rooms.get(device.roomId).homeId))) {
            throw new CloudStandIn.Refused("device not found");
        }
        return device;
    }

    private Device ownedDevice(String userId, String deviceId) {
        Device device = visibleDevice(userId, deviceId);
        ownedHome(userId, rooms.get(device.roomId).homeId);
        return device;
    }

    private Zone ownedZone(String userId, String zoneId) {
        Zone zone = zones.get(zoneId);
        if (zone == null || !canSee(userId, homes.get(zone.homeId))) {
            throw new CloudStandIn.Refused("zone not found");
        }
        ownedHome(userId, zone.homeId);
        return zone;
    }

    private Home defaultHome(String userId) {
        for (Home home : homes.values()) {
            if (home.ownerId.equals(userId) && home.type == DEFAULT_TYPE) {
                return home;
            }
        }
        throw new IllegalStateException("user " + userId + " has no default home");
    }

    private Room defaultRoom(String homeId) {
        for (Room room : roomsOf(homeId)) {
            if (room.type == DEFAULT_TYPE) {
                return room;
            }
        }
        throw new IllegalStateException("home " + homeId + " has no default room");
    }

    private List<Room> roomsOf(String homeId) {
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.homeId.equals(homeId)) {
                list.add(room);
            }
        }
        return list;
    }

    private Device deviceWithMac(String mac) {
        for (Device device : devices.values()) {
            if (device.mac.equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    private Share shareOf(String homeId, String sharerId) {
        for (Share share : shares.values()) {
            if (share.homeId.equals(homeId) && share.sharerId.equals(sharerId)) {
                return share;
            }
        }
        return null;
    }

    private Share acceptedShare(String homeId, String sharerId) {
        Share share = shareOf(homeId, sharerId);
        return share != null && share.accepted ? share : null;
    }

    private Share offeredShare(String userId, String groupId) {
        Share share = shares.get(groupId);
        if (share == null || !share.sharerId.equals(userId)) {
            throw new CloudStandIn.Refused("share not found");
        }
        return share;
    }

    private Home addHome(String userId, String name, int type) {
        Home home = new Home(userId, name, type);
        homes.put(home.id, home);
        addRoom(home.id, "Default Room", DEFAULT_TYPE);
        return home;
    }

    private Room addRoom(String homeId, String name, int type) {
        Room room = new Room(homeId, name, type);
        rooms.put(room.id, room);
        return room;
    }

    private static void requireName(String name) {
        if (name.isBlank()) {
            throw new CloudStandIn.Refused("display_name is empty");
        }
    }

    // ---- JSON

    /** A sharer sees the home as home_type 2. */
    private JsonObject homeJson(Home home, String userId) {
        JsonArray roomList = new JsonArray();
        for (Room room : roomsOf(home.id)) {
            JsonObject item = new JsonObject();
            item.addProperty("room_id", room.id);
            item.addProperty("display_name", room.name);
            item.addProperty("room_type", room.type);
            roomList.add(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("home_id", home.id);
        json.addProperty("display_name", home.name);
        json.addProperty("home_type", home.ownerId.equals(userId) ? home.type : SHARED_HOME_TYPE);
        json.add("room_ids", roomList);
        return json;
    }

    private static JsonObject roomJson(Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("room_id", room.id);
        json.addProperty("home_id", room.homeId);
        json.addProperty("display_name", room.name);
        json.addProperty("room_type", room.type);
        return json;
    }

    private JsonObject deviceJson(Device device) {
        JsonObject json = new JsonObject();
        json.addProperty("device_id", device.id);
        json.addProperty("display_name", device.name);
        json.addProperty("product_model_id", device.modelId);
        json.addProperty("serial", device.serial);
        json.addProperty("mac", device.mac);
        json.addProperty("home_id", rooms.get(device.roomId).homeId);
        json.addProperty("room_id", device.roomId);
        json.addProperty("online", true);
        json.addProperty("firmware_version", device.firmwareVersion);
        return json;
    }

    private static JsonObject zoneJson(Zone zone) {
        JsonArray roomIds = new JsonArray();
        for (String roomId : zone.roomIds) {
            roomIds.add(roomId);
        }
        JsonObject json = new JsonObject();
        json.addProperty("zone_id", zone.id);
        json.addProperty("home_id", zone.homeId);
        json.addProperty("display_name", zone.name);
        json.add("room_ids", roomIds);
        return json;
    }

    private JsonObject ownerShareJson(Share share) {
        JsonObject json = new JsonObject();
        json.addProperty("group_id", share.id);
        json.addProperty("home_id", share.homeId);
        json.addProperty("email", accounts.emailOf(share.sharerId));
        json.addProperty("permission", share.permission);
        json.addProperty("status", share.accepted ? "accepted" : "pending");
        return json;
    }

    private JsonObject sharerShareJson(Share share) {
        Home home = homes.get(share.homeId);
        JsonObject json = new JsonObject();
        json.addProperty("group_id", share.id);
        json.addProperty("home_id", home.id);
        json.addProperty("display_name", home.name);
        json.addProperty("owner", accounts.emailOf(home.ownerId));
        json.addProperty("permission", share.permission);
        json.addProperty("status", share.accepted ? "accepted" : "pending");
        return json;
    }
}
