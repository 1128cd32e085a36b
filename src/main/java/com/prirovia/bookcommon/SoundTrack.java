package com.prirovia.bookcommon;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Timer;

final class SoundTrack implements MediaPlayer.OnCompletionListener {
	// sound xrefs are a local object
	String resourceName;
	MediaPlayer player;

	// remember sounds that are playing/paused
	int state;

	// keep track of various sound attributes
	float targetVolume;
	float previousVolume;
	float volume;
	float volumeStep;

	boolean finished = false;
	PlaybackMonitorTask monitor;
	long duration = 0;
	// position kept while the app is left
	int savedPosition;

	/**
	 * Fades every track to silence in about 150 ms, then stops and releases all of them; repeating
	 * schedules are cancelled too.
	 */
	public static void stopAll() {

		// Flag us being asynchronous things will try not to update.
		SoundManager.stopping = true;

		// Stop the fade timer so that it will not interfere.
		SoundManager.stopFadeTimer();

		// Wait for last pass to finish.
		for (int wait=0; SoundManager.stopping && wait<5; wait++)
			SystemClock.sleep(30);

		// FadeTickTask clears stopping at the end of a pass; up to 5 waits of 30 ms are given for
		// that.
		SoundManager.fadingTracks.clear();
		SoundManager.stopping = false;

		// Stop any repeating schedules first.
		SoundSchedule.cancelAll(SoundManager.repeatingSchedules);

		// Collect steps.
		ArrayList fadeSteps = new ArrayList();

		// Fade each track down in five steps.
		for (int t=0; t<SoundManager.tracks.size(); t++) {
			// Steps are indexed like tracks, so the list must not change during the fade; e.g.
			// volume 0.8 gives steps of 0.16.
			fadeSteps.add(((SoundTrack)SoundManager.tracks.get(t)).volume/5);
		}

		for (int step=0; step<5; step++) {

			// Fade down all tracks.
			for (int t=0; t<SoundManager.tracks.size(); t++) {

				float volume = ((SoundTrack)SoundManager.tracks.get(t)).volume-
						(Float)fadeSteps.get(t);

				// Distribute changes into track.
				if (((SoundTrack)SoundManager.tracks.get(t)).player != null)
					((SoundTrack)SoundManager.tracks.get(t)).player.setVolume(volume, volume);
				((SoundTrack)SoundManager.tracks.get(t)).volume = volume;
			}

			// Allow time for abrupt fade.
			SystemClock.sleep(30);
		}

		// Mark all tracks as stopped.
		for (int t=0; t<SoundManager.tracks.size(); t++) {
			((SoundTrack)SoundManager.tracks.get(t)).state = 7;
		}

		// Release any finished tracks.
		releaseStopped();

	}



	/**
	 * Releases every track in state 7; the releasing flag turns a nested call into a no-op.
	 */
	public static void releaseStopped() {

		// Ensure that fade tick has finished.
		for (int wait=0; SoundManager.updating && wait<5; wait++)
			SystemClock.sleep(10);

		if (SoundManager.releasing) {
			return;
		} else
			SoundManager.releasing = true;

		// Walks backward because matching tracks are removed from the list.
		for (int t=SoundManager.tracks.size()-1; t>=0; t--) {
			SoundTrack track = (SoundTrack)SoundManager.tracks.get(t);

			if (track != null && track.state == 7) {


				SoundManager.tracks.remove(track);
				SoundManager.fadingTracks.remove(track);

				if (track.player != null) {
				    // Errors from stop or release are ignored so the remaining tracks are still
				    // released.
				    try {
				        track.player.stop();
				    } catch (Exception ex) {
				        // ignore
				    }
				    try {
				        track.player.release();
				    } catch (Exception ex) {
				        // ignore
				    }
				}
				track.player = null;

				if (ReaderState.deviceModel.equals("NOOKcolor")) {
					if (track.monitor != null) {
						track.monitor.cancel();
						track.monitor = null;
					}
				}
			}
		}

		SoundManager.releasing = false;

	}


