/*
 * The MQTT half of the device stand-in: it plays both the registered devices and the shadow service
 * they report to, on a plain broker (no AWS here). Thing name = device_id without "-".
 *   .../<thing>/shadow/get, any payload: answered on .../get/accepted with
 *       {"state":{"reported":{"F1":online, every trait of the model: its value}}}
 *   .../<thing>/shadow/update, {"state":{"desired":{..}}}: applied, answered on .../update/accepted
 *       with {"state":{"reported":{the keys taken: their new values}}}
 * A desired F2 = true runs a firmware update: F2, then progress F4 with ota_result F3 = 6 (in
 * progress), then F3 = 0 (success). Messages that carry only "reported" are echoes and are ignored.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class ShadowPlayer implements MqttCallbackExtended {
    private static final String[] TOPICS = {"$aws/things/+/shadow/get", "$aws/things/+/shadow/update"};
    private static final int[] QOS = {0, 0};
    private static final long WAIT_MS = 5000;
    private static final long OTA_STEP_MS = 400;
    /** ota_result codes the firmware screen understands. */
    private static final int OTA_SUCCESS = 0;
    private static final int OTA_IN_PROGRESS = 6;

    private final DeviceStandIn standIn;
    private final MqttAsyncClient client;

    private ShadowPlayer(DeviceStandIn standIn, MqttAsyncClient client) {
        this.standIn = standIn;
        this.client = client;
    }

    static ShadowPlayer connect(String brokerUrl, DeviceStandIn standIn) throws IOException {
        String clientId = "device-stand-in-" + UUID.randomUUID().toString().substring(0, 8);
        MqttAsyncClient client;
        try {
            client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
        } catch (MqttException | IllegalArgumentException e) {
            throw new IOException("Bad MQTT broker URL " + brokerUrl + ": " + e.getMessage(), e);
        }
        ShadowPlayer player = new ShadowPlayer(standIn, client);
        client.setCallback(player);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        try {
            client.connect(options).waitForCompletion(WAIT_MS);
            client.subscribe(TOPICS, QOS).waitForCompletion(WAIT_MS);
            return player;
        } catch (MqttException e) {
            player.stop();
            throw new IOException("MQTT broker " + brokerUrl + " not reachable: " + e.getMessage(), e);
        }
    }

    void stop() {
        try {
            if (client.isConnected()) {
                client.disconnect().waitForCompletion(WAIT_MS);
            }
            client.close(true);
        } catch (MqttException e) {
            DeviceStandIn.log("MQTT disconnect failed: " + e);
        }
    }

    void reportOnline(DeviceStandIn.Device device) {
        JsonObject reported = new JsonObject();
        synchronized (device) {
            reported.addProperty("F1", device.online);
        }
        publish(device, "update/accepted", reported);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverUri) {
        if (reconnect) {
            try {
                client.subscribe(TOPICS, QOS);
            } catch (MqttException e) {
                DeviceStandIn.log("MQTT subscribe after reconnect failed: " + e);
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        DeviceStandIn.log("MQTT connection lost, reconnecting: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** Runs on Paho's callback thread: it must not throw (Paho would drop the connection) or block. */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            String[] levels = topic.split("/");
            // Only unnamed shadow topics have five levels, so named-shadow topics such as
            // .../shadow/name/<n>/get are dropped here, whereas AWS IoT serves named shadows too.
            if (levels.length != 5) {
                return;
            }
            DeviceStandIn.Device device = standIn.deviceByThing(levels[2]);
            // An unknown thing gets no answer at all in this stub, while AWS IoT replies on the
            // matching get/rejected or update/rejected topic with an error.
            if (device == null) {
                return;
            }
            if (levels[4].equals("get")) {
                answerGet(device);
            } else if (levels[4].equals("update")) {
                JsonObject desired = desiredState(new String(message.getPayload(), StandardCharsets.UTF_8));
                if (desired != null) {
                    applyDesired(device, desired);
                }
            }
        } catch (RuntimeException e) {
            DeviceStandIn.log("shadow message on " + topic + " failed: " + e);
        }
    }

    /** state.desired of an update, or null (not JSON, or only "reported": an echo). */
    private static JsonObject desiredState(String payload) {
        try {
            JsonElement json = JsonParser.parseString(payload);
            if (!json.isJsonObject() || !json.getAsJsonObject().has("state")) {
                return null;
            }
            JsonElement state = json.getAsJsonObject().get("state");
            if (!state.isJsonObject()) {
                return null;
            }
            JsonElement desired = state.getAsJsonObject().get("desired");
            return desired != null && desired.isJsonObject() ? desired.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private void answerGet(DeviceStandIn.Device device) {
        JsonObject reported = new JsonObject();
        synchronized (device) {
            reported.addProperty("F1", device.online);
            for (Map.Entry<String, JsonPrimitive> value : device.values.entrySet()) {
                reported.add(value.getKey(), value.getValue());
            }
        }
        // The answer carries only state.reported, without the desired section, metadata, version
        // and timestamp that AWS IoT puts in a get/accepted document.
        publish(device, "get/accepted", reported);
    }

    /**
     * Applies the traits the device knows, in range, and reports them back. A device that is off
     * line can't act on commands. F1 (online) and the OTA outputs F3/F4 are not settable.
     */
    private void applyDesired(DeviceStandIn.Device device, JsonObject desired) {
        JsonObject reported = new JsonObject();
        boolean startUpdate = false;
        synchronized (device) {
            if (!device.online) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : desired.entrySet()) {
                if (entry.getKey().equals("F2")) {
                    JsonElement start = entry.getValue();
                    if (start.isJsonPrimitive() && start.getAsJsonPrimitive().isBoolean()) {
                        if (start.getAsBoolean() && !device.updating) {
                            device.updating = true;
                            startUpdate = true;
                        } else if (!start.getAsBoolean()) {
                            reported.addProperty("F2", false);
                        }
                    }
                    continue;
                }
                DeviceStandIn.Trait trait = device.trait(entry.getKey());
                JsonPrimitive value = trait == null ? null : trait.accept(entry.getValue());
                if (value != null) {
                    device.values.put(trait.index, value);
                    reported.add(trait.index, value);
                }
            }
        }
        if (reported.size() > 0) {
            // AWS IoT would also publish update/delta and update/documents after an update, and
            // its update/accepted echoes the desired state; this stub publishes neither of the
            // first two and reports only the keys it applied.
            publish(device, "update/accepted", reported);
        }
        if (startUpdate) {
            Thread update = new Thread(() -> updateFirmware(device), "device-stand-in-ota");
            update.setDaemon(true);
            update.start();
        }
    }

    private void updateFirmware(DeviceStandIn.Device device) {
        try {
            JsonObject started = new JsonObject();
            started.addProperty("F2", true);
            started.addProperty("F3", OTA_IN_PROGRESS);
            publish(device, "update/accepted", started);
            for (int progress = 25; progress <= 100; progress += 25) {
                Thread.sleep(OTA_STEP_MS);
                JsonObject step = new JsonObject();
                step.addProperty("F3", OTA_IN_PROGRESS);
                step.addProperty("F4", progress);
                publish(device, "update/accepted", step);
            }
            Thread.sleep(OTA_STEP_MS);
            standIn.installFirmware(device);
            JsonObject done = new JsonObject();
            done.addProperty("F3", OTA_SUCCESS);
            publish(device, "update/accepted", done);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (device) {
                device.updating = false;
            }
        }
    }

    /** Publishes {"state":{"reported":...}} on $aws/things/<thing>/shadow/<suffix>, if registered. */
    private void publish(DeviceStandIn.Device device, String suffix, JsonObject reported) {
        String deviceId;
        synchronized (device) {
            deviceId = device.deviceId;
        }
        if (deviceId == null) {
            return;
        }
        JsonObject state = new JsonObject();
        state.add("reported", reported);
        JsonObject document = new JsonObject();
        document.add("state", state);
        String topic = "$aws/things/" + DeviceStandIn.thingName(deviceId) + "/shadow/" + suffix;
        try {
            client.publish(topic, document.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            DeviceStandIn.log("MQTT publish on " + topic + " failed: " + e);
        }
    }
}
