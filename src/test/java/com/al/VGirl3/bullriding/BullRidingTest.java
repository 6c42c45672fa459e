package com.al.VGirl3.bullriding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.game.VGirl3.ContentPlayer;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

/** BullRiding (27), Chloe's date: a lost and a won ride, each answered by its result movie. */
public class BullRidingTest {

    @Test
    public void lostThenWon() throws Exception {
        final GameHarness game = SurfingTest.toStory();
        SurfingBase bull = SurfingTest.start(game, "27", "BullRiding");
        SurfingTest.play(game, bull, false);
        SurfingTest.finish(game, bull, false);
        assertEquals(-1, MainCanvas.dateResultValues[0]);
        assertEquals(0, MainCanvas.tamaStatValues[0]);
        game.waitFor("the result movie", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(ContentPlayer.class) != null;
            }
        });
        for (int i = 0; i < 5 && game.layer(RoomMapScreen.screenName) == null; i++) {
            game.press(GameHarness.SOFT_RIGHT);
            Thread.sleep(500);
        }
        assertNotNull(game.layer(RoomMapScreen.screenName));

        bull = SurfingTest.start(game, "27", "BullRiding");
        SurfingTest.play(game, bull, true);
        SurfingTest.finish(game, bull, true);
        assertEquals(1, MainCanvas.dateResultValues[0]);
        assertEquals(10, MainCanvas.tamaStatValues[0]);
        assertEquals(1000, MainCanvas.totalScore);
        game.waitFor("the result movie", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(ContentPlayer.class) != null;
            }
        });
    }
}
