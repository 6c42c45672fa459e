package com.game.VGirl3;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayerErrorTest {

    @Test
    public void aMovieThatTakesTooLongToLoadEndsOnTheErrorPanel() throws Exception {
        GameHarness game = GameHarness.toFinalMovie();
        ContentPlayer movie = (ContentPlayer) game.layerOf(ContentPlayer.class);
        movie.loadStartTime = 1L; // its stream began to load long ago
        movie.update();
        PhoneSteps.waitRunning(game, "errorPanel");
        Field message = game.layer("errorPanel").getClass().getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Streaming loading timeout", message.get(game.layer("errorPanel")));
    }
}
