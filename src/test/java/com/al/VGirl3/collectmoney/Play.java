package com.al.VGirl3.collectmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import com.al.VGirl3.core.MiniGame;
import com.al.game.GameView;
import com.al.game.events.GameContext;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainMenuScreen;

/** Starts the minigames of this package the way the story does and plays them with keys. */
final class Play {

    private Play() {
    }

    /** "Request Minigame" id, as the map rooms send it; waits until the game shows its intro (state 0). */
    static MiniGame start(final GameHarness game, int id, final String name) throws Exception {
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed("Score");
        EventHandler.handleEvent(new GameContext(2, "Request Minigame", String.valueOf(id).getBytes(), null), null, game.canvas);
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                MiniGame mg = (MiniGame) game.layer(name);
                return mg != null && mg.getState3() == GameView.MODE_STOP;
            }
        });
        MiniGame mg = (MiniGame) game.layer(name);
        assertEquals("play intro", 0, mg.getState2());
        return mg;
    }

    /** Play intro, key intro, "Ready": FIRE each (again if the loading screen took it); then waits for "GO" to end. */
    static void toPlay(GameHarness game, final MiniGame mg) throws Exception {
        fireUntil(game, mg, 1);
        fireUntil(game, mg, 4);
        fireUntil(game, mg, 5);
        waitState(game, mg, 2);
    }

    private static void fireUntil(GameHarness game, MiniGame mg, int state) throws Exception {
        for (int i = 0; i < 10 && mg.getState2() != state; i++) {
            game.press(GameHarness.FIRE);
            Thread.sleep(200);
        }
        assertEquals(state, mg.getState2());
    }

    static void waitState(GameHarness game, final MiniGame mg, final int state) throws Exception {
        game.waitFor("state " + state, new GameHarness.Condition() {
            public boolean holds() {
                return mg.getState2() == state;
            }
        });
    }

    /** In the result dialog: a won game closes on FIRE; a lost one asks to retry, and "No" closes it. Then the Score screen. */
    static void close(final GameHarness game, MiniGame mg, String name, boolean won) throws Exception {
        waitState(game, mg, 9);
        game.press(GameHarness.FIRE);
        if (!won) {
            assertEquals("retry question", 15, mg.getState2());
            game.press(GameHarness.SOFT_RIGHT);
        }
        game.waitFor("Score screen", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Score") != null;
            }
        });
        assertNull(game.layer(name));
    }

    /** A short key press: the barbell and the kisses need more keys per second than GameHarness.press gives. */
    static void quick(GameHarness game, int key) throws Exception {
        game.display().keyPressed(key);
        Thread.sleep(40);
        game.display().keyReleased(key);
        Thread.sleep(40);
    }

    /** What the player sees on the screen (coins, piles, happiness), read from the game. */
    static int[] ints(Object o, String name) throws Exception {
        return (int[]) field(o, name);
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Integer) field(o, name)).intValue();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
