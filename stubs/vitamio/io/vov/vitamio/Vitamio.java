/*
 * Stand-in for the Vitamio player library (a renderer with native code, not rebuilt here).
 * Playback is handed on to android.media.MediaPlayer, which needs no initialisation.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        // Always true in this stub, whereas Vitamio's own check reports whether its native
        // libraries have been set up.
        return true;
    }
}
