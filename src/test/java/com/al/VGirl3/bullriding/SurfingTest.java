package com.al.VGirl3.bullriding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

/** Surfing (19): a lost and a won game, started from the request and reported to the story. */
public class SurfingTest {

    @Test
    public void lostThenWon() throws Exception {
        GameHarness game = MiniGamePlay.toDate();
        MainCanvas.selectedGirl = 1;
        SurfingBase surf = (SurfingBase) MiniGamePlay.requestPastIntro(game, "19", "Surfing");
        play(game, surf, false);
        MiniGamePlay.close(game, surf, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        assertEquals(0, MainCanvas.totalScore);
        game.waitForLayer("Score"); // the screen that answers the result, left with its right soft key
        MiniGamePlay.softRightToMap(game, 10, 300);

        surf = (SurfingBase) MiniGamePlay.requestPastIntro(game, "19", "Surfing");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        play(game, surf, true);
        MiniGamePlay.close(game, surf, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        game.waitForLayer("Score");
        MiniGamePlay.softRightToMap(game, 10, 300);
    }

    /** Plays until the result dialog: keeps the balance with LEFT/RIGHT, or leans left until a fall. */
    static void play(GameHarness game, SurfingBase surf, boolean balance) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // State 9 is the result dialog; the wait is capped at 40 s.
        while (surf.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = surf.getGameState();
            // States 4 and 13 wait for FIRE before a round.
            if (state == 4 || state == 13) {
                // each round is 30 s; 1 s of riding is enough to show the rules
                surf.setFrameInterval(1000);
                game.press(GameHarness.FIRE);
            } else if (state == 2 && (!balance || surf.balance > 25)) {
                game.tap(GameHarness.LEFT, 30, 90);
            } else if (state == 2 && surf.balance < -25) {
                game.tap(GameHarness.RIGHT, 30, 90);
            }
            Thread.sleep(10);
        }
        assertEquals(9, surf.getGameState());
        // A balanced ride keeps all three lives; a lost one ends with none.
        assertEquals(balance ? 3 : 0, surf.getCurrentCount());
    }
}
