/*
 * Walks to map item 7 twice. With the next event set 5 before the virtual clock, the date is late
 * and missed. That sets its result to -1, costs stat points and brings a new map. A "Map" message
 * posted while the loop waits then replaces the shown map with yet another. With the event set 60
 * ahead, the date is on time and the drive scene starts.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import com.al.VGirl3.driving.GameScene;
import com.al.game.Scene;
import com.al.game.events.GameContext;

public class DateDoorTest {

    @Test
    public void aLateDateIsMissedAndADateOnTimeStartsTheDrive() throws Exception {
        final GameHarness game = GameHarness.savedGame(1, new String[0]);
        game.startToMap();
        game.press(GameHarness.FIRE); // the first visit's tip
        game.goToMapItem(7);
        final Object firstMap = game.layer(RoomMapScreen.screenName);

        // An event time 5 before the virtual clock makes the date late.
        game.canvas.setNextEvent(1, game.canvas.getVirtualTime() - 5);
        game.press(GameHarness.FIRE); // "you are late"
        game.press(GameHarness.FIRE);
        game.waitFor("the date missed", new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.dateResultValues[0] == -1;
            }
        });
        assertEquals("the miss costs points", 0, MainCanvas.tamaStatValues[0]);

        // A map other than the first shows the old one was closed and a new one opened.
        game.waitFor("the map again", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Object map = game.layer(RoomMapScreen.screenName);
                return map != null && map != firstMap;
            }
        });
        // the answer "Map" within the frame that closes the old map: the new one is shown
        final Scene shown = game.layer(RoomMapScreen.screenName);
        // Both calls run while the game loop waits, so the loop sees the reset and the message
        // together.
        game.whileLoopWaits(new Runnable() {
            public void run() {
                game.canvas.resetLayerNamed(RoomMapScreen.screenName);
                game.canvas.handleMessage(GameContext.forName("Map"));
            }
        });
        PhoneSteps.waitRunning(game, RoomMapScreen.screenName);
        // A different instance means the "Map" message built a new map screen.
        assertNotSame(shown, game.layer(RoomMapScreen.screenName));

        game.goToMapItem(7);
        // 60 after now counts as on time, the same as in DateRulesTest.
        game.canvas.setNextEvent(1, game.canvas.getVirtualTime() + 60);
        game.press(GameHarness.FIRE); // "on time"
        game.press(GameHarness.FIRE);
        game.waitFor("the date drive", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(GameScene.class) != null;
            }
        });
    }
}
