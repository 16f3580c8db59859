/*
 * Runs the main screen after sign-in. On creation it decrypts the cached login answer from shared
 * preferences and rebuilds the shared user, server and channel state in AppData. Each start then
 * replaces the content with a fresh MainFragment in the current grid or list mode. The options
 * menu switches that mode, opens category pickers that start ChannelsActivity, shares a message,
 * shows the about page and opens web pages. A selected channel is played in VitamioActivity with
 * its stream URL. loadData has to fill AppData before any fragment or ChannelsActivity reads it.
 */
package com.obbevik.free;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements OnChannelSelectedListener {

    /**
     * Grid is the starting layout, and the flag is passed to both MainFragment and
     * ChannelsActivity. It is not saved in the instance state, so a recreated activity starts in
     * grid again.
     */
    private boolean isGrid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadData();
    }

    // fills AppData from the login answer that LoginActivity stored
    private void loadData() {
        // New lists replace the old ones instead of being cleared, so loading a second time never
        // doubles the channels.
        AppData.liveChannels = new ArrayList<>();
        AppData.movies = new ArrayList<>();
        try {
            // The cache is stored encrypted through AppPreferences. A parse failure at any step is
            // only logged, which leaves whatever was filled before that step.
            JSONObject data = new JSONObject(AppPreferences.decrypt(PreferenceManager.getDefaultSharedPreferences(this).getString("dataCache", "")));
            AppData.userInfo = new UserInfo(data.getJSONObject("user_info"));
            AppData.serverInfo = new ServerInfo(data.getJSONObject("server_info"));
            JSONObject channels = data.getJSONObject("available_channels");
            // Every entry of available_channels is read as a channel object whatever its key, and
            // the key itself is not kept.
            Iterator<String> keys = channels.keys();
            while (keys.hasNext()) {
                Channel channel = new Channel(channels.getJSONObject(keys.next()));
                // Only live equal to 1 counts as live; every other value puts the channel among
                // the movies.
                if (channel.getLive() == 1)
                    AppData.liveChannels.add(channel);
                else
                    AppData.movies.add(channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showChannels() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putBoolean("isGrid", isGrid);
        fragment.setArguments(args);
        // replace drops the previous MainFragment, so each call rebuilds the tabs from the current
        // preferences and layout flag.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    // shown anew each time the screen comes back: the favourites may have changed on another screen
    @Override
    protected void onStart() {
        super.onStart();
        showChannels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppPreferences config = new AppPreferences(this);
        switch (item.getItemId()) {
            case R.id.action_grid:
            case R.id.action_list:
                // Both layout items share one branch, and the flag is set by whichever of them was
                // picked.
                isGrid = item.getItemId() == R.id.action_grid;
                showChannels();
                return true;
            case R.id.action_live_tv:
                showCategories(AppData.liveChannels, true);
                return true;
            case R.id.action_movies:
                showCategories(AppData.movies, false);
                return true;
            case R.id.action_share:
                // The share text comes from the panel settings kept by AppPreferences.
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, config.getShareMessage());
                startActivity(Intent.createChooser(share, item.getTitle()));
                return true;
            case R.id.action_about:
                WebView webView = new WebView(this);
                // The about text is HTML shown in a WebView placed inside a plain dialog.
                webView.loadData(config.getAboutHtml(), "text/html", "UTF-8");
                new AlertDialog.Builder(this).setView(webView).setPositiveButton("OK", null).show();
                return true;
            case R.id.action_facebook:
                openWeb(config.getFbPath(), item.getTitle());
                return true;
            case R.id.action_premium:
                openWeb(config.getPremiumIptv(), item.getTitle());
                return true;
        }
        // Items not handled above go to the default handler.
        return super.onOptionsItemSelected(item);
    }

    // lists the categories of the channels in the order first seen; a chosen one opens its channels
    private void showCategories(List<Channel> channels, final boolean live) {
        // Categories keep the order of the channel list. For example, channels in categories 3, 1,
        // 3, 2 give the items 3, 1, 2 with positions 1, 2, 3.
        final List<CategoryItem> categories = new ArrayList<>();
        Set<Integer> categoryIds = new HashSet<>();
        for (Channel channel : channels) {
            if (categoryIds.add(channel.getCategoryId()))
                categories.add(new CategoryItem(channel.getCategoryId(), channel.getCategoryName(), categories.size() + 1));
        }
        // The dialog names share their index with categories, so which maps straight back to a
        // CategoryItem.
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = categories.get(i).getName();
        new AlertDialog.Builder(this)
                .setTitle(live ? "Live TV" : "Movies")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The layout flag at the time of the click is passed on, so the category
                        // screen matches the main one.
                        startActivity(new Intent(MainActivity.this, ChannelsActivity.class)
                                .putExtra("live", live)
                                .putExtra("categoryId", categories.get(which).getId())
                                .putExtra("title", categories.get(which).getName())
                                .putExtra("isGrid", isGrid));
                    }
                })
                .show();
    }

    private void openWeb(String link, CharSequence title) {
        // The title is turned into a String because WebActivity reads it with getStringExtra.
        startActivity(new Intent(this, WebActivity.class).putExtra("link", link).putExtra("title", title.toString()));
    }

    @Override
    public void onChannelSelected(Channel channel) {
        // Plays the channel: VitamioActivity gets the stream URL as path and the channel name as
        // title.
        startActivity(new Intent(this, VitamioActivity.class).putExtra("path", channel.getStreamUrl()).putExtra("title", channel.getName()));
    }
}
