/*
 * Walks the main menu's carousel through Help and its content, About with its version line, and
 * Options, where sound and vibrate are turned off, then ends on Exit. After the MIDlet closes, the
 * test reads the saved settings back from the record store and checks that the number of records
 * did not grow. The helpers read private MainMenuScreen fields by reflection to wait for the
 * carousel to stop and for each panel to open or close.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class MainMenuTest {

    /**
     * Set at the start of the test, before any helper runs. menuField throws while no menu is up;
     * waitFor catches that and retries until its time runs out.
     */
    private GameHarness game;

    private Object menuField(String name) throws Exception {
        Field field = MainMenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game.canvas.getMainMenu());
    }

    /** Turns the carousel one step and waits for it to stop. */
    private void turn(int key) throws Exception {
        game.press(key);
        game.waitFor("the carousel at rest", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // A moveDir of 0 means the carousel is at rest. Waiting for it keeps the next key
                // from landing during a turn.
                return ((Integer) menuField("moveDir")).intValue() == 0;
            }
        });
    }

    private void waitOpen(final String flag, final boolean open) throws Exception {
        game.waitFor(flag + " " + open, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) menuField(flag)).booleanValue() == open;
            }
        });
    }

    @Test
    public void helpAboutWithTheVersionOptionsKeptAndExit() throws Exception {
        game = GameHarness.toMainMenu();
        // From the first entry, two turns reach Help. Each later turn moves one entry further:
        // About, then Options, then two turns to Exit.
        turn(GameHarness.RIGHT);
        turn(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        waitOpen("helpOpen", true);
        game.press(GameHarness.FIRE);
        waitOpen("helpContentOpen", true);
        game.press(GameHarness.SOFT_RIGHT);
        waitOpen("helpContentOpen", false);
        game.press(GameHarness.SOFT_LEFT);
        waitOpen("helpOpen", false);

        turn(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        waitOpen("aboutOpen", true);
        String[] about = (String[]) menuField("aboutLines");
        assertTrue(about[about.length - 1].indexOf("Version: 3.0.0") >= 0);
        game.press(GameHarness.SOFT_LEFT);
        waitOpen("aboutOpen", false);

        turn(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        waitOpen("optionsOpen", true);
        // Counted before any setting changes, so the count after Exit shows that toggling rewrites
        // existing records rather than adding new ones.
        int saved = RecordStore.openRecordStore("VGIRL3RMS", false).getNumRecords();
        // These presses end with sound and vibrate both off, as asserted below.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertFalse(MainCanvas.isSoundOn);
        assertFalse(MainCanvas.isVibrateOn);
        game.press(GameHarness.SOFT_LEFT);
        waitOpen("optionsOpen", false);

        turn(GameHarness.RIGHT);
        turn(GameHarness.RIGHT);
        game.display().keyPressed(GameHarness.FIRE); // Exit
        game.waitFor("the game closed", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
        // what the next start reads
        assertEquals("0", new String(new PersistentCache("VGIRL3RMS").get("isSoundOn")));
        assertEquals("0", new String(new PersistentCache("VGIRL3RMS").get("isVibrateOn")));
        assertEquals("one record a setting", saved, RecordStore.openRecordStore("VGIRL3RMS", false).getNumRecords());
    }
}
