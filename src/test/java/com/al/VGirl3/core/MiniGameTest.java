package com.al.VGirl3.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.game.VGirl3.MainCanvas;

public class MiniGameTest {

    /** A score level past the rows of the score table (here the one row the game starts with) changes no stat. */
    @Test
    public void scoreLevelPastTheTableChangesNothing() {
        // One row of six zeros. Level 1 below is past it, since row 0 is the only row.
        MiniGame.setScoreDeltas(new int[1][6]);
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();
        int total = MainCanvas.totalScore;
        MiniGame.submitScores(1, null, null, false);
        assertArrayEquals(stats, MainCanvas.tamaStatValues);
        assertEquals(total, MainCanvas.totalScore);
    }
}
