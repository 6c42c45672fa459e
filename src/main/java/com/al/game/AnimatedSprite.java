/*
 * Keeps the sprite's position in fixed-point values so that motion smaller than a pixel adds up
 * over several steps. applyDirection sets the velocity on one axis, moves by the whole-pixel part
 * and carries the fraction to the next step. Every move advances the animation. Each frame change
 * applies the flip listed for that frame, pivoting on the frame centre.
 */
package com.al.game;

import com.al.game.events.FixedMath;
import com.al.game.events.Utils;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that moves in fixed-point steps and can flip each frame.
 */
public class AnimatedSprite extends Sprite {
	/**
	 * Directions.
	 */
	public static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;

	private int direction;
	private long accel = 0;
	private long speed;
	private long velX;
	private long velY;

	/**
	 * Despite their names, these hold the x and y the sprite had before its last moveBy or setPos;
	 * reset returns there.
	 */
	private int frameIndex;
	private int frameCount;
	/**
	 * Fixed-point remainders that have not yet become pixel moves.
	 */
	private long posX;
	private long posY;

	private long prevX;
	private long prevY;

	private long accelX;
	private long accelY;
	private int refX;
	private int refY;
	private int[] transforms;

	public AnimatedSprite(Image image, int frameWidth) {
        super(image, frameWidth, image.getHeight());
	}

	public void updateVelocity() {
		applyDirection(getDirection());
	}
	
	/**
	 * Only the velocity on the direction's axis is set to plus or minus speed; the other axis's
	 * velocity is multiplied by accel on every call. An unknown direction sets neither component
	 * and scales velX.
	 */
	public void applyDirection(int direction) {
		switch (direction) {
		case LEFT:
			velX = -speed;
			break;
		case RIGHT:
			velX = speed;
			break;
		case UP:
			velY = -speed;
			break;
		case DOWN:
			velY = speed;
			break;
		}

		// scale the component that was not set by the direction
		if (direction == LEFT || direction == RIGHT)
			velY = FixedMath.multiply(velY, accel);
		else velX = FixedMath.multiply(velX, accel);
	
		long stepX = velX + accelX;
		long stepY = velY + accelY;
			
		prevX = posX;
		prevY = posY;
		posX += stepX;
		posY += stepY;
		this.direction = direction;
		// Only the integer part becomes a pixel move; the fraction is kept for the next step, so a
		// small speed still moves the sprite after several calls.
		moveBy((int)FixedMath.integerPart(posX), (int)FixedMath.integerPart(posY));
		posX = FixedMath.fractionalPart(posX);
		posY = FixedMath.fractionalPart(posY);
	}

	/**
	 * Advances the animation and moves the sprite by the given offset.
	 * 
	 * @param left
	 * @param up
	 */
	public void moveBy(int left, int up) {
		// Each move also advances the animation one frame, which keeps movement and animation in
		// step.
		nextFrame();
		frameIndex = currentX();
		frameCount = currentY();
		super.move(left, up);
	}
	
	/**
	 * Carried fractions are cleared so the new position is exact.
	 */
	public void setPos(int x, int y) {
		frameIndex = currentX();
		frameCount = currentY();
		prevX = 0;
		posX = 0;
		prevY = 0;
		posY = 0;
		super.setPosition(x, y);
	}

	/**
	 * Picks a random position in the given x and y ranges and a random direction between dFrom and
	 * dTo; velocity only follows the new direction at the next updateVelocity.
	 */
	public void setPosClamped(int x, int y, int xEnd, int yEnd, int dFrom, int dTo) {
		x = Utils.randomInt(x, xEnd);
		y = Utils.randomInt(y, yEnd);
		dFrom = Utils.randomInt(dFrom, dTo);
		setPos(x, y);
		setDirection(dFrom);
	}
	
	/**
	 * Moves the sprite back to where it was before the last step.
	 */
	public void reset() {
		// reset the pos
		setPos(frameIndex, frameCount);
		// setPos has just zeroed prevX and prevY, so after these lines the carried fractions are
		// zero, like the velocity.
		posX = prevX;
		posY = prevY;
		
		velX = velY = 0;
		prevY = prevX = 0;
	}
	
	public int currentX() {
		return super.getX();
	}

	public int currentY() {
		return super.getY();
	}

	/**
	 * Set frames and respective flips for each frame.
	 */
	public void setFrames(int[] frames, int[] flips) {
		// flips is indexed by sequence index, so it needs one entry for each element of frames.
		super.setFrameSequence(frames);
		this.transforms = flips;
	}

	/**
	 * Only records the pivot for the next setTransform; the Sprite's own reference pixel does not
	 * change here.
	 */
	public void defineReferencePixel(int x, int y) {
		this.refX = x;
		this.refY = y;
	}
	
	private void applyTransform() {
		if (this.transforms == null) return;
		// Sprite.setTransform keeps the reference pixel fixed, so pivoting on the frame centre
		// keeps a flipped frame in place on screen.
		defineReferencePixel(getWidth() / 2, getHeight() / 2);
		setTransform(transforms[getFrame()]);
		defineReferencePixel(0, 0);
	}
	
	public void setTransform(int transform) {
		// The reference pixel is set only around the transform and put back to 0,0 afterwards, so
		// other reference-pixel calls see 0,0 again.
		super.defineReferencePixel(refX, refY);
		super.setTransform(transform);
		super.defineReferencePixel(0, 0);
	}
	
	/**
	 * Sets the direction used by the next step.
	 * 
	 * @param direction
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	public void nextFrame() {
		super.nextFrame();
		applyTransform();
	}
	
	public void prevFrame() {
		super.prevFrame();
		applyTransform();
	}
	public void setFrame(int sequenceIndex) {
	    super.setFrame(sequenceIndex);
		applyTransform();
	}
	
	public synchronized long getSpeed() {
		return speed;
	}

	public synchronized int getDirection() {
		return direction;
	}

	public synchronized long getAccel() {
		return accel;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setAccel(long accel) {
		this.accel = accel;
	}
}
