package com.al.VGirl3.scuba;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

public class ScubaTest {

    @Test
    public void lostWhenTheDiverSinksThreeTimesThenWonAtTheHarpoon() throws Exception {
        final GameHarness game = MiniGamePlay.toDate(); // a date is under way, as when the story starts the minigame

        // lost: no key held, so the diver sinks to the bottom, three times
        final MiniGame lost = MiniGamePlay.loseUntouched(game, "30", "Scuba", ScubaScreen.class, 60000);

        // won: three levels, the last one ends at the harpoon
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();
        int score = MainCanvas.totalScore;
        // Requested from the map once the lost game has closed.
        final MiniGame won = MiniGamePlay.requestFrom(game, RoomMapScreen.screenName, "30", "Scuba", ScubaScreen.class, lost);
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        // to keep the test short, each level starts at its goal: it ends when the reef next comes round
        int[] progress = (int[]) GameHarness.get(won, "levelProgress");
        int[] goals = (int[]) GameHarness.get(won, "levelGoals");
        for (int i = 0; i < progress.length; i++) {
            progress[i] = goals[i];
        }
        // Bounds the loop so a game that never reaches state 9, its end, fails the assertions
        // instead of hanging.
        long end = System.currentTimeMillis() + 90000;
        boolean up = false;
        // States 4 and 13 are prompts that FIRE moves past; 2 is play.
        while (won.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = won.getGameState();
            if (state == 4 || state == 13) {
                game.press(GameHarness.FIRE);
            } else if (state == 2) {
                if (!((Boolean) GameHarness.get(won, "showHook")).booleanValue()) {
                    // UP is held with keyPressed rather than tapped; `up` tracks it so each press
                    // gets exactly one release.
                    if (!up) {
                        game.display().keyPressed(GameHarness.UP); // stay at the surface
                        up = true;
                    }
                } else if (up) {
                    game.display().keyReleased(GameHarness.UP);
                    game.display().keyPressed(GameHarness.RIGHT); // then down to the harpoon
                    up = false;
                }
                game.tap(GameHarness.FIRE, 30, 0); // and strike each fish on the way
            } else if (up) {
                game.display().keyReleased(GameHarness.UP);
                up = false;
            }
            Thread.sleep(30);
        }
        // RIGHT may still be held from the dive; release it before the result screen.
        game.display().keyReleased(GameHarness.RIGHT);
        MiniGamePlay.result(game, won, true, 1000);
        MiniGamePlay.waitMap(game);
        assertEquals(1, MainCanvas.dateResultValues[0]); // Good Minigame Result, to date 1 (the map has moved the story on)
        // The stat is capped at 100: 95 + 10 gives 100.
        assertEquals(Math.min(100, stats[0] + 10), MainCanvas.tamaStatValues[0]);
        assertEquals(score + 1000, MainCanvas.totalScore);
    }
}
