/*
 * Moves one passer or npc car over the level and reports its frame box, position and crash state.
 * update is called each tick. Npc cars patrol back and forth in steer, four pixels per call, and
 * six-frame passers walk along y in stepState with random pauses at each end. Both test overlap
 * against the CarCollider in screen coordinates taken from the Camera, so bind must supply the
 * camera and collider before update or getRelativePos is called.
 */
package com.al.VGirl3.driving;

import com.al.VGirl3.core.MiniGame;

public class Vehicle {

	public static byte KIND_SIX_FRAME = 0;

	public static byte KIND_ONE_FRAME = 1;

	public static byte KIND_MULTI_FRAME = 2;

	public static byte KIND_CAR = 3;

	private int posX;

	private int posY;

	private int startX;

	private int endX;

	private int startY;

	private int endY;

	private byte kind;

	/**
	 * Direction along the current axis, either 1 or -1.
	 */
	private byte step = 1;

	private int halfLength;

	private int lateralOffset;

	// for passer
	private int waitTicks = 0;

	private int waitLimit = 0;

	private boolean chasing = true;

	private boolean moving = true;

	private boolean crashed = false;

	private boolean alive = true;

	private CarCollider obstacles;

	/**
	 * Holds one {x, y, width, height} box per frame. segment indexes it, and entries [2] and [3]
	 * size the collision test.
	 */
	private int[][] route;

	private byte crashCode = 0;

	private byte segment = 0;
	
	private Camera camera;

	public Vehicle(byte kind, int[][] route, int startX, int endX, int startY,
			int endY) {
		this.kind = kind;
		this.route = route;
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;

		this.posX = startX;
		this.posY = startY;
		
		// A car heading toward larger coordinates starts on frame 1, the same frame steer uses
		// when step is 1.
		if(kind == KIND_CAR && (startX < endX || startY < endY)) segment = 1;
	}

	public void bind(Camera cam, CarCollider obs) {
		camera = cam;
		obstacles = obs;
	}
	
	public void setChasing(boolean b) {
		chasing = b;
	}
	
	public boolean isMoving() {
		return moving;
	}
	
	public boolean isCrashed() {
		return crashed;
	}

	/**
	 * Six-frame passers move one pixel per tick between startY and endY. Frames 0 and 3 are the
	 * standing frames at the start and the end; with step 1 the frames cycle through 1 and 2, and
	 * with step -1 through 4 and 5. Multi-frame passers alternate frames 0 and 1, and one-frame
	 * passers do nothing here.
	 */
	public void stepState() {
		if (kind == KIND_SIX_FRAME) {
			waitTicks++;
			if (posY == endY) {
				step = -1;
				segment = 3;
				waitTicks = 0;

				if (chasing) {
					moving = false;
					// nextInt % 10 + 1 lies in -8..10, so the pause is a multiple of 10 from 0 to
					// 100 ticks. The extra step moves the passer off the end so this test does not
					// fire again on the next tick.
					waitLimit = Math.abs(MiniGame.random.nextInt() % 10 + 1) * 10;
					posY += step;
				} else {
					moving = true;
				}
			} else if (posY == startY) {
				step = 1;
				segment = 0;
				waitTicks = 0;

				if (chasing) {
					moving = false;
					waitLimit = Math.abs(MiniGame.random.nextInt() % 10 + 1) * 10;
					posY += step;
				} else {
					moving = true;
				}
			}
			if (waitTicks > waitLimit) {
				posY += step;
				switch (segment) {
				case 0:
					if (step == 1) {
						segment = 1;
					} else {
						segment = 4;
					}
					break;
				case 1:
					segment = 2;
					break;
				case 2:
					segment = 1;
					break;
				case 3:
					segment = 4;
					break;
				case 4:
					segment = 5;
					break;
				case 5:
					segment = 4;
					break;
				}
			}
		} else if (kind == KIND_MULTI_FRAME) {
			// toggle between the two frames
			if (segment == 0) {
				segment = 1;
			} else {
				segment = 0;
			}
		} 
	}
	
