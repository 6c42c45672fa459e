package com.al.VGirl3.exboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.SoundManager;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

public class MotoFightTest {

    /** Bree's motorbike fight (24) won in two rounds, then lost in two; each reports to the stats, the date and the map. */
    @Test
    public void wonInTwoRoundsThenLostInTwo() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        // the story plays the date minigames (16-30) during a date: the map's "Next Minigame Details" sets it so
        game.canvas.onTimer(1, 180L);
        int stat = MainCanvas.tamaStatValues[0];

        final MiniGame won = request(game, "24", "MotoFight");
        toPlay(game, won, true, 4500);
        // the punch and hit sounds ExBoyScene plays are the ones loaded
        Hashtable sounds = (Hashtable) field(SoundManager.class, "sounds").get(game.canvas.getMidlet().getSharedData());
        assertNotNull(sounds.get(ExBoyScene.soundPaths[0]));
        assertNotNull(sounds.get(ExBoyScene.soundPaths[1]));
        winRound(game, won);
        toPlay(game, won, false, 4500);
        winRound(game, won);
        waitState(game, won, 9);
        game.press(GameHarness.FIRE);
        toMap(game, won);
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]); // the Good result

        final MiniGame lost = request(game, "24", "MotoFight");
        toPlay(game, lost, true, 300); // nothing done: a draw on time is a lost round
        toPlay(game, lost, false, 300);
        waitState(game, lost, 9);
        game.press(GameHarness.FIRE);
        waitState(game, lost, 15); // play again? No
        game.press(GameHarness.SOFT_RIGHT);
        toMap(game, lost);
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // the Bad result
    }

    // ---- steps shared with ExBoyTest

    /** Asks for the minigame as the story does, leaves the screen it came from, waits for its intro. */
    static MiniGame request(final GameHarness game, String id, final String name) throws Exception {
        EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), null, game.canvas);
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed(RoomMapScreen.screenName);
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                MiniGame mg = (MiniGame) game.layer(name);
                Scene loading = game.canvas.getLoadingScreen(); // while it runs, it takes the keys
                return mg != null && mg.getState2() == 0 && mg.getState3() >= Scene.STATE_RUNNING && loading.getState3() == Scene.STATE_READY;
            }
        });
        return (MiniGame) game.layer(name);
    }

    /**
     * Through the intro boxes (first round) and "Ready" to play. The round's 99 s countdown is cut to
     * millis so the round ends on time soon; the enemy's first attack (due 3-5 s into 99 s) never comes.
     */
    static void toPlay(GameHarness game, MiniGame mg, boolean intro, long millis) throws Exception {
        if (intro) {
            game.press(GameHarness.FIRE);
            waitState(game, mg, 1);
            game.press(GameHarness.FIRE);
        }
        waitState(game, mg, 4);
        mg.setFrameInterval(millis);
        game.press(GameHarness.FIRE);
        waitState(game, mg, 2);
    }

    /** Two jabs (DOWN held to charge, FIRE): the enemy dodges one at most, so he ends the round weaker. */
    static void winRound(GameHarness game, final MiniGame mg) throws Exception {
        for (int i = 0; i < 2; i++) {
            game.display().keyPressed(GameHarness.DOWN);
            Thread.sleep(1500);
            game.display().keyReleased(GameHarness.DOWN);
            game.press(GameHarness.FIRE);
            Thread.sleep(300);
        }
        game.waitFor("round over", new GameHarness.Condition() {
            public boolean holds() {
                return mg.getState2() != 2;
            }
        });
    }

    static void waitState(GameHarness game, final MiniGame mg, final int state) throws Exception {
        game.waitFor("state " + state, new GameHarness.Condition() {
            public boolean holds() {
                return mg.getState2() == state;
            }
        });
    }

    /** The game closes its layer and the answer to its result request brings the map. */
    static void toMap(final GameHarness game, final MiniGame mg) throws Exception {
        game.waitFor("map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(mg.getName2()) == null && game.layer(RoomMapScreen.screenName) != null;
            }
        });
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
