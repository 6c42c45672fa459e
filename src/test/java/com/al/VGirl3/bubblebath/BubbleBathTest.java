package com.al.VGirl3.bubblebath;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;

public class BubbleBathTest {

    /** Arielle's bath (16) won over its 3 rounds, with the menu opened in between; then Bree's (23) lost on time. */
    @Test
    public void arielleBathIsWonAndBreeBathIsLost() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        // The asserts below are relative to these values.
        int stat = MainCanvas.tamaStatValues[0], score = MainCanvas.totalScore;

        MiniGame arielle = MiniGamePlay.request(game, 1, "16", "BubbleBathArielle");
        for (int round = 0; round < 3; round++) {
            MiniGamePlay.toPlay(game, arielle, round == 0, 0);
            if (round == 0) {
                game.press(GameHarness.SOFT_LEFT); // the menu over the game suspends it (onPause); Start resumes it
                game.waitForLayer(MainMenuScreen.menuName);
                game.press(GameHarness.FIRE);
            }
            popAll(game, arielle);
        }
        MiniGamePlay.finish(game, arielle, true);
        assertEquals(1, MainCanvas.dateResultValues[0]); // "Request Good Minigame Result"
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore); // reward of the third round won

        MiniGame bree = MiniGamePlay.request(game, 2, "23", "BubbleBathBree");
        // With a 300 ms countdown the round runs out before it can be won.
        MiniGamePlay.toPlay(game, bree, true, 300L);
        MiniGamePlay.finish(game, bree, false);
        assertEquals(-1, MainCanvas.dateResultValues[1]); // "Request Bad Minigame Result"
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore); // no reward for the first round lost
    }

    /** Pops every bubble with the arrows and FIRE, steering by the positions the game keeps. */
    private static void popAll(GameHarness game, MiniGame bath) throws Exception {
        Vector bubbles = (Vector) GameHarness.get(bath, "bubbles");
        int[] cursor = (int[]) GameHarness.get(bath, "playerPosition");
        // A round that isn't won fails here instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (bath.getGameState() == 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("round not won in 20 s");
            }
            // A snapshot, since the game may change the vector while this loop reads it.
            Object[] all = bubbles.toArray();
            int best = Integer.MAX_VALUE, dx = 0, dy = 0;
            for (int i = 0; i < all.length; i++) {
                int x = ((Bubble) all[i]).getX() - cursor[0], y = ((Bubble) all[i]).getY() - cursor[1];
                // Squared distances find the nearest bubble without a square root.
                if (x * x + y * y < best) {
                    best = x * x + y * y;
                    dx = x;
                    dy = y;
                }
            }
            // A 4 px dead zone per axis keeps the cursor from stepping back and forth over the
            // target.
            int h = dx > 4 ? GameHarness.RIGHT : dx < -4 ? GameHarness.LEFT : 0;
            int v = dy > 4 ? GameHarness.DOWN : dy < -4 ? GameHarness.UP : 0;
            // Within 20 px (400 squared) FIRE pops the bubble; with no bubble, nothing is pressed
            // until one appears.
            if (all.length == 0 || best <= 400) {
                h = all.length == 0 ? 0 : GameHarness.FIRE;
                v = 0;
            }
            if (h != 0) game.display().keyPressed(h);
            if (v != 0) game.display().keyPressed(v);
            // Held 60 ms so the game sees the key down before it is released.
            Thread.sleep(60);
            if (h != 0) game.display().keyReleased(h);
            if (v != 0) game.display().keyReleased(v);
        }
    }
}
