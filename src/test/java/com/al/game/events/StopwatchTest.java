/*
 * Checks the countdown Stopwatch. It starts paused at its full duration, runs down once started,
 * stops at zero instead of going negative, and holds its value while paused. The assert bounds are
 * wide because sleeps are not exact.
 */
package com.al.game.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest {

    @Test
    public void countdownStartsPausedRunsDownAndStopsAtZero() throws Exception {
        Stopwatch countdown = Stopwatch.newCountdown(200);
        Thread.sleep(30);
        // The countdown has not been started, so 30 ms later it still shows the full 200.
        assertEquals(200, countdown.getElapsedMillis());
        // The 200 ms left are shown as "00:00".
        assertEquals("00:00", countdown.formatElapsed());

        countdown.start();
        Thread.sleep(60);
        long left = countdown.getElapsedMillis();
        assertTrue("ran down: " + left, left < 200 && left > 0);

        Thread.sleep(250);
        // 60 + 250 ms is past the 200 ms duration, so it stops at 0.
        assertEquals(0, countdown.getElapsedMillis());
    }

    @Test
    public void pauseKeepsTheTimeThatRanSinceTheLastRead() throws Exception {
        Stopwatch countdown = Stopwatch.newCountdown(1000);
        countdown.start();
        Thread.sleep(200);
        countdown.pause();
        long left = countdown.getElapsedMillis();
        // At least 200 ms ran before the pause, so at most 800 ms are left.
        assertTrue("ran down before the pause: " + left, left <= 800);
        Thread.sleep(100);
        // While paused, the value has not moved 100 ms later.
        assertEquals(left, countdown.getElapsedMillis());
    }
}
