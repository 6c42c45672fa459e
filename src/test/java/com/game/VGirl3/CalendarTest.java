/*
 * Drives the game from the map to the computer's Calendar and checks that it lists eight entries.
 * It then opens the second entry and closes it again. The open entry is read through the private
 * wrappedLines field by reflection. The field is null again once the entry is closed.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class CalendarTest {

    @Test
    public void theCalendarListsItsEightEntriesAndOneOpensAndCloses() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Calendar
        PhoneSteps.waitRunning(game, "Calendar");
        MessageScreen calendar = (MessageScreen) game.layer("Calendar");
        assertEquals(8, calendar.getItemCount());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // opens the second
        Field lines = MessageScreen.class.getDeclaredField("wrappedLines");
        lines.setAccessible(true);
        // The open entry's wrapped lines start with "content2", the second entry's text.
        assertEquals("content2", ((String[]) lines.get(calendar))[0]);
        game.press(GameHarness.FIRE); // closes it
        assertNull(lines.get(calendar));
    }
}
