/*
 * Holds a user name and password, but declares no constructor or accessors for them.
 */
package com.seltedor.opro9home.data.model;

public class RegisterUser {
    private String userName;
    private String password;

}
