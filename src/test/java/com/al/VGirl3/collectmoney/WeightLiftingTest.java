package com.al.VGirl3.collectmoney;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class WeightLiftingTest {

    @Test
    public void lostWhenTheBarbellDropsWithNoLifeLeftThenWonByLiftingFourLevels() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        MainCanvas.selectedGirl = 1;

        MiniGame mg = MiniGamePlay.requestStopped(game, "32", "Barbell");
        // Set before the intro, so the first drop ends the round.
        mg.setCurrentCount(1); // one life instead of five: each drop takes 9 s
        MiniGamePlay.fireThrough(game, mg);
        // Read before the drop, so the deltas below come from this loss alone.
        int stat = MainCanvas.tamaStatValues[2];
        int total = MainCanvas.totalScore;
        MiniGamePlay.waitState(game, mg, 12); // no keys: too slow at level 0, the barbell drops
        MiniGamePlay.toScore(game, mg, false);
        assertEquals(stat + 2, MainCanvas.tamaStatValues[2]); // lost: row 5
        assertEquals(total + 100, MainCanvas.totalScore);

        mg = MiniGamePlay.requestStopped(game, "32", "Barbell");
        MiniGamePlay.fireThrough(game, mg);
        // LEFT and RIGHT in turn; UP now and then, which takes the next level once "Press UP" shows
        for (int i = 1; mg.getGameState() == 2 && i < 600; i++) {
            game.tap(i % 2 == 0 ? GameHarness.LEFT : GameHarness.RIGHT, 40, 40);
            if (i % 10 == 0) {
                game.tap(GameHarness.UP, 40, 40);
            }
        }
        stat = MainCanvas.tamaStatValues[2];
        total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, true);
        // Row 0 needs all five lives kept, so this round must not drop the barbell once.
        assertEquals(stat + 12, MainCanvas.tamaStatValues[2]); // won with five lives: row 0
        assertEquals(total + 100, MainCanvas.totalScore);
    }
}
