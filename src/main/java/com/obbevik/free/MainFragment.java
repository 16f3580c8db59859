/*
 * Shows the user's favourite live channels and movies in two tabs. Each tab is a
 * ChannelPageFragment that picks the favourites out of AppData.liveChannels or AppData.movies and
 * shows them in a grid or a list, as the "isGrid" argument says. A click goes through
 * onChannelClick. That method either asks for the password of a locked channel or passes the
 * channel to the host activity through the static listener, which is set in onAttach and cleared
 * in onDetach. The host must implement OnChannelSelectedListener, and the fragment needs arguments
 * before its view is created.
 */
package com.obbevik.free;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends Fragment {
    /**
     * Static so that the static onChannelClick and selectChannel can reach it; it holds the
     * activity attached last.
     */
    private static OnChannelSelectedListener listener;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Defaults to grid. onCreateView overwrites it from the arguments, and onPrepareOptionsMenu
     * reads it to tick the matching menu item.
     */
    private boolean isGrid = true;

    public MainFragment() {
    }

    private void setupGridPager() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), true);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A selection made while no activity is attached is silently dropped.
     */
    public static void selectChannel(Channel c) {
        if (listener != null)
            listener.onChannelSelected(c);
    }

    // plays the channel, or asks the password first when its lock mark shows
    static void onChannelClick(final Context context, final Channel c, View view, final BaseAdapter adapter) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The choice rests on the lock image that ChannelAdapter made visible or gone for this
        // row, so the view passed in must be the clicked item view.
        if (view.findViewById(R.id.imageview_lock).isShown()) {
            try {
                new AlertDialog.Builder(context)
                        .setTitle("Authentication Required")
                        .setMessage("Please enter password to watch this channel")
                        .setView(R.layout.input_alert_layout)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText editText = ((Dialog) dialog).findViewById(R.id.edittext_1);
                                // Surrounding spaces are trimmed, so an input of only spaces
                                // counts as empty.
                                String password = editText.getText().toString().trim();
                                if (password.isEmpty()) {
                                    Toast.makeText(context, R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The entry is compared to the stored password or, if none was
                                    // stored, to the default_password resource.
                                    if (password.equals(preferences.getString(context.getString(R.string.key_password), context.getString(R.string.default_password)))) {
                                        // The set from getStringSet is copied before editing,
                                        // since the returned instance must not be modified; the
                                        // copy is then stored back.
                                        Set<String> lockedChannelIds = new HashSet<>(preferences.getStringSet(context.getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                                        lockedChannelIds.remove(c.getStreamId() + "");
                                        preferences.edit().putStringSet(context.getString(R.string.key_locked_channel_ids), lockedChannelIds).apply();
                                        // The whole category is marked unlocked too, so other
                                        // channels of that category lose their lock mark on the
                                        // refresh below. The channel does not start playing; the
                                        // user has to click it again.
                                        AppData.unlockedCategoryIds.add(c.getCategoryId());
                                        Toast.makeText(context, R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged();
                                    } else
                                        Toast.makeText(context, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            } catch (Exception e) {
                // Failures while building or showing the dialog are only logged, and the click
                // then has no effect.
                e.printStackTrace();
            }
        } else
            selectChannel(c);
    }

    private void setupListPager() {
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), false);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelSelectedListener)
            listener = (OnChannelSelectedListener) context;
        else {
            // Attaching to an activity without the listener interface fails at once.
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        viewPager = rootView.findViewById(R.id.container);
        tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // getArguments must not be null here; a missing "isGrid" key means grid.
        isGrid = getArguments().getBoolean("isGrid", true);
        if (isGrid) {
            setupGridPager();
        } else {
            setupListPager();
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static reference stops selectChannel from calling a detached activity.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu must contain all three items, since findItem returns null for a missing id and
        // the calls below would then throw.
        MenuItem menuList = menu.findItem(R.id.action_list);
        MenuItem menuGrid = menu.findItem(R.id.action_grid);
        MenuItem menuSwitch = menu.findItem(R.id.action_layout);
        if (isGrid) {
            menuGrid.setChecked(true);
            menuSwitch.setIcon(R.drawable.ic_apps_selector);
        } else {
            menuList.setChecked(true);
            menuSwitch.setIcon(R.drawable.ic_list_selector);
        }
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {
        boolean isGrid;

        MainPagerAdapter(FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public Fragment getItem(int position) {
            return ChannelPageFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            // The count of 2 must match the titles in getPageTitle and the sections
            // ChannelPageFragment handles: 0 is live, and any other value is movies.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = "Live";
                    break;
                case 1:
                    title = "Movies";
                    break;
            }
            return title;
        }
    }

    /**
     * Shows the favourite live channels or movies of one tab.
     */
    public static class ChannelPageFragment extends Fragment {

        private ChannelAdapter adapter;
        private SharedPreferences preferences;
        private TextView emptyText;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static ChannelPageFragment newInstance(int sectionNumber, boolean isGrid) {
            // The values go into the argument bundle rather than fields, so they are there again
            // when the framework recreates the fragment.
            ChannelPageFragment fragment = new ChannelPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            // Read without a default, an absent key gives false, which means a list.
            boolean isGrid = getArguments().getBoolean("isGrid");
            GridView grid = rootView.findViewById(R.id.gridview_channels);
            ListView listView = rootView.findViewById(R.id.listview_channels);
            emptyText = rootView.findViewById(R.id.textview_1);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            final List<Channel> channels;

            int section = getArguments().getInt("section_number");
            // Both cases copy the entries whose stream id is in the stored favourite id set,
            // keeping the order of the source list. Section 0 draws from the live channels and
            // every other section from the movies.
            switch (section) {
                case 0:
                    channels = new ArrayList<>();
                    List<Channel> channelsAll = AppData.liveChannels;
                    emptyText.setText("No channels here!\nLong click on a channel to add it to favourites");
                    Set<String> favouriteChannelIds = preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>());
                    for (int i = 0; i < channelsAll.size(); i++) {
                        Channel c = channelsAll.get(i);
                        if (favouriteChannelIds.contains(c.getStreamId() + ""))
                            channels.add(c);
                    }
                    break;
                default:
                    channels = new ArrayList<>();
                    List<Channel> moviesAll = AppData.movies;
                    emptyText.setText("No movies here!\nLong click on a movie to add it to favourites");
                    Set<String> favouriteMovieIds = preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>());
                    for (int i = 0; i < moviesAll.size(); i++) {
                        Channel c = moviesAll.get(i);
                        if (favouriteMovieIds.contains(c.getStreamId() + ""))
                            channels.add(c);
                    }
                    break;
            }

            // With no favourites, no adapter or listeners are set up and the adapter field stays
            // null; only the empty text is shown.
            if (channels.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {

                final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter field is read when the click happens, which is after it has
                        // been assigned further down.
                        if (position >= 0)
                            onChannelClick(getActivity(), channels.get(position), view, adapter);
                    }
                };

                AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The favourite set is copied when the dialog opens and stored back only
                        // on Yes.
                        final Channel channel = channels.get(position);
                        final Set<String> favouriteChannelIds = new HashSet<>(preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Remove From Favourites")
                                .setMessage("Do you want to remove " + channel.getName() + " from your favourite channels list?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        favouriteChannelIds.remove(channel.getStreamId() + "");
                                        // channels is the same list the adapter holds, so removing
                                        // from it and then calling notifyDataSetChanged drops the
                                        // row from the view.
                                        channels.remove(channel);
                                        preferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannelIds).apply();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                                        if (channels.size() == 0)
                                            emptyText.setVisibility(View.VISIBLE);
                                    }
                                })
                                .setNegativeButton("No", null).show();
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                };

                if (isGrid) {
                    listView.setVisibility(View.GONE);
                    grid.setVisibility(View.VISIBLE);
                    // showFavourites is false because every entry here is a favourite. showLock is
                    // true so that onChannelClick can see the lock mark.
                    adapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_grid_item_layout, false, true);
                    grid.setAdapter(adapter);

                    grid.setOnItemClickListener(onItemClickListener);

                    grid.setOnItemLongClickListener(onItemLongClickListener);
                } else {
                    grid.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_list_item_layout, false, true);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(onItemClickListener);

                    listView.setOnItemLongClickListener(onItemLongClickListener);
                }
            }

            return rootView;
        }
    }
}
