/*
 * Models a player car that moves in sixteen headings, keeping its true position in hundredths of a
 * pixel and deriving a whole-pixel drawing corner from it. accelerate, brake and the two turn
 * methods change speed and heading. move then advances the position and recomputes the corner. It
 * also asks the collider whether the probe points ahead of or behind the motion left the road,
 * stopping the car and blocking further push that way. setCollaborators and setImage must be
 * called before move or draw. reset returns to the constructor's start state, and release drops
 * every reference.
 */
package com.al.VGirl3.driving;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {
    /**
     * Speed is capped at speedSteps * stepSize forward and half that in reverse, and each
     * accelerate or brake call moves it by stepSize.
     */
    private int speedSteps;
    private int stepSize;
    private Image image;
    /**
     * For each direction, the {x, y, width, height} sprite region inside the image, read by
     * getSize and draw.
     */
    private int[][] frameRects;
    /**
     * For each direction, the sprite pixel placed on the car's position; the corner is position
     * minus this point, so the sprite stays anchored when the frame changes.
     */
    private int[][] origins;
    /**
     * For each direction, probe points relative to the corner used by CarCollider: indices 0 and 1
     * are checked when moving forward (ZONE_A), 2 and 3 when reversing (ZONE_B).
     */
    private int[][][] frameTable;
    private byte startDirection;
    private byte direction;
    private byte animTick = 0;
    private byte turnTick = 0;
    private int speed = 0;
    /**
     * Scaled by 100, so speed is in hundredths of a pixel per move call; speed 250 advances 2.5
     * pixels straight along an axis.
     */
    private int[] drawPos = new int[2];
    private int startX;
    private int startY;
    private byte turnInterval = 1;
    /**
     * Whole-pixel top-left corner; getPosition hands out this same array, so readers see each
     * move.
     */
    private int[] offset = new int[2];
    /**
     * Cleared by move when a probe zone is off the road, blocking that control until move finds
     * the way clear.
     */
    private boolean canAccelerate = true;
    private boolean canBrake = true;
    /**
     * Flipped between 1 and -1 by each draw.
     */
    private byte flipFlag = 1;
    private Camera camera;
    private CarCollider collision;
    
    public Car(int speedSteps, int stepSize, String name, int[][] frameRects, int[][] origins, int[][][] frames, byte direction, int x, int y) {
        this.speedSteps = speedSteps;
        this.stepSize = stepSize;
        this.frameRects = frameRects;
        this.origins = origins;
        this.frameTable = frames;
        this.direction = direction;
        this.drawPos[0] = (x * 100);
        this.drawPos[1] = (y * 100);
        this.offset[0] = (x - origins[direction][0]);
        this.offset[1] = (y - origins[direction][1]);
        this.startDirection = direction;
        this.startX = x;
        this.startY = y;
    }
    
    public void setCollaborators(Camera camera, CarCollider collision) {
        this.camera = camera;
        this.collision = collision;
    }
    
    public void setImage(Image image) {
        this.image = image;
    }
    
    public void release() {
        this.image = null;
        this.frameRects = null;
        this.origins = null;
        this.frameTable = null;
        this.drawPos = null;
        this.offset = null;
        this.collision = null;
        this.camera = null;
        System.gc();
    }
    
    public void accelerate() {
        // With speedSteps 10 and stepSize 50, speed climbs 0, 50 and so on to exactly 500 and
        // stops.
        if ((this.canAccelerate) && (this.speed < this.speedSteps * this.stepSize)) {
            this.speed += this.stepSize;
        }
    }
    
    public void brake() {
        // The floor is half the forward cap. With the same numbers the test is speed > -250, so
        // -200 can step to -250 but no further. If the product is odd, truncation lets the last
        // step pass the floor, e.g. 5 steps of 3 gives a test of > -7 and a final speed of -9.
        if ((this.canBrake) && (this.speed > -this.stepSize * this.speedSteps / 2)) {
            this.speed -= this.stepSize;
        }
    }
    
    public int getSpeed() {
        return this.speed;
    }
    
    public int[] getPosition() {
        return this.offset;
    }
    
    public int[] getSize() {
        return new int[] { this.frameRects[this.direction][2], this.frameRects[this.direction][3] };
    }
    
    public int[][] getFrames() {
        return this.frameTable[this.direction];
    }
    
    public boolean isAtLimit() {
        // True when speed is at least half the forward cap or exactly the reverse floor. With a
        // cap of 500 that means speed >= 250 or speed == -250; -200 gives false.
        if ((this.speed < this.speedSteps * this.stepSize / 2) && (this.speed != -this.speedSteps * this.stepSize / 2)) {
            return false;
        }
        return true;
    }
    
    public void move() {
        // Speed is split into x and y shares of a quarter, half or three quarters: 0 is +y, 4 is
        // +x, 8 is -y, 12 is -x. Integer division truncates, so speed 50 in direction 1 moves x by
        // 12 and y by 37.
        switch (this.direction) {
        case 0: 
            this.drawPos[1] += this.speed;
            break;
        case 1: 
            this.drawPos[0] += this.speed / 4;
            this.drawPos[1] += this.speed * 3 / 4;
            break;
        case 2: 
            this.drawPos[0] += this.speed / 2;
            this.drawPos[1] += this.speed / 2;
            break;
        case 3: 
            this.drawPos[0] += this.speed * 3 / 4;
            this.drawPos[1] += this.speed / 4;
            break;
        case 4: 
            this.drawPos[0] += this.speed;
            break;
        case 5: 
            this.drawPos[0] += this.speed * 3 / 4;
            this.drawPos[1] -= this.speed / 4;
            break;
        case 6: 
            this.drawPos[0] += this.speed / 2;
            this.drawPos[1] -= this.speed / 2;
            break;
        case 7: 
            this.drawPos[0] += this.speed / 4;
            this.drawPos[1] -= this.speed * 3 / 4;
            break;
        case 8: 
            this.drawPos[1] -= this.speed;
            break;
        case 9: 
            this.drawPos[0] -= this.speed / 4;
            this.drawPos[1] -= this.speed * 3 / 4;
            break;
        case 10: 
            this.drawPos[0] -= this.speed / 2;
            this.drawPos[1] -= this.speed / 2;
            break;
        case 11: 
            this.drawPos[0] -= this.speed * 3 / 4;
            this.drawPos[1] -= this.speed / 4;
            break;
        case 12: 
            this.drawPos[0] -= this.speed;
            break;
        case 13: 
            this.drawPos[0] -= this.speed * 3 / 4;
            this.drawPos[1] += this.speed / 4;
            break;
        case 14: 
            this.drawPos[0] -= this.speed / 2;
            this.drawPos[1] += this.speed / 2;
            break;
        case 15: 
            this.drawPos[0] -= this.speed / 4;
            this.drawPos[1] += this.speed * 3 / 4;
            break;
        }
        // Back to whole pixels, minus this direction's origin, giving the sprite's top-left
        // corner.
        this.offset[0] = (this.drawPos[0] / 100 - this.origins[this.direction][0]);
        this.offset[1] = (this.drawPos[1] / 100 - this.origins[this.direction][1]);
        // Moving forward tests the ZONE_A probes; a hit stops the car and forbids accelerate while
        // brake still backs it away. Reverse mirrors this with ZONE_B and brake. A clear step
        // re-enables both.
        if (this.speed > 0) {
            if ((this.collision.hitsObstacle(CarCollider.ZONE_A)) && (this.canBrake)) {
                this.speed = 0;
                this.canAccelerate = false;
            } else {
                this.canAccelerate = true;
                this.canBrake = true;
            }
        } else if (this.speed < 0) {
            if ((this.collision.hitsObstacle(CarCollider.ZONE_B)) && (this.canAccelerate)) {
                this.speed = 0;
                this.canBrake = false;
            } else {
                this.canAccelerate = true;
                this.canBrake = true;
            }
        } else if (!this.collision.hitsObstacle(CarCollider.ZONE_A)) {
            this.canAccelerate = true;
        } else if (!this.collision.hitsObstacle(CarCollider.ZONE_B)) {
            this.canBrake = true;
        }
    }
    
    public void turnRight() {
        // Turns two direction steps every turnInterval calls, wrapping between 14 and 0. While
        // reversing the rotation is mirrored, so the same key swings the car the other way.
        this.animTick = ((byte)(this.animTick + 1));
        if (this.animTick == this.turnInterval) {
            this.animTick = 0;
            if (this.speed >= 0) {
                if (this.direction == 14) {
                    this.direction = 0;
                } else {
                    this.direction = ((byte)(this.direction + 2));
                }
            } else if (this.speed < 0) {
                if (this.direction == 0) {
                    this.direction = 14;
                } else {
                    this.direction = ((byte)(this.direction - 2));
                }
            }
        }
    }
    
    public void turnLeft() {
        // Mirror of turnRight with its own counter: forward lowers direction by two, reverse
        // raises it.
        this.turnTick = ((byte)(this.turnTick + 1));
        if (this.turnTick == this.turnInterval) {
            this.turnTick = 0;
            if (this.speed >= 0) {
                if (this.direction == 0) {
                    this.direction = 14;
                } else {
                    this.direction = ((byte)(this.direction - 2));
                }
            } else if (this.speed < 0) {
                if (this.direction == 14) {
                    this.direction = 0;
                } else {
                    this.direction = ((byte)(this.direction + 2));
                }
            }
        }
    }
    
    public void draw(Graphics graphics) {
        // Because the flag alternates each call, a crashed car is drawn only on every other frame
        // and blinks. The region is drawn untransformed at the corner minus the camera offset,
        // with anchor 20 meaning TOP|LEFT.
        this.flipFlag = ((byte)(this.flipFlag * -1));
        if ((!this.collision.isCrashed()) || (this.flipFlag == 1)) {
            graphics.drawRegion(this.image, this.frameRects[this.direction][0], this.frameRects[this.direction][1], this.frameRects[this.direction][2], this.frameRects[this.direction][3], 0, this.offset[0] - this.camera.getOffset()[0], this.offset[1] - this.camera.getOffset()[1], 20);
        }
    }
    
    public void reset() {
        this.animTick = 0;
        this.turnTick = 0;
        this.speed = 0;
        this.canAccelerate = true;
        this.canBrake = true;
        this.flipFlag = 1;
        // Direction is restored before the corner is computed, since the corner uses that
        // direction's origin.
        this.direction = this.startDirection;
        this.drawPos[0] = (this.startX * 100);
        this.drawPos[1] = (this.startY * 100);
        this.offset[0] = (this.startX - this.origins[this.direction][0]);
        this.offset[1] = (this.startY - this.origins[this.direction][1]);
    }
}
