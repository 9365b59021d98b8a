/*
 * Stand-in for the AWS Mobile Client. Cognito federated sign-in can't be had here, so this plain
 * stand-in keeps the sign-in state in memory: federatedSignIn with a token signs in, signOut signs
 * out, and initialize reports the current state to its callback.
 */
package com.amazonaws.mobile.client;

import android.content.Context;

public class AWSMobileClient {
    private static AWSMobileClient instance;
    private UserState userState = UserState.SIGNED_OUT;

    public static synchronized AWSMobileClient getInstance() {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
        return instance;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        callback.onResult(new UserStateDetails(userState));
    }

    public UserStateDetails federatedSignIn(String providerKey, String token, FederatedSignInOptions options) throws Exception {
        if (token == null || token.isEmpty()) {
            throw new Exception("No token for " + providerKey);
        }
        userState = UserState.SIGNED_IN;
        return new UserStateDetails(userState);
    }

    public void signOut() {
        userState = UserState.SIGNED_OUT;
    }
}
