package com.al.VGirl3.dart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.ContentPlayer;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

/** Darts: Chloe (26) lost with every dart off the board, Bree (22) won on the bull; each reported to the story. */
public class DartTest {

    @Test
    public void chloeLostBreeWon() throws Exception {
        // Date 1 is set, so each result lands in MainCanvas.dateResultValues[0].
        final GameHarness game = MiniGamePlay.toDate();

        DartScene chloe = (DartScene) MiniGamePlay.requestPastIntro(game, "26", "DartChloe");
        play(game, chloe, false);
        assertEquals(-1, chloe.getResultMode());
        MiniGamePlay.close(game, chloe, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        // The loss leaves the stat at 0, asserted before the win adds 10.
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        game.waitForLayer(RoomMapScreen.screenName);

        DartScene bree = (DartScene) MiniGamePlay.requestPastIntro(game, "22", "DartBree");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        play(game, bree, true);
        MiniGamePlay.close(game, bree, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        game.waitForLayerOf(ContentPlayer.class); // Bree's result movie
    }

    /**
     * Throws until the result dialog. FIRE stops the walking girl, FIRE again stops the slider: on the bull
     * (x 121, y 144) to win, or with the girl at the left edge, where every target scores 0, to lose.
     */
    static void play(GameHarness game, DartScene dart, boolean bull) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        boolean thrown = false;
        int score = 0;
        while (dart.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = dart.getGameState();
            int phase = GameHarness.getInt(dart, "phase");
            int x = (phase == 1 ? GameHarness.getInt(dart, "girlX") : GameHarness.getInt(dart, "dartX")) + 6;
            int y = GameHarness.getInt(dart, "sliderPos");
            // Stays true from the first frame seen in phase 4 until the score changes, so a score
            // seen a few frames later still counts as after a throw.
            thrown |= phase == 4;
            if (GameHarness.getInt(dart, "score") != score) {
                assertTrue("a dart scores only once it is thrown", thrown);
                score = GameHarness.getInt(dart, "score");
                thrown = false;
            }
            if (state == 4) {
                game.press(GameHarness.FIRE);
            } else if (state == 2 && phase <= 2 && (bull ? x >= 112 && x <= 130 && (phase == 1 || y >= 140 && y <= 148) : phase == 2 || x <= 30)) {
                game.tap(GameHarness.FIRE, 0, 60);
            }
            Thread.sleep(5);
        }
        assertEquals(9, dart.getGameState());
        // The two must differ: a win must end at 100 or more, and a loss under 100.
        assertTrue(GameHarness.getInt(dart, "score") < 100 != bull);
    }
}
