/*
 * Stand-in for Vitamio's MediaController: the player's on-screen controls belong to the renderer that is not
 * rebuilt here, so it only keeps the file name it is given.
 */
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

    private String fileName;

    public MediaController(Context context) {
    }

    public void setFileName(String name) {
        fileName = name;
    }
}
