/*
 * Checks how the bare view stacks its layers. A layer added on top gets key presses before the
 * background layer, is ticked along with it, and is painted over it. Soft key labels pushed onto
 * the view appear on the foreground layer. The middle, foreground and background heights together
 * fill the view. Each frame is painted into an off-screen Image and read back one pixel at a time.
 */
package com.al.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameViewTest {

    /**
     * This is an instance field, so JUnit builds a new view, and with it a new MIDlet, for each
     * test method.
     */
    private final BareView view = BareView.create();

    @Test
    public void anAddedLayerTakesTheKeysBeforeTheBackgroundLayer() {
        BareView.Layer background = new BareView.Layer("Background", 0xFF0000);
        BareView.Layer added = new BareView.Layer("Added", 0x00FF00);
        view.setBackgroundLayer(background);
        view.addLayer(added);
        // The asserts expect the DOWN key to reach only the added layer, not the background layer
        // beneath it.
        view.onKeysPressed(new int[] { GameView.DOWN }, new long[] { 0 }, 1);
        assertEquals(1, added.keys.size());
        assertEquals(0, background.keys.size());
    }

    @Test
    public void anAddedLayerIsUpdatedAlongWithTheBackgroundLayer() {
        Scene background = new BareView.Layer("Background", 0xFF0000);
        Scene added = new BareView.Layer("Added", 0x00FF00);
        // The state is set to STARTING, so the assert can pass only if tickLayers moves the added
        // layer into RUNNING.
        added.setState(Scene.STATE_STARTING);
        view.setBackgroundLayer(background);
        view.addLayer(added);
        view.tickLayers();
        assertEquals(Scene.STATE_RUNNING, added.getState());
    }

    @Test
    public void theBackgroundLayerIsPaintedUnderTheAddedLayers() {
        view.setBackgroundLayer(new BareView.Layer("Background", 0xFF0000));
        view.addLayer(new BareView.Layer("Added", 0x00FF00));
        // (120, 160) is the centre of the 240x320 screen, and both layers fill the whole screen.
        // Green there means the added layer was painted last, over the red background.
        assertEquals(0x00FF00, pixel(paint(), 120, 160));
    }

    @Test
    public void thePushedSoftKeyLabelsArePaintedOnTheForegroundLayer() {
        view.setForegroundLayer(new BareView.Layer("Soft keys", 0x0000FF) {
            protected int getLayerHeight() {
                return 20;
            }
        });
        view.pushSoftLabels("Menu", "Back");
        Image frame = paint();
        // The foreground is 20 pixels high, so y = height - 18 lies two pixels below its top.
        // White at x = 2 and at width - 3 marks a label box at each edge. The blue at x = 120 is
        // the foreground's own colour showing between them.
        assertEquals("the left label's box", 0xFFFFFF, pixel(frame, 2, view.getHeight() - 18));
        assertEquals("the right label's box", 0xFFFFFF, pixel(frame, view.getWidth() - 3, view.getHeight() - 18));
        assertEquals("between them", 0x0000FF, pixel(frame, 120, view.getHeight() - 18));
    }

    @Test
    public void theHeightsOfAMiddleAForegroundAndTheBackgroundLayerAddUpToTheView() {
        Scene middle = new BareView.Layer("Title", 0x0000FF);
        Scene foreground = new BareView.Layer("Soft keys", 0x0000FF);
        Scene background = new BareView.Layer("Background", 0xFF0000);
        // The plain Layer does not override getLayerHeight, so the three heights come from the
        // view's own sharing of its height.
        view.setMiddleLayer(middle);
        view.setForegroundLayer(foreground);
        view.setBackgroundLayer(background);
        assertEquals(view.getHeight(), middle.getLayerHeight() + foreground.getLayerHeight()
                + background.getLayerHeight());
    }

    /** A frame the view paints. */
    private Image paint() {
        // The frame has the view's size, so every coordinate the tests read lies inside it.
        Image frame = Image.createImage(view.getWidth(), view.getHeight());
        view.paintFrame(frame.getGraphics());
        return frame;
    }

    private static int pixel(Image frame, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB, and the mask drops the alpha byte so the value compares with the
        // 24-bit colours the layers set; for example, opaque red 0xFFFF0000 becomes 0xFF0000.
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
