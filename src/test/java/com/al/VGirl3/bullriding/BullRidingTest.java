package com.al.VGirl3.bullriding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.ContentPlayer;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

/** BullRiding (27), Chloe's date: a lost and a won ride, each answered by its result movie. */
public class BullRidingTest {

    @Test
    public void lostThenWon() throws Exception {
        final GameHarness game = MiniGamePlay.toDate();
        MainCanvas.selectedGirl = 1;
        SurfingBase bull = (SurfingBase) MiniGamePlay.requestPastIntro(game, "27", "BullRiding");
        SurfingTest.play(game, bull, false);
        MiniGamePlay.close(game, bull, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        // These values hold only if the stat and score are 0 when the date starts.
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        game.waitForLayerOf(ContentPlayer.class); // the result movie
        MiniGamePlay.softRightToMap(game, 5, 500);

        bull = (SurfingBase) MiniGamePlay.requestPastIntro(game, "27", "BullRiding");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        SurfingTest.play(game, bull, true);
        MiniGamePlay.close(game, bull, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        // The reward of one won game.
        assertEquals(1000, MainCanvas.totalScore);
        game.waitForLayerOf(ContentPlayer.class);
    }
}
