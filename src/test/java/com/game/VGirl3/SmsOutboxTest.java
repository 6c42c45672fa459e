package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.game.events.GameContext;

/** The SMS outbox, which no phone menu asks for yet: shown as the answer to a request for it would show it. */
public class SmsOutboxTest {

    @Test
    public void theEmptyOutboxHasTheMessagesCaption() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        game.whileLoopWaits(new Runnable() {
            public void run() {
                game.canvas.resetLayerNamed(RoomMapScreen.screenName);
                // The body names the box and gives a count of 0, so the outbox has no messages.
                game.canvas.postMessage(new GameContext(1, "SMS Box Outbox", "Outbox\n0\n".getBytes(), null));
            }
        });
        PhoneSteps.waitRunning(game, "SMS Box Outbox");
        // the caption's box at 3, 35 is as wide as its word, "Messages"
        assertEquals(0x2477A4, game.pixel(30, 38));
    }
}
