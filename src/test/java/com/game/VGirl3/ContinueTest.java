/*
 * Starts from a saved game of girl 3 and checks the saved name, clock, chat stat, score and two
 * date results are restored on the map. It then opens the Score screen from map item 6 and leaves
 * it with the right soft key.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class ContinueTest {

    @Test
    public void aSavedGameComesBackOnTheMapAndItsScoreScreen() throws Exception {
        // The array pairs each key with its value: VirtualClock 600, TamaChat 40, TotalScore 250,
        // and date results 1 and -1.
        final GameHarness game = GameHarness.savedGame(3, new String[] { "VirtualClock", "600", "TamaChat", "40", "TotalScore", "250",
                "Date1Result", "1", "Date2Result", "-1" });
        game.startToMap();
        assertEquals("Ann", MainCanvas.userName);
        assertEquals(3, MainCanvas.selectedGirl);
        assertEquals(40, MainCanvas.tamaStatValues[1]);
        assertEquals(250, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(-1, MainCanvas.dateResultValues[1]);
        // Compared with >= because the clock may have moved past the saved 600 by now.
        assertTrue(game.canvas.getVirtualTime() >= 600);

        game.press(GameHarness.FIRE); // the first visit's tip
        game.goToMapItem(6);
        game.press(GameHarness.FIRE); // the Score item's tip
        game.press(GameHarness.FIRE);
        // Each step waits for the layer in question to appear or go, since screen changes take
        // effect on the game loop's own thread.
        game.waitFor("the score screen", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Score") != null;
            }
        });
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("back on the map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Score") == null && game.layer(RoomMapScreen.screenName) != null;
            }
        });
    }
}
