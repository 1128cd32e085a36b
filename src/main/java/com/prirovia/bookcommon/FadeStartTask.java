package com.prirovia.bookcommon;

import java.util.TimerTask;

/**
 * Task for delaying the start of a track's playback.  Once started, fades it
 * to the desired target.
 */
public final class FadeStartTask extends TimerTask {

	final SoundTrack owner;
	SoundTrack track;
	int duration;
	float volume;
	float targetVolume;

	public FadeStartTask(SoundTrack owner, SoundTrack track, float volume, int duration) {
		this.owner = owner;
		this.track = track;
		this.volume = track.targetVolume;
		// The volume parameter carries the fade time (fadeTo passes seconds), so targetVolume
		// holds seconds and volume the track's target.
		this.targetVolume = volume;
		this.duration = duration;
	}


	@Override
	public final void run() {

		// Playback starts only if the owner still holds a player; after release nothing is played.
		if (this.owner.player != null) {
			// First start playback.
			track.player.start();

			// Then fade to target.
			SoundManager.fadeVolume(this.track, this.volume, this.targetVolume, this.duration);
		}

		this.cancel();
		this.track = null;
	}


}
