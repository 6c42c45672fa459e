package com.al.VGirl3.exboy;

import static com.al.VGirl3.exboy.MotoFightTest.request;
import static com.al.VGirl3.exboy.MotoFightTest.toPlay;
import static com.al.VGirl3.exboy.MotoFightTest.waitState;
import static com.al.VGirl3.exboy.MotoFightTest.winRound;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class ExBoyTest {

    /**
     * Chloe's ex-boyfriend (29), best of three: lost-won-won is a win worth 500, won-lost-lost a loss
     * that still scores 200 for the round won; each reports to the stats and the date and closes.
     */
    @Test
    public void bestOfThreeWonThenLost() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        // the story plays the date minigames (16-30) during a date: the map's "Next Minigame Details" sets it so
        game.canvas.onTimer(1, 180L);
        game.canvas.setSelectedGirl(1); // a date, with a girl, as the story has it
        int stat = MainCanvas.tamaStatValues[0];

        final MiniGame won = request(game, "29", "ExBoyFriend");
        toPlay(game, won, true, 300); // nothing done: a draw on time is a lost round
        toPlay(game, won, false, 4500);
        winRound(game, won);
        toPlay(game, won, false, 4500);
        winRound(game, won);
        waitState(game, won, 9);
        game.press(GameHarness.FIRE);
        closed(game, won);
        game.waitFor("the score screen", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("Score") != null;
            }
        });
        Thread.sleep(500);
        game.press(GameHarness.SOFT_RIGHT); // Back
        MotoFightTest.toMap(game, won);
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        assertEquals(500, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]); // the Good result

        final MiniGame lost = request(game, "29", "ExBoyFriend");
        toPlay(game, lost, true, 4500);
        winRound(game, lost);
        toPlay(game, lost, false, 300);
        toPlay(game, lost, false, 300);
        waitState(game, lost, 9);
        game.press(GameHarness.FIRE);
        waitState(game, lost, 15); // play again? No
        game.press(GameHarness.SOFT_RIGHT);
        closed(game, lost);
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(700, MainCanvas.totalScore);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // the Bad result
    }

    private static void closed(final GameHarness game, final MiniGame mg) throws Exception {
        game.waitFor("closed", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(mg.getName2()) == null;
            }
        });
    }
}
