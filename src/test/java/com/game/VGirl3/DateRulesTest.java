/*
 * Checks MainCanvas's date rules on a canvas from a saved game at virtual clock 600. getDateStatus
 * depends on how far the next event lies from now, and getDateIndex on which event is set. The
 * next-minigame answer changes as date results are filled in. The final result event is given once
 * every date is decided.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.game.events.GameContext;

public class DateRulesTest {

    @Test
    public void dateStatusDateIndexAndTheFinalResultFromTheDates() throws Exception {
        // the canvas shown, at ten in the morning: the clock, stopped at the main menu, stands there
        MainCanvas canvas = GameHarness.savedGame(1, new String[] { "VirtualClock", "600" }).canvas;

        // -1 means no event is set, so there is no date.
        canvas.setNextEvent(8, -1L);
        assertEquals("no date", -1, canvas.getDateStatus());
        long now = canvas.getVirtualTime();
        // 500 ahead counts as early, 60 ahead as on time, and 5 behind as late.
        canvas.setNextEvent(8, now + 500);
        assertEquals("early", 0, canvas.getDateStatus());
        canvas.setNextEvent(8, now + 60);
        assertEquals("on time", 1, canvas.getDateStatus());
        canvas.setNextEvent(8, now - 5);
        assertEquals("late", 2, canvas.getDateStatus());
        // Event 8 gives date index 2; event 21 gives no date.
        assertEquals("Bree's third date", 2, canvas.getDateIndex());
        canvas.setNextEvent(21, -1L);
        assertEquals("not a date", -1, canvas.getDateIndex());

        canvas.setNextEvent(8, -1L);
        // With no results set yet, the next date is date 1 at time 180.
        GameContext next = ResponseFactory.handleRequest(GameContext.forName("Request Next Minigame Details"))[0];
        assertEquals("the first date", 1, next.readInt());
        assertEquals("at three", 180L, next.readLong());
        // Results go to dates 0 to 4, with 1 good, -1 bad and 0 still open.
        int[] results = { 1, 1, -1, 1, 0 };
        for (int i = 0; i < results.length; i++) {
            canvas.setDateResult(i, results[i]);
        }
        next = ResponseFactory.handleRequest(GameContext.forName("Request Next Minigame Details"))[0];
        assertEquals("the date after four", 5, next.readInt());
        assertEquals("when she is invited", -1L, next.readLong());
        assertNull("a date is still to come", canvas.getFinalResultEvent());
        // With date 4 now decided, no date is left, so the answer's index is -1 and the final
        // result event is given.
        canvas.setDateResult(4, -1);
        assertEquals("no more dates", -1, ResponseFactory.handleRequest(GameContext.forName("Request Next Minigame Details"))[0].readInt());
        assertEquals("three good dates of five", "Request Final Result C", canvas.getFinalResultEvent().getName());
        // Getting the final result event also sets the game-end flag.
        assertTrue(MainCanvas.isGameEnd);
        // A second call gives "Map" instead of the result.
        assertEquals("the end is asked for once", "Map", canvas.getFinalResultEvent().getName());
    }
}
