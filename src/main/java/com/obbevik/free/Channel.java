/*
 * Holds one live channel or movie parsed from a JSON object. Its playback URL is built from the
 * shared AppData server and user info at call time, so the URL follows later changes to those
 * values.
 */
package com.obbevik.free;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {

    private String name;
    private int streamId;
    private String streamIcon;
    private int categoryId;
    private String categoryName;
    private int live;
    private String containerExtension;
    private String customUrl;

    public Channel() {

    }

    /**
     * Every key read here must be present, or getString or getInt throws JSONException. A JSON
     * null comes back from getString as the text "null", hence the extra checks below.
     */
    public Channel(JSONObject jsonObject) throws JSONException{
        live = jsonObject.getInt("live");
        name = jsonObject.getString("name");
        streamId = jsonObject.getInt("stream_id");
        streamIcon = jsonObject.getString("stream_icon");
        String categoryIdString = jsonObject.getString("category_id");
        // A missing category maps to id 999999 and, below, to the name "No Category", so all such
        // entries share one category id and name.
        if(categoryIdString == null || categoryIdString.equals("null") || categoryIdString.isEmpty())
            categoryId = 999999;
        else
            categoryId = Integer.parseInt(categoryIdString);

        String categoryNameString = jsonObject.getString("category_name");
        if(categoryNameString == null || categoryNameString.equals("null") || categoryNameString.isEmpty())
            categoryName = "No Category";
        else
            categoryName = categoryNameString;

        containerExtension = jsonObject.getString("container_extension");
    }

    public String getName() {
        return name;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getLive() {
        return live;
    }

    // Builds the live (.ts) or movie URL from the server and user info unless a custom URL is set
    public String getStreamUrl() {
        String url;
        if(customUrl != null && !customUrl.isEmpty())
            url = customUrl;
        else {
            String host = AppData.serverInfo.getHost();
            String port = AppData.serverInfo.getPort();
            String username = AppData.userInfo.getUsername();
            String password = AppData.userInfo.getPassword();
            if (live == 1)
                url = "http://" + host + ":" + port + "/live/" + username + "/" + password + "/" + streamId + ".ts";
            else
                url = "http://" + host + ":" + port + "/movie/" + username + "/" + password + "/" + streamId + "." + containerExtension;
        }
        return url;
    }
}
