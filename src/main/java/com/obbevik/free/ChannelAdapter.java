/*
 * Binds a list of Channel objects to grid or list item views, recycling each row through a
 * ViewHolder kept in the view's tag. Every time a row is bound it reads the default shared
 * preferences again. Favourite and lock marks therefore follow the stored id sets whenever
 * notifyDataSetChanged is called. Channel icons are loaded with Picasso. The lock mark set here is
 * what MainFragment.onChannelClick later inspects to choose between asking for a password and
 * playing.
 */
package com.obbevik.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private List<Channel> channels;
    private int layoutResId;
    private boolean showFavourites;
    private SharedPreferences preferences;
    private boolean showLock;

    public ChannelAdapter(Context context, List<Channel> channels, int layoutResId, boolean showFavourites, boolean showLock) {
        this.context = context;
        // The list is kept by reference, not copied. A caller that removes items from it and then
        // calls notifyDataSetChanged sees the removal here.
        this.channels = channels;
        this.layoutResId = layoutResId;
        this.showFavourites = showFavourites;
        this.showLock = showLock;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, layoutResId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = getChannel(position);

        holder.textName.setText(channel.getName());

        // When showFavourites is false the favourite image keeps whatever visibility the layout
        // gives it.
        if (showFavourites) {
            Set<String> favouriteChannelIds = preferences.getStringSet(context.getString(R.string.key_favourite_channel_ids), new HashSet<String>());
            // Ids are stored as strings, so the int stream id is turned into text before the
            // lookup.
            if (favouriteChannelIds.contains(channel.getStreamId() + ""))
                holder.imageFavourite.setVisibility(View.VISIBLE);
            else
                holder.imageFavourite.setVisibility(View.INVISIBLE);
        }

        if (showLock) {
            Set<String> lockedCategoryIds = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.key_category_lock), new HashSet<String>());
            Set<String> lockedChannelIds = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.key_locked_channel_ids), new HashSet<String>());
            // The lock shows when the channel's own id is locked, or when its category is locked
            // and not listed in AppData.unlockedCategoryIds. For example, with category 5 locked
            // but unlocked and channel 12 not locked, channel 12 shows no lock.
            if ((lockedCategoryIds.contains(channel.getCategoryId() + "") && !AppData.unlockedCategoryIds.contains(channel.getCategoryId())) ||
                    lockedChannelIds.contains(channel.getStreamId() + "")) {
                holder.imageLock.setVisibility(View.VISIBLE);
            } else
                holder.imageLock.setVisibility(View.GONE);
        }

        try {
            // Any pending request for this recycled ImageView is cancelled first, so an icon still
            // loading for an earlier row cannot land on this one.
            Picasso.with(context).cancelRequest(holder.imageChannel);
            Picasso.with(context)
                    .load(channel.getStreamIcon())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.imageChannel);
        } catch (Exception e) {
            // If the load throws, for instance on an empty icon path, the placeholder is set
            // directly.
            holder.imageChannel.setImageResource(R.drawable.placeholder);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageChannel;
        ImageView imageFavourite;
        ImageView imageLock;
        TextView textName;
        RelativeLayout layoutMain;

        ViewHolder(View view) {
            imageChannel = view.findViewById(R.id.imageview_channel);
            imageFavourite = view.findViewById(R.id.imageview_favourite);
            imageLock = view.findViewById(R.id.imageview_lock);
            textName = view.findViewById(R.id.textview_channel_name);
            layoutMain = view.findViewById(R.id.main);
        }
    }
}
