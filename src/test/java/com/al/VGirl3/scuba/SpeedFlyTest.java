package com.al.VGirl3.scuba;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

public class SpeedFlyTest {

    @Test
    public void lostWhenThePilotHitsTheGroundThreeTimesThenWonOnTheLandingPad() throws Exception {
        final GameHarness game = MiniGamePlay.toDate(); // a date is under way, as when the story starts the minigame

        // lost: no key held, so the pilot glides down to the ground, three times
        final MiniGame lost = MiniGamePlay.loseUntouched(game, "18", "SpeedFly", SpeedFlyScreen.class, 40000);

        // won: three stages, then a landing on the pad
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();
        int score = MainCanvas.totalScore;
        final MiniGame won = MiniGamePlay.requestFrom(game, RoomMapScreen.screenName, "18", "SpeedFly", SpeedFlyScreen.class, lost);
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        // to keep the test short, each stage starts at its distance (the last one just before it, where the pad comes in)
        int[] progress = (int[]) GameHarness.get(won, "levelProgress");
        int[] distances = (int[]) GameHarness.get(won, "levelDistances");
        for (int i = 0; i < progress.length; i++) {
            // The last stage starts 4 short of its distance, so the pad still comes in; a distance
            // of 100 starts at 96.
            progress[i] = distances[i] - (i == 2 ? 4 : 0);
        }
        // Bounds the loop so a game that never reaches state 9 fails the assertions instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        boolean up = false;
        while (won.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = won.getGameState();
            // keep flying at mid height until the last stage is done, then glide down onto the pad
            boolean climb = state == 2 && ((Integer) GameHarness.get(won, "currentLevel")).intValue() < 3
                    && ((MovingObject) GameHarness.get(won, "pilotSprite")).getY() > 150;
            if (state == 4 || state == 13) {
                game.press(GameHarness.FIRE);
            } else if (climb != up) {
                if (climb) {
                    game.display().keyPressed(GameHarness.FIRE);
                } else {
                    game.display().keyReleased(GameHarness.FIRE);
                }
                up = climb;
            }
            Thread.sleep(20);
        }
        // FIRE may still be held if the loop ended mid-climb.
        game.display().keyReleased(GameHarness.FIRE);
        MiniGamePlay.result(game, won, true, 1000);
        MiniGamePlay.waitMap(game);
        assertEquals(1, MainCanvas.dateResultValues[0]); // Good Minigame Result, to date 1 (the map has moved the story on)
        assertEquals(Math.min(100, stats[0] + 10), MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }
}
