package com.prirovia.bookcommon;

import android.media.MediaPlayer;

import java.util.TimerTask;

final class PlaybackMonitorTask extends TimerTask {

	MediaPlayer player;
	int duration;
	SoundTrack track;
	final SoundTrack owner;

	boolean active;


	PlaybackMonitorTask(SoundTrack track) {
		owner = track;
	}



	@Override
	public final void run() {

		try {

        	// Always check if local player still exist.
			if (player == null) {

				cancel();

			} else if (player.getCurrentPosition() > duration-100) {

				// Near the end: treat as finished.
				player.pause();
				track.finished = true;
				track.state = 7;

				cancel();

			}

		} catch (IllegalStateException ex) {
			// do nothing
		}
	}
}
