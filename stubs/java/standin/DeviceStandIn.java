/*
 * Stand-in for the devices' hardware (smart outlets, lights ...), which can't be had here. It plays
 * the devices listed in devices.json on two links:
 *   - their local TCP link on devicePort: one AES-framed request per connection (Wi-Fi setup or
 *     bind), one reply in the same framing, then the device closes the connection;
 *   - their MQTT device shadow (see ShadowPlayer), for the devices it has registered with the cloud.
 * Settings (Java system property, else environment variable, else default):
 *   cviot.devices_file / CVIOT_DEVICES_FILE  devices played, default stubs/data/devices.json
 *   cviot.models_file  / CVIOT_MODELS_FILE   product models and their traits, default stubs/data/models.json
 *   and, for main only, cviot.device_port / CVIOT_DEVICE_PORT (8481), cviot.app_host / CVIOT_APP_HOST
 *   (http://127.0.0.1:8480, the cloud base URL) and cviot.mqtt_url / CVIOT_MQTT_URL (tcp://127.0.0.1:1883).
 * Relative paths are taken from the working directory, normally the project root.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceStandIn {
    /** Silence after which a message that no PIN opens is taken as complete (wrong PIN). */
    static final int IDLE_TIMEOUT_MS = 1000;
    private static final int DRAIN_TIMEOUT_MS = 2000;
    private static final int MAX_MESSAGE_BYTES = 64 * 1024;
    private static final byte[] IV = "AAAAAAAAAAAAAAAA".getBytes(StandardCharsets.US_ASCII);
    private static final String WRONG_PIN_REPLY = "{\"error\":1}";

    private final List<Device> devices;
    private final String cloudBaseUrl;
    private final ServerSocket server;
    private final Map<String, Device> devicesByThing = new ConcurrentHashMap<>();
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private ShadowPlayer shadow;
    private volatile boolean stopped;

    private DeviceStandIn(List<Device> devices, String cloudBaseUrl, ServerSocket server) {
        this.devices = devices;
        this.cloudBaseUrl = cloudBaseUrl.endsWith("/")
                ? cloudBaseUrl.substring(0, cloudBaseUrl.length() - 1) : cloudBaseUrl;
        this.server = server;
    }

    /**
     * Loads the devices and models, listens on the loopback port (0 = any free one) and, when
     * mqttUrl is not null, connects the device shadow to that broker.
     */
    public static DeviceStandIn start(int port, String cloudBaseUrl, String mqttUrl) throws IOException {
        Map<String, String> modelNames = new HashMap<>();
        Map<String, List<Trait>> models = loadModels(Paths.get(
                CloudStandIn.setting("cviot.models_file", "CVIOT_MODELS_FILE", "stubs/data/models.json")), modelNames);
        List<Device> devices = loadDevices(Paths.get(
                CloudStandIn.setting("cviot.devices_file", "CVIOT_DEVICES_FILE", "stubs/data/devices.json")),
                models, modelNames);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        DeviceStandIn standIn = new DeviceStandIn(devices, cloudBaseUrl, server);
        if (mqttUrl != null) {
            try {
                standIn.shadow = ShadowPlayer.connect(mqttUrl, standIn);
            } catch (IOException e) {
                server.close();
                throw e;
            }
        }
        Thread acceptor = new Thread(standIn::acceptConnections, "device-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        if (shadow != null) {
            shadow.stop();
        }
    }

    /** Plugs the device in or out: F1 is reported on its shadow once it has been registered. */
    public void setOnline(String mac, boolean online) {
        Device device = deviceByMac(mac);
        if (device == null) {
            throw new IllegalArgumentException("No device with mac " + mac);
        }
        synchronized (device) {
            device.online = online;
        }
        if (shadow != null) {
            shadow.reportOnline(device);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(CloudStandIn.setting("cviot.device_port", "CVIOT_DEVICE_PORT", "8481"));
        String cloud = CloudStandIn.setting("cviot.app_host", "CVIOT_APP_HOST", "http://127.0.0.1:8480");
        String mqtt = CloudStandIn.setting("cviot.mqtt_url", "CVIOT_MQTT_URL", "tcp://127.0.0.1:1883");
        DeviceStandIn standIn = start(port, cloud, mqtt);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Device stand-in on 127.0.0.1:" + standIn.port() + ", cloud " + cloud
                + ", broker " + mqtt + ", playing " + standIn.devices.size() + " devices");
        new CountDownLatch(1).await();
    }

    Device deviceByThing(String thingName) {
        return devicesByThing.get(thingName);
    }

    static String thingName(String deviceId) {
        return deviceId.replace("-", "");
    }

    // ---------------------------------------------------------------- local link

    private void acceptConnections() {
        while (!stopped) {
            try {
                Socket socket = server.accept();
                openSockets.add(socket);
                Thread worker = new Thread(() -> serve(socket), "device-standin-link");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    /**
     * Reads the one message of a connection. No length or end mark comes with it, so each time the
     * bytes so far fill whole AES blocks, every device's PIN key is tried on them. The first key that
     * opens them names the device addressed. If none has once the peer goes quiet, the PIN was wrong.
     */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(IDLE_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (received.size() <= MAX_MESSAGE_BYTES) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (SocketTimeoutException quiet) {
                    break;
                }
                if (count < 0) {
                    break;
                }
                received.write(buffer, 0, count);
                if (received.size() % 16 != 0) {
                    continue;
                }
                byte[] message = received.toByteArray();
                for (Device device : devices) {
                    JsonObject request = open(device.key, message);
                    if (request != null) {
                        JsonObject reply = answer(device, request);
                        finish(socket, seal(device.key, reply.toString()));
                        return;
                    }
                }
            }
            if (received.size() > 0) {
                // The app can't read a reply sealed with a key it doesn't have, so this one is plain.
                log("no device PIN opens a " + received.size() + "-byte message: wrong PIN");
                finish(socket, WRONG_PIN_REPLY.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            if (!stopped) {
                log("link connection failed: " + e);
            }
        } finally {
            openSockets.remove(socket);
        }
    }

    /**
     * Sends the reply and ends the output, then reads whatever the app still sends (such as the
     * trailing zero block of an aligned message) until it closes, so closing here doesn't reset the
     * connection under the reply.
     */
    private static void finish(Socket socket, byte[] reply) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(reply);
        out.flush();
        socket.shutdownOutput();
        socket.setSoTimeout(DRAIN_TIMEOUT_MS);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        try {
            while (in.read(buffer) >= 0) {
                // discard
            }
        } catch (SocketTimeoutException ignored) {
        }
    }

    private JsonObject answer(Device device, JsonObject request) {
        if (request.has("homeWifiSSID") && request.has("homeWifiPassword")) {
            log(device.name + ": home Wi-Fi set to " + request.get("homeWifiSSID"));
            JsonObject reply = new JsonObject();
            reply.addProperty("mac_address", device.mac);
            return reply;
        }
        if (request.has("registered_by")) {
            return register(device, request.get("registered_by"));
        }
        log(device.name + ": unknown request " + request);
        return error(-1);
    }

    /** The device registers itself with the cloud for the user and hands the app its device id. */
    private JsonObject register(Device device, JsonElement user) {
        JsonObject body = new JsonObject();
        body.add("registered_by", user);
        body.addProperty("mac", device.mac);
        body.addProperty("display_name", device.modelName);
        body.addProperty("product_model_id", device.modelId);
        body.addProperty("serial", device.serial);
        synchronized (device) {
            body.addProperty("firmware_version", device.firmwareVersion);
        }
        try {
            HttpResponse<String> response = postToCloud("/device/register/", body);
            if (response.statusCode() == 400) {
                log(device.name + ": cloud refused the registration: " + response.body());
                return error(5);
            }
            JsonElement answer = JsonParser.parseString(response.body());
            JsonObject cloud = answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
            if (response.statusCode() / 100 != 2 || !cloud.has("device_id")) {
                log(device.name + ": unexpected cloud answer: " + response.statusCode()
                        + " " + response.body());
                return error(7);
            }
            String deviceId = cloud.get("device_id").getAsString();
            remember(device, deviceId);
            log(device.name + ": registered by " + user + " as " + deviceId);
            JsonObject reply = new JsonObject();
            reply.addProperty("device_id", deviceId);
            return reply;
        } catch (IOException | RuntimeException e) {
            log(device.name + ": no answer from the cloud: " + e);
            return error(7);
        }
    }

    private void remember(Device device, String deviceId) {
        synchronized (device) {
            if (device.deviceId != null) {
                devicesByThing.remove(thingName(device.deviceId));
            }
            device.deviceId = deviceId;
        }
        devicesByThing.put(thingName(deviceId), device);
    }

    /** After an OTA: the next firmware version, which the cloud is told about. */
    void installFirmware(Device device) {
        String version;
        String deviceId;
        synchronized (device) {
            device.firmwareVersion = nextVersion(device.firmwareVersion);
            version = device.firmwareVersion;
            deviceId = device.deviceId;
        }
        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        body.addProperty("firmware_version", version);
        try {
            HttpResponse<String> response = postToCloud("/device/firmware/", body);
            if (response.statusCode() / 100 != 2) {
                log(device.name + ": cloud refused firmware " + version + ": " + response.statusCode());
            }
        } catch (IOException | RuntimeException e) {
            log(device.name + ": cloud unreachable for firmware " + version + ": " + e);
        }
        log(device.name + ": firmware now " + version);
    }

    /** "1.0.3" gives "1.0.4"; a version not ending in a number gets ".1" appended. */
    static String nextVersion(String version) {
        int end = version.length();
        int start = end;
        while (start > 0 && Character.isDigit(version.charAt(start - 1))) {
            start--;
        }
        if (start == end) {
            return version + ".1";
        }
        long number = Long.parseLong(version.substring(start, end));
        return version.substring(0, start) + (number + 1);
    }

    private HttpResponse<String> postToCloud(String path, JsonObject body) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(cloudBaseUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static JsonObject error(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        return reply;
    }

    private Device deviceByMac(String mac) {
        for (Device device : devices) {
            if (device.mac.equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- link framing

    /** First 16 bytes of UTF-8(pin + pin), zero-padded when shorter. */
    static SecretKeySpec linkKey(String pin) {
        byte[] key = new byte[16];
        byte[] text = (pin + pin).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, key, 0, Math.min(key.length, text.length));
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Decrypts, strips the zero padding and the random prefix ('0'+s then s bytes). Returns the JSON
     * object, or null when the key or the message so far doesn't give one.
     */
    static JsonObject open(SecretKeySpec key, byte[] message) {
        if (message.length == 0 || message.length % 16 != 0) {
            return null;
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, key, message);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        if (end == 0 || plain[0] < '1' || plain[0] > '?') {
            return null;
        }
        int start = 1 + (plain[0] - '0');
        if (start >= end) {
            return null;
        }
        String text = new String(plain, start, end - start, StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Prefix '0'+s and s random bytes, the JSON, zero padding (a whole block when aligned), AES-CBC. */
    byte[] seal(SecretKeySpec key, String json) {
        int prefix = 1 + random.nextInt(15);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        int length = 1 + prefix + body.length;
        byte[] plain = new byte[(length / 16 + 1) * 16];
        plain[0] = (byte) ('0' + prefix);
        byte[] noise = new byte[prefix];
        random.nextBytes(noise);
        System.arraycopy(noise, 0, plain, 1, prefix);
        System.arraycopy(body, 0, plain, 1 + prefix, body.length);
        return crypt(Cipher.ENCRYPT_MODE, key, plain);
    }

    private static byte[] crypt(int mode, SecretKeySpec key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CBC/NoPadding unavailable", e);
        }
    }

    // ---------------------------------------------------------------- devices and models

    private static List<Device> loadDevices(Path file, Map<String, List<Trait>> models,
                                            Map<String, String> modelNames) throws IOException {
        List<Device> devices = new ArrayList<>();
        for (JsonElement element : readArray(file)) {
            JsonObject entry = object(element, file);
            String modelId = text(entry, "product_model_id", file);
            List<Trait> traits = models.get(modelId);
            if (traits == null) {
                log(file + ": model " + modelId + " is not in the models file, so it has no traits");
                traits = Collections.emptyList();
            }
            String name = text(entry, "name", file);
            devices.add(new Device(name, text(entry, "mac", file).toLowerCase(), text(entry, "pin", file),
                    modelId, modelNames.getOrDefault(modelId, name), text(entry, "serial", file),
                    text(entry, "firmware_version", file), traits));
        }
        return devices;
    }

    /** The traits of each model; modelNames gets each model's display_name. */
    private static Map<String, List<Trait>> loadModels(Path file, Map<String, String> modelNames) throws IOException {
        Map<String, List<Trait>> models = new HashMap<>();
        for (JsonElement element : readArray(file)) {
            JsonObject model = object(element, file);
            List<Trait> traits = new ArrayList<>();
            try {
                JsonArray parts = model.has("part_ids") ? model.getAsJsonArray("part_ids") : new JsonArray();
                for (JsonElement part : parts) {
                    JsonArray traitIds = part.getAsJsonObject().getAsJsonArray("trait_ids");
                    for (JsonElement trait : traitIds == null ? new JsonArray() : traitIds) {
                        traits.add(new Trait(trait.getAsJsonObject()));
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ": bad part_ids in " + model + ": " + e, e);
            }
            models.put(text(model, "product_model_id", file), traits);
            modelNames.put(text(model, "product_model_id", file), text(model, "display_name", file));
        }
        return models;
    }

    private static JsonArray readArray(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException(file + " is not a JSON array: " + e.getMessage(), e);
        }
    }

    private static JsonObject object(JsonElement element, Path file) throws IOException {
        if (!element.isJsonObject()) {
            throw new IOException(file + ": entry is not a JSON object: " + element);
        }
        return element.getAsJsonObject();
    }

    private static String text(JsonObject entry, String key, Path file) throws IOException {
        JsonElement value = entry.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IOException(file + ": entry without \"" + key + "\": " + entry);
        }
        return value.getAsString();
    }

    static void log(String message) {
        System.err.println("[device stand-in] " + message);
    }

    /** One device played: what devices.json says, its link key and its shadow state. */
    static final class Device {
        final String name;
        final String mac;
        final String modelId;
        final String modelName;
        final String serial;
        final SecretKeySpec key;
        final List<Trait> traits;
        /** trait_index -> current value; guarded by this device, like the fields below. */
        final Map<String, JsonPrimitive> values = new LinkedHashMap<>();
        String firmwareVersion;
        String deviceId;
        boolean online = true;
        boolean updating;

        Device(String name, String mac, String pin, String modelId, String modelName, String serial,
               String firmwareVersion, List<Trait> traits) {
            this.name = name;
            this.mac = mac;
            this.modelId = modelId;
            this.modelName = modelName;
            this.serial = serial;
            this.firmwareVersion = firmwareVersion;
            this.traits = traits;
            this.key = linkKey(pin);
            for (Trait trait : traits) {
                values.put(trait.index, trait.initialValue());
            }
        }

        Trait trait(String index) {
            for (Trait trait : traits) {
                if (trait.index.equals(index)) {
                    return trait;
                }
            }
            return null;
        }
    }

    /** One trait of a model: its shadow key (trait_index), type and range. */
    static final class Trait {
        static final int BOOL = 0;
        static final int FLOAT = 1;
        static final int INT = 2;
        static final int STRING = 3;
        static final int BYTE = 4;

        final String index;
        final int dataType;
        final double min;
        final double max;

        Trait(JsonObject trait) {
            index = trait.get("trait_index").getAsString();
            dataType = trait.get("data_type").getAsInt();
            min = trait.has("min_value") ? trait.get("min_value").getAsDouble() : 0;
            max = trait.has("max_value") ? trait.get("max_value").getAsDouble() : 0;
        }

        JsonPrimitive initialValue() {
            switch (dataType) {
                case BOOL:
                    return new JsonPrimitive(false);
                case FLOAT:
                    return new JsonPrimitive(0.0);
                case INT:
                    return new JsonPrimitive((int) min);
                case STRING:
                    return new JsonPrimitive("");
                default:
                    return new JsonPrimitive(0);
            }
        }

        /** The value as this trait stores it (numbers kept in range), or null if it doesn't fit. */
        JsonPrimitive accept(JsonElement value) {
            if (value == null || !value.isJsonPrimitive()) {
                return null;
            }
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            try {
                switch (dataType) {
                    case BOOL:
                        return primitive.isBoolean() ? primitive : null;
                    case FLOAT:
                        return new JsonPrimitive(clamp(number(primitive)));
                    case INT:
                        return new JsonPrimitive((int) Math.round(clamp(number(primitive))));
                    case STRING:
                        return new JsonPrimitive(primitive.getAsString());
                    case BYTE:
                        return new JsonPrimitive(primitive.getAsByte());
                    default:
                        return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static double number(JsonPrimitive primitive) {
            double number = primitive.getAsDouble();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new NumberFormatException("not a finite number: " + primitive);
            }
            return number;
        }

        private double clamp(double number) {
            if (max <= min) {
                return number;
            }
            return Math.max(min, Math.min(max, number));
        }
    }
}
