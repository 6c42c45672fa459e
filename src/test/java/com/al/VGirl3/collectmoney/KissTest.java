package com.al.VGirl3.collectmoney;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class KissTest {

    private static final int[] ARROWS = { GameHarness.LEFT, GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN };

    @Test
    public void lostUnder150HappinessThenWonByCatchingKisses() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        MainCanvas.selectedGirl = 2;

        MiniGame mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        mg.setFrameInterval(2000); // a 2 s countdown instead of 75: no keys, no kiss caught
        MiniGamePlay.fireThrough(game, mg);
        int stat = MainCanvas.tamaStatValues[0];
        int total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, false);
        assertEquals(stat + 2, MainCanvas.tamaStatValues[0]); // under 150: row 4
        assertEquals(total + 100, MainCanvas.totalScore);

        mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        MiniGamePlay.fireThrough(game, mg);
        // all four arrows in turn: each kiss in the catch zone gets its key (or its two or four keys)
        for (int i = 0; mg.getState2() == 2 && GameHarness.getInt(mg, "score") < 150; i++) {
            game.tap(ARROWS[i % 4], 40, 40);
        }
        mg.setFrameInterval(0); // 150 reached: end the countdown now rather than in 35 s
        stat = MainCanvas.tamaStatValues[0];
        total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, true);
        assertEquals(stat + 4, MainCanvas.tamaStatValues[0]); // 150..199: row 3
        assertEquals(total + 100, MainCanvas.totalScore);
    }
}
