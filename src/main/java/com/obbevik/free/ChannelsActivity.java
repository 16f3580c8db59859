/*
 * Lists the channels of one category in a grid or a list. The channels come from the shared live
 * or movie list, chosen by the starting intent and filtered by category id. A tap goes to
 * MainFragment.onChannelClick together with the adapter, so lock and play handling is shared with
 * the main screen. A long tap opens a dialog that edits the favourite, locked-channel or
 * category-lock id sets in the default shared preferences, then redraws the rows through the same
 * adapter.
 */
package com.obbevik.free;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the channels of one category with their favourite and lock marks.
 */
public class ChannelsActivity extends AppCompatActivity {

    /**
     * Kept as a field so the options dialog can redraw the rows after a preference changes.
     */
    private ChannelAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_placeholder);
        setTitle(getIntent().getStringExtra("title"));

        // A missing extra gives category 0, so only channels whose category id is 0 would be
        // listed.
        int categoryId = getIntent().getIntExtra("categoryId", 0);
        final List<Channel> channels = new ArrayList<>();
        // The live extra defaults to true, so without it the live list is filtered. The lists are
        // the ones MainActivity loaded into AppData; if they are empty the screen stays empty.
        for (Channel c : getIntent().getBooleanExtra("live", true) ? AppData.liveChannels : AppData.movies) {
            if (c.getCategoryId() == categoryId)
                channels.add(c);
        }

        boolean isGrid = getIntent().getBooleanExtra("isGrid", true);
        // Both views are in the layout: the unused one is hidden, the chosen one is shown, and the
        // adapter gets the item layout that matches it.
        AbsListView view = findViewById(isGrid ? R.id.gridview_channels : R.id.listview_channels);
        findViewById(isGrid ? R.id.listview_channels : R.id.gridview_channels).setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        adapter = new ChannelAdapter(this, channels, isGrid ? R.layout.channel_grid_item_layout : R.layout.channel_list_item_layout, true, true);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the local filtered list, which is the same list the adapter was
                // given.
                MainFragment.onChannelClick(ChannelsActivity.this, channels.get(position), view, adapter);
            }
        });
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showOptions(channels.get(position));
                // Returning true consumes the long tap, so the click listener does not also fire.
                return true;
            }
        });
    }

    // add to or remove from favourites, lock the channel, lock its category
    private void showOptions(final Channel channel) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The three keys line up by index with the three dialog options, so which is also the key
        // index.
        final String[] keys = {getString(R.string.key_favourite_channel_ids), getString(R.string.key_locked_channel_ids), getString(R.string.key_category_lock)};
        // Ids are kept as strings in string sets, hence the + "" conversions here and below.
        final boolean favourite = preferences.getStringSet(keys[0], new HashSet<String>()).contains(channel.getStreamId() + "");
        String[] options = {favourite ? "Remove from favourites" : "Add to favourites", "Lock channel", "Lock category"};
        new AlertDialog.Builder(this)
                .setTitle(channel.getName())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edits go to a copy of the stored set, and the copy is written back with
                        // putStringSet.
                        Set<String> ids = new HashSet<>(preferences.getStringSet(keys[which], new HashSet<String>()));
                        // Option 2 stores the category id and the others store the stream id. For
                        // example, locking the category of a channel in category 2 adds "2" to the
                        // category-lock set.
                        String id = (which == 2 ? channel.getCategoryId() : channel.getStreamId()) + "";
                        // Only the favourite option can remove an id. Lock channel or Lock
                        // category on an item that is already locked just adds the same id again.
                        if (which == 0 && favourite)
                            ids.remove(id);
                        else
                            ids.add(id);
                        // Dropping the category from this run's unlocks makes the new lock take
                        // effect at once, even if the category was unlocked earlier in the run.
                        if (which == 2)
                            AppData.unlockedCategoryIds.remove(channel.getCategoryId());
                        preferences.edit().putStringSet(keys[which], ids).apply();
                        // Redraws the rows so that the favourite and lock marks follow the new
                        // preferences.
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }
}
