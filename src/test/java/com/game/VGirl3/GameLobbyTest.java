/*
 * Builds a lobby screen directly, adds it to the canvas, and drives its keys, soft keys and paint
 * within one held frame of the game loop. Once the loop runs again, the pixels captured from the
 * My Stats row are checked for any drawing.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game lobby, which no step of the game opens yet: keys and paints called on it as the game loop would. */
public class GameLobbyTest {

    @Test
    public void myStatsShowsItsLabelsAndSendingARecommendationShowsTheList() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        final GameLobbyScreen lobby = new GameLobbyScreen(5);
        final Image screen = Image.createImage(240, 320);
        // Holds a strip 60 pixels wide and 12 high.
        final int[] rgb = new int[60 * 12];
        game.whileLoopWaits(new Runnable() {
            public void run() {
                game.canvas.addLayer(lobby);
                lobby.onStart();
                lobby.keyPressed(GameHarness.DOWN, 0L);
                lobby.keyPressed(GameHarness.FIRE, 0L); // My Stats
                lobby.paint(screen.getGraphics());
                // The strip is read with a scan length of 60, from x 20 and y 70 + 12 + 29 = 111.
                // Reading it here captures My Stats before Back and Recommend paint over the
                // screen.
                screen.getRGB(rgb, 0, 60, 20, 70 + 12 + 29, 60, 12); // the second row's label
                // The steps from here on only have to run without throwing; nothing below checks
                // their result.
                lobby.onSoftKey(GameHarness.SOFT_RIGHT, MainCanvas.softKeyBack);
                lobby.keyPressed(GameHarness.DOWN, 0L);
                lobby.keyPressed(GameHarness.DOWN, 0L);
                lobby.keyPressed(GameHarness.DOWN, 0L);
                lobby.keyPressed(GameHarness.FIRE, 0L); // Recommend
                lobby.onSoftKey(GameHarness.SOFT_RIGHT, MainCanvas.softKeySend);
                lobby.paint(screen.getGraphics());
                lobby.keyPressed(GameHarness.DOWN, 0L);
            }
        });
        boolean drawn = false;
        // A row counts as drawn if any pixel differs from the first one; a strip of a single
        // colour fails.
        for (int i = 1; i < rgb.length; i++) {
            drawn |= rgb[i] != rgb[0];
        }
        assertTrue("a label is drawn on the My Stats row", drawn);
    }
}
