package com.al.VGirl3.scuba;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.al.VGirl3.core.MiniGamePlay;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainMenuScreen;

public class SkiTrackTest {

    /** The backdrop is drawn from the foot of the top bar; the track strip lies 44 pixels below that, not at 44. */
    @Test
    public void theTrackLiesBelowTheTopBar() throws Exception {
        GameHarness game = MiniGamePlay.toDate();
        // null: no earlier game precedes this one.
        SkiScreen ski = (SkiScreen) MiniGamePlay.requestFrom(game, MainMenuScreen.menuName, "17", "SkiGame", SkiScreen.class, null);
        MovingObject track = (MovingObject) GameHarness.get(ski, "trackSprite");
        // With a 20-pixel top bar, the strip is at y = 64.
        assertEquals(game.canvas.getTopBarHeight() + 44, track.getY());
    }
}
