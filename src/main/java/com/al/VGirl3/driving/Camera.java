/*
 * Keeps the screen's scroll offset over the level, in level pixels, and recomputes it from the
 * car's position on each update, either centring the car or scrolling only when the car nears a
 * screen edge. getOffset and update return the same array, which Vehicle subtracts from its own
 * position to get screen coordinates.
 */
package com.al.VGirl3.driving;

import com.al.VGirl3.core.MiniGame;

public class Camera {

	private Car car;

	private MazeLevel level;

	private int[] offset = new int[2];
	
	private final byte modeCenter = 0;
	
	private final byte modeFollow = 1;
	
	private int margin = 10;

	private int mode = 0;
	
	public Camera(Car car, MazeLevel level) {
		this.car = car;
		this.level = level;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int cameraMode) {
		mode = cameraMode;
	}

	/**
	 * Works on each axis on its own. With screen width 240, car width 20 and margin 10, a car at
	 * offset+215 passes the right limit offset+210, so the offset becomes x-210. The level-size
	 * test stops scrolling near the level's far edge.
	 */
	public void followCar() {
		if (car.getPosition()[0] >= margin
				&& car.getPosition()[0] < offset[0] + margin) {
			offset[0] = car.getPosition()[0] - margin;
		} else if (car.getPosition()[0] < level.getPixelSize()[0]
				- car.getSize()[0] - margin
				&& car.getPosition()[0] > offset[0]
						+ (MiniGame.screenSize[0] - car.getSize()[0] - margin)) {
			offset[0] = car.getPosition()[0]
					- (MiniGame.screenSize[0] - car.getSize()[0] - margin);
		}

		if (car.getPosition()[1] >= margin
				&& car.getPosition()[1] < offset[1] + margin) {
			offset[1] = car.getPosition()[1] - margin;
		} else if (car.getPosition()[1] < level.getPixelSize()[1]
				- car.getSize()[1] - margin
				&& car.getPosition()[1] > offset[1]
						+ (MiniGame.screenSize[1] - car.getSize()[1] - margin)) {
			offset[1] = car.getPosition()[1]
					- (MiniGame.screenSize[1] - car.getSize()[1] - margin);
		}
	}

	/**
	 * Keeps the offset within 0 to level size minus screen size. With screen 240 and level 800,
	 * car x 100 gives 0, car x 700 gives 560 and car x 400 gives 280.
	 */
	public void centerOnCar() {
		if (car.getPosition()[0] < MiniGame.screenSize[0] / 2) {
			offset[0] = 0;
		} else if (car.getPosition()[0] > level.getPixelSize()[0]
				- MiniGame.screenSize[0] / 2) {
			offset[0] = (int) (level.getPixelSize()[0] - MiniGame.screenSize[0]);
		} else {
			offset[0] = car.getPosition()[0] - MiniGame.screenSize[0] / 2;
		}

		if (car.getPosition()[1] < MiniGame.screenSize[1] / 2) {
			offset[1] = 0;
		} else if (car.getPosition()[1] > level.getPixelSize()[1]
			      - MiniGame.screenSize[1] / 2) {
			offset[1] = level.getPixelSize()[1] - MiniGame.screenSize[1];
		} else {
			offset[1] = car.getPosition()[1] - MiniGame.screenSize[1] / 2;
		}
	}

	public int[] getOffset() {
		return offset;
	}

	public int[] update() {
		switch (mode) {
			case modeCenter:
				centerOnCar();
				break;
			case modeFollow:
				followCar();
				break;
		}
		return offset;
	}

	/**
	 * box[2] and box[3] are width and height. The result is true while the screen position lies
	 * between minus the box size and the screen size, edges included.
	 */
	public boolean isInView(int[] pos, int[] box) {
		if ((pos[0] - offset[0] >= -box[2]) && (pos[0] - offset[0] <= MiniGame.screenSize[0])
				&& (pos[1] - offset[1] >= -box[3])
				&& (pos[1] - offset[1] <= MiniGame.screenSize[1])) {
			return true;
		} else {
			return false;
		}
	}

	public void release() {
		if (car != null) {
			car.release();
			car = null;
		}

		// From here on, getOffset returns null, and update, reset and isInView cannot be used on
		// this camera.
		offset = null;

		System.gc();
	}

	public void reset() {
		offset[0] = 0;
		offset[1] = 0;
		mode = 0;
	}

}
