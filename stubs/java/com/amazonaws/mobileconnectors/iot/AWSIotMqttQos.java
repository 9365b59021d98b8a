/*
 * Stand-in for the AWS IoT SDK's QoS levels (AWS IoT can't be had here).
 */
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0;

    int asInt() {
        return 0;
    }
}
