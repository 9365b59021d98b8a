/*
 * Stand-in for the AWS IoT SDK's MQTT manager. AWS IoT can't be had here, so this one hands the
 * MQTT work on to Eclipse Paho and connects to the broker named by the setting cviot.mqtt_url
 * (system property) or CVIOT_MQTT_URL (environment), default Debian's mosquitto on
 * tcp://127.0.0.1:1883. The AWS endpoint and the credentials are ignored.
 */
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.AWSCredentialsProvider;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AWSIotMqttManager {
    private final String clientId;
    private final Map<String, AWSIotMqttNewMessageCallback> topics = new ConcurrentHashMap<>();
    private MqttAsyncClient client;
    private AWSIotMqttClientStatusCallback statusCallback;
    private boolean cleanSession = true;
    private int keepAlive = 300;

    /**
     * The endpoint is ignored. The AWS SDK's manager connects to that AWS IoT endpoint, while this
     * one connects to brokerUrl().
     */
    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
    }

    static String brokerUrl() {
        String url = System.getProperty("cviot.mqtt_url");
        if (url == null || url.isEmpty()) {
            url = System.getenv("CVIOT_MQTT_URL");
        }
        return url == null || url.isEmpty() ? "tcp://127.0.0.1:1883" : url;
    }

    public void setKeepAlive(int seconds) {
        keepAlive = seconds;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    /**
     * The credentials provider is never read, unlike the AWS SDK, which authenticates the
     * connection with those credentials. Connecting is reported synchronously, and so is Connected
     * when the client is already connected.
     */
    public void connect(AWSCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback callback) {
        statusCallback = callback;
        callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        try {
            if (client == null) {
                client = new MqttAsyncClient(brokerUrl(), clientId, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        for (Map.Entry<String, AWSIotMqttNewMessageCallback> entry : topics.entrySet()) {
                            if (MqttTopic.isMatched(entry.getKey(), topic)) {
                                entry.getValue().onMessageArrived(topic, message.getPayload());
                            }
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            if (client.isConnected()) {
                callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
                return;
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanSession);
            options.setKeepAliveInterval(Math.min(keepAlive, 65535));
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, exception);
                }
            });
        } catch (MqttException e) {
            // A connect still under way reports its own outcome through its listener.
            if (e.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, e);
            }
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        topics.put(topic, callback);
        try {
            // QoS level 0 is the only one the AWSIotMqttQos enum offers.
            client.subscribe(topic, qos.asInt()).waitForCompletion(5000);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void unsubscribeTopic(String topic) {
        topics.remove(topic);
        try {
            client.unsubscribe(topic).waitForCompletion(5000);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void publishString(String payload, String topic, AWSIotMqttQos qos) {
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos.asInt(), false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean disconnect() {
        topics.clear();
        if (client == null || !client.isConnected()) {
            return false;
        }
        try {
            client.disconnect().waitForCompletion(5000);
        } catch (MqttException e) {
            return false;
        }
        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, null);
        return true;
    }
}
