/*
 * Walks from the room map through the phone's SMS menu to the inbox. It checks the list of ten
 * messages and its scrolling, opens and closes the first message, then goes Back to the SMS menu.
 * Each step presses a GameHarness key and waits for the named screen. The list's state is read by
 * reflection on MessageScreen's private fields.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.al.game.Scene;

public class SmsInboxTest {

    @Test
    public void theInboxListsHerMessagesOneOpensAndBackLeadsToTheSmsMenu() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.PHONE, "Phone 3");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // SMS
        PhoneSteps.waitRunning(game, "Phone SMS");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Inbox
        PhoneSteps.waitRunning(game, "SMS Box Inbox");
        Scene inbox = game.layer("SMS Box Inbox");
        assertEquals(10, ((MessageScreen) inbox).getItemCount());
        scrollToTheTenth(game, inbox);
        // Nine UPs take the highlight from the tenth message, index 9, back to index 0.
        for (int i = 0; i < 9; i++) {
            game.press(GameHarness.UP);
        }
        game.press(GameHarness.FIRE); // opens the first
        Field open = MessageScreen.class.getDeclaredField("openMessage");
        open.setAccessible(true);
        assertNotNull(open.get(inbox));
        Field lines = MessageScreen.class.getDeclaredField("wrappedLines");
        lines.setAccessible(true);
        assertEquals("Hey Baby, meet me", ((String[]) lines.get(inbox))[0].substring(0, 17));
        game.press(GameHarness.FIRE); // closes it
        scrollToTheTenth(game, inbox); // the list of a read message too
        game.press(GameHarness.SOFT_RIGHT); // Back: her message is now read
        PhoneSteps.waitRunning(game, "Phone SMS");
    }

    /** Down to the tenth message: the list scrolls, so the highlight stays on the panel's five rows. */
    private static void scrollToTheTenth(GameHarness game, Scene inbox) throws Exception {
        // Nine DOWNs take index 0 to index 9. With five rows on the panel, the top row must then
        // be index 5, so rows 5 to 9 show and the highlight sits on the last.
        for (int i = 0; i < 9; i++) {
            game.press(GameHarness.DOWN);
        }
        assertEquals(9, GameHarness.getInt(inbox, "selectedIndex"));
        assertEquals(5, GameHarness.getInt(inbox, "scrollOffset"));
    }
}
