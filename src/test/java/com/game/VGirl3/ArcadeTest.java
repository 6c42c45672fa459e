package com.game.VGirl3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;

public class ArcadeTest {

    @Test
    public void anUnlockedMinigameReplaysForPracticeAndEndsOnTheMapAndTheGameListStartsOne() throws Exception {
        GameHarness game = PhoneSteps.toMap();
        // Handled directly, not over the network, before the computer is opened.
        ResponseFactory.handleRequest(new GameContext(1, "Request Good Minigame Result", "27\n".getBytes(), null)); // the bull ride was won once
        // Copied because the stats array is static and changed in place.
        int[] before = (int[]) MainCanvas.tamaStatValues.clone();
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Arcade
        PhoneSteps.waitRunning(game, "Arcade");
        game.press(GameHarness.FIRE); // the bull ride
        game.waitForLayerOf(MiniGame.class);
        MiniGame ride = (MiniGame) game.layerOf(MiniGame.class);
        assertTrue(ride.isArcadeMode()); // practice
        // finishMinigame is private, so it is reached by reflection.
        Method end = MiniGame.class.getDeclaredMethod("finishMinigame", new Class[0]);
        end.setAccessible(true);
        end.invoke(ride, new Object[0]); // how the ride ends, without riding it out
        PhoneSteps.waitRunning(game, RoomMapScreen.screenName);
        // Practice leaves every stat as it was.
        assertArrayEquals(before, MainCanvas.tamaStatValues);

        // Item 1, not one of PhoneSteps' named items.
        PhoneSteps.useItem(game, 1, "Game List"); // the map's hidden item, shown in debug mode
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // the second: the bull ride again
        // Reaching the minigame layer is the check.
        game.waitForLayerOf(MiniGame.class);
    }
}
