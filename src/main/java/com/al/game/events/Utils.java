package com.al.game.events;

import java.util.Random;

public class Utils {

	private static final Random random;
	
	static {
		random = new Random();
	}
	
	/**
	 * Generates a value between a lower bound and higher bound, both inclusive.
	 */
	public static final int randomInt(final int low, final int high) {
		// Math.abs maps a negative remainder back into range. With low 1 and high 100 this gives
		// 0..99 + 1. Requires high >= low; high == low - 1 divides by zero.
		return Math.abs(random.nextInt() % (high - low + 1)) + low;
	}
	
	/**
	 * Picks an offset from group by the given percentage weights.
	 * 
	 * @return group plus the picked index, or -1 if group is negative or the
	 *         weights do not add up to 100.
	 */
	public static int pickWeighted(int group, int[] weights) {
		if (group < 0) {
			return -1;
		}
		int i = 0;
		{
			int sum = 0;
			int j = 0;
			while (j < weights.length) {
				sum += weights[j++];
			}
			if (sum != 100) {
				// All weights must add up to 100.
				return -1;
			}
		}

		// With weights {20, 30, 50}: a draw of 1-20 gives group, 21-50 gives group + 1, and 51-100
		// gives group + 2.
		final int which = randomInt(1, 100);
		int sum = 0;
		while (i < weights.length) {
			sum += weights[i];
			if (which <= sum) {
				return group + i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Splits at the first c, trimming both sides. When c is absent, out[1] stays null.
	 */
	public static String[] splitOnce(final String s, final char c) {
		final String[] out = new String[2];
		final int i = s.indexOf(c);
		if (i != -1) {
			out[0] = s.substring(0, i).trim(); // First one before the element
			out[1] = s.substring(i + 1).trim(); // 2nd one after the element.
		} else {
			out[0] = s.trim();
		}
		return out;
	}

	/**
	 * @param start
	 *            The start time.
	 * @param target
	 *            The target duration.
	 * @param now
	 *            The current time in milliseconds.
	 * @return True if the value computed from now and start is equal to or
	 *         greater than target.
	 */
	public static boolean hasElapsed(long start, long target, long now) {
		return FixedMath.subtract(now, start) >= target;
	}

}
