/*
 * Checks Utils.hasElapsed with fixed times, so the result does not depend on the clock.
 */
package com.al.game.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void hasElapsedComparesTheTimeSinceTheStartWithTheDuration() {
        long start = 1700000000000L;
        assertFalse(Utils.hasElapsed(start, 5000, start + 1000));
        // Exactly 5000 ms after the start counts as elapsed, so the bound is inclusive.
        assertTrue(Utils.hasElapsed(start, 5000, start + 5000));
    }
}
