package com.al.VGirl3.exboy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

/**
 * Round outcomes are set by the countdown passed to fireTo: 300 ms ends a round on time at once,
 * while 4500 ms leaves room for winRound's two jabs.
 */
public class ExBoyTest {

    /**
     * Chloe's ex-boyfriend (29), best of three: lost-won-won is a win worth 500, won-lost-lost a loss
     * that still scores 200 for the round won; each reports to the stats and the date and closes.
     */
    @Test
    public void bestOfThreeWonThenLost() throws Exception {
        final GameHarness game = MiniGamePlay.toDate(); // the story plays the date minigames (16-30) during a date
        game.canvas.setSelectedGirl(1); // a date, with a girl, as the story has it
        int stat = MainCanvas.tamaStatValues[0];

        // each round's 99 s countdown cut (see MotoFightTest)
        final MiniGame won = MiniGamePlay.requestIntro(game, "29", "ExBoyFriend");
        MiniGamePlay.fireTo(game, won, true, 300, 2, 20000); // nothing done: a draw on time is a lost round
        // 4.5 s is enough for winRound's two jabs, which take about 2 × (1.5 + 0.3) = 3.6 s.
        MiniGamePlay.fireTo(game, won, false, 4500, 2, 20000);
        MotoFightTest.winRound(game, won);
        MiniGamePlay.fireTo(game, won, false, 4500, 2, 20000);
        MotoFightTest.winRound(game, won);
        MiniGamePlay.result(game, won, true, 20000);
        MiniGamePlay.waitClosed(game, won);
        // The result goes through the Score layer; Back leaves it for the map.
        game.waitForLayer("Score");
        Thread.sleep(500);
        game.press(GameHarness.SOFT_RIGHT); // Back
        MiniGamePlay.toMap(game, won);
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(500, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]); // the Good result

        final MiniGame lost = MiniGamePlay.requestIntro(game, "29", "ExBoyFriend");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        MiniGamePlay.fireTo(game, lost, true, 4500, 2, 20000);
        MotoFightTest.winRound(game, lost);
        MiniGamePlay.fireTo(game, lost, false, 300, 2, 20000);
        MiniGamePlay.fireTo(game, lost, false, 300, 2, 20000);
        MiniGamePlay.result(game, lost, false, 20000); // play again? No
        MiniGamePlay.waitClosed(game, lost);
        // A loss takes back the 10 the win added.
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        // 500 + 200 for the one round won before the two lost: a lost game still scores its won
        // rounds.
        assertEquals(700, MainCanvas.totalScore);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // the Bad result
    }
}
