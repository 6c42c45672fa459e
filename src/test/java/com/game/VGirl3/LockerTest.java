package com.game.VGirl3;

import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class LockerTest {

    /** MicroEmulator hands out no video player: the clip's URL reaches the player, and the game shows its error panel. */
    @Test
    public void anUnlockedClipReachesThePlayerAndEndsOnTheErrorPanel() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.LOCKER, "Locker");
        game.press(GameHarness.FIRE); // the first clip
        PhoneSteps.waitRunning(game, "errorPanel");
        // This prefix shows the error came from the thread that starts the player.
        assertTrue(((String) GameHarness.get(game.layer("errorPanel"), "message")).startsWith("[ContentPlayer]startPlayer.thread")); // the clip's player was asked for
    }
}
