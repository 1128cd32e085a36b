package com.prirovia.bookcommon;

import java.util.TimerTask;

final class FadeTickTask extends TimerTask {

	@Override
	public final void run() {

		// A whole tick is skipped while releaseStopped runs; updating lets releaseStopped wait for
		// a tick in progress.
		if (!SoundManager.releasing) {
			SoundManager.updating = true;

			boolean release = false;

			// Walks backward because finished fades are removed from the list.
			for (int f = SoundManager.fadingTracks.size() - 1; f >= 0; f--) {
				SoundTrack track =(SoundTrack) SoundManager.fadingTracks.get(f);
				if (track != null) {

					float volume = track.volume + track.volumeStep;


					// Flags to determine if the track has finished fading
					// and if it should be marked for release.
					boolean fadeFinished = false;
					boolean markedRelease = false;

					if (!track.finished) { // check that clip not already finished playing

						if (track.volumeStep < 0) {

							// Fade Down
							if (volume <= track.targetVolume) {
								fadeFinished = true;
								volume = track.targetVolume;
								if (volume == 0) {
									// Only a fade down that reaches 0 stops and releases the
									// track.
									markedRelease = true;
								}
							}

						} else {

							// Fade Up
							if (volume >= track.targetVolume) {
								// A zero step also takes this branch and finishes once the target
								// is reached.
								fadeFinished = true;
								volume = track.targetVolume;
							}

						}

						track.volume = volume;

						// Distribute changes into track.
						if (track.player != null)
							track.player.setVolume(volume, volume);

					} else {
						// A track that finished playing is muted and released at once.
						fadeFinished = true;
						track.volume = 0;
						if (track.player != null)
							track.player.setVolume(0, 0);
						markedRelease = true;
					}


					// Remove from list if fade has finished.
					if (fadeFinished)
						SoundManager.fadingTracks.remove(track);
					if (markedRelease) {
						track.markStopped();
						release = true; // Flag for release.
					}

				}
			}

			SoundManager.updating = false;

			if (release)
				SoundTrack.releaseStopped();

			// Clear the stop request once nothing is fading or a stop was requested.
			if (SoundManager.fadingTracks.size() == 0 || SoundManager.stopping) {
				// Clearing stopping lets stopAll's wait loop continue.
				SoundManager.stopping = false;
			}
		}
	}
}
