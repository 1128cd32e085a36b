package com.prirovia.bookcommon;

import java.util.List;
import java.util.Timer;

/**
 * Scheduling objects can be saved between sounds of a group.
 */
final class SoundSchedule {
	String[] names;
	float minDelay;
	float maxDelay;
	int lastIndex;
	float volume;
	Timer timer;


	/**
	 * Cancelling each Timer drops its pending task; each schedule in the list is given a timer
	 * before it is added.
	 */
	public static void cancelAll(List schedules) {

		for (int s=0; s<schedules.size(); s++) {
			// Cancel internal task first.
			((SoundSchedule)schedules.get(s)).timer.cancel();
		}
		schedules.clear();

	}


}
