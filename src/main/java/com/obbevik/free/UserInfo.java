/*
 * Holds the user_info part of the login answer: the auth flag, account status, username and
 * password. Every field is read with optInt or optString, so a missing key gives 0 or an empty
 * string instead of throwing.
 */
package com.obbevik.free;

import org.json.JSONObject;

public class UserInfo {

    private int auth;
    private String status;
    private String username;
    private String password;

    // an auth 0 answer holds nothing else
    public UserInfo(JSONObject jsonObject) {
        auth = jsonObject.optInt("auth");
        status = jsonObject.optString("status");
        username = jsonObject.optString("username");
        password = jsonObject.optString("password");
    }

    public int getAuth() {
        return auth;
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
