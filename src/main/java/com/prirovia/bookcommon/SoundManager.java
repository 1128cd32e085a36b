package com.prirovia.bookcommon;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

/**
 * This class manages a system of one or more playable sound tracks.
 */
public final class SoundManager {

	// Single instance fields.
	private static SoundManager instance = null;

	static ArrayList tracks = new ArrayList();
	static ArrayList fadingTracks = new ArrayList();
	static ArrayList repeatingSchedules = new ArrayList();

	private static Timer fadeTimer;
	public static boolean fadeTimerRunning = false;
	public static boolean releasing = false;
	public static boolean updating = false;
	public static boolean enabled = true;
	public static boolean stopping = false;

	// Singleton access.
	protected SoundManager() { }



	/**
	 * Starts a sound track as a sound effect.
	 * @param name The name of the resource to play (sans extension)
	 * @param volume
	 */
	public static float playSound(String name, float volume) {

		// Returns the duration in milliseconds from MediaPlayer.getDuration, or 0 if no track
		// could be created.
		float duration = 0;

		// Create and play a new track.
		SoundTrack.releaseStopped();

		// Group 4 marks a sound effect; playScriptOfType always puts state-4 tracks on its
		// fade-out list.
		SoundTrack newTrack = createTrack(name, volume, 4);
		if (newTrack != null && newTrack.player != null) {
			newTrack.player.start();
			newTrack.duration = newTrack.player.getDuration();
			duration = newTrack.player.getDuration();
		}

		return duration;
	}


