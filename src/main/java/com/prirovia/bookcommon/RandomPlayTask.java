package com.prirovia.bookcommon;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Timer callback for playing a random track from the sound scheduling
 * data.
 */
public final class RandomPlayTask extends TimerTask {

	Timer timer;
	public boolean once = false;
	public float volume = 1;

	final SoundSchedule schedule;
	float minDelay = 0;
	float maxDelay = 0;


	public RandomPlayTask(SoundSchedule schedule) {
		this.schedule = schedule;
	}


	@Override
	public final void run() {

		int count = schedule.names.length;
		int index = 0;

		if (count > 1) {
			// If more than one track, then allow random track
			// selection, but don't allow the same selections
			// to randomly match themselves one right after the
			// other.
			index = schedule.lastIndex;
			// Starting from index -1 on the first run, any name may be picked; later runs never
			// repeat the previous one.
			Random generator;
			while (index == schedule.lastIndex) {
				generator = new Random();
				generator.setSeed(System.currentTimeMillis());
				index = generator.nextInt(count);
			}
		}

		float duration = SoundManager.playUnlessPlaying(schedule.names[index], volume);
		// -1 (already playing) counts as zero length.
		if (duration < 0)
			duration = 0;

		schedule.lastIndex = index;

		if (!once) {
			// Schedule next task.
			RandomPlayTask task = new RandomPlayTask(schedule);
			task.maxDelay = maxDelay;
			task.minDelay = minDelay;
			task.once = once;
			task.volume = volume;
			task.timer = timer;
			try {

				// Need to add sound duration to the interval for now

				Random generator = new Random();
				generator.setSeed(System.currentTimeMillis());

				// Sound length in ms plus a random wait, e.g. a 3000 ms sound with 2 to 5 s gives
				// 5000 to 8000 ms.
				float interval = duration +
				(minDelay + ((generator.nextFloat() * (maxDelay - minDelay)))) * (1000);
				// Reuses the schedule's Timer; once cancelAll has cancelled it, this throws and
				// the chain ends.
				timer.schedule(task, (int)interval, 1000000);
			} catch (Exception ex) {
				this.cancel();
			}
		}

		this.cancel();
	}


}
