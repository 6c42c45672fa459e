package com.al.VGirl3.scuba;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

public class ScubaTest {

    @Test
    public void lostWhenTheDiverSinksThreeTimesThenWonAtTheHarpoon() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        game.canvas.onTimer(1, 180L); // a date is under way, as when the story starts the minigame ("Next Minigame Details")
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();

        // lost: no key held, so the diver sinks to the bottom, three times
        final MiniGame lost = play(game, MainMenuScreen.menuName, null);
        long end = System.currentTimeMillis() + 60000;
        while (lost.getState2() != 9 && System.currentTimeMillis() < end) {
            if (lost.getState2() == 13) {
                game.press(GameHarness.FIRE); // "Ready" after a lost life
            }
            Thread.sleep(50);
        }
        assertEquals(9, lost.getState2());
        game.press(GameHarness.FIRE); // the result, then "retry?"
        waitState(game, lost, 15, 5000);
        game.press(GameHarness.SOFT_RIGHT); // No
        waitForMap(game);
        assertEquals(-1, MainCanvas.dateResultValues[game.canvas.getDateIndex()]); // Bad Minigame Result
        assertEquals(Math.max(0, stats[0] - 10), MainCanvas.tamaStatValues[0]);

        // won: three levels, the last one ends at the harpoon
        stats = (int[]) MainCanvas.tamaStatValues.clone();
        int score = MainCanvas.totalScore;
        final MiniGame won = play(game, RoomMapScreen.screenName, lost);
        // to keep the test short, each level starts at its goal: it ends when the reef next comes round
        int[] progress = (int[]) field(won, "levelProgress");
        int[] goals = (int[]) field(won, "levelGoals");
        for (int i = 0; i < progress.length; i++) {
            progress[i] = goals[i];
        }
        end = System.currentTimeMillis() + 90000;
        boolean up = false;
        while (won.getState2() != 9 && System.currentTimeMillis() < end) {
            int state = won.getState2();
            if (state == 4 || state == 13) {
                game.press(GameHarness.FIRE);
            } else if (state == 2) {
                if (!((Boolean) field(won, "showHook")).booleanValue()) {
                    if (!up) {
                        game.display().keyPressed(GameHarness.UP); // stay at the surface
                        up = true;
                    }
                } else if (up) {
                    game.display().keyReleased(GameHarness.UP);
                    game.display().keyPressed(GameHarness.RIGHT); // then down to the harpoon
                    up = false;
                }
                game.display().keyPressed(GameHarness.FIRE); // and strike each fish on the way
                Thread.sleep(30);
                game.display().keyReleased(GameHarness.FIRE);
            } else if (up) {
                game.display().keyReleased(GameHarness.UP);
                up = false;
            }
            Thread.sleep(30);
        }
        game.display().keyReleased(GameHarness.RIGHT);
        waitState(game, won, 9, 1000);
        game.press(GameHarness.FIRE);
        waitForMap(game);
        assertEquals(1, MainCanvas.dateResultValues[game.canvas.getDateIndex()]); // Good Minigame Result
        assertEquals(Math.min(100, stats[0] + 10), MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }

    /** Requests minigame 30 as the story does from that layer, and plays through its intro to "Go". */
    static MiniGame play(final GameHarness game, String from, final MiniGame old) throws Exception {
        if (EventHandler.handleEvent(new GameContext(2, "Request Minigame", "30".getBytes(), null), game.layer(from), game.canvas) == 1) {
            game.canvas.popSoftLabels();
            game.canvas.resetLayerNamed(from);
        }
        game.waitFor("the intro", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Scene layer = game.layer("Scuba");
                return layer != old && layer instanceof ScubaScreen && layer.isDrawable()
                        && (layer.getState3() == Scene.STATE_RUNNING || layer.getState3() == Scene.STATE_WAITING);
            }
        });
        MiniGame scuba = (MiniGame) game.layer("Scuba");
        assertEquals(0, scuba.getState2());
        for (int i = 0; i < 5 && scuba.getState2() == 0; i++) { // the first frames after loading may miss a key
            game.press(GameHarness.FIRE);
            Thread.sleep(400);
        }
        assertEquals(1, scuba.getState2()); // the keys
        game.press(GameHarness.FIRE);
        waitState(game, scuba, 4, 3000); // level 1, then "Ready"
        game.press(GameHarness.FIRE);
        waitState(game, scuba, 2, 3000); // "Go"
        return scuba;
    }

    static void waitState(GameHarness game, final MiniGame scuba, final int state, long millis) throws Exception {
        game.waitFor("state " + state, new GameHarness.Condition() {
            public boolean holds() {
                return scuba.getState2() == state;
            }
        }, millis);
    }

    static void waitForMap(final GameHarness game) throws Exception {
        game.waitFor("the map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.canvas.activeMinigame == null && game.layer(RoomMapScreen.screenName) != null;
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        Field f = ScubaScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
