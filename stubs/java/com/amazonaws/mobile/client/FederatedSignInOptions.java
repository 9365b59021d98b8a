/*
 * Stand-in for the AWS Mobile Client's FederatedSignInOptions (Cognito sign-in can't be had here):
 * the options the app hands to federatedSignIn, which the plain sign-in stand-in does not read.
 */
package com.amazonaws.mobile.client;

public class FederatedSignInOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder cognitoIdentityId(String cognitoIdentityId) {
            return this;
        }

        public FederatedSignInOptions build() {
            return new FederatedSignInOptions();
        }
    }
}
