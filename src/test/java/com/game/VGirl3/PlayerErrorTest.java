/*
 * Checks that ContentPlayer gives up on a stream whose load began long ago: one update with an old
 * start time brings up the error panel with the timeout message.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerErrorTest {

    @Test
    public void aMovieThatTakesTooLongToLoadEndsOnTheErrorPanel() throws Exception {
        GameHarness game = GameHarness.toFinalMovie();
        ContentPlayer movie = (ContentPlayer) game.layerOf(ContentPlayer.class);
        movie.loadStartTime = 1L; // its stream began to load long ago
        movie.update();
        PhoneSteps.waitRunning(game, "errorPanel");
        assertEquals("Streaming loading timeout", GameHarness.get(game.layer("errorPanel"), "message"));
    }
}
