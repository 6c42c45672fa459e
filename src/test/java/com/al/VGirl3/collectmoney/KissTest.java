package com.al.VGirl3.collectmoney;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;

public class KissTest {

    /**
     * Tapped in this order by index i % 4, so every arrow comes round once in four taps, whichever
     * key a kiss needs.
     */
    private static final int[] ARROWS = { GameHarness.LEFT, GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN };

    /** The game keeps its state in statics: it is started once for all tests, each ends on the Score screen. */
    private static GameHarness game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.toMainMenu();
        // Set once for the whole class: the state is static, and every request below plays with
        // this girl.
        MainCanvas.selectedGirl = 2;
    }

    @Test
    public void lostUnder150HappinessThenWonByCatchingKisses() throws Exception {
        MiniGame mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        mg.setFrameInterval(2000); // a 2 s countdown instead of 75: no keys, no kiss caught
        MiniGamePlay.fireThrough(game, mg);
        // Read after the intro and before the result, so the asserted deltas come from this
        // round's result alone.
        int stat = MainCanvas.tamaStatValues[0];
        int total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, false);
        assertEquals(stat + 2, MainCanvas.tamaStatValues[0]); // under 150: row 4
        assertEquals(total + 100, MainCanvas.totalScore);

        mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        MiniGamePlay.fireThrough(game, mg);
        // all four arrows in turn: each kiss in the catch zone gets its key (or its two or four keys)
        for (int i = 0; mg.getGameState() == 2 && GameHarness.getInt(mg, "score") < 150; i++) {
            game.tap(ARROWS[i % 4], 40, 40);
        }
        mg.setFrameInterval(0); // 150 reached: end the countdown now rather than in 35 s
        stat = MainCanvas.tamaStatValues[0];
        total = MainCanvas.totalScore;
        MiniGamePlay.toScore(game, mg, true);
        assertEquals(stat + 4, MainCanvas.tamaStatValues[0]); // 150..199: row 3
        assertEquals(total + 100, MainCanvas.totalScore);
    }

    /** The first nine kisses let by; the tenth takes UP and DOWN, a key at a time, while the ninth is still on screen. */
    @Test
    public void twoKeyKissCaughtWhileThePassedOneIsOnScreen() throws Exception {
        MiniGame mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        MiniGamePlay.fireThrough(game, mg);
        // No key is pressed before this, so every earlier kiss passes and the score is still 0.
        // Both presses must count for it to reach 10.
        waitCatchZone(mg, 5);
        game.press(GameHarness.UP);
        game.press(GameHarness.DOWN);
        waitScore(mg, 10);
        mg.setFrameInterval(0);
        MiniGamePlay.toScore(game, mg, false);
    }

    /** Once the round's last kisser (LEFT and RIGHT) is caught, no kiss is left: the same keys score nothing more. */
    @Test
    public void noKissCaughtAfterTheLastKisser() throws Exception {
        final MiniGame mg = MiniGamePlay.requestStopped(game, "34", "KissingBree");
        // Set before the intro starts, so the first spawn taken from spawnPattern is its last row.
        Field next = KissScene.class.getDeclaredField("patternIndex");
        next.setAccessible(true);
        next.setInt(mg, ((int[][]) GameHarness.get(mg, "spawnPattern")).length - 1); // the last kisser comes first
        MiniGamePlay.fireThrough(game, mg);
        waitCatchZone(mg, 4);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.RIGHT);
        waitScore(mg, 10);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.RIGHT);
        // The tick when the second pair was pressed. Two ticks on, those presses have been
        // handled, and the score must still be 10.
        final int tick = GameHarness.getInt(mg, "patternTick");
        game.waitFor("the keys taken", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt(mg, "patternTick") > tick + 1; // the game takes keys before its tick
            }
        });
        assertEquals(10, GameHarness.getInt(mg, "score"));
        mg.setFrameInterval(0);
        MiniGamePlay.toScore(game, mg, false);
    }

    /** Waits until a kisser of that type is in the catch zone. */
    private static void waitCatchZone(final MiniGame mg, final int type) throws Exception {
        game.waitFor("kisser " + type + " in the catch zone", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.get(mg, "inHitWindow").equals(Boolean.TRUE) && GameHarness.getInt(mg, "activeType") == type;
            }
        }, 30000);
    }

    /**
     * Waits for exactly that score, so a score that jumps past it fails after 3 s, like one that
     * never comes.
     */
    private static void waitScore(final MiniGame mg, final int score) throws Exception {
        game.waitFor("happiness " + score, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt(mg, "score") == score;
            }
        }, 3000);
    }
}
