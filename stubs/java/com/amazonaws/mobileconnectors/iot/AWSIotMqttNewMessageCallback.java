/*
 * Stand-in for the AWS IoT SDK's message callback (AWS IoT can't be had here).
 */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
