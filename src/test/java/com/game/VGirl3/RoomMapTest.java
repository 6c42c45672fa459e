/*
 * Checks the room map of a saved game whose VirtualClock is 750. It covers the first-visit hint
 * that one FIRE clears, a time that formats as beginning DAY1-12:3, the label of item 6, and the
 * new-mail icon blinking beside the computer.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;


public class RoomMapTest {

    @Test
    public void hintItemNamesClockAndBlinkingMailIcon() throws Exception {
        final GameHarness game = GameHarness.savedGame(1, new String[] { "VirtualClock", "750" });
        game.startToMap();
        assertTrue("the first visit's hint", MainCanvas.mapHintPending);
        game.press(GameHarness.FIRE);
        assertFalse(MainCanvas.mapHintPending);
        assertTrue(game.canvas.formatTime(game.canvas.getVirtualTime()).startsWith("DAY1-12:3"));

        game.goToMapItem(6);
        Field labels = MapItemScreen.class.getDeclaredField("roomLabel");
        labels.setAccessible(true);
        assertEquals("Status", ((String[]) labels.get(game.layer(RoomMapScreen.screenName)))[6]);

        // the new-mail icon beside the computer comes and goes
        Image icon = Image.createImage("/msg.png");
        int[] rgb = new int[1];
        // The colour to look for is the icon's top-left pixel, with its alpha byte masked off
        // before the comparison with the screen.
        icon.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        int x = 205 - icon.getWidth(), y = 122 + icon.getHeight() / 2;
        boolean shown = false, hidden = false;
        // Samples every 50 ms, up to 60 times or about three seconds, and stops early once the
        // icon has been seen both present and absent.
        for (int i = 0; i < 60 && !(shown && hidden); i++) {
            if (game.pixel(x, y) == (rgb[0] & 0xFFFFFF)) {
                shown = true;
            } else {
                hidden = true;
            }
            Thread.sleep(50);
        }
        assertTrue("shown", shown);
        assertTrue("hidden", hidden);
    }
}
