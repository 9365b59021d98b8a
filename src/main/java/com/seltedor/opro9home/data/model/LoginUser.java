package com.seltedor.opro9home.data.model;

/**
 * Data class that captures user information for logged in users
 */
public class LoginUser {

    private  String displayName;

    public LoginUser(String userId, String displayName) {

        this.displayName = displayName;
    }

    /**
     * Returns the name exactly as passed in, including null.
     */
    public String getDisplayName() {
        return displayName;
    }
}
