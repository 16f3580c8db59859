/*
 * Holds process-wide state shared by the screens: the parsed login answer, the channel lists split
 * into live and movie, the request queue and the category unlocks of this run.
 */
package com.obbevik.free;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppData {

    static UserInfo userInfo;
    static ServerInfo serverInfo;
    static RequestQueue requestQueue;
    static List<Channel> liveChannels = new ArrayList<>();
    static List<Channel> movies = new ArrayList<>();
    // categories unlocked with the password in this run
    static Set<Integer> unlockedCategoryIds = new HashSet<>();
}
