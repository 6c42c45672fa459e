package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.game.MidpSetup;

public class ContinueTest {

    private static void save(PersistentCache store, String key, String value) {
        store.queueWrite(key, value.getBytes());
    }

    @Test
    public void aSavedGameComesBackOnTheMapAndItsScoreScreen() throws Exception {
        // what an earlier run of the game left in its record store
        MidpSetup.init();
        PersistentCache store = new PersistentCache("VGIRL3RMS");
        save(store, "UserId", "5");
        save(store, "UserName", "Ann");
        save(store, "SelectGirl", "3");
        save(store, "isNewGame", "0");
        save(store, "VirtualClock", "600");
        save(store, "TamaChat", "40");
        save(store, "TotalScore", "250");
        save(store, "Date1Result", "1");
        save(store, "Date2Result", "-1");
        store.close();

        final GameHarness game = GameHarness.toMainMenu();
        game.press(GameHarness.FIRE);
        game.waitFor("the room map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(RoomMapScreen.screenName) != null;
            }
        });
        assertEquals("Ann", MainCanvas.userName);
        assertEquals(3, MainCanvas.selectedGirl);
        assertEquals(40, MainCanvas.tamaStatValues[1]);
        assertEquals(250, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(-1, MainCanvas.dateResultValues[1]);
        assertTrue(game.canvas.getVirtualTime() >= 600);

        game.press(GameHarness.FIRE); // the first visit's tip
        game.goToMapItem(6);
        game.press(GameHarness.FIRE); // the Score item's tip
        game.press(GameHarness.FIRE);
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
