package com.al.game.events;

/**
 * Provides a mechanism to track elapsed time, counting either up or down.
 */
public final class Stopwatch {

	private static final int MODE_COUNT_UP = 1;

	/** In this mode, we are counting down to the zero position. */
	private static final int MODE_COUNTDOWN = 2;

	/** If true, the clock is paused and the elapsed time should not be updated. */
	private Boolean paused = new Boolean(true);

	/**
	 * Stores the current value. In count up mode, this increases. In
	 * countdown, this decreases down to zero. If running, this is updated
	 * based on the offset between THIS_TICK and LAST_TICK.
	 */
	private long elapsedMillis;

	/** Use to track the last time this timer was updated. */
	private long lastTickMillis;

	/** The mode. */
	private final int mode;

	public static Stopwatch newStopwatch() {
		Stopwatch s = new Stopwatch(MODE_COUNT_UP);
		s.elapsedMillis = 0;
		return s;
	}

	public static Stopwatch newCountdown(final long initialTimeInMillis) {
		Stopwatch s = new Stopwatch(MODE_COUNTDOWN);
		s.elapsedMillis = initialTimeInMillis;
		return s;
	}

	private Stopwatch(int mode) {
		super();
		this.mode = mode;
	}

	/**
	 * Same effect as start() but without taking either lock.
	 */
	public final void startUnlocked() {
		paused = new Boolean(false);
		lastTickMillis = System.currentTimeMillis();
	}

	public final void tick() {
	}

	/**
	 * Resetting lastTickMillis keeps the time spent paused from being counted.
	 */
	public final synchronized void start() {
		synchronized (paused) {
			paused = new Boolean(false);
		}
		lastTickMillis = System.currentTimeMillis();
	}

	public final synchronized void pause() {
		// Time up to the pause is folded in before paused is set, otherwise it would be lost.
		this.elapsedMillis = getElapsedMillis();
		synchronized (paused) {
			paused = new Boolean(true);
		}
	}

	/**
	 * Every call folds the time since the last tick into elapsedMillis and moves lastTickMillis to
	 * now. Countdown clamps at zero: with 1500 ms left and 2000 ms passed, the result is 0.
	 */
	public final synchronized long getElapsedMillis() {
		final long now;
		synchronized (paused) {
			if (paused) {
				return elapsedMillis;
			}
			now = System.currentTimeMillis();
		}
		switch (mode) {
		case MODE_COUNT_UP:
			this.elapsedMillis += (now - lastTickMillis);
			break;
		case MODE_COUNTDOWN:
			// Set elapsed time to current - (now-last update)
			this.elapsedMillis = Math.max(0, this.elapsedMillis
					- (now - lastTickMillis));
			break;
		}
		lastTickMillis = now;

		return this.elapsedMillis;
	}

	/**
	 * Minutes are not wrapped into hours: 3725000 ms formats as "62:05".
	 */
	public final String formatElapsed() {
		int secs = (int) (getElapsedMillis() / 1000);
		final int minutes = secs / 60;
		final String minutesstr = (minutes < 10 ? "0" + minutes : minutes + "");
		secs %= 60;
		final String secstr = (secs < 10 ? "0" + secs : secs + "");
		return minutesstr + ":" + secstr;
	}

}
