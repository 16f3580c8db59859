/*
 * Stand-in for Vitamio's MediaController: the player's on-screen controls, which would show the file name, belong
 * to the renderer that is not rebuilt here, so it shows nothing.
 */
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

    public MediaController(Context context) {
    }

    public void setFileName(String name) {
    }
}
