/*
 * Plays the computer's e-mail screen from the room map. It sends her invitation and checks the
 * date that this schedules, then opens her first e-mail and checks that its unread flag clears.
 * GameHarness and PhoneSteps press the keys, and the checks read MainCanvas state and, by
 * reflection, the mailbox's wrapped text.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.al.game.events.GameContext;

public class EmailTest {

    @Test
    public void herInvitationSentSchedulesTheDateAndHerEmailReadStaysRead() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        ResponseFactory.handleRequest(GameContext.forName("Request Map")); // her first e-mail comes with the first story map
        // Clearing the event first keeps Invite from being refused, as it is while a date is set
        // (see InvitationRefusalTest).
        game.canvas.setNextEvent(1, -1L); // no date set yet (as after a date)
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1");
        game.press(GameHarness.FIRE); // E-mail
        PhoneSteps.waitRunning(game, "Computer Email");
        game.press(GameHarness.FIRE); // Invite: her invitation
        game.press(GameHarness.SOFT_RIGHT); // Send
        PhoneSteps.waitRunning(game, "Computer Email");
        assertEquals(1, game.canvas.getNextEventId());
        assertEquals(0, game.canvas.getDateStatus()); // set, and not yet time to drive

        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Mailbox
        PhoneSteps.waitRunning(game, "Email Box");
        // The flag is a static on RoomMapScreen, so it is read without fetching the map layer.
        assertTrue(RoomMapScreen.emailSyncEnabled); // unread
        game.press(GameHarness.FIRE); // opens it
        // wrappedLines is private to MessageScreen. Only the first eight characters of the first
        // line are compared, so the rest of the wrapping may vary.
        Field lines = MessageScreen.class.getDeclaredField("wrappedLines");
        lines.setAccessible(true);
        assertEquals("Hey Baby", ((String[]) lines.get(game.layer("Email Box")))[0].substring(0, 8));
        game.press(GameHarness.FIRE);
        game.press(GameHarness.SOFT_RIGHT); // Back
        PhoneSteps.waitRunning(game, "Computer Email");
        // Reopening the mailbox after Back shows that a mail read once does not count as unread
        // again.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        PhoneSteps.waitRunning(game, "Email Box");
        assertFalse(RoomMapScreen.emailSyncEnabled);
    }
}
