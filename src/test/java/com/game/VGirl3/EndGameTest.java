/*
 * Continues a saved game whose five dates are played and lets its final movie run. It then answers
 * Yes to the map's restart question and checks that the game is back at the main menu with its
 * saved choices cleared. A final Fire leads to choosing a girl again.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class EndGameTest {

    @Test
    public void fiveDatesEndTheGameWithItsMovieAndYesStartsOver() throws Exception {
        final GameHarness game = GameHarness.toFinalMovie();
        assertTrue(MainCanvas.isGameEnd);
        Thread.sleep(1000);
        game.press(GameHarness.SOFT_RIGHT); // Next
        game.waitFor("the map's restart question", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The question counts as shown once the map is back and no ContentPlayer layer is
                // left.
                return game.layer(RoomMapScreen.screenName) != null && game.layerOf(ContentPlayer.class) == null;
            }
        });
        Thread.sleep(500);
        game.press(GameHarness.SOFT_LEFT); // Yes
        game.waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The menu alone is not enough: the map layer must also be gone, so the old game
                // was dropped.
                return game.canvas.getMainMenu() != null && game.layer(RoomMapScreen.screenName) == null;
            }
        });
        // toFinalMovie saved girl 2 and Date1Result -1; after Yes, both read 0.
        assertEquals(0, MainCanvas.selectedGirl);
        assertEquals(0, MainCanvas.dateResultValues[0]);
        Thread.sleep(500);
        game.press(GameHarness.FIRE);
        game.waitFor("choose a girl again", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Choose Girl") != null;
            }
        });
    }
}
