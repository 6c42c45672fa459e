/*
 * Runs a three-level side-scrolling mini-game on top of MiniGame. onStart reads images and music
 * from the GameContext in a fixed order, and then updateGame and paintContent drive the game once
 * per tick. Holding a key makes the pilot rise and releasing it makes it sink. Three lane values
 * set the pilot's frame and the direction of its drift. Scripted obstacles enter from the right,
 * and energy drains faster the higher the pilot is. Each wrap of the two scrolling strips adds to
 * levelProgress; reaching a level's distance either runs a closing-bars transition into the next
 * level or, after the last one, leads to a landing target. getResultMode both reports the outcome
 * and applies the out-of-energy consequences, so every caller triggers that side effect.
 */
package com.al.VGirl3.scuba;

import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpeedFlyScreen extends MiniGame {
	/**
	 * Raised in steps from 20 to 100 while onStart runs, for getLoadingPercent to report.
	 */
	private int loadingPercent;
	public String playIntroText;
	public String keyIntroText;
	public String winText;
	public String loseText;

	private boolean blinking = false;

	private int topOffset;
	private int playHeight;

	// Lanes
	private final int noLane = -1;
	private final int laneTop = 0;// top
	private final int laneMiddle = 1;// middle
	private final int laneBottom = 2;// bottom
	private final int laneCount = 3;
	private boolean controlsEnabled = false;

	private static int LEVEL_COUNT = 3;
	private int currentLevel = 0;
	private final int[] levelDistances = { 120, 85, 300 };
	private final int[] levelProgress = new int[3];
	private final int[] laneYs = new int[3]; // Y coords of the laneTop, laneMiddle, laneBottom
	private final int lanePadding = 20;
	private final int laneStartIndex = 0;
	private final int laneMidIndex = 1;
	private final int laneEndIndex = 2;
	private final int laneCountIndex = 3;

	// each step: { obstacle type, lane, delay before the step, speed factor }
	private final int[][][] levelScript = { { { 0, 0, 50, 4 },
			{ 0, 1, 50, 4 },
			{ 0, 2, 50, 4 }, { 0, 1, 50, 4 }, { 0, 2, 50, 4 }, { 2, 0, 50, 5 }, { 0, 0, 50, 4 }, { 0, 1, 50, 8 },
			{ 0, 2, 0, 8 }, { 0, 0, 50, 8 }, { 0, 1, 20, 8 }, { 2, 2, 50, 5 }, { 0, 2, 50, 8 }, { 0, 1, 20, 8 },
			{ 0, 0, 20, 8 }, { 0, 2, 20, 8 }, { 0, 0, 50, 10 }, { 2, 0, 50, 5 }, { 0, 1, 0, 10 }, { 0, 2, 0, 10 },
			{ 0, 0, 50, 10 }, { 0, 1, 0, 10 }, { 0, 1, 50, 10 }, { 2, 0, 50, 5 }, { 0, 2, 0, 10 }, { 0, 0, 20, 4 },
			{ 0, 2, 0, 4 }, { 0, 1, 30, 10 }, { 0, 0, 30, 10 }, { 0, 2, 30, 10 }, { 2, 0, 50, 5 }, },
			{ { 0, 0, 50, 3 }, { 1, 1, 50, 2 }, { 0, 2, 50, 4 }, { 0, 1, 50, 4 }, { 2, 2, 50, 5 }, { 0, 0, 50, 5 },
					{ 0, 2, 50, 6 }, { 1, 1, 50, 4 }, { 1, 0, 0, 3 }, { 0, 2, 50, 8 }, { 2, 2, 20, 3 }, { 0, 1, 20, 8 },
					{ 0, 1, 50, 8 }, { 1, 2, 20, 4 }, { 1, 0, 20, 4 }, { 0, 2, 20, 8 }, { 2, 0, 50, 5 }, { 1, 0, 50, 4 },
					{ 0, 1, 0, 10 }, { 0, 0, 0, 10 }, { 1, 2, 50, 3 }, { 1, 1, 0, 2 }, { 0, 0, 50, 10 }, { 0, 1, 0, 10 },
					{ 2, 0, 50, 3 }, { 1, 0, 20, 4 }, { 1, 2, 0, 6 }, { 0, 1, 30, 10 }, { 1, 0, 40, 3 },
					{ 1, 1, 30, 3 }, { 1, 2, 30, 4 }, { 2, 0, 50, 5 }, },
			{ { 1, 2, 50, 3 }, { 1, 0, 50, 2 }, { 1, 1, 50, 4 }, { 1, 2, 50, 4 }, { 2, 2, 50, 5 }, { 0, 0, 50, 5 },
					{ 1, 0, 50, 5 }, { 1, 2, 50, 4 }, { 1, 1, 20, 3 }, { 0, 0, 50, 8 }, { 2, 1, 20, 3 },
					{ 1, 0, 20, 3 }, { 1, 1, 50, 4 }, { 1, 2, 30, 5 }, { 1, 0, 30, 3 }, { 1, 1, 30, 3 },
					{ 2, 0, 50, 5 }, { 1, 0, 50, 4 }, { 1, 1, 20, 6 }, { 1, 2, 20, 4 }, { 1, 0, 50, 3 },
					{ 1, 1, 20, 2 }, { 2, 2, 50, 3 }, { 0, 0, 50, 14 }, { 0, 1, 10, 13 }, { 0, 0, 10, 12 },
					{ 0, 2, 10, 14 }, { 0, 1, 10, 11 }, { 1, 0, 40, 3 }, { 1, 1, 50, 3 }, { 1, 2, 30, 4 },
					{ 2, 0, 50, 5 }, } };

	/**
	 * Index of the next levelScript step to spawn, and the number of ticks left before it spawns;
	 * -1 in both makes the first updateObstacles tick move straight to step 0.
	 */
	private int scriptStep = -1;
	private int scriptDelay = -1;

	private final int spawnLaneLeft = 0;
	private final int spawnLaneMid = 1;
	private final int spawnLaneRight = 2;

	/**
	 * True during the closing-bars transition between levels; while it is set, setControlsEnabled
	 * accepts only disabling.
	 */
	private boolean inRecovery = false;
	private int barColor = 0x000000;
	/**
	 * Pixels added to barOffset on each paint; the sign flips when the bars meet at mid-screen and
	 * flips back at zero.
	 */
	private int barStep = 5;

	private int barOffset = 0;
	// Intro background
	private MovingObject introSprite;
	private final int introWidth = 19;
	private final int introHeight = 202;

	private MovingObject playerSprite;
	/**
	 * Used as the tile width of each level's front strip and as the divisor for counting its
	 * tiles, not as a velocity.
	 */
	private final int[] playerSpeeds = { 89, 110, 27 };
	/**
	 * Used as the tile height of each level's front strip, which is placed so its bottom meets the
	 * layer's bottom edge.
	 */
	private final int[] playerYs = { 100 - 6, 100 - 4, 79 };
	/**
	 * Velocity of the front strip, in thousandths of a pixel per tick, as the getVelocityX() /
	 * 1000 steps elsewhere show.
	 */
	private final int playerStartX = -5000;

	private MovingObject rivalSprite;
	private final int[] rivalSpeeds = { 45, 109, 34 };
	private final int[] rivalYs = { 63, 39, 38 };
	private int trackBottomY;
	private final int rivalStartX = -2000;

	private MovingObject bonusSprite;
	private final int bonusWidth = 159;
	private final int bonusHeight = 88;
	private final int[] bonusFrames = { 10, 27, 90, 10 };

	private MovingObject pilotSprite;
	private final int pilotWidth = 91;
	private final int pilotHeight = 52;
	private final int[] pilotFrames = { 17, 8, 68, 26 };
	/**
	 * Rectangle relative to the pilot (x, y, width, height) that getResultMode tests against the
	 * landing target; it is a thin strip near the pilot's lower edge.
	 */
	private final int[] pilotHitBox = { 4, 41, 74, 4 };
	private int pilotStartX;
	private int pilotStartY;
	private final int shiftStep = 4500;
	/**
	 * Vertical velocity while rising: applied once for the outer lanes and twice for the middle
	 * lane.
	 */
	private final int shiftOffset = -1500; // Y velocity offset for shifting between lanes
	private int currentLane;
	/**
	 * Whether the rise key is currently held; setLane reuses it so that changing lane keeps the
	 * current rise or sink mode.
	 */
	private boolean lanesFrozen;

	private MovingObject pointerSprite;
	private final int pointerWidth = 76;
	private final int pointerHeight = 22;
	/**
	 * Indexed by lane; the pointer is always placed at the pilot's position plus these offsets.
	 */
	private final int[] pointerOffsetX = { 15, 15, 29 }; // X offset relative to pilotSprite
	private final int[] pointerOffsetY = { -3, -3, 4 };

	private MovingObject effectSprite;
	private final int[] effectWidths = { 85, 82 };
	private final int[] effectHeights = { 76, 84 };
	private final int[] effectOffsetX = { 5, 3 }; // Offset X relative to pilotSprite
	private final int[] effectOffsetY = { -32, -12 };
	private final int[] effectDurations = { 20, 20 }; // Hit effect duration
	/**
	 * Ticks left on the current hit effect; updateEffect removes the effect when it reaches 0, and
	 * updateEnergy's blink waits until then.
	 */
	private int effectTimer = 0;
	private final int[] effectVibrate = { 1000, 1000 };

	// Obstacles
	private final int obstacleTypes = 4;
	// Storing last hit type
	private int lastHitType = -1; // -1 = none, 0..2 = obstacle type hit, 3 = hit the bottom edge
	private MovingObject[] obstacles = new MovingObject[obstacleTypes];
	/**
	 * Type of the obstacle in each slot, read after a slot is cleared to choose the hit response.
	 */
	private int[] obstacleTypeIdx = new int[obstacleTypes];
	/**
	 * Base X velocity of each slot's obstacle, kept so applyLaneLayout can restore it after
	 * scaling it by 5/6.
	 */
	private int[] obstacleEnds = new int[obstacleTypes];
	/**
	 * Energy change per hit type, indexed like lastHitType; type 1 and the bottom edge (3) each
	 * remove a full bar, and type 2 adds half a bar.
	 */
	private final int[] hitEnergyDelta = { -10000, -100000, 50000, -100000 };
	private final int[] obstacleMinSpeed = { -1000, -1500, -500 };
	private final int[] obstacleMaxSpeed = { -500, -750, -500 };
	private final int[] obstacleWidths = { 19, 39, 19 };
	private final int[] obstacleHeights = { 22, 59, 78 };
	private final int[][][] obstacleFrames = {
			{ { 1 },
					{ 6 }, { 16 }, { 10 } },
			{ { 4, 10 }, { 2, 34 }, { 30, 12 }, { 30, 25 } },
			{ { 1 }, { 15 }, { 16 }, { 62 } } };

	// HUD
	private final int hudPadding = 20;
	private final int maxEnergy = 100000;
	private int energy = maxEnergy;
	/**
	 * 30000: below this the energy bar flashes on every tick.
	 */
	private final int lowEnergyThreshold = maxEnergy * 30 / 100;

	private final int penaltyMin = -300;
	private final int penaltyMax = -50;
	private final int hudMargin = 20;
	private int blinkTimer = 0;
	private final int bobRange = 10;
	/**
	 * Set to 10 by a type-0 hit that leaves energy above 0; while it is above 0, collisions and
	 * spawning pause and the lane is scrambled each tick.
	 */
	private int pendingVibrate = 0; // countdown after an obstacle hit

	private Image background;
	private int backgroundX;
	private int backgroundY;

	private final int barX = 14;
	private final int barYOffset = 19;
	private final int barWidth = 4;
	private final int barHeight = 41;
	private final int[] barColors = { 0xFDB900, 0xFD8F00, 0xFD5300, 0xffffff };
	/**
	 * Chooses between the orange stripe colours and white in drawEnergyGauge; toggling it each
	 * tick makes the bar flash.
	 */
	private boolean barLit = true;

	private final int levelCount = 3;
	private int gaugeX;
	/**
	 * Laid out for a 320-pixel-tall layer; onStart shifts it by the actual layer height.
	 */
	private int gaugeY = 296;
	private final int gaugeWidth = 112;
	private final int gaugeHeight = 11;

	private Image[] playerFrames = new Image[3];
	private Image[] rivalFrames = new Image[3];
	private Image[] obstacleImages = new Image[3];
	private Image[] effectImages = new Image[2];
	private Image bonusImage = null;

	public static String[] speedFlyImages = {
			"/speed_fly_1.png",
			"/speed_fly_2.png",
			"/speed_fly_3.png",
			"/speed_fly_4.png",
			"/speed_fly_5.png",
			"/speed_fly_6.png",
			"/speed_fly_7.png",
			"/speed_fly_8.png",
			"/speed_fly_9.png",
			"/speed_fly_10.png",
			"/speed_fly_11.png",
			"/speed_fly_12.png",
			"/speed_fly_13.png",
			"/speed_fly_14.png",
			"/speed_fly_15.png",
			"/speed_fly_16.png"
	};

	public static String[] musicFiles = { "/speed_fly_1_background.mid",
			"/speed_fly_2.mid", "/speed_fly_3.mid" };

	/**
	 * Keeps the context for onStart to read assets from, and rewinds it after the constructor's
	 * readInt. The last entry in each score row is left at 0 here because getScoreLevel writes it.
	 */
	public SpeedFlyScreen(String id, TextRenderer renderer, GameContext context) {
		super(id, "", "", LEVEL_COUNT, context.readInt());
		setCurrentCount(3);
		this.pendingRequest = context;
		pendingRequest.rewind();
		setScoreDeltas(new int[][] {
				new int[] { 10, 10, 10, 10, 10, 0 },
				new int[] { -10, -10, -10, -10, -10, 0 }
		});
	}

	/**
	 * If loading throws, the trace is printed and the four texts are still requested from the
	 * resource.
	 */
	protected void loadStrings() {
		TextResource textResource = getStage().getMidlet().getResourceLoader();
		try {
			textResource.load("-girla");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		playIntroText = textResource.getText("SPEED_PLAYINTRO");
		keyIntroText = textResource.getText("SPEED_KEYINTRO");
		winText = textResource.getText("SPEED_WIN");
		loseText = textResource.getText("SPEED_LOSE");
		textResource.unload();
	}

	/**
	 * The reads from pendingRequest must match the layout of the context exactly: an int and a
	 * skipped entry, an int, the intro image, three interleaved player and rival frames, pilot,
	 * pointer, overlay, three obstacle images, two effect images, the bonus image, an int, and the
	 * music bytes. The context is then dropped, so this method can build its assets only once.
	 */
	protected void onStart() {
		loadStrings();
		setTextKeys(playIntroText, keyIntroText);
		super.onStart();

		if (isArcadeMode()) {
			setResultAltTexts(winText, loseText);
		} else {
			setResultTexts(winText, loseText);
		}

		topOffset = ((MainCanvas) getStage()).getTopBarHeight();
		playHeight = getLayerHeight() - topOffset;
		// 210 is the rival strip's y on a 320-pixel-tall layer, moved by the difference in height.
		trackBottomY = 210 + getLayerHeight() - 320;
		// One row with enough columns of introWidth to span the screen width.
		int[][] tiles = new int[getWidth2() / introWidth + 1][1];
		loadingPercent = 20;
		Image introImage = null;
		Image pilotImage = null;
		Image pointerImage = null;

		pendingRequest.readInt();
		pendingRequest.skip();

		pendingRequest.readInt();
		introImage = toImage(pendingRequest.readContext());
		for (int i = 0; i < playerFrames.length; i++) {
			playerFrames[i] = toImage(pendingRequest.readContext());
			rivalFrames[i] = toImage(pendingRequest.readContext());
		}
		pilotImage = toImage(pendingRequest.readContext());
		pointerImage = toImage(pendingRequest.readContext());
		background = toImage(pendingRequest.readContext());
		for (int i = 0; i < obstacleImages.length; i++) {
			obstacleImages[i] = toImage(pendingRequest.readContext());
		}
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = toImage(pendingRequest.readContext());
		}
		bonusImage = toImage(pendingRequest.readContext());
		pendingRequest.readInt();
		((MainCanvas) getStage()).logDebug("before sound");
		addMusic(musicFiles[0], MiniGame.getMessageBytes(pendingRequest.readContext()));
		((MainCanvas) getStage()).logDebug("after sound1");
		pendingRequest.rewind();

		// From here on, only the images already decoded into fields are available; restartGame and
		// startNextLevel rebuild sprites from those arrays.
		pendingRequest = null;

		introSprite = new MovingObject(introImage, introWidth, introHeight);
		introSprite.setTiles(tiles);
		introSprite.setPosition(0, topOffset);
		loadingPercent = 40;

		// Starts at x 0 and moves left at 5 pixels per tick; wrapping in updateGame keeps the
		// strip covering the screen.
		playerSprite = createSprite(playerFrames[currentLevel], playerSpeeds[currentLevel], playerYs[currentLevel], 0,
				getLayerHeight() - playerYs[currentLevel], playerStartX, 0);

		rivalSprite = createSprite(rivalFrames[currentLevel], rivalSpeeds[currentLevel], rivalYs[currentLevel], 0,
				trackBottomY, rivalStartX, 0);

		loadingPercent = 50;
		pilotStartX = getWidth2() / 10;
		// Centres the pilot vertically within the play area below the top bar.
		pilotStartY = (playHeight - pilotHeight) / 2;
		currentLane = laneMiddle;
		pilotSprite = new MovingObject(pilotImage, pilotWidth, pilotHeight);
		pilotSprite.setPosition(pilotStartX, pilotStartY);
		pilotSprite.setBoxArray(pilotFrames);

		pointerSprite = new MovingObject(pointerImage, pointerWidth, pointerHeight);
		pointerSprite.setPosition(pilotStartX + pointerOffsetX[currentLane], pilotStartY + pointerOffsetY[currentLane]);

		// Must run after both pilotSprite and pointerSprite exist, because setLane moves the
		// pointer and applyLaneLayout sets velocities on the strips and the pilot.
		setLane(currentLane);
		applyLaneLayout(false);
		loadingPercent = 70;

		for (int i = 0; i < levelProgress.length; i++) {
			// Progress is counted in tiles and starts at the number of tiles that already fit
			// across the screen, plus 2; for example, a width of 240 and a tile of 89 give 2 + 2 =
			// 4.
			levelProgress[i] = getWidth2() / playerSpeeds[i] + 2;
		}
		loadingPercent = 80;

		backgroundX = 0;
		backgroundY = topOffset;
		// Lane Y positions:
		for (int i = 0; i < laneYs.length; i++) {
			// Divides the play height into four bands and puts lanes on the three inner borders,
			// 20 pixels lower; for example, a playHeight of 280 gives topOffset + 90, + 160 and +
			// 230.
			laneYs[i] = topOffset + (playHeight / (laneYs.length + 1)) * (i + 1) + lanePadding;
		}

		gaugeX = (getWidth2() - gaugeWidth) / 2;
		// For example, a layer 300 pixels tall moves the gauge from 296 up to 276.
		gaugeY -= 320 - getLayerHeight();
		loadingPercent = 100;
	}

	private MovingObject createSprite(Image img, int wd, int height, int x, int y, int velx, int vely) {
		// Two extra columns beyond the screen width give the wrap logic in updateGame room to
		// reposition the strip before a gap shows.
		int[][] bgTiles = new int[getWidth2() / wd + 2][1];
		MovingObject obj = new MovingObject(img, wd, height);
		obj.setTiles(bgTiles);
		obj.setPosition(x, y);
		obj.setVelocity(velx, vely);
		return obj;
	}

	/**
	 * Takes the first empty slot among the four; if all four are full, the step is dropped
	 * silently.
	 */
	private void spawnObstacle(int type, int lane, int mul) {
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] == null) {
				obstacles[i] = new MovingObject(obstacleImages[type], obstacleWidths[type], obstacleHeights[type]);
				// The obstacle's bottom sits on the lane line, give or take a random offset from
				// -10 to 9 pixels.
				obstacles[i].setPosition(getWidth2(),
						laneYs[lane] - obstacleHeights[type] + Math.abs(random.nextInt()) % 20 - 10);
				// Draws a speed between the type's max and min and scales it by the script factor.
				// For type 0, the modulus is 499, giving -500 to -998; a factor of 4 then gives
				// -2000 to -3992. For type 2, the modulus is 1, so its speed is always exactly
				// -500 times the factor.
				obstacles[i].setVelocity(mul * (-Math.abs(random.nextInt())
						% Math.abs(obstacleMinSpeed[type] - obstacleMaxSpeed[type] + 1) + obstacleMaxSpeed[type]), 0);
				obstacles[i].setAnimating(true);
				obstacles[i].setBoxArrays(obstacleFrames[type]);
				obstacleTypeIdx[i] = type;
				obstacleEnds[i] = obstacles[i].getVelocityX();
				break;
			}
		}
	}

	/**
	 * Repositions the pointer from the pilot's current position and reapplies the current rise or
	 * sink mode, so any lane change takes effect on the pilot's velocity at once.
	 */
	private void setLane(int lane) {
		currentLane = lane;
		pilotSprite.setFrame(currentLane);
		// Gives pointer frame 0 for the top and bottom lanes and 2 for the middle lane; updateGame
		// then alternates within each pair.
		pointerSprite.setFrame((2 * currentLane) % 4);
		if (currentLane == laneBottom) {
			pointerSprite.setTransform(2);
		} else {
			pointerSprite.setTransform(0);
		}
		// Update pointer position to follow pilot
		pointerSprite.setPosition(pilotSprite.getX() + pointerOffsetX[currentLane],
				pilotSprite.getY() + pointerOffsetY[currentLane]);
		applyLaneLayout(lanesFrozen);
	}

	private void setControlsEnabled(boolean flag) {
		// Equivalent to "not in recovery, or disabling", so the recovery transition cannot be
		// interrupted by re-enabling.
		if ((inRecovery && !flag) || !inRecovery) {
			this.controlsEnabled = flag;
			pilotSprite.setAnimating(flag);
			pointerSprite.setAnimating(flag);
		}
	}

	/**
	 * Sets the velocity of the pilot and the pointer from the lane and the freeze flag. On levels
	 * 0 to 2, it also restores the strips and obstacles to their base speeds before any top-lane
	 * slowdown is applied.
	 */
	private void applyLaneLayout(boolean freeze) {
		lanesFrozen = freeze;
		if (currentLevel <= 2) {
			playerSprite.setVelocity(playerStartX, 0);
			rivalSprite.setVelocity(rivalStartX, 0);
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i] != null) {
					obstacles[i].setVelocity(obstacleEnds[i], 0);
				}
			}
		}
		// Rising: the top lane drifts left at 4.5 px/tick, the middle lane stays put, and the
		// bottom lane drifts right. The middle lane climbs at 3 px/tick and the others at 1.5.
		if (freeze) {
			if (currentLane == laneMiddle) {
				pilotSprite.setVelocity((currentLane - 1) * shiftStep, 2 * shiftOffset);
			} else {
				pilotSprite.setVelocity((currentLane - 1) * shiftStep, shiftOffset);
				if (currentLane == laneTop) {
					// Top lane while rising: the strips slow to five sixths of their speed; for
					// example, -5000 + 5000/6 gives -4167 for the front strip, and -2000 gives
					// -1667 for the rival strip.
					playerSprite.setVelocity(playerStartX + (currentLane - 1) * playerStartX / 6, 0);
					rivalSprite.setVelocity(rivalStartX + (currentLane - 1) * rivalStartX / 6, 0);
					for (int i = 0; i < obstacles.length; i++) {
						if (obstacles[i] != null) {
							obstacles[i].setVelocity(obstacleEnds[i] * 5 / 6, 0);
						}
					}
				}
			}
		} else {
			// Sinking at 4.5 px/tick, with the horizontal drift reversed and halved: the top lane
			// gives +2250 and the bottom lane -2250.
			pilotSprite.setVelocity(-(currentLane - 1) * shiftStep / 2, shiftStep);
		}
		// The pointer copies the pilot's velocity so the two move as one.
		pointerSprite.setVelocity(pilotSprite.getVelocityX(), pilotSprite.getVelocityY());
	}

	private void setObstaclesActive(boolean flag) {
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].setAnimating(flag);
			}
		}
	}

	private void setTrailActive(boolean flag) {
		playerSprite.setAnimating(flag);
		rivalSprite.setAnimating(flag);
	}

	/**
	 * Stops every moving part; onResume restarts them, but only in game state 2.
	 */
	@Override
	protected void onPause() {
		setControlsEnabled(false);
		setTrailActive(false);
		setObstaclesActive(false);
		if (effectSprite != null) {
			effectSprite.setAnimating(false);
		}
		if (bonusSprite != null) {
			bonusSprite.setAnimating(false);
		}
	}

	/**
	 * Restarts the strips only on levels 0 to 2, because after the last level their velocities
	 * have been set to zero. The landing target resumes only once its right edge is already inside
	 * the screen.
	 */
	@Override
	protected void onResume() {
		if (getGameState() == 2) {
			System.out.println("resume() - start");
			setControlsEnabled(true);
			if (currentLevel <= 2) {
				setTrailActive(true);
			}
			setObstaclesActive(true);
			applyLaneLayout(false);
			if (effectSprite != null) {
				effectSprite.setAnimating(true);
			}
			if (currentLevel > 2 && bonusSprite.getX() + bonusWidth + bonusSprite.getVelocityX() / 1000 < getWidth2()) {
				if (bonusSprite != null) {
					bonusSprite.setAnimating(true);
				}
			}
			System.out.println("resume() - end");
		}
	}

	@Override
	protected void onShow() {
	}

	@Override
	protected void onHide() {
	}

	protected void dispatchKeyStates(boolean[] astatekeys) {
	}

	/**
	 * Releasing key -5 or -1 switches back to sinking.
	 */
	@Override
	protected void keyReleased(int x, long duration) {
		if (getGameState() == 2) {
			if (controlsEnabled) {
				if (x == -5 || x == -1) {
					applyLaneLayout(false);
				}
			}
		}
	}

	/**
	 * Keys -5 and -1 switch to rising; keys -3 and -4 step the lane up or down, clamped to the
	 * range 0 to 2. All keys are ignored unless the state is 2 and controls are enabled.
	 */
	@Override
	protected void keyPressed(int button, long duration) {
		super.keyPressed(button, duration);
		if (getGameState() == 2) {
			System.out.println("key00");
			if (controlsEnabled) {
				System.out.println("key01");
				if (button == -5 || button == -1) {
					applyLaneLayout(true);
				} else {
					if (button == -3) {
						setLane(Math.max(laneTop, currentLane - 1));
					} else if (button == -4) {
						setLane(Math.min(laneBottom, currentLane + 1));
					}
				}
			}
		}
	}

	/**
	 * Advances every live sprite by one tick of its velocity; the pilot and the pointer are
	 * updated together so their offset stays fixed.
	 */
	private void updateSprites() {
		rivalSprite.update();
		playerSprite.update();
		if (bonusSprite != null) {
			bonusSprite.update();
		}
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].update();
			}
		}
		if (pilotSprite != null) {
			pilotSprite.update();
			pointerSprite.update();
		}
		if (effectSprite != null) {
			effectSprite.update();
		}
	}

	/**
	 * Per-tick order: obstacles and spawning (state 2 only), energy and blinking, sprite motion,
	 * strip wrapping and level progress, the landing target, clamping and the result check, then
	 * the effect timer.
	 */
	@Override
	protected void updateGame() {
		if (getGameState() == 2) {
			updateObstacles();
		}
		updateEnergy();
		updateSprites();
		// Alternates between the two pointer frames of the current lane: lane 0 gives 0 and 1,
		// lane 1 gives 2 and 3, and lane 2 gives 4 and 5, which wraps to 0 and 1.
		pointerSprite.setFrame(
				(((pointerSprite.getFrame() % 2 + 1) % 2 + currentLane * 2) % 4));

		if (currentLevel < levelCount) {
			// Checks whether the rival strip's right edge, one step ahead, would fall short of the
			// screen edge.
			if (rivalSprite.getX() + rivalSpeeds[currentLevel] * rivalSprite.getTileColumns()
					+ rivalSprite.getVelocityX() / 1000 < getWidth2()) {
				// Moves the strip back by whole tiles so it again overhangs the right edge. For
				// example, with a width of 240, a tile of 45 and 7 columns, the new x is 240 - 270
				// + 2 = -28, and the right edge lands at 287.
				rivalSprite.setPosition(
						getWidth2() - (getWidth2() / rivalSpeeds[currentLevel] + 1) * rivalSpeeds[currentLevel]
								- rivalSprite.getVelocityX() / 1000,
						rivalSprite.getY());
				// Wraps of both the rival and front strips add to the same counter, so progress
				// rises with both.
				levelProgress[currentLevel]++;
			}
			if (levelProgress[currentLevel] < levelDistances[currentLevel]) {
				if (playerSprite.getX() + playerSpeeds[currentLevel] * playerSprite.getTileColumns()
						+ playerSprite.getVelocityX() / 1000 < getWidth2()) {
					playerSprite.setPosition(
							getWidth2() - (getWidth2() / playerSpeeds[currentLevel] + 1) * playerSpeeds[currentLevel]
									- playerSprite.getVelocityX() / 1000,
							playerSprite.getY());
					levelProgress[currentLevel]++;
				}

				// Adding bonus
				if (currentLevel >= 2 && (levelProgress[currentLevel] > levelDistances[currentLevel]
						- (bonusWidth / playerSpeeds[currentLevel] + 0)) && bonusSprite == null) {
					// Spawns the landing target near the end of the last level, once progress
					// exceeds the distance minus the target width in tiles (300 - 5 = 295). It
					// spawns only when the front strip overhangs the screen by less than the
					// target width, and it then scrolls with that strip.
					if (playerSprite.getX() + playerSpeeds[currentLevel] * playerSprite.getTileColumns()
							+ playerSprite.getVelocityX() / 1000 - bonusWidth < getWidth2()) {
						bonusSprite = new MovingObject(bonusImage, bonusWidth, bonusHeight);
						bonusSprite.setPosition(getWidth2() + playerSprite.getVelocityX() / 1000,
								getLayerHeight() - bonusHeight);
						bonusSprite.setVelocity(playerStartX, 0);
						bonusSprite.setAnimating(true);
						bonusSprite.setBoxArray(bonusFrames);
					}
				}

			} else {
				// Levels 0 and 1 end with the transition. It starts once the front strip's tail
				// has passed, with the pilot forced to the bottom lane, rising, and without
				// controls.
				if (currentLevel < 2) {
					if (!inRecovery) {
						if (playerSprite.getX() + playerSprite.getTileColumns() * playerSprite.tileWidth
								+ playerSprite.getVelocityX() / 1000 < getWidth2()) {
							inRecovery = true;
							setLane(laneBottom);
							applyLaneLayout(true);
							controlsEnabled = false;
							pendingVibrate = 0;
							lastHitType = noLane;
							barLit = true;
						}
					} else {
						// Bars fully closed: the next level's strips are built while the screen is
						// covered. currentLevel has not yet been advanced, which is why
						// startNextLevel indexes currentLevel + 1.
						if (barOffset >= (getWidth2() + 1) / 2) {
							startNextLevel();
							setControlsEnabled(false);
						} else if (barOffset <= 0) {
							// Bars fully reopened: the level counter advances. inRecovery is
							// cleared before the disable call so that call goes through;
							// controlsEnabled is then set true directly, without restarting the
							// pilot animation.
							advanceLevel();
							setTrailActive(false);
							inRecovery = false;
							setControlsEnabled(false);
							controlsEnabled = true;
						}
					}
				} else {
					// The last scripted level ends without a transition, when the front strip's
					// tail passes, and moves currentLevel to 3, where only the landing target
					// remains.
					if (playerSprite.getX() + playerSpeeds[currentLevel] * playerSprite.getTileColumns()
							+ playerSprite.getVelocityX() / 1000 < getWidth2()) {
						advanceLevel();
						setTrailActive(false);
					}
				}
			}
		}

		// At level 3, the target stops, pinned to the right edge, as soon as it is fully on
		// screen.
		if (currentLevel > 2 && bonusSprite.getX() + bonusWidth + bonusSprite.getVelocityX() / 1000 < getWidth2()) {
			bonusSprite.setPosition(getWidth2() - bonusWidth, bonusSprite.getY());
			bonusSprite.setVelocity(0, 0);
			bonusSprite.setAnimating(false);
		}
		// clampPlayer calls getResultMode, so the out-of-energy handling also runs here on every
		// tick.
		clampPlayer();
		updateEffect();
	}

	/**
	 * For levels still scripted, sets a step of 0 and a delay of -1 so step 0 spawns on the next
	 * tick. Past the last level, it stops both strips.
	 */
	private void advanceLevel() {
		currentLevel++;
		if (currentLevel <= 2) {
			scriptStep = 0;
			scriptDelay = -1;
		} else {
			playerSprite.setVelocity(0, 0);
			rivalSprite.setVelocity(0, 0);
		}
		blinkTimer = 0;
		setCurrentCount(3);
	}

	/**
	 * Builds the following level's strips from the preloaded frame arrays and restores full
	 * energy. It also clears every obstacle so nothing carries over the level boundary.
	 */
	private void startNextLevel() {
		playerSprite.release();
		playerSprite = createSprite(playerFrames[currentLevel + 1], playerSpeeds[currentLevel + 1], playerYs[currentLevel+ 1], 0,
		 getLayerHeight() - playerYs[currentLevel+ 1], playerStartX, 0);
		rivalSprite.release();
		rivalSprite = createSprite(rivalFrames[currentLevel + 1], rivalSpeeds[currentLevel + 1], rivalYs[currentLevel+ 1], 0,
		 trackBottomY, rivalStartX, 0);
		scriptStep = 0;
		// Adds one to the count, capped at 3; advanceLevel later sets it to 3 anyway.
		setCurrentCount(Math.min(3, getCurrentCount() + 1));
		energy = maxEnergy;
		resetPlayer();
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].release();
				obstacles[i] = null;
			}
		}

	}

	private void updateObstacles() {

		// Ten-tick tumble after a type-0 hit: the lane is randomised each tick and the bar
		// flashes. At 0, controls return and the pilot goes back to sinking.
		if (pendingVibrate > 0) {
			if (pendingVibrate == 10) {
				// randomly switch to the top or the bottom lane
				currentLane = (Math.abs(random.nextInt()) % 2) * 2;
				applyLaneLayout(false);
			}
			pendingVibrate--;

			if (pendingVibrate == 0) {
				controlsEnabled = true;
				lastHitType = noLane;
				barLit = true;
				applyLaneLayout(false);
			} else {
				barLit = !barLit;
				setLane(Math.abs(random.nextInt()) % 3);
			}
		}
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].advanceFrame(1);
			}
		}

		// Collisions and spawning are suspended while blinking, during the blink countdown, or
		// during a tumble.
		if (!blinking && blinkTimer == 0 && pendingVibrate == 0) {
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i] != null) {
					// Frees the slot once the obstacle's right edge, one step ahead, is left of x
					// 0.
					if (obstacles[i].getX() + obstacleWidths[obstacleTypeIdx[i]]
							+ obstacles[i].getVelocityX() / 1000 < 0) {
						obstacles[i].release();
						obstacles[i] = null;
					} else {
						if (obstacles[i].collidesWith(pilotSprite)) {
							obstacles[i].release();
							obstacles[i] = null;
							lastHitType = obstacleTypeIdx[i];
							// Energy is applied before the response is chosen, so a type-0 hit
							// that empties the bar is handled like type 1, with a crash effect
							// instead of a tumble. A type-2 hit only adds energy.
							adjustEnergy(hitEnergyDelta[lastHitType]);
							if (lastHitType == 0) {
								if (energy <= 0) {
									lastHitType = 1;
									playEffect(0, 0, 0);
								} else {
									barLit = true;
									controlsEnabled = false;
									pendingVibrate = 10;
									vibrate(effectVibrate[0]);
									effectTimer = 0;
								}
							} else if (lastHitType == 1) {
								playEffect(0, 0, 0);
							} else if (lastHitType == 2) {
							}
						}
					}
				}

			}

			// Game state 9 pauses the script.
			if ((currentLevel <= 2) && (getGameState() != 9)) {
				scriptDelay--;

				// Each step's delay is loaded only after the previous step spawns. For example,
				// with a delay of 50, step k+1 spawns 51 ticks after step k, and a delay of 0
				// spawns on the next tick. After the last step, nothing more spawns.
				if (scriptDelay < 0) {
					if (scriptStep >= 0 && scriptStep < levelScript[currentLevel].length) {
						spawnObstacle(levelScript[currentLevel][scriptStep][0],
								levelScript[currentLevel][scriptStep][1],
								levelScript[currentLevel][scriptStep][3]);
					}
					scriptStep++;
					if (scriptStep < levelScript[currentLevel].length) {
						scriptDelay = levelScript[currentLevel][scriptStep][2];
					}
				}
			}
		}

	}

	/**
	 * Puts the pilot back at its start in the middle lane, sinking, visible and not tumbling. If
	 * the script has steps left, it also restarts the wait for the current step.
	 */
	private void resetPlayer() {
		pilotSprite.setPosition(pilotStartX, pilotStartY);
		pointerSprite.setPosition(pilotStartX + pointerOffsetX[currentLane], pilotStartY + pointerOffsetY[currentLane]);
		setLane(laneMiddle);
		applyLaneLayout(false);
		pilotSprite.setVisible(true);
		pointerSprite.setVisible(true);
		pendingVibrate = 0;
		barLit = true;
		if (currentLevel <= 2) {
			if (scriptStep < levelScript[currentLevel].length) {
				scriptDelay = levelScript[currentLevel][scriptStep][2];
			}
		}
	}

	private void clampPlayer() {
		// The pointer pins to the top edge and stops the pilot's climb; the pilot is then placed
		// back from the pointer's offsets.
		if (pointerSprite.getY() < topOffset) {
			pointerSprite.setPosition(pointerSprite.getX(), topOffset);
			pilotSprite.setVelocity(pilotSprite.getVelocityX(), 0);
			pilotSprite.setPosition(pointerSprite.getX() - pointerOffsetX[currentLane],
					pointerSprite.getY() - pointerOffsetY[currentLane]);
		}

		// At most one third of the pilot may leave on the left side, and two thirds on the right
		// side, where horizontal motion is also stopped.
		if (pilotSprite.getX() + pilotWidth / 3 < 0) {
			pilotSprite.setPosition(-pilotWidth / 3, pilotSprite.getY());
			pointerSprite.setPosition(pilotSprite.getX() + pointerOffsetX[currentLane],
					pilotSprite.getY() + pointerOffsetY[currentLane]);
		}

		if (pilotSprite.getX() + (2 * pilotWidth) / 3 > getWidth2()) {
			pilotSprite.setVelocity(0, pilotSprite.getVelocityY());
			pilotSprite.setPosition(getWidth2() - (2 * pilotWidth) / 3, pilotSprite.getY());
			pointerSprite.setVelocity(0, pointerSprite.getVelocityY());
			pointerSprite.setPosition(pilotSprite.getX() + pointerOffsetX[currentLane],
					pilotSprite.getY() + pointerOffsetY[currentLane]);
		}

		// touching the bottom edge
		if (effectSprite == null && !inRecovery && (pilotSprite.getY() + pilotHeight * 2 / 3 > getLayerHeight())) {
			// Crash on the bottom edge: the pilot is hidden and moved to (0, 0), the energy drops
			// to 0, and the strips stop. The effectSprite null check keeps this from firing again
			// while the crash effect plays.
			pilotSprite.setVisible(false);
			pointerSprite.setVisible(false);
			if (currentLevel <= 2) {
				playEffect(1, playerSprite.getVelocityX(), playerSprite.getVelocityY());
			} else {
				playEffect(1, 0, 0);
			}
			adjustEnergy(hitEnergyDelta[3]);
			lastHitType = 3;
			pilotSprite.setPosition(0, 0);
			setTrailActive(false);
		}

		// A win from getResultMode freezes the pilot and disables controls.
		if (getResultMode() == 1) {
			pilotSprite.setAnimating(false);
			pointerSprite.setAnimating(false);
			controlsEnabled = false;
		}
	}

	/**
	 * Creates an effect at the pilot's position plus the offset for the effect id, disables
	 * controls and vibrates. Both effect types last 20 ticks.
	 */
	private void playEffect(int eid, int x, int y) {
		setControlsEnabled(false);
		effectSprite = new MovingObject(effectImages[eid], effectWidths[eid], effectHeights[eid]);
		effectSprite.setPosition(pilotSprite.getX() + effectOffsetX[eid], pilotSprite.getY() + effectOffsetY[eid]);
		controlsEnabled = false;
		vibrate(effectVibrate[eid]);
		effectTimer = effectDurations[eid];
	}

	/**
	 * Plays only for hit types 3, 1 and none. The frame advances on even timer values, which gives
	 * 10 frame steps over 20 ticks. At 0 the effect is removed, controls return and the pilot is
	 * reset.
	 */
	private void updateEffect() {
		if ((lastHitType == 3
				|| lastHitType == 1
				|| lastHitType == noLane)
				&& effectSprite != null) {
			if (effectTimer % 2 == 0) {
				effectSprite.advanceFrame(1);
			}
			effectTimer--;
			if (effectTimer <= 0) {
				effectTimer = 0;
				effectSprite.release();
				effectSprite = null;
				lastHitType = noLane;
				controlsEnabled = true;
				resetPlayer();
			}
		}

	}

	/**
	 * Vibrates only when MainCanvas.isVibrateOn is set; the duration is passed to the MIDP
	 * Display.
	 */
	private void vibrate(int duration) {
		if (MainCanvas.isVibrateOn) {
			Display.getDisplay(getStage().getMidlet()).vibrate(duration);
		}
	}

	/**
	 * Clamps energy to the range 0 to maxEnergy; for example, 5000 with a -10000 hit gives 0, not
	 * -5000.
	 */
	private void adjustEnergy(int delta) {
		energy = Math.max(0, Math.min(maxEnergy, energy + delta));
	}

	private void updateEnergy() {
		if (getGameState() == 2) {
			// Drains energy from -300 per tick with the pilot at the top of the play area to -50
			// at its bottom. At these rates, a full bar lasts about 333 or 2000 ticks.
			adjustEnergy(-250 * (playHeight - pilotSprite.getY() + topOffset) / playHeight - 50);
		}
		if (energy < lowEnergyThreshold) {
			barLit = !barLit;
		} else {
			if (pendingVibrate <= 0) {
				barLit = true;
			}
		}

		// The blink after energy runs out waits for any effect to finish. At 20 it resets the
		// pilot. It then toggles visibility on each even value from 18 down to 0, which is ten
		// toggles, so the pilot ends visible with full energy.
		if (blinking && effectTimer == 0) {
			if (blinkTimer == 20) {
				resetPlayer();
				setControlsEnabled(false);
				setTrailActive(false);
			}
			blinkTimer--;
			// Blink visibility on every 2 ticks
			if ((blinkTimer % 2) == 0) {
				pilotSprite.setVisible(!pilotSprite.isVisible());
				pointerSprite.setVisible(pilotSprite.isVisible());
			}
			// End blinking
			if (blinkTimer <= 0) {
				blinking = false;
				blinkTimer = 0;
				energy = maxEnergy;
				barLit = true;
				lastHitType = noLane;
			}

		}

	}

	protected void onRoundStart() {
	}

	/**
	 * Entering state 2 resumes play, and entering state 10 frees the game's resources.
	 */
	protected void onStateEnter() {
		if (getGameState() == 2) {
			onResume();
		} else if (getGameState() == 10) {
			onStop();
		}
	}

	/**
	 * Draws from back to front: the intro, the rival and front strips, the target, obstacles, the
	 * pilot and pointer, the effect, the transition bars, then the HUD on top.
	 */
	protected void paintContent(Graphics g) {
		introSprite.paint(g);

		rivalSprite.paint(g);
		playerSprite.paint(g);
		if (bonusSprite != null) {
			bonusSprite.paint(g);
		}
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].paint(g);
			}
		}

		if (pilotSprite != null) {
			pilotSprite.paint(g);
			pointerSprite.paint(g);
		}

		if (effectSprite != null) {
			effectSprite.paint(g);
		}
		drawSpeedBars(g);
		drawEnergyGauge(g);
		((MainCanvas) getStage()).drawTopBar(g);
		paintHearts(g);
		drawProgressBar(g);
	}

	/**
	 * Changes barOffset on each paint, not each update, so the transition's length follows the
	 * paint rate. For example, with a width of 240 the bars meet at 120 after 24 paints.
	 */
	private void drawSpeedBars(Graphics g) {
		if (inRecovery) {
			barOffset += barStep;
			if (barOffset >= (getWidth2() + 1) / 2) {
				barStep = -barStep;

			}
			if (barOffset <= 0) {
				barOffset = 0;
				barStep = Math.abs(barStep);
			}
			g.setColor(barColor);
			g.fillRect(0, topOffset, barOffset, playHeight);
			g.fillRect(getWidth2() - barOffset, topOffset, barOffset, playHeight);
		}
	}

	/**
	 * The overlay image is drawn after the sprites, so it covers them. The clip keeps only the
	 * lower part of the 41-pixel bar, in proportion to energy; for example, 50000 shows the bottom
	 * 20 pixels.
	 */
	private void drawEnergyGauge(Graphics g) {
		g.drawImage(background, backgroundX, backgroundY, 0);
		g.setClip(barX, topOffset + barYOffset + (maxEnergy - energy) * barHeight / maxEnergy, barWidth,
				energy * barHeight / maxEnergy);
		g.setColor((barLit == true ? barColors[0] : barColors[3]));
		g.drawLine(barX, topOffset + barYOffset + 1, barX, topOffset + barYOffset + barHeight - 1 - 1);
		g.setColor((barLit == true ? barColors[1] : barColors[3]));
		g.fillRect(barX + 1, topOffset + barYOffset, 2, barHeight);
		g.setColor((barLit == true ? barColors[2] : barColors[3]));
		g.drawLine(barX + 2 + 1, topOffset + barYOffset + 1, barX + 2 + 1,
				topOffset + barYOffset + barHeight - 1 - 1);
		// The clip is restored to the whole layer so later drawing is not cut off.
		g.setClip(0, 0, getWidth2(), getLayerHeight());
	}

	private void drawProgressBar(Graphics g) {
		// Progress width in pixels, capped at 108 and taken from level 2 once the level passes it.
		// For example, progress 60 of 120 gives 54.
		int pw = Math.min(gaugeWidth - 4, (gaugeWidth - 4) * levelProgress[Math.min(2, currentLevel)] / levelDistances[Math.min(2,
				currentLevel)]);
		// Border and background
		g.setColor(0xffffff);// fill border first, then smaller background
		g.fillRoundRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight, 7, 7);
		g.setColor(0x000000);
		g.fillRoundRect(gaugeX + 1, gaugeY + 1, gaugeWidth - 2, gaugeHeight - 2, 5, 5);
		g.setColor(0xff0000);
		g.fillRoundRect(gaugeX + 2, gaugeY + 2, gaugeWidth - 4, gaugeHeight - 4, 5, 5);

		// Progress bar - green
		g.setClip(gaugeX + 2, gaugeY + 2, pw, gaugeHeight - 4);
		g.setColor(0x00ff00);
		g.fillRoundRect(gaugeX + 2, gaugeY + 2, gaugeWidth - 4, gaugeHeight - 4, 5, 5);
		g.setClip(0, 0, getWidth2(), getLayerHeight());
		// Draw separators
		g.setColor(0x000000);
		// Separators at 13, 27, …, 97 pixels: seven lines.
		for (int i = 13; i < gaugeWidth - 14; i += 14) {
			g.drawLine(gaugeX + 2 + i, gaugeY + 2, gaugeX + 2 + i, gaugeY + 2 + gaugeHeight - 6);
		}
		// Progress triangle
		g.setColor(0x000000);
		// A black marker triangle with a smaller white one inside points down at the progress
		// position.
		g.fillTriangle(gaugeX + 2 + pw - 4, gaugeY + 1, gaugeX + 2 + pw + 4, gaugeY + 1, gaugeX + 2 + pw,
				gaugeY + gaugeHeight - 3);

		// inside of triangle
		g.setColor(0xffffff);
		g.fillTriangle(gaugeX + 2 + pw - 2, gaugeY + 2, gaugeX + 2 + pw + 2, gaugeY + 2, gaugeX + 2 + pw,
				gaugeY + gaugeHeight - 5);
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Returns -1 when the count is 0, -2 when energy runs out, 1 for a win, and 0 otherwise. The
	 * -2 case clears obstacles, stops the strips and sets state 12. With more than one count left,
	 * it also starts the 20-tick blink.
	 */
	protected int getResultMode() {
		if (getCurrentCount() == 0) {
			return -1;
		}
		if ((!blinking && energy <= 0)) {
			if (getCurrentCount() > 1) {
				blinking = true;
				if (lastHitType == noLane) {
					playEffect(0, 0, 0);
				}
				blinkTimer = 20;
			} else {
				controlsEnabled = false;
			}
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i] != null) {
					obstacles[i].release();
					obstacles[i] = null;
				}
			}
			setTrailActive(false);
			setGameState(12);
			return -2;
		}
		// Levels 0 and 1 count as won under the same condition that starts the transition. Level 3
		// counts as won when the pilot is sinking in the middle lane and its lower strip overlaps
		// the target.
		if ((currentLevel == 0 || currentLevel == 1) &&
				playerSprite.getX() + playerSprite.getTileColumns() * playerSprite.tileWidth
						+ playerSprite.getVelocityX() / 1000 < getWidth2()
				&& levelProgress[currentLevel] >= levelDistances[currentLevel]) {
			return 1;
		} else if (currentLevel == 3 && bonusSprite != null) {
			if (currentLane == 1 && !lanesFrozen) {
				if (bonusSprite.overlapsRect(pilotSprite.getX() + pilotHitBox[0], pilotSprite.getY() + pilotHitBox[1], pilotHitBox[2], pilotHitBox[3])) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Calls getResultMode, so the out-of-energy side effects can run from here too.
	 */
	protected String getResultText() {
		if (getResultMode() == 1) {
			return winText;
		} else {
			return loseText;
		}
	}

	/**
	 * Releases every sprite, drops every image and text, and clears the obstacle arrays. The game
	 * cannot be restarted without running onStart again.
	 */
	@Override
	protected void onStop() {
		if (introSprite != null) {
			introSprite.release();
			introSprite = null;
		}
		if (playerSprite != null) {
			playerSprite.release();
			playerSprite = null;
		}
		if (rivalSprite != null) {
			rivalSprite.release();
			rivalSprite = null;
		}
		if (bonusSprite != null) {
			bonusSprite.release();
			bonusSprite = null;
		}

		if (pilotSprite != null) {
			pilotSprite.release();
			pilotSprite = null;
		}
		if (pointerSprite != null) {
			pointerSprite.release();
			pointerSprite = null;
		}
		if (effectSprite != null) {
			effectSprite.release();
			effectSprite = null;
		}

		if (obstacles != null) {
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i] != null) {
					obstacles[i].release();
					obstacles[i] = null;
				}
			}
			obstacles = null;
		}
		obstacleTypeIdx = null;

		background = null;
		if (playerFrames != null) {
			for (int i = 0; i < currentLevel; i++) {
				playerFrames[i] = null;
			}
			playerFrames = null;
		}
		if (rivalFrames != null) {
			for (int i = 0; i < currentLevel; i++) {
				rivalFrames[i] = null;
			}
			rivalFrames = null;
		}
		if (obstacleImages != null) {
			for (int i = 0; i < obstacleImages.length; i++) {
				obstacleImages[i] = null;
			}
			obstacleImages = null;
		}
		if (effectImages != null) {
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			effectImages = null;
		}
		bonusImage = null;
		playIntroText = null;
		keyIntroText = null;
		winText = null;
		loseText = null;
		System.gc();
	}

	@Override
	protected void onTimeout() {
	}

	/**
	 * Row 0 on a win and row 1 otherwise. Slot 5 of that row is filled from rewardLevels at the
	 * repeat index, plus one on a win; for example, index 2 with a win reads entry 3.
	 */
	protected int getScoreLevel() {
		int level = getResultMode() == 1 ? 0 : 1;
		scoreDeltas[level][5] = rewardLevels[getRepeatIndex() + ((getResultMode() == 1) ? 1 : 0)];
		return level;
	}

	/**
	 * Returns to level 0 with fresh strips, full energy, no obstacles and every transition,
	 * tumble, blink and effect state cleared.
	 */
	public void restartGame() {
		currentLevel = 0;
		setCurrentCount(3);
		playerSprite.release();
		playerSprite = createSprite(playerFrames[currentLevel], playerSpeeds[currentLevel], playerYs[currentLevel], 0,
				getLayerHeight() - playerYs[currentLevel], playerStartX, 0);
		rivalSprite.release();
		rivalSprite = createSprite(rivalFrames[currentLevel], rivalSpeeds[currentLevel], rivalYs[currentLevel], 0,
				trackBottomY, rivalStartX, 0);
		// A step of -1 makes the first tick only load step 0's delay, so the first obstacle
		// arrives after that gap.
		scriptStep = -1;
		energy = maxEnergy;
		pilotSprite.setPosition(pilotStartX, pilotStartY);
		pointerSprite.setPosition(pilotStartX + pointerOffsetX[currentLane],
				pilotStartY + pointerOffsetY[currentLane]);
		setLane(laneMiddle);
		applyLaneLayout(false);
		pendingVibrate = 0;
		barLit = true;
		for (int i = 0; i < obstacles.length; i++) {
			if (obstacles[i] != null) {
				obstacles[i].release();
				obstacles[i] = null;
			}
		}
		blinking = false;
		controlsEnabled = false;
		scriptDelay = -1;
		inRecovery = false;
		barOffset = 0;
		barStep = 5;
		lanesFrozen = false;
		effectTimer = 0;
		lastHitType = noLane;
		blinkTimer = 0;
		pilotSprite.setVisible(true);
		pointerSprite.setVisible(true);

		for (int i = 0; i < levelProgress.length; i++) {
			// Same starting tile count as in onStart, so the progress bar starts from the same
			// point.
			levelProgress[i] = getWidth2() / playerSpeeds[i] + 2;
		}
	}
}
