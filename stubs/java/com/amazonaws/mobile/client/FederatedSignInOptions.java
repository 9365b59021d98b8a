/*
 * Stand-in for the AWS Mobile Client's FederatedSignInOptions (Cognito sign-in can't be had here):
 * the builder keeps the identity id it is given.
 */
package com.amazonaws.mobile.client;

public class FederatedSignInOptions {
    private final String cognitoIdentityId;

    private FederatedSignInOptions(String cognitoIdentityId) {
        this.cognitoIdentityId = cognitoIdentityId;
    }

    public String getCognitoIdentityId() {
        return cognitoIdentityId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String cognitoIdentityId;

        public Builder cognitoIdentityId(String cognitoIdentityId) {
            this.cognitoIdentityId = cognitoIdentityId;
            return this;
        }

        public FederatedSignInOptions build() {
            return new FederatedSignInOptions(cognitoIdentityId);
        }
    }
}