	/**
	 * Fades out the playing tracks, then loads a track with the given state
	 * without starting it.
	 * @param group state of the new track
	 */
	public static float playSoundOfType(String name, float volume, int group) {

		float duration = 0;

		// Playing tracks are marked released (state 6), so findTrack no longer returns them for
		// reuse.
		fadeOutPlaying();

		// The track is loaded but not started.
		SoundTrack track = createTrack(name, volume, group);
		if (track != null && track.player != null) {
			track.duration = track.player.getDuration();
			duration = track.player.getDuration();
		}

		return duration;
	}



	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}


	/**
	 * Adjusts the volume of a sound track over the specified number of seconds.
	 * @param track the SoundTrack to affect
	 * @param volume the desired final target volume
	 * @param seconds number of seconds to fade over
	 * @param delay delay before starting fade
	 */
	public static void fadeVolume(SoundTrack track, float volume, float seconds, int delay)
	{
		// A null track is ignored; playScriptOfType relies on this when its fade list holds nulled
		// entries.
		if (track != null) {

			// A finished track faded to silence is muted at once.
			if (track.finished && volume == 0) {
				// Forced short so that, with any frame interval above 0.01 s, the short-burst
				// branch below applies.
				seconds = 0.01f;

				track.volume = 0;
				if (track.player != null)
					try {
						track.player.setVolume(0, 0);
						track.player.start();
					} catch (IllegalStateException ex) {
						// The player can no longer be used, so the track is left for
						// releaseStopped and no fade is queued.
						track.markStopped();
						return;
					}
			}

			// make sure timer is running
			if (fadingTracks.size() == 0 && !fadeTimerRunning) {
				// The timer is created only when nothing is fading and none is running; delay
				// affects only the first tick of a newly created timer.
				fadeTimerRunning = true;

				fadeTimer = new Timer();

				FadeTickTask task = new FadeTickTask();

				// The tick period is the frame interval in milliseconds, e.g. 0.05 s gives 50 ms.
				fadeTimer.schedule(task, delay, (int)(ReaderState.frameInterval*1000));
			}

			// add to list if not already present
			if (fadingTracks.indexOf(track) == -1)
				fadingTracks.add(track);

			track.targetVolume = volume;
			track.previousVolume = track.volume;

			// figure step size based on time to fade
			float dif = volume - track.volume;

			// A fade shorter than one frame is applied at once; volumeStep still records the full
			// difference.
			if (seconds < ReaderState.frameInterval)
			{
				// short burst fade
				track.volumeStep = dif;
				track.volume = volume;
				if (track.player != null)
					track.player.setVolume(volume, volume);
			}
			else
				// long fade
			track.volumeStep = (volume - track.volume) * ReaderState.frameInterval / seconds;

		}
	}




	/**
	 * Handle playing from a list of '/' delimited tuples.
	 *
	 * Columns are volume, fadeTime, repeatStyle, delay, filename.
	 *
	 * @param tupleText list of '/' delimited tuples.
	 */
	public static void playScript(String tupleText) {
		playScriptOfType(tupleText, ReaderState.rotationIndex);
	}


	/**
	 * Handle playing from a list of '/' delimited tuples.
	 *
	 * Columns are volume, fadeTime, repeatStyle, delay, filename.
	 * A repeatStyle of 254 or more schedules random plays from a
	 * comma separated list of names.
	 *
	 * @param tupleText list of '/' delimited tuples.
	 */
	public static void playScriptOfType(String tupleText, int group) {

		// Tracks loaded by a script get group*100+1 as their state, e.g. group 3 gives 301.
		int scriptTrackState = group*100+1;
		SoundTrack.releaseStopped();

		// Add all tracks of any group or same group to fade list.
		ArrayList fadeList = new ArrayList();
		for (int t=0; t<tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			// State-4 effects are always faded, and from the rotation group every script track
			// (state ending in 01) is faded, whatever its group.
			if (track.state == scriptTrackState ||
					track.state == 4 ||
					(group == ReaderState.rotationIndex && track.state%100 == 1))
				fadeList.add(track);
		}

		// Cancel any repeating schedules for this pass.
		if (group == ReaderState.rotationIndex)
			SoundSchedule.cancelAll(repeatingSchedules);

		if (!ReaderState.isAudioMuted && !tupleText.equals("")) {
			// This implements an XRef of resource names to tracks, in
			// such a way that multiple tuples can reference the same
			// resource at the same time, and potentially at different
			// volumes.

			String tuples[] = tupleText.split("/");
			for (int t=0; t<tuples.length; t++) {
				// Each tuple is '|' separated, e.g. "80|5|0|10|rain" gives volume 0.8, fade 0.5 s,
				// looping, delay 1.0 s. A non-numeric column throws NumberFormatException out of
				// this method.
				String field[] = tuples[t].split("\\|");
				if (field.length >= 5) {

					float volume = Float.parseFloat(field[0])/100;
					float fadeTime = Float.parseFloat(field[1])/10;
					int repeatStyle = Integer.parseInt(field[2]);
					float delay = Float.parseFloat(field[3])/10;
					String resourceName = field[4];
					boolean isScheduled = (repeatStyle >= 254);

					// added check of length of resource name
					if ((resourceName.length()>0) && (volume>0)) {
						if (isScheduled) {

							// A style of exactly 254 plays once; above 254 it repeats and is kept
							// in repeatingSchedules for cancelling.
							boolean repeat = (repeatStyle == 254 ? false : true);

							SoundSchedule sched = new SoundSchedule();

							// get custom delay parm
							String [] delayParts;
							float customDelay = 0;
							delayParts = field[4].split("!");
							if (delayParts.length==2){
								// e.g. 1.4!file01,file02
								if (delayParts[0].length() == 0)
									delayParts[0] = "0.0";
								// Offset by -1 so even an empty or zero prefix gives a negative
								// value that marks a custom delay; "!a,b" gives -1 and an interval
								// of 0.
								customDelay = -1f-Float.valueOf(delayParts[0]);
								resourceName = delayParts[1];
							}

							sched.names = resourceName.split(",");
							sched.volume = volume;
							// The fadeTime and delay columns are reused as the minimum and maximum
							// wait in seconds.
							sched.minDelay = fadeTime;
							sched.maxDelay = delay;
							sched.lastIndex = -1;

							// calculate delay
							float interval;

							// custom delay has priority (if any)
							if (customDelay < 0)
								interval = (-customDelay -1) * 1000;	// seconds to ms; does not repeat!
							else {
								Random generator = new Random();
								generator.setSeed(System.currentTimeMillis());
								// Random wait in milliseconds, e.g. min 2 s and max 5 s gives 2000
								// to 5000 ms.
								interval = customDelay + (sched.minDelay + (generator.nextFloat() * (sched.maxDelay - sched.minDelay))) * (1000);
							}

							RandomPlayTask task = new RandomPlayTask(sched);
							task.maxDelay = sched.maxDelay;
							task.minDelay = sched.minDelay;
							task.once = !repeat;
							task.volume = volume;
							sched.timer = new Timer();
							task.timer = sched.timer;
							// The long period never matters: each RandomPlayTask cancels itself
							// after one run and schedules a fresh task.
							sched.timer.schedule(task, (int)interval, 1000000);

							if (repeat)
								repeatingSchedules.add(sched);

						} else {

							// Normal playback.
							SoundTrack track = null;

							// Find track XRef by name.
							if (repeatStyle != 1) {
								// Find track by name.
								track = findTrack(resourceName);
							}

							// Set to true if volume needs to be updated.
							boolean needsUpdate = false;
							if (track != null) {

								if (fadeTime == 0) {
									fadeTime = ReaderState.defaultFadeTime;
								}

								// Remove found track from the fade list.
								for (int ft=0; ft<fadeList.size(); ft++) {
									// Entries are nulled rather than shifted; fadeVolume ignores
									// null, so the final loop skips them.
									if (fadeList.get(ft) == track) {
										fadeList.set(ft, null);
										fadeList.remove(track);
										ft--;
									}
								}

								needsUpdate = true;

							} else {

								track = new SoundTrack();

								// Using raw resource so only works for Android devices.
								if (!track.load(resourceName, scriptTrackState,
										repeatStyle==0))
									// If loading track failed, then no sfx found, so continue.
									continue;


								// Add to master list.
								tracks.add(track);

								// With a fade time the track starts silent and fades up to volume.
								if (fadeTime > 0) {
									// Always startup at 0 volume.
									track.volume = 0;
									track.player.setVolume(0, 0);

								} else {
									// Set volume immediately.
									track.volume = volume;
									track.player.setVolume(volume, volume);
								}

								if (repeatStyle == 0) {
									track.player.setLooping(true);
								} else {
									track.player.setLooping(false);
								}


								if (delay > 0) {
									// play of sound is delayed
									track.targetVolume = volume;

									// create FadeStartTask to start this track after delay
									// also calls fadeVolume when done
									track.fadeTo(fadeTime, (int)(delay*1000));

									// FadeStartTask starts playback and runs the fade later, so no
									// fade is queued now.
									needsUpdate = false;

								} else if (track.player != null) {

									// Start and set volume now, no delay.
									track.player.start();
									needsUpdate = true;
								} else
									needsUpdate = true;
							}

							if (needsUpdate) {
								// Always fade volume to correct target.
								fadeVolume(track, volume, fadeTime, 0);
							}

						} // isScheduled

					} else if (ReaderState.lineSpacing < 0) {
						ReaderState.lineSpacing = 0;

					} // resourceName.length > 0 && volume > 0

				} // field.length >= 5

			} // for +each tuple in list

		} // String.length() > 0

		// Fade all tracks in the list and release when done fading.
		for (int t=0; t<fadeList.size(); t++) {
			SoundTrack track = (SoundTrack)fadeList.get(t);
			// Fades to 0 over ReaderState.scriptFadeOutTime seconds; FadeTickTask marks each one stopped
			// and releases it once it reaches 0.
			fadeVolume(track, 0, ReaderState.scriptFadeOutTime, 0);
			fadeList.set(t, null);
		}
		fadeList.clear();

	}



	/**
	 * plays a track only if a track with that name is not already playing
	 * @param name
	 */
	public static float playUnlessPlaying(String name, float volume) {

		// Release any left over fading tracks first.
		SoundTrack.releaseStopped();

		// Check if name already playing.
		SoundTrack track;
		for (int t=0; t<tracks.size(); t++) {
			track = (SoundTrack)tracks.get(t);
			if (track != null && !track.finished) {
				// Check id matches.
				if (track.resourceName.equals(name)) {
					// -1 means a live track with this exact, case-sensitive name exists; nothing
					// new is started.
					return -1;
				}
			}
		}

		float duration = 0;
		track = createTrack(name, volume, 4);
		if (track != null && track.player != null) {
			track.player.start();
			track.duration = track.player.getDuration();
			duration = track.player.getDuration();
		}

		return duration;
	}



	/**
	 * Loads a track and adds it to tracks with the given state as its group; returns null if
	 * loading fails (locked screen or no matching resource), so callers must check for null.
	 */
	private static SoundTrack createTrack(String name, float volume, int group) {

		SoundTrack track = new SoundTrack();

		if (track.load(name, group, false)) {
			tracks.add(track);
			track.volume = volume;
			track.state = group;
			if (track.player != null)
				track.player.setVolume(volume, volume);
		} else {
			track = null;
		}

		return track;
	}




	/**
	 * A cancelled Timer cannot be reused; fadeVolume creates a new one once fadeTimerRunning is
	 * false.
	 */
	public static void stopFadeTimer() {

		// stop fade timer
		if (fadeTimer != null && fadeTimerRunning) {
			fadeTimer.cancel();

			fadeTimerRunning = false;
		}

	}





	/**
	 * A name with no live track counts as finished.
	 */
	public static boolean isFinished(String name) {
		boolean isFinished = true;

		SoundTrack track = findTrack(name);
		if (track != null)
			isFinished = track.finished;

		return isFinished;
	}



	public static float getResourceDuration(String name) {
		float duration = 0;

		// Strip off any extension.
		String names[] = name.split("\\.");
		// "rain.mp3" becomes "rain"; unlike load(), the plain name is tried before the "a_"
		// prefix.
		name = names[0];

		// Some Java reserved words need a suffix.

		if (name.equals("catch") || name.equals("throw") ||
				name.equals("try") || name.equals("while") ||
				name.equals("for") || name.equals("return") ||
				name.equals("if") || name.equals("else") ||
				name.equals("continue"))
			name += "_";

		// First try looking 'as is'

		int id = ReaderState.appContext.getResources().
		getIdentifier(name, "raw", ReaderState.packageName);

		if (id == 0) {
			// Next try an a_ prefix.
			name = "a_" + name;

			id = ReaderState.appContext.getResources().
			getIdentifier(name, "raw", ReaderState.packageName);

			if (id == 0) {
				return duration;
			}
		}


		MediaPlayer player;
		// A temporary player only to read the duration; it is released at once.
		player = MediaPlayer.create(ReaderState.appContext, id);

		if (player == null)
			return duration;

		duration = player.getDuration();
		player.release();

		return duration;
	}




	public static float playFromStart(String name, float volume) {

		float duration = 0;

		// Create and play a new track.
		SoundTrack.releaseStopped();

		SoundTrack track = createTrack(name, volume, 4);
		if (track != null && track.player != null) {
			track.player.start();
			track.duration = track.player.getDuration();
			duration = track.player.getDuration();
		}

		return duration;
	}




	public static void resumePaused() {

		for (int t=0; t<tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			if ((track.state == 2 ||
					track.state == ReaderState.columnCount) && track.player != null) {
				// Matched tracks become state 2, so isAnyPlaying and fadeOutPlaying treat them as
				// playing afterward.
				track.state = 2;
				track.player.start();
			}
		}
	}




	public static int getCurrentDuration() {

		// -1 when no playing or resumable track has a player; otherwise the first match's duration
		// in ms.
		int duration = -1;

		for (int t=0; t<tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			if (track.state == 2 ||
					track.state == ReaderState.columnCount) {
				if (track.player != null) {
					track.duration = track.player.getDuration();
					duration = track.player.getDuration();
					break;
				}
			}
		}

		return duration;
	}




	private static SoundTrack findTrack(String name) {

		// Find track by name, skipping released tracks.
		SoundTrack foundTrack = null;
		for (int t = 0; t < tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			// Match is case-insensitive and skips released tracks (state 6).
			if (track.state != 6 &&
						name.compareToIgnoreCase(track.resourceName) == 0) {
				foundTrack = track;
				break;
			}
		}

		return foundTrack;
	}


	/**
	 * Stop all playing tracks.
	 */
	public static void stopPlaying() {

		// fade out nicely
		fadeOutPlaying();

	}



	public static boolean isAnyPlaying() {

		boolean result = false;

		for (int t=0; t<tracks.size(); t++) {
			if (((SoundTrack)tracks.get(t)).state == 2 &&
					((SoundTrack)tracks.get(t)).player != null && !((SoundTrack)tracks.get(t)).finished) {
					result = true;
					break;
			}
		}

		return result;
	}



	/**
	 * Adjusts all PLAYING track volumes to 0.
	 */
	private static void fadeOutPlaying() {

		for (int t=0; t<tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			// only make releasing if still playing
			if (track.state == 2) {

				// 0.6 s fade; FadeTickTask then marks the track stopped and releases it.
				fadeVolume(track, 0, 0.6f, 0);

				// used to recognized track as ready to be released
				track.markReleased();
			}
		}
	}




	public final void setPaused(boolean paused) {

		// Pause / Resume existing tracks.
		for (int t=0; t<tracks.size(); t++) {
			SoundTrack track = (SoundTrack)tracks.get(t);
			if (track.state == 2 ||
					track.state == ReaderState.columnCount && track.player != null) {
				track.state = 2;

				// If playing and resuming, then use record position.
				if (track.player != null) {
					if (paused) {
						// Each track keeps its own position.
						track.savedPosition = track.player.getCurrentPosition();
						track.player.pause();
					} else {
						track.player.seekTo(track.savedPosition);
						track.player.start();
					}
				}
			}
		}
	}



}
