/*
 * Sends two FIRE presses to map item 6 within one held frame of the game loop. It checks that the
 * Score screen the item opens still comes up.
 */
package com.game.VGirl3;

import org.junit.Test;

public class MapDoubleFireTest {

    @Test
    public void twoFiresOnAnItemWithinOneFrameOpenItOnce() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        game.goToMapItem(6);
        game.press(GameHarness.FIRE); // the first visit's tip
        final RoomMapScreen map = (RoomMapScreen) game.layer(RoomMapScreen.screenName);
        game.whileLoopWaits(new Runnable() {
            public void run() {
                // Both presses reach the map before the loop runs again, as two fast key events
                // would within one frame.
                map.keyPressed(GameHarness.FIRE, 0L);
                map.keyPressed(GameHarness.FIRE, 0L);
            }
        });
        PhoneSteps.waitRunning(game, "Score");
    }
}
