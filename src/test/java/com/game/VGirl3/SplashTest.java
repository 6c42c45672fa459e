/*
 * Checks that a SplashScreen built from raw image bytes is still enabled after its first update.
 * The splash.jpg resource is copied into a byte array first. The splash is then added, enabled and
 * updated inside the Runnable given to whileLoopWaits.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import com.al.game.events.GameContext;

public class SplashTest {

    @Test
    public void aSplashMadeFromImageBytesStaysUpOnItsFirstUpdate() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        InputStream in = String.class.getResourceAsStream("/splash.jpg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read returns -1 at the end of the stream, which ends the copy.
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        final SplashScreen splash = new SplashScreen(bytes.toByteArray(), GameContext.forName("Main Menu"));
        game.whileLoopWaits(new Runnable() {
            public void run() {
                game.canvas.addLayer(splash);
                splash.setEnabled(true);
                splash.update();
            }
        });
        assertTrue("the splash is still up", splash.isEnabled());
    }
}
