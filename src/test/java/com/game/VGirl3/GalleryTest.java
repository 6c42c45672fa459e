/*
 * From the room map, opens the computer's Gallery and shows its first photo. It checks by
 * reflection that the photo's first image was loaded, then returns to the Gallery with Next.
 */
package com.game.VGirl3;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.al.game.Scene;

public class GalleryTest {

    @Test
    public void anUnlockedPhotoShowsAndNextLeadsBackToTheGallery() throws Exception {
        final GameHarness game = PhoneSteps.toMap();
        PhoneSteps.useItem(game, PhoneSteps.COMPUTER, "Computer 1");
        // Three DOWN presses move the cursor from E-mail, the first entry, to Gallery, the fourth.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // Gallery
        PhoneSteps.waitRunning(game, "Gallery");
        game.press(GameHarness.FIRE); // closes the first-visit hint
        game.press(GameHarness.FIRE); // the first photo
        game.waitFor("the photo", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layerOf(ContentPlayer.class) != null;
            }
        });
        Scene photo = game.layerOf(ContentPlayer.class);
        // images is private to ContentPlayer. A non-null first element shows that the photo's
        // image was read.
        Field images = ContentPlayer.class.getDeclaredField("images");
        images.setAccessible(true);
        assertNotNull(((Object[]) images.get(photo))[0]); // /cmg2_g_p.jpg, read through String[].class
        Thread.sleep(500);
        game.press(GameHarness.SOFT_RIGHT); // Next
        PhoneSteps.waitRunning(game, "Gallery");
    }
}
