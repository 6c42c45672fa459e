package com.al.VGirl3.exboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class MotoFightTest {

    /** Bree's motorbike fight (24) won in two rounds, then lost in two; each reports to the stats, the date and the map. */
    @Test
    public void wonInTwoRoundsThenLostInTwo() throws Exception {
        final GameHarness game = MiniGamePlay.toDate(); // the story plays the date minigames (16-30) during a date
        // Baseline for the stat: a win adds 10 and a loss takes 10 back.
        int stat = MainCanvas.tamaStatValues[0];

        final MiniGame won = MiniGamePlay.requestIntro(game, "24", "MotoFight");
        // through the intro boxes and "Ready" to play; the round's 99 s countdown is cut to 4.5 s so the round ends on
        // time soon; the enemy's first attack (due 3-5 s into 99 s) never comes
        MiniGamePlay.fireTo(game, won, true, 4500, 2, 20000);
        // the punch and hit sounds ExBoyScene plays are the ones loaded
        Hashtable sounds = (Hashtable) GameHarness.get(game.canvas.getMidlet().getSoundManager(), "sounds");
        assertNotNull(sounds.get(ExBoyScene.soundPaths[0]));
        assertNotNull(sounds.get(ExBoyScene.soundPaths[1]));
        winRound(game, won);
        // false: a later round skips the intro boxes that only the first one shows.
        MiniGamePlay.fireTo(game, won, false, 4500, 2, 20000);
        winRound(game, won);
        MiniGamePlay.result(game, won, true, 20000);
        MiniGamePlay.toMap(game, won);
        assertEquals(stat + 10, MainCanvas.tamaStatValues[0]);
        // Two rounds won end the best of three with 1000.
        assertEquals(1000, MainCanvas.totalScore);
        assertEquals(1, MainCanvas.dateResultValues[0]); // the Good result

        final MiniGame lost = MiniGamePlay.requestIntro(game, "24", "MotoFight");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        MiniGamePlay.fireTo(game, lost, true, 300, 2, 20000); // nothing done: a draw on time is a lost round
        // A second lost round ends the best of three; no round was won, so nothing is added to the
        // score.
        MiniGamePlay.fireTo(game, lost, false, 300, 2, 20000);
        MiniGamePlay.result(game, lost, false, 20000); // play again? No
        MiniGamePlay.toMap(game, lost);
        // The loss takes back the 10 the win added.
        assertEquals(stat, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // the Bad result
    }

    /** Two jabs (DOWN held to charge, FIRE): the enemy dodges one at most, so he ends the round weaker. */
    static void winRound(GameHarness game, final MiniGame mg) throws Exception {
        for (int i = 0; i < 2; i++) {
            game.tap(GameHarness.DOWN, 1500, 0);
            game.press(GameHarness.FIRE);
            Thread.sleep(300);
        }
        // State 2 is the round in play; any other state means the round has ended.
        game.waitFor("round over", new GameHarness.Condition() {
            public boolean holds() {
                return mg.getGameState() != 2;
            }
        });
    }
}
