package com.al.VGirl3.scuba;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

public class SkiTest {

    @Test
    public void lostWhenTheSkierCrashesThreeTimesThenWonAtTheFinishOfTheThirdRun() throws Exception {
        final GameHarness game = MiniGamePlay.toDate(); // a date is under way, as when the story starts the minigame

        // lost: no key pressed, so the skier runs into what is in the way, three times
        MiniGame.random = new Random(7); // the same slope each run: how far down a lane each obstacle comes is random
        final MiniGame lost = MiniGamePlay.loseUntouched(game, "17", "SkiGame", SkiScreen.class, 60000);

        // won: three runs down to the finish
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();
        int score = MainCanvas.totalScore;
        final MiniGame won = MiniGamePlay.requestFrom(game, RoomMapScreen.screenName, "17", "SkiGame", SkiScreen.class, lost);
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        long end = System.currentTimeMillis() + 90000;
        // -1 matches no repeat index, so the first run (index 0) is shortened too.
        int shortened = -1;
        while (won.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = won.getGameState();
            // Once per run: the repeat index changes with each run.
            if (state == 2 && shortened != won.getRepeatIndex()) {
                // to keep the test short, each run starts its race a few pieces of slope before its end
                shortened = won.getRepeatIndex();
                ((int[]) GameHarness.get(won, "spawnCounts"))[2] = ((int[][]) GameHarness.get(won, "enemyCounts"))[shortened][2] - 8;
            }
            if (state == 4 || state == 13) {
                // States 4 and 13 are prompts that FIRE moves past; the loop ends at state 9.
                game.press(GameHarness.FIRE);
            }
            Thread.sleep(20);
        }
        MiniGamePlay.result(game, won, true, 1000);
        MiniGamePlay.waitMap(game);
        assertEquals(1, MainCanvas.dateResultValues[0]); // Good Minigame Result, to date 1 (the map has moved the story on)
        // The stat is capped at 100: 95 + 10 gives 100.
        assertEquals(Math.min(100, stats[0] + 10), MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }
}
