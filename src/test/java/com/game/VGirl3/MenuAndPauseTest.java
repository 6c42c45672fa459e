/*
 * From a saved game's room map, opens the in-game menu and resumes with FIRE. It then pauses the
 * MIDlet as the phone does and checks that the virtual clock stands still while paused and runs
 * again after resume.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class MenuAndPauseTest {

    @Test
    public void theMenuResumesTheMapAndAPhonePauseStopsTheClock() throws Exception {
        final GameHarness game = GameHarness.savedGame(1, new String[0]);
        game.startToMap();
        // Used twice: once after the menu and once after the pause.
        final GameHarness.Condition onMap = new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(RoomMapScreen.screenName) != null && game.canvas.getMainMenu() == null;
            }
        };
        game.press(GameHarness.FIRE); // the first visit's tip

        game.press(GameHarness.SOFT_LEFT);
        game.waitFor("the in-game menu", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.getMainMenu() != null;
            }
        });
        game.press(GameHarness.FIRE);
        game.waitFor("the map again", onMap);

        long paused = game.canvas.getVirtualTime();
        game.pauseApp();
        Thread.sleep(3000);
        // A margin of 1 allows for a clock step that lands as the pause starts.
        assertTrue("the clock stands while paused", game.canvas.getVirtualTime() - paused <= 1);
        game.resumeApp();
        assertTrue("the pause is not counted", game.canvas.getVirtualTime() - paused <= 1);
        Thread.sleep(1500);
        // After 1.5 seconds of running, the clock must be past the value read before the pause.
        assertTrue("the clock runs again", game.canvas.getVirtualTime() > paused);
        game.waitFor("the map after the pause", onMap);
    }
}
