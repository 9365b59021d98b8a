/*
 * Stand-in for the AWS Mobile Client's Callback (Cognito sign-in can't be had here): only the
 * members IotMqttHelper calls.
 */
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
