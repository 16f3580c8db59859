/*
 * Stand-in for Vitamio's MediaPlayer: what the listeners of VideoView are handed, while the android.media.MediaPlayer
 * inside VideoView plays. It holds the listener interfaces that VitamioActivity implements.
 */
package io.vov.vitamio;

public class MediaPlayer {

    // android.media.MediaPlayer plays at normal speed, and changing its speed would start playback: kept as it is
    public void setPlaybackSpeed(float speed) {
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }
}
