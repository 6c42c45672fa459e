package com.al.VGirl3.bugs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class BugGameTest {

    /** Bugs (20) won by outlasting the countdown of its 3 rounds, then lost to the ants: a wrong tap is only a miss. */
    @Test
    public void bugsAreWonThenLost() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        int stat = MainCanvas.tamaStatValues[0], score = MainCanvas.totalScore;

        MiniGame bugs = MiniGamePlay.request(game, 1, "20", "Bugs");
        // countdowns cut from 60 s: 4 s in round 1 (the first ant needs 6 s to get through), 1 s after
        MiniGamePlay.toPlay(game, bugs, true, 4000L);
        final int hole = antHole(bugs);
        game.press('0'); // spray
        // Keys '1' to '9' pick holes 0 to 8.
        game.press('1' + hole);
        waitHole(game, bugs, hole, 2); // sprayed
        Thread.sleep(300); // the spray's animation blocks the next tap that long
        game.press('0'); // tissue
        game.press('1' + hole);
        waitHole(game, bugs, hole, 0); // wiped
        MiniGamePlay.toPlay(game, bugs, false, 1000L);
        MiniGamePlay.toPlay(game, bugs, false, 1000L);
        MiniGamePlay.finish(game, bugs, true);
        assertEquals(1, MainCanvas.dateResultValues[0]); // "Request Good Minigame Result"
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);

        // The second request reports to slot 2, read back as dateResultValues[1].
        bugs = MiniGamePlay.request(game, 2, "20", "Bugs");
        MiniGamePlay.toPlay(game, bugs, true, 0);
        // A game starts with three lives.
        assertEquals(3, bugs.getCurrentCount());
        game.press(GameHarness.FIRE); // the tissue on the middle spot, where no ant is sprayed
        assertEquals("the miss image", Boolean.TRUE, GameHarness.get(bugs, "missed"));
        assertEquals("no hit", Boolean.FALSE, GameHarness.get(bugs, "playerHit"));
        MiniGamePlay.loseLives(game, bugs, GameHarness.FIRE); // a miss at each try; an ant that gets through takes the life
        MiniGamePlay.finish(game, bugs, false);
        assertEquals(-1, MainCanvas.dateResultValues[1]); // "Request Bad Minigame Result"
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }

    private static int antHole(MiniGame bugs) throws Exception {
        // Up to 40 polls 50 ms apart: an ant (state 1) has 2 s to show.
        for (int t = 0; t < 40; t++) {
            byte[] states = (byte[]) GameHarness.get(bugs, "holeStates");
            for (int i = 0; i < states.length; i++) {
                if (states[i] == 1) {
                    return i;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ant came");
    }

    /**
     * Fails if the hole doesn't reach the state within 3 s.
     */
    private static void waitHole(GameHarness game, final MiniGame bugs, final int hole, final int state) throws Exception {
        game.waitFor("hole " + hole + " in state " + state, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) GameHarness.get(bugs, "holeStates"))[hole] == state;
            }
        }, 3000);
    }
}
