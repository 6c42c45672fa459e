package com.game.VGirl3;

import org.junit.Test;

public class DemoMovieTest {

    /** The demo movie is built without a message, so it has no replies: stopped, it still leaves the stage. */
    @Test
    public void theDemoMovieLeavesTheStageWhenStopped() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        final ContentPlayer demo = new ContentPlayer();
        // Run while the loop waits, so the layer is added between frames.
        game.whileLoopWaits(new Runnable() {
            public void run() {
                // Enabled and drawable before it is added, as a scene from an answer would be.
                demo.setEnabled(true);
                demo.setDrawable(true);
                game.canvas.addLayer(demo); // as a Movie answer's scene is added
                game.canvas.showLayer(demo.getName());
            }
        });
        PhoneSteps.waitRunning(game, demo.getName());
        game.whileLoopWaits(new Runnable() {
            public void run() {
                // Resetting the layer stops the movie.
                game.canvas.resetLayerNamed(demo.getName());
            }
        });
        game.waitFor("the demo movie gone", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(demo.getName()) == null;
            }
        });
    }
}
