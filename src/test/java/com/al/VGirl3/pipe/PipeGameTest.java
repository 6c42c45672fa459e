package com.al.VGirl3.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class PipeGameTest {

    /** PipeMaster (28) won by closing each round's quota of leaks with the wrench, then lost: a flood, then the countdown twice. */
    @Test
    public void pipesAreFixedThenTheFlatFloods() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        // Baselines: a win adds 10 to the stat and 1000 to the score, and a loss takes the 10
        // back.
        int stat = MainCanvas.tamaStatValues[0], score = MainCanvas.totalScore;

        // The second argument picks the result slot: 1 reports to dateResultValues[0], 2 to [1].
        MiniGame pipe = MiniGamePlay.request(game, 1, "28", "PipeMaster");
        for (int round = 0; round < 3; round++) {
            // countdown cut from 30 s to 20 s: the leaks of the first 10 s burst at once, the rest on the round's schedule
            MiniGamePlay.toPlay(game, pipe, round == 0, 20000L);
            boolean[] leaking = (boolean[]) GameHarness.get(pipe, "leaking");
            // The same 20 s as the cut countdown: a round still in play after that would have been
            // lost on time.
            long end = System.currentTimeMillis() + 20000;
            while (pipe.getGameState() == 2) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("round not won in 20 s");
                }
                for (int j = 0; j < leaking.length; j++) {
                    if (leaking[j]) {
                        // Leak j is closed with key '1' + j, so spots 0-8 map to keys 1-9.
                        game.tap('1' + j, 40, 40);
                    }
                }
                Thread.sleep(50);
            }
        }
        MiniGamePlay.finish(game, pipe, true);
        assertEquals(1, MainCanvas.dateResultValues[0]); // "Request Good Minigame Result"
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);

        pipe = MiniGamePlay.request(game, 2, "28", "PipeMaster");
        MiniGamePlay.toPlay(game, pipe, true, 20000L);
        MiniGamePlay.waitState(game, pipe, 12); // no leak closed: the water rose to the top
        assertTrue(((Boolean) GameHarness.get(pipe, "flooded")).booleanValue());
        // Three lives in all: the flood took the first, and this loop loses the other two.
        for (int life = 2; life > 0; life--) {
            MiniGamePlay.waitState(game, pipe, 13);
            pipe.setFrameInterval(300L); // the countdown ends at once: the next lives are lost on time
            // FIRE at state 13 starts the next life.
            game.press(GameHarness.FIRE);
            MiniGamePlay.waitState(game, pipe, 12);
        }
        MiniGamePlay.finish(game, pipe, false);
        assertEquals(-1, MainCanvas.dateResultValues[1]); // "Request Bad Minigame Result"
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        // The loss adds nothing to the score.
        assertEquals(score + 1000, MainCanvas.totalScore);
    }
}