	public final void markReleased() {
		state = 6;
	}



	/**
	 * Fades to the target volume.  If delay is specified, the track is
	 * started after the specified delay.
	 * @param seconds fade time
	 * @param delay (ms) delay before starting
	 */
	public final void fadeTo(float seconds, int delay) {
		if (delay > 0) {
			// delay is in ms; FadeStartTask cancels itself after its first run, so its period
			// never repeats.
			new Timer().schedule(new FadeStartTask(this, this, seconds, delay),
					delay, (int)((ReaderState.frameInterval)*1000));
		} else
			SoundManager.fadeVolume(this, this.targetVolume, seconds, delay);
	}




	@Override
	public final void onCompletion(MediaPlayer mp) {
		this.finished = true;
		// State 7 makes the next releaseStopped free this player.
		this.state = 7;
	}




	/**
	 * Returns false on a locked screen or when no raw resource matches; callers then discard the
	 * track.
	 */
	public final boolean load(String resourceName, int state, boolean loop) {

		// Do not play in locked state.
		if (((KeyguardManager)ReaderState.appContext.getSystemService(
				Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
			return false;

		SoundTrack.releaseStopped();
		this.resourceName = resourceName;
		this.state = state;

		// Record a duration if none is set yet.
		if (ReaderState.lineSpacing < 0 && player != null) {

			ReaderState.lineSpacing = player.getDuration();
		}

		// Strip off any extension.
		String names[] = resourceName.split("\\.");
		// E.g. "Bob's-song.mp3" gives "Bob_s_song", looked up as "a_Bob_s_song", then
		// "a_Bobs_song" as a fallback.
		resourceName = names[0];

		// Replace any dashes with underscores (can't use by themselves
		// for a filename in resources).
		resourceName = resourceName.replaceAll("[-]", "_");

		// Replace quote and dollar characters with underscores.
		String result = "";
		for (int c=0; c<resourceName.length(); c++) {
			char ch = resourceName.charAt(c);
			switch (ch) {
				case '\u2019':
				case '\'':
				case '$':
				case '\u201c':
					result += "_";
					continue;
			}

			result += resourceName.substring(c, c+1);
		}

		// Try looking for prefixed raw resource (e.g. a_one).
		String prefixedName = "a_" + result;

		int id = ReaderState.appContext.getResources().
		getIdentifier(prefixedName, "raw", ReaderState.packageName);

		if (id == 0) {
			// Next try with those characters dropped.
			result = "";
			for (int c=0; c<resourceName.length(); c++) {
				char ch = resourceName.charAt(c);
				switch (ch) {
					case '\u2019':
					case '\'':
					case '$':
					case '\u201c':
						continue;
				}

				result += resourceName.substring(c, c+1);
			}

			prefixedName = "a_" + result;

			id = ReaderState.appContext.getResources().
			getIdentifier(prefixedName, "raw", ReaderState.packageName);
		}


		if (id != 0) {

			player = MediaPlayer.create(ReaderState.appContext, id);

			// Non-looping tracks here detect completion by polling every 10 ms instead of using
			// the completion listener.
			if (ReaderState.deviceModel.equals("NOOKcolor") && !loop && player != null) {
				// Poll the playback position to detect completion.
				Timer monitorTimer = new Timer();
				monitor = new PlaybackMonitorTask(this);
				monitor.player = player;
				monitor.track = this;
				monitor.duration = player.getDuration();
				monitor.active = false;

				monitorTimer.schedule(monitor, 0, 10); // 10ms interval test.

				SystemClock.sleep(10);
			} else
				if (player == null)
					return false; // Player could not be created.
			    else
					player.setOnCompletionListener(this);

			return true;

		} else {
			return false;
		}
	}




	public final void markStopped() {
		state = 7;
	}




}
