/*
 * Stand-in for the AWS Mobile Client's UserStateDetails (Cognito sign-in can't be had here).
 */
package com.amazonaws.mobile.client;

public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
