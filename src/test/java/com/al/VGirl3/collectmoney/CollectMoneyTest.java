package com.al.VGirl3.collectmoney;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class CollectMoneyTest {

    /** The game keeps its state in statics: it is started once for both tests, each ends on the Score screen. */
    private static GameHarness game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.toMainMenu();
        MainCanvas.selectedGirl = 1;
    }

    @Test
    public void lostWhenTimeRunsOutUnder500ThenWonByMatchingPiles() throws Exception {
        MiniGame.random = new Random(7); // the same coins each run

        MiniGame mg = MiniGamePlay.requestStopped(game, "31", "CollectMoney");
        mg.setFrameInterval(3000); // a 3 s countdown instead of 30: no keys, at most one coin lands
        MiniGamePlay.fireThrough(game, mg);
        int stat = MainCanvas.tamaStatValues[3];
        int total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, false);
        assertEquals(stat + 2, MainCanvas.tamaStatValues[3]); // score < 300: row 4
        assertEquals(total + 100, MainCanvas.totalScore);

        mg = MiniGamePlay.requestStopped(game, "31", "CollectMoney");
        MiniGamePlay.fireThrough(game, mg);
        // turn the piles so that the pile whose top coin is of the falling coin's kind is under it
        while (mg.getGameState() == 2 && GameHarness.getInt(mg, "score") < 500) {
            Vector lanes = (Vector) GameHarness.get(mg, "lanes");
            Vector kinds = (Vector) GameHarness.get(mg, "coinTypes");
            int[][] piles = (int[][]) GameHarness.get(mg, "grid");
            int[] tops = (int[]) GameHarness.get(mg, "laneOffsets");
            // Acts only when no turn is under way and a coin is falling; lanes and coinTypes list
            // the falling coins in the same order.
            if (GameHarness.getInt(mg, "shiftDirection") == 0 && !lanes.isEmpty()) {
                int lane = ((Integer) lanes.firstElement()).intValue();
                int kind = ((Integer) kinds.firstElement()).intValue();
                int pile = 0;
                // If neither pile 0 nor pile 1 has the coin's kind on top, pile 2 is taken.
                while (pile < 2 && piles[pile][tops[pile] / 5] != kind) {
                    pile++;
                }
                if (pile != lane) {
                    // With three piles every other pile is one turn away: RIGHT when the lane is
                    // one past the pile, LEFT otherwise.
                    game.tap((pile + 1) % 3 == lane ? GameHarness.RIGHT : GameHarness.LEFT, 40, 40);
                    // Gives the turn time to finish before the piles are read again.
                    Thread.sleep(200);
                }
            }
            Thread.sleep(20);
        }
        mg.setFrameInterval(0); // 500 reached: end the countdown now rather than in up to 30 s
        stat = MainCanvas.tamaStatValues[3];
        total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, true);
        assertEquals(stat + 6, MainCanvas.tamaStatValues[3]); // 500..599: row 2
        assertEquals(total + 100, MainCanvas.totalScore);
    }

    /** A new round's first frames drawn within one tick of the clock, as on a phone whose clock moves in coarse steps. */
    @Test
    public void framesDrawnWithinOneClockTick() throws Exception {
        MiniGame mg = MiniGamePlay.requestStopped(game, "31", "CollectMoney");
        MiniGamePlay.fireThrough(game, mg);
        final CollectMoneyScene scene = (CollectMoneyScene) mg;
        // An off-screen 240x320 image, so paintContent runs without the display.
        final Graphics g = Image.createImage(240, 320).getGraphics();
        // Runs while the game loop waits, so the loop's own frames don't come between the restart
        // and the paints.
        game.whileLoopWaits(new Runnable() {
            public void run() {
                scene.restartGame(); // a new round, as "Try again?" Yes starts it
                for (int i = 0; i < 5; i++) {
                    scene.paintContent(g); // each well within a millisecond
                }
            }
        });
        // Ends the countdown so the game goes on to the Score screen, where each test must end.
        mg.setFrameInterval(0);
        MiniGamePlay.toScore(game, mg, false);
    }
}
