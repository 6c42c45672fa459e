/*
 * Tests AnimatedSprite on a 64-by-16 image: frames cut 16 pixels wide, and direction steps moving
 * the sprite by its set speed.
 */
package com.al.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.al.game.events.FixedMath;

public class AnimatedSpriteTest {

    /**
     * Calls MidpSetup.init before making the image, so each test gets a fresh sprite at 0,0.
     */
    private static AnimatedSprite sprite() {
        MidpSetup.init();
        return new AnimatedSprite(Image.createImage(64, 16), 16);
    }

    @Test
    public void theImageIsCutIntoFramesOfTheGivenWidth() {
        AnimatedSprite sprite = sprite();
        assertEquals(16, sprite.getWidth());
        // 64 / 16 gives 4 frames.
        assertEquals(4, sprite.getRawFrameCount());
    }

    @Test
    public void aStepLeftOrRightMovesSidewaysAndUpOrDownMovesUpOrDown() {
        AnimatedSprite sprite = sprite();
        // At speed TWO, RIGHT moves x from 0 to 2, then DOWN moves y from 0 to 2 and leaves x.
        sprite.setSpeed((int) FixedMath.TWO);
        sprite.applyDirection(AnimatedSprite.RIGHT);
        assertEquals(2, sprite.getX());
        assertEquals(0, sprite.getY());
        sprite.applyDirection(AnimatedSprite.DOWN);
        assertEquals(2, sprite.getX());
        assertEquals(2, sprite.getY());
    }
}
