package com.al.VGirl3.dart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.game.VGirl3.ContentPlayer;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

/** Darts: Chloe (26) lost with every dart off the board, Bree (22) won on the bull; each reported to the story. */
public class DartTest {

    @Test
    public void chloeLostBreeWon() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        game.canvas.onTimer(1, 180); // date 1 is on, as when the story plays a date's minigame

        DartScene chloe = start(game, "26", "DartChloe");
        play(game, chloe, false);
        assertEquals(-1, chloe.getResultMode());
        finish(game, chloe, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        game.waitFor("the map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(RoomMapScreen.screenName) != null;
            }
        });

        DartScene bree = start(game, "22", "DartBree");
        play(game, bree, true);
        finish(game, bree, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        game.waitFor("Bree's result movie", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(ContentPlayer.class) != null;
            }
        });
    }

    /** Requests the minigame, closes the screen that asked (as it does on a handled request) and passes the intros. */
    static DartScene start(final GameHarness game, String id, final String name) throws Exception {
        assertEquals(1, EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), null, game.canvas));
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed(RoomMapScreen.screenName);
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(name) != null && ((MiniGame) game.layer(name)).getLoadingPercent() == 100;
            }
        });
        DartScene dart = (DartScene) game.layer(name);
        for (int i = 0; i < 20 && dart.getState2() != 1; i++) {
            game.press(GameHarness.FIRE);
        }
        game.press(GameHarness.FIRE);
        assertEquals(3, dart.getState2());
        return dart;
    }

    /**
     * Throws until the result dialog. FIRE stops the walking girl, FIRE again stops the slider: on the bull
     * (x 121, y 144) to win, or with the girl at the left edge, where every target scores 0, to lose.
     */
    static void play(GameHarness game, DartScene dart, boolean bull) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        boolean thrown = false;
        int score = 0;
        while (dart.getState2() != 9 && System.currentTimeMillis() < end) {
            int state = dart.getState2();
            int phase = get(dart, "phase");
            int x = (phase == 1 ? get(dart, "girlX") : get(dart, "dartX")) + 6;
            int y = get(dart, "sliderPos");
            thrown |= phase == 4;
            if (get(dart, "score") != score) {
                assertTrue("a dart scores only once it is thrown", thrown);
                score = get(dart, "score");
                thrown = false;
            }
            if (state == 4) {
                game.press(GameHarness.FIRE);
            } else if (state == 2 && phase <= 2 && (bull ? x >= 112 && x <= 130 && (phase == 1 || y >= 140 && y <= 148) : phase == 2 || x <= 30)) {
                game.display().keyPressed(GameHarness.FIRE);
                game.display().keyReleased(GameHarness.FIRE);
                Thread.sleep(60);
            }
            Thread.sleep(5);
        }
        assertEquals(9, dart.getState2());
        assertTrue(get(dart, "score") < 100 != bull);
    }

    /** Closes the result dialog; after a loss, answers No to the retry. */
    static void finish(final GameHarness game, final DartScene dart, boolean won) throws Exception {
        game.press(GameHarness.FIRE);
        if (!won) {
            assertEquals(15, dart.getState2());
            game.press(GameHarness.SOFT_RIGHT);
        }
        game.waitFor("the minigame to close", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(dart.getName2()) == null;
            }
        });
        assertFalse(game.canvas.hasActiveMinigame());
    }

    static int get(DartScene dart, String name) throws Exception {
        Field field = DartScene.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(dart);
    }
}
