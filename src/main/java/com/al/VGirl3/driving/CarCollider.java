/*
 * Tests the car's probe points against the map's road cells and against screen rectangles, and
 * holds the crash flag that makes the car blink. World tests use Car.getPosition plus the current
 * direction's probe offsets; screen tests also subtract the camera offset. A new crash, and most
 * hits passed to resolveCollision, take 10000 off the GameScene animation countdown through the
 * scene singleton.
 */
package com.al.VGirl3.driving;

public class CarCollider {
    private Car car;
    private MazeLevel map;
    private boolean crashed = false;
    private Camera camera;
    /**
     * First probe index of each two-point zone; hitsObstacle checks that index and the next.
     */
    public static byte ZONE_A = 0;
    public static byte ZONE_B = 2;
    
    public CarCollider(Car car, MazeLevel map, Camera camera) {
        this.car = car;
        this.map = map;
        this.camera = camera;
    }
    
    public void setCrashed(boolean crashed) {
        // Only the change from not crashed to crashed is charged. 10000 is taken off
        // getElapsedMillis and set as the new frame interval, and the animation restarts; 45000
        // becomes 35000. At 10000 or less it becomes 0, which GameScene treats as a loss.
        if ((!this.crashed) && (crashed)) {
            if (GameScene.getInstance().getAnimation().getElapsedMillis() - 10000L > 0L) {
                GameScene.getInstance().setFrameInterval(GameScene.getInstance().getAnimation().getElapsedMillis() - 10000L);
                GameScene.getInstance().getAnimation().start();
            } else {
                GameScene.getInstance().setFrameInterval(0L);
            }
        }
        this.crashed = crashed;
    }
    
    public boolean hitsObstacle(byte zone) {
        boolean z = false;
        for (int i = zone; i < zone + 2; i++) {
            // isRoad takes the y coordinate first, then x.
            if (!this.map.isRoad(this.car.getPosition()[1] + this.car.getFrames()[i][1], this.car.getPosition()[0] + this.car.getFrames()[i][0])) {
                z = true;
                break;
            }
        }
        return z;
    }
    
    public boolean isCrashed() {
        return this.crashed;
    }
    
    public int resolveCollision(int x, int y, byte detectionType) {
        // A KIND_SIX_FRAME hit while isAtLimit is false costs nothing and returns 2 if the car's
        // screen y is past y, else 1. Every other hit takes the same 10000 charge and returns -1
        // or -2 by which side of x the car is on.
        if ((detectionType == Vehicle.KIND_SIX_FRAME) && (!this.car.isAtLimit())) {
            if (this.car.getPosition()[1] - this.camera.getOffset()[1] > y) {
                return 2;
            }
            return 1;
        }
        if (GameScene.getInstance().getAnimation().getElapsedMillis() - 10000L > 0L) {
            GameScene.getInstance().setFrameInterval(GameScene.getInstance().getAnimation().getElapsedMillis() - 10000L);
            GameScene.getInstance().getAnimation().start();
        } else {
            GameScene.getInstance().setFrameInterval(0L);
        }
        if (this.car.getPosition()[0] - this.camera.getOffset()[0] < x) {
            return -1;
        }
        return -2;
    }
    
    public boolean overlapsRect(int x, int y, int w, int h) {
        // Edges are inclusive, so a probe exactly on the border counts as inside.
        for (int frame = 0; frame < 4; frame++) {
            if ((x <= this.car.getPosition()[0] + this.car.getFrames()[frame][0] - this.camera.getOffset()[0]) && (x + w >= this.car.getPosition()[0] + this.car.getFrames()[frame][0] - this.camera.getOffset()[0]) && (y <= this.car.getPosition()[1] + this.car.getFrames()[frame][1] - this.camera.getOffset()[1]) && (y + h >= this.car.getPosition()[1] + this.car.getFrames()[frame][1] - this.camera.getOffset()[1])) {
                return true;
            }
        }
        // The centre adds each probe offset divided by 4, so truncation applies per term: x
        // offsets 10, 30, 10, 30 give 2+7+2+7 = 18, not 20.
        int centerX = this.car.getPosition()[0] - this.camera.getOffset()[0];
        int centerY = this.car.getPosition()[1] - this.camera.getOffset()[1];
        for (int part = 0; part < 4; part++) {
            centerX += this.car.getFrames()[part][0] / 4;
            centerY += this.car.getFrames()[part][1] / 4;
        }
        if ((x <= centerX) && (x + w >= centerX) && (y <= centerY) && (y + h >= centerY)) {
            return true;
        }
        return false;
    }
    
    public void clearCrashed() {
        this.crashed = false;
    }
    
    public void release() {
        // Releases the car too, so that car cannot be used afterwards.
        if (this.car != null) {
            this.car.release();
            this.car = null;
        }
        this.camera = null;
        this.map = null;
        System.gc();
    }
}
