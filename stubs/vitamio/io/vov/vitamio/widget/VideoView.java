/*
 * Stand-in for Vitamio's VideoView: a SurfaceView that hands the URI to android.media.MediaPlayer and passes its
 * prepared, buffering, info, error and completion events on to the listeners that are set. A prepared player has
 * buffered what it needs to start, so the end of buffering is passed on after it is prepared.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class VideoView extends SurfaceView {

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setDisplay(null);
            }
        });
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(mediaPlayer);
                if (onInfoListener != null)
                    onInfoListener.onInfo(mediaPlayer, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(mediaPlayer);
            }
        });
        player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                if (onBufferingUpdateListener != null)
                    onBufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(mediaPlayer, what, extra);
            }
        });
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                return onInfoListener != null && onInfoListener.onInfo(mediaPlayer, what, extra);
            }
        });
    }

    public void setVideoURI(Uri uri) {
        try {
            player.setDataSource(getContext(), uri);
            // Preparation starts at once here, while Vitamio's VideoView waits until its surface
            // exists before opening the stream.
            player.prepareAsync();
        } catch (IOException e) {
            // reported once the listeners are set
            post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null)
                        onErrorListener.onError(mediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    /**
     * The controller is ignored, so no on-screen controls appear, unlike Vitamio's VideoView,
     * which attaches and shows them.
     */
    public void setMediaController(MediaController controller) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    // the surface fills the view: Vitamio's layout modes are not kept
    public void setVideoLayout(int layout, float aspectRatio) {
    }

    // android.media.MediaPlayer chooses its own decoding quality
    public void setVideoQuality(int quality) {
    }

    public void start() {
        player.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
    }
}
