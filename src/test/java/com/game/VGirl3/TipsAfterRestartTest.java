/*
 * Checks that a restart brings back a tip already seen. Opening the computer clears its
 * activeFlags entry. A Restart event sent from the map then leads back to the main menu, and by
 * then the entry is set again.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.game.events.GameContext;

public class TipsAfterRestartTest {

    @Test
    public void aTipSeenComesBackInTheGameARestartBegins() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1"); // its tip first
        assertFalse(MainCanvas.activeFlags[PhoneSteps.COMPUTER]);
        game.press(GameHarness.SOFT_RIGHT); // Back
        PhoneSteps.waitRunning(game, RoomMapScreen.screenName);
        EventHandler.handleEvent(GameContext.forName("Restart"), game.layer(RoomMapScreen.screenName), game.canvas); // as the end's Yes does
        // This waits for the main menu to exist, not for a layer to be running by name.
        game.waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.getMainMenu() != null;
            }
        });
        assertTrue(MainCanvas.activeFlags[PhoneSteps.COMPUTER]);
    }
}
