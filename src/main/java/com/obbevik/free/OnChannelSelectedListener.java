/*
 * Callback through which a host is told which channel was picked for playing.
 */
package com.obbevik.free;

public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);
}
