/*
 * Plays the stream named by the "path" extra in a Vitamio VideoView, with the "title" extra shown
 * in the media controller. The progress bar stays up until the player reports that buffering has
 * ended, and playback then starts. The activity finishes when the media completes or when the
 * error dialog is dismissed.
 */
package com.obbevik.free;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VitamioActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener{

	private VideoView videoView;
	private ProgressBar progressBar;
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {}
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The library check runs before the layout holding the Vitamio VideoView is inflated.
		Vitamio.isInitialized(getApplicationContext());
		setContentView(R.layout.activity_vitamio);


		Intent intent = getIntent();

		String path = intent.getStringExtra("path");
		String title = intent.getStringExtra("title");


		videoView = findViewById(R.id.buffer);
		progressBar = findViewById(R.id.probar);


		// The intent must carry "path", because Uri.parse throws on null.
		Uri uri = Uri.parse(path);
		videoView.setVideoURI(uri);

		MediaController mc = new MediaController(this);
		mc.setFileName(title);
		videoView.setMediaController(mc);
		videoView.requestFocus();
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnBufferingUpdateListener(this);
		videoView.setOnInfoListener(this);
		videoView.setVideoLayout(2, 0);
		videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
		videoView.setVideoQuality(16);



		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setPlaybackSpeed(1.0f);
			}
		});

		// This replaces the activity itself as error listener, so errors are handled by ErrorMsg's
		// dialog rather than by the activity's own onError.
		videoView.setOnErrorListener(new ErrorMsg());

	}

	private class ErrorMsg implements MediaPlayer.OnErrorListener{

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			new AlertDialog.Builder(VitamioActivity.this)
					.setTitle("Error")
					.setMessage("Unable to play video")
					.setPositiveButton("OK", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							VitamioActivity.this.finish();
						}
					})
					.show();
			// Returning true reports the error as handled by this listener.
			return true;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			// buffering has ended
			case 702:
				// The bar's visibility makes this a one-time step: after the first end of
				// buffering the bar is gone, so later events neither hide it nor call start again.
				if (progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
					videoView.start();
				}
				break;
		}
		return true;
	}
}
