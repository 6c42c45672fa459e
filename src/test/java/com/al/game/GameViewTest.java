package com.al.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameViewTest {

    private final BareView view = BareView.create();

    @Test
    public void anAddedLayerTakesTheKeysBeforeTheBackgroundLayer() {
        BareView.Layer background = new BareView.Layer("Background", 0xFF0000);
        BareView.Layer added = new BareView.Layer("Added", 0x00FF00);
        view.setBackgroundLayer(background);
        view.addLayer(added);
        view.onKeysPressed(new int[] { GameView.DOWN }, new long[] { 0 }, 1);
        assertEquals(1, added.keys.size());
        assertEquals(0, background.keys.size());
    }
}
