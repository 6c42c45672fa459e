/*
 * Raises a network error while the main menu is up. It checks that the error panel replaces the
 * menu and that the panel's Quit key ends the MIDlet.
 */
package com.game.VGirl3;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ErrorPanelTest {

    @Test
    public void aNetworkErrorShowsTheErrorPanelAndQuitClosesTheGame() throws Exception {
        final GameHarness game = GameHarness.toMainMenu();
        game.midlet.sendKey(3521); // how the listener reports an error it could not get past
        game.waitFor("the error panel", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer("errorPanel") != null && game.canvas.getMainMenu() == null;
            }
        });
        Thread.sleep(300);
        // Only a press is sent, with no release and no wait after it as press() would add.
        game.display().keyPressed(GameHarness.SOFT_RIGHT); // Quit
        game.waitFor("the game closed", new GameHarness.Condition() {
            public boolean holds() {
                // The context is null once the emulator has destroyed the MIDlet.
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
    }
}