	private void steer() {
		// An endY of -1, the loader's value for a missing key, means a horizontal patrol. The
		// bounds are checked before moving, so the car can pass a bound by up to four pixels: with
		// startX 100 and endX 300 it turns back at 304.
		if(endY == -1) {
			if((startX < endX && posX > endX) || (startX > endX && posX > startX)) {
				step = -1;
				segment = 0;
			} else if((startX < endX && posX < startX) || (startX > endX && posX < endX)) {
				step = 1;
				segment = 1; 
			}
			posX += step * 4;
		} else {
			if((startY < endY && posY > endY) || (startY > endY && posY > startY)) {
				step = -1;
				segment = 0;
			} else if((startY < endY && posY < startY) || (startY > endY && posY < endY)) {
				step = 1;
				segment = 1; 
			}
			posY += step * 4;
		}
	}

	public int[] getCurrentBox() {
		return route[segment];
	}

	public int getCrashCode() {
		return crashCode;
	}

	public int[] getRelativePos() {
		return new int[] { posX - camera.getOffset()[0],
				posY - camera.getOffset()[1] };
	}

	public int[] getPosition() {
		return new int[] { posX, posY };
	}

	public boolean isAlive() {
		return alive;
	}

	public void update() {
		if (!crashed) {
			if (kind == KIND_CAR) {
				// A hit stops the car's patrol and marks the collider crashed. Once clear, a
				// stopped car resumes only after it has left the screen completely.
				if (obstacles.overlapsRect(posX - camera.getOffset()[0], posY
						- camera.getOffset()[1], route[segment][2],
						route[segment][3])) {
					GameScene.getInstance().vibrateDevice();
					obstacles.setCrashed(true);
					chasing = false;
				} else {
					if (chasing) {
						steer();
					} else {
						obstacles.setCrashed(false);
						if(posX - camera.getOffset()[0] < - route[segment][2] || posX - camera.getOffset()[0] > MiniGame.screenSize[0]
						             || posY - camera.getOffset()[1] < -route[segment][3] || posY - camera.getOffset()[1] > MiniGame.screenSize[1]) {
							chasing = true;
						}
					}
				}
			} else {
				if (obstacles.overlapsRect(posX - camera.getOffset()[0], posY
						- camera.getOffset()[1], route[segment][2],
						route[segment][3])) {
					switch (obstacles.resolveCollision(posX
							- camera.getOffset()[0], posY
							- camera.getOffset()[1], kind)) {
					// Codes -1 and -2 knock the passer aside with crash code 5 or 6, and the
					// crashed branch below lets waitTicks reach 10 before alive turns false. Codes
					// 1 and 2 restart the walk from the standing frame at the start or end; any
					// other code changes nothing.
					case -1:
						GameScene.getInstance().vibrateDevice();
						// knocked aside; removed after waitLimit ticks
						moving = true;
						posX = posX + lateralOffset;
						posY = posY + lateralOffset - halfLength;
						crashCode = 5;
						segment = 0;
						crashed = true;
						waitTicks = 0;
						waitLimit = 10;
						break;
					case -2:
						GameScene.getInstance().vibrateDevice();
						// knocked aside; removed after waitLimit ticks
						moving = true;
						posX = posX - (halfLength + lateralOffset);
						posY = posY + lateralOffset - halfLength;
						crashCode = 6;
						segment = 0;
						crashed = true;
						waitTicks = 0;
						waitLimit = 10;
						break;
					case 1:
						step = 1;
						segment = 0;
						stepState();
						break;
					case 2:
						step = -1;
						segment = 3;
						stepState();
						break;
					}
				} else {
					stepState();
				}
			}
		} else {
			if (waitTicks < waitLimit) waitTicks++;
			else {
				alive = false;
			}
		}
	}

	public void release() {
		route = null;
		obstacles = null;
		camera = null;

		System.gc();
	}

	private void resetState() {
		posX = startX;
		posY = startY;
		step = 1;
		waitTicks = 0;
		waitLimit = 0;
		chasing = true;
		moving = true;
		crashed = false;
		alive = true;
		crashCode = 0;
	}
	
	/**
	 * resetState leaves segment alone, so restart and restartReversed set the starting frame
	 * first.
	 */
	public void restart() {
		segment = 0;
		resetState();
	}
	
	public void restartReversed() {
		segment = 1;
		resetState();
	}
}
