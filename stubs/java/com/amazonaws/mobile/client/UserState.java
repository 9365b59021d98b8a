/*
 * Stand-in for the AWS Mobile Client's UserState (Cognito sign-in can't be had here).
 */
package com.amazonaws.mobile.client;

public enum UserState {
    SIGNED_IN,
    SIGNED_OUT
}
