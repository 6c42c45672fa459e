package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateRulesTest {

    @Test
    public void dateStatusDateIndexAndTheFinalResultFromTheDates() throws Exception {
        MainCanvas canvas = GameHarness.start().canvas;

        canvas.onTimer(8, -1L);
        assertEquals("no date", -1, canvas.getDateStatus());
        long now = canvas.getVirtualTime();
        canvas.onTimer(8, now + 500);
        assertEquals("early", 0, canvas.getDateStatus());
        canvas.onTimer(8, now + 60);
        assertEquals("on time", 1, canvas.getDateStatus());
        canvas.onTimer(8, now - 5);
        assertEquals("late", 2, canvas.getDateStatus());
        assertEquals("Bree's third date", 2, canvas.getDateIndex());
        canvas.onTimer(21, -1L);
        assertEquals("not a date", -1, canvas.getDateIndex());

        int[] results = { 1, 1, -1, 1, 0 };
        for (int i = 0; i < results.length; i++) {
            canvas.setDateResult(i, results[i]);
        }
        assertNull("a date is still to come", canvas.getFinalResultEvent());
        canvas.setDateResult(4, -1);
        assertEquals("three good dates of five", "Request Final Result C", canvas.getFinalResultEvent().getName());
        assertTrue(MainCanvas.isGameEnd);
        assertEquals("the end is asked for once", "Map", canvas.getFinalResultEvent().getName());
    }
}
