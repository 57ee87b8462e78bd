package com.talnora.android.followme;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.rheum2014.R;

/**
 * Plays the video named by the Intent's data: a downloaded file (given as its plain path, as
 * Downloads does) or a URL. The screen closes when the video ends, or after the player's error
 * message when it cannot be played.
 */
public class VideoPlayer extends TimedActivity {

	private VideoView videoView;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);

		Uri video = getIntent().getData();
		if (video == null) {
			finish();
			return;
		}
		setTimedAction("Video Player");
		setTimedId(video.toString());

		if (savedInstanceState != null) {
			// The position survives recreation and is applied in onResume, not here.
			position = savedInstanceState.getInt("position", 0);
		}

		videoView = (VideoView) findViewById(R.id.videoview);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(video);
		videoView.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// videoView stays null when onCreate finished early for lack of data.
		if (videoView != null) {
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		if (videoView != null) {
			// The position is read before pausing, so onResume and onSaveInstanceState continue
			// from the same point.
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}
}
