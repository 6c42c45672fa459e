package com.al.VGirl3.bullriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

/** Surfing (19): a lost and a won game, started from the request and reported to the story. */
public class SurfingTest {

    @Test
    public void lostThenWon() throws Exception {
        GameHarness game = toStory();
        SurfingBase surf = start(game, "19", "Surfing");
        play(game, surf, false);
        finish(game, surf, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        assertEquals(0, MainCanvas.totalScore);
        toMap(game, "Score");

        surf = start(game, "19", "Surfing");
        play(game, surf, true);
        finish(game, surf, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        toMap(game, "Score");
    }

    /** Waits for the screen that answers the result and leaves it with its right soft key for the map. */
    static void toMap(final GameHarness game, final String answer) throws Exception {
        game.waitFor(answer, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(answer) != null;
            }
        });
        for (int i = 0; i < 10 && game.layer(RoomMapScreen.screenName) == null; i++) {
            game.press(GameHarness.SOFT_RIGHT);
            Thread.sleep(300);
        }
        assertNotNull(game.layer(RoomMapScreen.screenName));
    }

    /** The game with a girl chosen and date 1 on, as the story has it when a date's minigame is played. */
    static GameHarness toStory() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        MainCanvas.selectedGirl = 1;
        game.canvas.onTimer(1, 180);
        return game;
    }

    /** Requests the minigame, waits for it to load and goes through its two intro boxes. */
    static SurfingBase start(final GameHarness game, String id, final String name) throws Exception {
        assertEquals(1, EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), null, game.canvas));
        // the screen that asked closes itself when the request is handled, as the map and the menu do
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed(RoomMapScreen.screenName);
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(name) != null && ((MiniGame) game.layer(name)).getLoadingPercent() == 100;
            }
        });
        SurfingBase surf = (SurfingBase) game.layer(name);
        for (int i = 0; i < 20 && surf.getState2() != 1; i++) {
            game.press(GameHarness.FIRE);
        }
        game.press(GameHarness.FIRE);
        assertEquals(3, surf.getState2());
        return surf;
    }

    /** Plays until the result dialog: keeps the balance with LEFT/RIGHT, or leans left until a fall. */
    static void play(GameHarness game, SurfingBase surf, boolean balance) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (surf.getState2() != 9 && System.currentTimeMillis() < end) {
            int state = surf.getState2();
            if (state == 4 || state == 13) {
                // each round is 30 s; 1 s of riding is enough to show the rules
                surf.setFrameInterval(1000);
                game.press(GameHarness.FIRE);
            } else if (state == 2 && (!balance || surf.balance > 25)) {
                tap(game, GameHarness.LEFT);
            } else if (state == 2 && surf.balance < -25) {
                tap(game, GameHarness.RIGHT);
            }
            Thread.sleep(10);
        }
        assertEquals(9, surf.getState2());
        assertEquals(balance ? 3 : 0, surf.getCurrentCount());
    }

    static void tap(GameHarness game, int key) throws Exception {
        game.display().keyPressed(key);
        Thread.sleep(30);
        game.display().keyReleased(key);
        Thread.sleep(90);
    }

    /** Closes the result dialog; after a loss, answers No to the retry. */
    static void finish(final GameHarness game, final SurfingBase surf, boolean won) throws Exception {
        game.press(GameHarness.FIRE);
        if (!won) {
            assertEquals(15, surf.getState2());
            game.press(GameHarness.SOFT_RIGHT);
        }
        game.waitFor("the minigame to close", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(surf.getName2()) == null;
            }
        });
        assertFalse(game.canvas.hasActiveMinigame());
    }
}
