/*
 * Tests the selection and scrolling of a MenuScreen subclass. When items are checked, key presses
 * move only among checked ones and stop at the ends of the list. In multi-select mode the scroll
 * offset never goes past what the list's length allows. An item with a null icon still paints. The
 * key-pressing tests have a ten-second timeout, so a key press that never returns fails the test
 * instead of hanging the run.
 */
package com.al.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

public class MenuScreenTest {

    private static final String[] TEN = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    private static final class Menu extends MenuScreen {
        protected void onAction(String title, String item) {
        }
    }

    private final TextRenderer renderer = new TextRenderer(new TextResource(1));

    /** A list of those items on a bare view, five rows high. */
    private Menu menu(String[] items, Image[] icons, boolean[] checked) {
        Menu menu = new Menu();
        menu.setStage(BareView.create());
        // The height 5 * (h + 2) fits exactly five rows of the renderer's text height plus two
        // pixels, which the scroll test below relies on.
        menu.setItemLayout(200, 5 * (renderer.getHeight() + 2), 0);
        menu.init("Menu", items, icons, checked, MenuScreen.SELECTED_NONE, false, renderer);
        return menu;
    }

    @Test(timeout = 10000)
    public void forwardStaysOnTheLastCheckedItemWhenOnlyUncheckedOnesFollow() {
        Menu menu = menu(new String[] { "a", "b", "c" }, null, new boolean[] { true, false, false });
        menu.keyPressed(GameView.DOWN, 0);
        // Only item 0 is checked, so DOWN finds no checked item ahead and the selection stays at
        // 0.
        assertEquals(0, menu.getSelectedIndex());
    }

    @Test(timeout = 10000)
    public void backStaysOnTheFirstCheckedItemWhenOnlyUncheckedOnesComeBefore() {
        Menu menu = menu(new String[] { "a", "b", "c" }, null, new boolean[] { false, false, true });
        // Item 2 is the only checked one: DOWN moves to it, and UP then finds no checked item
        // before it.
        menu.keyPressed(GameView.DOWN, 0);
        assertEquals(2, menu.getSelectedIndex());
        menu.keyPressed(GameView.UP, 0);
        assertEquals(2, menu.getSelectedIndex());
    }

    @Test(timeout = 10000)
    public void multiSelectScrollsNoFurtherThanTheLastItem() {
        Menu shortList = menu(new String[] { "a", "b", "c" }, null, null);
        shortList.setMultiSelect(true);
        shortList.keyPressed(GameView.DOWN, 0);
        // Three items fit in five rows, so nothing scrolls.
        assertEquals(0, shortList.getScrollOffset());

        Menu longList = menu(TEN, null, null);
        longList.setMultiSelect(true);
        for (int i = 0; i < 10; i++) {
            longList.keyPressed(GameView.DOWN, 0);
        }
        // Ten items in five rows: after ten DOWN presses the offset is 5, so rows 5 to 9 are shown
        // and the tenth item sits on the fifth row.
        assertEquals("the tenth item on the fifth row", 5, longList.getScrollOffset());
    }

    @Test
    public void anItemWithoutAnIconIsPaintedWithItsTextAlone() {
        Menu menu = menu(new String[] { "a", "b" }, new Image[] { Image.createImage(8, 8), null }, null);
        // There is no assert; the test passes if painting with a null icon in the second slot
        // throws nothing.
        menu.paint(Image.createImage(240, 320).getGraphics());
    }
}
