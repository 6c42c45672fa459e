/*
 * Checks two refusals of the e-mail Invite: one while a date is set, and one after the game has
 * ended. Each refusal is read from the first line of the canvas's dialog.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class InvitationRefusalTest {

    private static String dialogStart(GameHarness game) throws Exception {
        // dialogLines is private to MainCanvas. trim removes the padding around the text that is
        // compared.
        Field lines = MainCanvas.class.getDeclaredField("dialogLines");
        lines.setAccessible(true);
        return ((String[]) lines.get(game.canvas))[0];
    }

    @Test
    public void noInvitationWhileADateIsSetNorAfterTheLastDate() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        // Event 2 falls due 300 after the current virtual time, so a date is set but not yet due.
        game.canvas.setNextEvent(2, game.canvas.getVirtualTime() + 300);
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1");
        game.press(GameHarness.FIRE); // E-mail
        PhoneSteps.waitRunning(game, "Computer Email");
        game.press(GameHarness.FIRE); // Invite
        assertEquals("You already have a date", dialogStart(game).trim());
        game.press(GameHarness.SOFT_RIGHT); // Back
        PhoneSteps.waitRunning(game, "Computer 1");
        // The refusal leaves the set date alone: the next event is still 2.
        assertEquals(2, game.canvas.getNextEventId());

        // isGameEnd is static, so setting it marks the game as ended without playing the five
        // dates.
        MainCanvas.isGameEnd = true;
        game.press(GameHarness.FIRE); // E-mail
        PhoneSteps.waitRunning(game, "Computer Email");
        game.press(GameHarness.FIRE); // Invite
        assertEquals("You have had all your", dialogStart(game).trim());
    }
}
