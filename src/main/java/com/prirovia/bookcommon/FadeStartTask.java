package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * Task for delaying the start of a track's playback.  Once started, fades it
 * to the desired target.
 */
public final class FadeStartTask extends TimerTask {

	final SoundTrack owner;
	SoundTrack track;
	int delay;
	float targetVolume;
	float fadeSeconds;

	public FadeStartTask(SoundTrack owner, SoundTrack track, float seconds, int delay) {
		this.owner = owner;
		this.track = track;
		this.targetVolume = track.targetVolume;
		this.fadeSeconds = seconds;
		this.delay = delay;
	}


	@Override
	public final void run() {

		// Playback starts only if the owner still holds a player; after release nothing is played.
		if (this.owner.player != null) {
			// First start playback.
			track.player.start();

			// Then fade to target.
			SoundManager.fadeVolume(this.track, this.targetVolume, this.fadeSeconds, this.delay);
		}

		this.cancel();
		this.track = null;
	}


}
