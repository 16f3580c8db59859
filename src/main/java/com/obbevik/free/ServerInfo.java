/*
 * Holds the url and port from the server_info object of the login answer. Keys that are missing
 * become empty strings through optString.
 */
package com.obbevik.free;

import org.json.JSONObject;

public class ServerInfo {

    private String host;
    private String port;

    public ServerInfo(JSONObject jsonObject) {
        host = jsonObject.optString("url");
        port = jsonObject.optString("port");
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
