package com.al.VGirl3.shaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class ShavingTest {

    /** Shaving (25) won by outlasting the countdown of its 3 rounds, then lost by shaving without foam three times. */
    @Test
    public void shavingIsWonThenLost() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        int stat = MainCanvas.tamaStatValues[0], score = MainCanvas.totalScore;

        MiniGame shave = MiniGamePlay.request(game, 1, "25", "Shaving");
        // countdowns cut from 60 s: 4 s in round 1 (a hair needs 15 s to grow out), 1 s after
        MiniGamePlay.toPlay(game, shave, true, 4000L);
        final int[] hair = hair(shave);
        // The key for the hair's spot: it is pressed as '1' + spot.
        int spot = ((int[][][]) GameHarness.get(shave, "holeGroups"))[hair[0]][0][hair[1]];
        // Key 0 switches the tool between foam and razor.
        game.press('0'); // foam
        game.press('1' + spot);
        Thread.sleep(300); // a tap blocks the next one that long
        game.press('0'); // razor
        game.press('1' + spot);
        final MiniGame scene = shave;
        // holeState 0 means no hair is left; 1 is a grown hair, as hair() looks for.
        game.waitFor("shaved", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((int[][]) GameHarness.get(scene, "holeState"))[hair[0]][hair[1]] == 0;
            }
        }, 3000);
        assertFalse(((Boolean) GameHarness.get(shave, "resultShown")).booleanValue()); // no "Oh no": the spot had foam
        // Rounds 2 and 3 are won by outlasting a 1 s countdown.
        MiniGamePlay.toPlay(game, shave, false, 1000L);
        MiniGamePlay.toPlay(game, shave, false, 1000L);
        MiniGamePlay.finish(game, shave, true);
        assertEquals(1, MainCanvas.dateResultValues[0]); // "Request Good Minigame Result"
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);

        shave = MiniGamePlay.request(game, 2, "25", "Shaving");
        MiniGamePlay.toPlay(game, shave, true, 0);
        // The game starts with three lives, and loseLives spends them all.
        assertEquals(3, shave.getCurrentCount());
        MiniGamePlay.loseLives(game, shave, GameHarness.FIRE); // the razor on a spot with no foam
        MiniGamePlay.finish(game, shave, false);
        assertEquals(-1, MainCanvas.dateResultValues[1]); // "Request Bad Minigame Result"
        // The loss takes back the 10 the win added; the score keeps its 1000.
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }

    /** Side and hole of the first hair that grows. */
    private static int[] hair(MiniGame shave) throws Exception {
        // Polls 80 × 50 ms = 4 s, the length of round 1's countdown.
        for (int t = 0; t < 80; t++) {
            int[][] holes = (int[][]) GameHarness.get(shave, "holeState");
            for (int s = 0; s < holes.length; s++) {
                for (int h = 0; h < holes[s].length; h++) {
                    if (holes[s][h] == 1) {
                        return new int[] { s, h };
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no hair grew");
    }
}
