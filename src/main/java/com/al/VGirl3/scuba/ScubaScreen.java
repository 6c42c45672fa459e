/*
 * Runs a side-scrolling diving minigame. onStart reads every asset from the context stream in a
 * fixed order and builds three tiled scrolling layers, the diver, five fish slots and a harpoon.
 * In game state 2, updateGame advances the sprites each frame and wraps the layers, counting
 * passes of the slow layer as level progress. It also moves the diver by the steering phase that
 * the key handlers set, tests collisions and spawns fish from a per-level pattern table. A hit
 * while swimming sinks the diver, and the falling diver sets timeUp; getResultMode turns gameOver,
 * levelDone and timeUp into result codes. Once the try count reaches zero, a closing animation
 * plays before gameOver is set.
 */
package com.al.VGirl3.scuba;

import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ScubaScreen extends MiniGame {
	/**
	 * Stored by the constructor; loadTexts reads its texts through the stage's resource loader
	 * instead.
	 */
	private TextRenderer resources;
	// Localized texts: play intro, key intro, win and lose.
	public String introText;
	public String keyIntroText;
	/**
	 * onStart hands winText and loseText to setResultAltTexts in arcade mode and to setResultTexts
	 * otherwise; onStop clears all four.
	 */
	public String winText;
	public String loseText;

	// Loading progress percentage.
	private int loadingPercent;
	// Unused state constants.
	private final int emptyIndex = -1;
	private final int phaseIdle = 0;
	private final int phaseSwim = 1;
	private final int phaseSink = 2;

	private final int dirNone = 0;
	private final int dirLeft = 1;
	private final int dirRight = 2;
	private final int dirDown = 3;

	private final int hookIdle = 0;
	private final int hookExtend = 1;
	private final int hookReel = 2;
	private final int hookHold = 3;

	// Level indices.
	private final int hookZero = 0;
	private final int hookOne = 1;
	/**
	 * updateGame compares level3 with hookTwo to tell the last of the three levels from the
	 * others.
	 */
	private final int hookTwo = 2;

	/**
	 * Filled in paintContent as a band from waterLineY that is waterHeight pixels tall, drawn over
	 * the scrolling layers.
	 */
	private final int waterColor = 0x2595BA;

	// Scrolling background layers: array indices and per-layer data.
	private static final int BOAT_COUNT = 3;
	/**
	 * These indices address boats (OBJ_LARGE, index 2, is the layer that counts progress) and, in
	 * resetGame, the x and y of diverPos.
	 */
	private static final int OBJ_SMALL = 0, OBJ_MEDIUM = 1, OBJ_LARGE = 2;
	private MovingObject[] boats = new MovingObject[BOAT_COUNT];
	/**
	 * Passed to createBoat as the tile frame width, and used as the tile width in the wrap tests
	 * and in the initial levelProgress value.
	 */
	private final int[] boatSpeeds = { 240, 155, 173 };
	/**
	 * Passed to createBoat as the tile frame height.
	 */
	private final int[] boatWidths = { 67, 50, 142 };
	/**
	 * Passed to createBoat as the starting x of each layer.
	 */
	private final int[] boatOffsets = { 0, 0, 0 };
	/**
	 * Passed to createBoat as the starting y of each layer.
	 */
	private final int[] boatStartX = { 29, 79, 178 };
	/**
	 * Passed to createBoat as the horizontal velocity. The wrap tests add velocity / 1000 to x,
	 * and integer division truncates, so -1500 counts as -1 there and -100 as 0.
	 */
	private final int[] boatStartY = { -100, -500, -1500 };

	// The diver and its on-screen geometry / sprite frame rectangles.
	private MovingObject diver;
	/**
	 * Also the width term of the right-hand limit in moveDiver.
	 */
	private final int diverWidth = 88;
	private final int diverHeight = 33;
	private final int[] diverStartPos = { 30, 180 };
	private final int[] diverOffsets = { 0, 0 };
	/**
	 * Collision boxes indexed by diverState: row 0 while swimming, row 1 while attacking.
	 * diverState must stay 0 or 1 to index this array.
	 */
	private final int[][] diverFrameRects = { { 6, 11, 56, 20 }, { 72, 14, 14, 8 } };
	// The water region: its top line and height.
	private final int waterLineY = 130;
	private final int waterHeight = 48;

	/**
	 * 0 while swimming, 1 while attacking. keyPressed sets it to 1, and updateGame returns it to 0
	 * after four frames.
	 */
	private int diverState;
	/**
	 * The position moveDiver edits before applying it. It is kept apart from the diver object so
	 * that limits can be tested against the diver's previous position.
	 */
	private int[] diverPos = { diverStartPos[0], diverStartPos[1] };

	/**
	 * Set by a swimming collision or by sinking below barY. It stops normal updates, and from then
	 * on the diver is drawn falling.
	 */
	private boolean diverSunk;
	/**
	 * Set when an attacking diver touches a fish; updateObjects then removes the fish in slot
	 * caughtIndex.
	 */
	private boolean diverCatching;
	private int caughtIndex = -1;
	/**
	 * Counts the frames of an attack, from 1 to 4.
	 */
	private int stateTimer;

	// Obstacles swimming toward the diver and their parallel arrays.
	private final int maxObjects = 5;
	/**
	 * Fixed slots where null means free. spawnObject fills the first free slot, so a spawn is
	 * dropped when all five are in use.
	 */
	private MovingObject[] objects = new MovingObject[maxObjects];
	/**
	 * Type of the fish in each slot, so updateObjects can look up its width for the off-screen
	 * test.
	 */
	private int[] objectTypes = new int[maxObjects];
	private final int[] objectWidths = { 21, 31, 43 };
	private final int[] objectHeights = { 16, 31, 19 };
	/**
	 * Together with objectMinX these bound a fish's base speed. For type 0, |(-1000) - (-500) + 1|
	 * = 499, so the base is -500 minus 0..498, i.e. -998..-500, before the pattern's factor
	 * multiplies it.
	 */
	private final int[] objectMaxX = { -1000, -1500, -1000 };
	private final int[] objectMinX = { -500, -750, -500 };
	/**
	 * Collision boxes per fish type, given to setSingleBox when a fish spawns.
	 */
	private final int[][] objectRects = {
			{ 0, 0, 20, 15 },
			{ 4, 0, 29, 25 },
			{ 0, 0, 43, 19 } };

	private final int catchLimit = 5;
	private final int spawnDelay = 11;
	private final int[] spawnCounts = new int[3];
	// Per-level spawn schedule: { objectType, row, delay, speedFactor }.
	private final int[][][] spawnPatterns = {
			{ { 0, 0, 50, 8 }, { 0, 1, 30, 8 }, { 0, 2, 50, 4 }, { 0, 1, 50, 4 }, { 0, 3, 50, 4 },
					{ 0, 1, 30, 5 }, { 0, 3, 50, 4 }, { 0, 1, 50, 8 }, { 0, 2, 0, 8 }, { 0, 0, 50, 8 },
					{ 0, 1, 20, 8 }, { 0, 3, 50, 5 }, { 0, 2, 30, 8 }, { 0, 1, 20, 8 }, { 0, 0, 20, 10 },
					{ 0, 2, 20, 5 }, { 0, 0, 50, 10 }, { 0, 3, 50, 10 }, { 0, 1, 0, 10 }, { 0, 2, 50, 10 },
					{ 0, 0, 50, 10 }, { 0, 1, 0, 10 }, { 0, 1, 50, 10 }, { 0, 0, 50, 5 }, { 0, 2, 0, 10 },
					{ 0, 1, 20, 10 }, { 0, 2, 0, 4 }, { 0, 1, 30, 10 }, { 0, 3, 30, 5 }, { 0, 2, 30, 10 },
					{ 0, 0, 20, 10 }, { 0, 2, 50, 10 }, { 0, 1, 30, 10 }, { 0, 3, 0, 10 }, { 0, 0, 20, 10 },
					{ 0, 1, 20, 8 }, { 0, 3, 50, 10 }, { 0, 2, 30, 5 }, { 0, 1, 20, 8 } },
			{ { 0, 0, 50, 10 }, { 1, 1, 30, 5 }, { 0, 2, 0, 4 }, { 0, 3, 0, 4 }, { 2, 1, 30, 10 },
					{ 0, 0, 30, 10 }, { 0, 2, 30, 6 }, { 1, 1, 30, 4 }, { 1, 0, 0, 3 }, { 0, 2, 30, 8 },
					{ 2, 3, 20, 10 }, { 0, 1, 20, 8 }, { 0, 1, 50, 8 }, { 1, 2, 20, 4 }, { 1, 0, 0, 5 },
					{ 0, 1, 20, 8 }, { 2, 3, 30, 5 }, { 1, 0, 30, 5 }, { 0, 1, 0, 10 }, { 0, 2, 0, 10 },
					{ 1, 0, 30, 5 }, { 1, 1, 0, 2 }, { 0, 3, 20, 10 }, { 0, 2, 0, 10 }, { 2, 1, 30, 8 },
					{ 1, 0, 20, 5 }, { 1, 2, 0, 6 }, { 0, 1, 30, 10 }, { 1, 0, 40, 5 }, { 1, 3, 30, 5 },
					{ 1, 2, 30, 4 }, { 2, 0, 30, 5 }, { 0, 1, 30, 10 }, { 0, 2, 30, 6 }, { 1, 1, 50, 4 },
					{ 1, 0, 0, 5 }, { 0, 2, 0, 8 }, { 2, 3, 20, 8 }, { 0, 0, 20, 10 }, { 1, 1, 20, 5 },
					{ 0, 2, 0, 10 }, { 2, 1, 20, 5 }, { 0, 3, 0, 8 }, { 1, 2, 20, 4 }, { 0, 1, 50, 8 },
					{ 1, 2, 20, 4 }, { 0, 2, 0, 10 }, { 1, 3, 0, 5 }, { 1, 3, 30, 5 }, { 1, 1, 0, 4 },
					{ 2, 0, 30, 5 }, { 0, 2, 0, 10 }, { 0, 3, 0, 6 }, { 1, 1, 50, 4 }, { 1, 2, 0, 5 },
					{ 0, 0, 0, 8 }, { 2, 3, 20, 8 }, { 0, 0, 20, 10 }, { 1, 1, 20, 5 }, { 0, 2, 0, 10 },
					{ 2, 1, 20, 5 }, { 0, 3, 30, 8 }, { 1, 2, 20, 4 }, { 0, 1, 50, 8 }, { 1, 2, 20, 4 } },
			{ { 1, 0, 0, 6 }, { 1, 1, 0, 6 }, { 1, 2, 0, 6 }, { 1, 3, 0, 6 }, { 2, 2, 30, 5 }, { 0, 0, 30, 8 },
					{ 1, 3, 30, 6 }, { 1, 2, 0, 4 }, { 1, 1, 0, 4 }, { 0, 0, 0, 8 }, { 2, 1, 20, 7 },
					{ 1, 3, 0, 3 }, { 1, 0, 20, 4 }, { 2, 2, 0, 5 }, { 1, 3, 0, 4 }, { 1, 1, 0, 3 },
					{ 0, 0, 0, 6 }, { 0, 1, 10, 6 }, { 0, 2, 0, 6 }, { 0, 3, 0, 6 }, { 2, 0, 20, 5 },
					{ 1, 3, 0, 5 }, { 1, 1, 20, 6 }, { 2, 2, 0, 4 }, { 1, 3, 30, 5 }, { 1, 1, 20, 5 },
					{ 2, 2, 30, 8 }, { 1, 0, 0, 6 }, { 1, 2, 30, 6 }, { 1, 3, 0, 6 }, { 0, 0, 30, 8 },
					{ 0, 1, 10, 8 }, { 2, 3, 10, 10 }, { 0, 2, 10, 6 }, { 2, 1, 10, 11 }, { 1, 0, 40, 3 },
					{ 1, 1, 30, 5 }, { 1, 2, 30, 8 }, { 2, 3, 30, 5 }, { 0, 0, 30, 5 }, { 0, 2, 30, 6 },
					{ 1, 1, 30, 4 }, { 1, 0, 0, 6 }, { 1, 2, 0, 6 }, { 1, 3, 0, 6 }, { 0, 2, 30, 8 },
					{ 2, 3, 20, 8 }, { 0, 0, 20, 10 }, { 1, 3, 20, 5 }, { 0, 2, 20, 10 }, { 2, 3, 30, 8 },
					{ 0, 0, 20, 12 }, { 2, 1, 10, 13 }, { 2, 3, 20, 8 }, { 0, 0, 10, 10 }, { 1, 3, 20, 5 },
					{ 0, 2, 10, 10 }, { 2, 3, 10, 8 }, { 0, 0, 10, 8 }, { 2, 1, 0, 8 }, { 2, 3, 20, 8 },
					{ 0, 0, 20, 10 }, { 1, 3, 20, 5 }, { 0, 2, 20, 10 }, { 2, 3, 10, 8 }, { 0, 0, 20, 8 },
					{ 2, 1, 10, 8 }, { 2, 3, 10, 5 }, { 0, 0, 10, 5 }, { 0, 2, 10, 6 }, { 1, 1, 30, 8 },
					{ 1, 0, 0, 8 }, { 0, 2, 30, 8 }, { 1, 1, 20, 8 }, { 0, 0, 20, 10 }, { 2, 1, 20, 5 },
					{ 0, 0, 0, 6 }, { 0, 2, 0, 6 }, { 0, 3, 0, 6 }, { 1, 0, 0, 8 }, { 1, 1, 0, 8 },
					{ 1, 2, 0, 8 }, { 1, 3, 0, 8 }, { 2, 0, 0, 8 }, { 2, 1, 0, 8 }, { 2, 2, 0, 8 },
					{ 2, 3, 0, 8 }, { 1, 0, 0, 6 }, { 1, 1, 0, 6 }, { 2, 3, 0, 8 }, { 2, 2, 0, 8 },
					{ 0, 1, 0, 8 }, { 0, 0, 0, 6 }, { 1, 2, 0, 6 }, { 1, 3, 0, 6 }, { 2, 1, 0, 8 },
					{ 0, 0, 0, 6 }, { 0, 2, 0, 6 }, { 2, 3, 10, 8 }, { 2, 1, 10, 8 }, { 0, 0, 10, 6 },
					{ 0, 2, 10, 6 }, { 0, 3, 10, 6 }, { 1, 1, 10, 10 }, { 1, 2, 10, 6 }, { 0, 1, 10, 6 },
					{ 2, 3, 10, 8 }, { 0, 0, 0, 6 }, { 1, 1, 10, 6 }, { 2, 3, 10, 8 }, { 0, 0, 10, 6 },
					{ 1, 2, 10, 4 }, { 1, 3, 10, 4 }, { 2, 1, 10, 8 }, { 2, 2, 10, 8 }, { 0, 3, 10, 6 },
					{ 0, 0, 10, 6 }, { 1, 2, 0, 4 }, { 1, 1, 0, 4 }, { 2, 2, 10, 8 }, { 0, 3, 10, 8 },
					{ 0, 0, 10, 8 }, { 2, 2, 10, 8 }, { 1, 1, 10, 4 }, { 0, 0, 10, 8 }, { 2, 2, 10, 8 },
					{ 2, 1, 10, 8 }, { 0, 3, 10, 8 }, { 0, 2, 10, 8 }, { 0, 0, 10, 8 }, { 2, 1, 10, 8 } } };

	/**
	 * Entry of spawnPatterns[level3] that spawns next. Starting at -1, the first timeout only
	 * loads entry 0's delay. Afterwards an entry spawns when the timer drops below zero, so a
	 * delay of 50 means 51 frames and a delay of 0 means the next frame.
	 */
	private int patternIndex = -1;
	/**
	 * Frames left until the pending pattern entry spawns. Once the index passes the last entry it
	 * is no longer reloaded, and nothing more spawns in that level.
	 */
	private int patternTimer = -1;
	/** Images and sprites of the closing animation. */
	private Image introImage;
	/**
	 * Regions of spriteSheet are drawn while the closing image scrolls in and then blink.
	 */
	private Image spriteSheet;
	private Image diverImage;
	private Image bubbleImage;
	/**
	 * Built with two frames side by side, since its frame width is half the image width.
	 */
	private Sprite diverSprite;
	private Sprite bubbleSprite;
	private MovingObject harpoon;
	/** Harpoon frame size. */
	private int harpoonStartX = 31;
	private int harpoonStartY = 60;
	/** Where the harpoon is drawn. */
	private int[] harpoonMoveStep = new int[] { 186, 237 };
	/**
	 * Collision box applied to the harpoon on the last level before testing whether the diver
	 * touches it.
	 */
	private int[] harpoonHitRect = new int[] { 3, 3, 24, 46 };
	/** Closing animation: the scrolling image and its sprite region. */
	private int introX = -38;
	private final int introY = 82;
	private final int introEndX = 160;
	private int introSpriteX = -19;
	private final int introSpriteY = 82;
	/**
	 * Width and height of the region at the sheet origin, drawn while the image scrolls.
	 */
	private final int[] introRegionStart = new int[] { 15, 26 };
	/**
	 * Region x, y, width and height drawn for three frames after scrolling ends.
	 */
	private final int[] introRegion = new int[] { 15, 0, 13, 31 };
	/** Bubble sprite moves down to its end pos, then the diver sprite rises. */
	private final int bubbleY = 90;
	private final int[] bubbleStartPos = new int[] { 174, 121 };
	/**
	 * The bubble stops at y 240 minus half the bubble image height. The rising sprite is drawn at
	 * x 169 and starts at y 240.
	 */
	private final int[] bubbleEndPos = new int[] { 169, 240 };
	private int bubbleCurY = bubbleStartPos[1];
	private int diverCurY = bubbleEndPos[1];
	/** Closing animation frame count, blink frames, and the current level (0..2). */
	private int frameCounter = 0;
	/**
	 * Frames the blink region has been drawn; at 3, introBlink turns off.
	 */
	private int introFrames = 0;
	/**
	 * Current level, 0 to 2. It indexes spawnPatterns, levelGoals and levelProgress, so it must
	 * not exceed 2 while those are read.
	 */
	private int level3 = 0;
	// Slow-layer passes needed to finish each level.
	private final int[] levelGoals = { 9, 14, 15 };
	// Slow-layer passes so far in each level.
	private final int[] levelProgress = new int[3];
	private final int maxLevel = 3;
	private final int lastLevel = 4;
	/** Result state. */
	private boolean levelDone = false;
	/**
	 * Switches paintContent to drawIntro instead of the diver.
	 */
	private boolean introPlaying = false;
	/**
	 * Makes getResultMode report -1; it is set when the closing animation ends.
	 */
	private boolean gameOver = false;
	/**
	 * Makes paintContent draw the harpoon; it is set on the last level once progress is complete.
	 */
	private boolean showHook = false;
	/**
	 * Ensures a timeUp result is produced only once per fall.
	 */
	private boolean resultSet = false;
	/**
	 * Set once the sunk diver has fallen below the layer height.
	 */
	private boolean timeUp = false;
	private boolean introBlink = true;
	/**
	 * Alternates the frame that follows frame 1, so the swim cycle runs 0, 1, 2, 1, 0.
	 */
	private boolean toggleFlag = true;

	private int sinceCatch;

	/**
	 * x that centres the 112-pixel bar, e.g. (240 - 112) / 2 = 64 on a 240-pixel-wide screen.
	 */
	private int offsetX;
	/**
	 * Starts 22 pixels above a 320-pixel height, and onStart shifts it by the real layer height.
	 * For example, a layer height of 300 gives 298 - 20 = 278. It is also the lowest point the
	 * diver can reach and the bottom of the fish rows.
	 */
	private int barY = 320 - 22;
	private final int barHeight = 11;
	private final int barWidth = 112;
	/**
	 * Where the sunk diver is drawn, taken from the diver's last position with x moved 33 pixels
	 * right.
	 */
	private int diverDrawX;
	private int diverDrawY;
	public static String[] frameFiles = { "/scuba_diving_1.png", "/scuba_diving_2.png", "/scuba_diving_3.png",
			"/scuba_diving_4.png", "/scuba_diving_5.png", "/scuba_diving_6.png", "/scuba_diving_7.png",
			"/scuba_diving_8.png", "/scuba_diving_9.png", "/scuba_diving_10.png", "/scuba_diving_11.png",
			"/scuba_diving_12.png" };
	/** Frames waited before the closing animation starts. */
	private int introFrame = 0;
	/**
	 * One image per fish type, indexed by the type from the pattern table.
	 */
	private Image[] fishImages = new Image[3];
	/**
	 * Kept so onRoundStart and restartGame can rebuild the layers.
	 */
	Image[] layerImages = new Image[3];
	/**
	 * Its first entry is registered with addMusic, using bytes read from the context stream in
	 * onStart.
	 */
	public static String[] backgroundTracks = { "/scuba_diving_1_background.mid" };

	/**
	 * Takes one int from the context for the superclass, starts with three tries, and keeps the
	 * context for onStart. Score deltas row 0 (+10) is used on a win and row 1 (-10) otherwise;
	 * column 5 is filled by getScoreLevel.
	 */
	public ScubaScreen(String stageId, TextRenderer resources, GameContext context) {
		super(stageId, "", "", 3, context.readInt());
		this.resources = resources;
		setCurrentCount(3);

		pendingRequest = context;

		// Rewinds so that onStart reads the stream again from its start.
		pendingRequest.rewind();

		setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 }, { -10, -10, -10, -10, -10, 0 } });

	}

	/**
	 * If loading the table throws, the trace is printed and the four getText calls still run.
	 */
	protected void loadTexts() {
		// Load the localized texts of this game.
		TextResource textRes = getStage().getMidlet().getResourceLoader();
		try {
			textRes.load("-girlc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		introText = textRes.getText("SCUBA_PLAYINTRO");
		keyIntroText = textRes.getText("SCUBA_KEYINTRO");
		winText = textRes.getText("SCUBA_WIN");
		loseText = textRes.getText("SCUBA_LOSE");
		textRes.unload();
	}

	/**
	 * The reads from pendingRequest must stay in this exact order: an int, a skip, an int, three
	 * layer images, the closing image, the sprite sheet, the rising-sprite and bubble images,
	 * three fish images, the diver image, the harpoon image, an int, and the music bytes. Texts
	 * are loaded before super.onStart so setTextKeys already has them.
	 */
	protected void onStart() {
		loadTexts();
		setTextKeys(introText, keyIntroText);
		super.onStart();

		offsetX = (getWidth2() - 112) / 2;
		barY = barY - (320 - getLayerHeight());
		loadingPercent = 20;
		if (isArcadeMode()) {
			setResultAltTexts(winText, loseText);
		} else {
			setResultTexts(winText, loseText);
		}
		pendingRequest.readInt();
		pendingRequest.skip();
		pendingRequest.readInt();
		loadingPercent = 40;
		for (int i = 0; i < BOAT_COUNT; i++) {
			layerImages[i] = MiniGame.toImage(pendingRequest.readContext());
		}
		loadingPercent = 50;
		introImage = MiniGame.toImage(pendingRequest.readContext());
		spriteSheet = MiniGame.toImage(pendingRequest.readContext());
		diverImage = MiniGame.toImage(pendingRequest.readContext());
		bubbleImage = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 70;
		// Two frames of half the image width, stepped by nextFrame in drawIntro.
		diverSprite = new Sprite(diverImage, diverImage.getWidth() / 2, diverImage.getHeight());
		bubbleSprite = new Sprite(bubbleImage, bubbleImage.getWidth(), bubbleImage.getHeight());
		for (int i = 0; i < fishImages.length; i++) {
			fishImages[i] = MiniGame.toImage(pendingRequest.readContext());
		}
		loadingPercent = 90;
		for (int i = 0; i < BOAT_COUNT; i++) {
			// Arguments map by position: boatSpeeds becomes the frame width, boatWidths the frame
			// height, boatOffsets x, boatStartX y, and boatStartY the x velocity.
			boats[i] = createBoat(layerImages[i], boatSpeeds[i], boatWidths[i], boatOffsets[i],
					boatStartX[i], boatStartY[i],
					0);
		}
		diver = new MovingObject(MiniGame.toImage(pendingRequest.readContext()), diverWidth, diverHeight);
		diver.setPosition(diverStartPos[0], diverStartPos[1]);
		setDiverActive(true);

		diver.setFrame(0);
		diverState = 0;
		applyDiverFrame();
		// Starts the diver sinking, since phase 1 moves it down.
		phase = 1;

		// Each level's progress starts at the number of slow-layer tiles that fill the screen.
		for (int i = 0; i < levelProgress.length; i++) {
			// On a 240-pixel-wide screen this is 240 / 173 + 2 = 3, the base that drawProgressBar
			// subtracts.
			levelProgress[i] = getWidth2() / boatSpeeds[OBJ_LARGE] + 2;
		}
		harpoon = new MovingObject(MiniGame.toImage(pendingRequest.readContext()), harpoonStartX, harpoonStartY);
		pendingRequest.readInt();
		addMusic(backgroundTracks[0], MiniGame.getMessageBytes(pendingRequest.readContext()));

		// Rewinds, then drops the context so it is not held after loading.
		pendingRequest.rewind();

		pendingRequest = null;
		// All assets are loaded.
		loadingPercent = 100;

	}

	protected void onPause() {
		setBoatsActive(false);
		setDiverActive(false);
		setObjectsActive(false);
	}

	/**
	 * Resets steering to sinking, so the diver sinks again until a steering key is pressed.
	 */
	protected void onResume() {
		setBoatsActive(true);
		setObjectsActive(true);
		setDiverActive(true);
		phase = 1;
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	/**
	 * Leaves objects null. The per-frame methods read objects.length, so they rely on onStop being
	 * the last call.
	 */
	protected void onStop() {
		if (diver != null) {
			diver.release();
		}
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					objects[i].release();
					objects[i] = null;
				}
			}
			objects = null;
		}
		introText = null;
		keyIntroText = null;
		winText = null;
		loseText = null;
		System.gc();
	}

	/**
	 * Set from key input and read by moveDiver each frame.
	 */
	private int phase;// Steering direction: 0 up, 1 sink, 2 left, 3 right.

	/**
	 * Only one direction applies per frame: key 12 overrides 15, which overrides 14. With none
	 * held, phase is unchanged and keyReleased sets it back to sinking.
	 */
	protected void dispatchKeyStates(boolean[] keyStates) {
		// Steer the diver with the held keys.
		if (getGameState() == 2) {
			if (keyStates[12]) {
				phase = 0;
			} else if (keyStates[15]) {
				phase = 3;
			} else if (keyStates[14]) {
				phase = 2;
			}
		}
	}

	/**
	 * Releasing key -1, -3 or -4 returns the diver to sinking; other keys leave phase as it is.
	 */
	protected void keyReleased(int direction, long magnitude) {
		switch (direction) {
		case -4:
		case -3:
		case -1:
			phase = 1;
			break;
		}
	}

	/**
	 * Key -5 starts an attack only in game state 2, and every key is still passed to the
	 * superclass.
	 */
	protected void keyPressed(int slot, long magnitude) {
		if (getGameState() == 2) {
			switch (slot) {
			case -5:
				diverState = 1;
				break;
			}
		}
		super.keyPressed(slot, magnitude);
	}

	/**
	 * Columns = (width - 1) / frameWidth + 2. For example, 239 / 173 + 2 = 3 columns on a
	 * 240-pixel-wide screen, one more than needed to cover the width so a partly visible tile is
	 * always filled. Each cell of the map is 0.
	 */
	private MovingObject createBoat(Image boatFrame, int frameWidth, int frameHeight, int x, int y, int velX,
			int velY) {
		// Tile the layer across the screen so it scrolls seamlessly.
		int[][] boatMap = new int[((getWidth2() - 1) / frameWidth) + 2][1];
		MovingObject boat = new MovingObject(boatFrame, frameWidth, frameHeight);
		boat.setTiles(boatMap);
		boat.setPosition(x, y);
		boat.setVelocity(velX, velY);
		boat.setAnimating(true);
		return boat;
	}

	protected void updateGame() {
		if (getGameState() == 2) {
			// No tries left: run the closing sequence instead of play.
			if (getCurrentCount() == 0) {
				// Out of tries: after a short wait play the closing animation, then end the game.
				introFrame++;
				// The closing animation starts after 30 frames.
				if (introFrame >= 30) {
					frameCounter++;
					introPlaying = true;

					// Positioned every frame, and its frame advances every fifth frame.
					harpoon.setPosition(harpoonMoveStep[0], harpoonMoveStep[1]);
					if (frameCounter % 5 == 0) {
						harpoon.advanceFrame(1);
					}
					// The stages run in order: scroll the image, drop the bubble, raise the
					// sprite, and then set gameOver, which getResultMode reports as -1.
					if (introX < 160) {
						// Scroll the image in from the left.
						introX += 2;
						introSpriteX += 2;
					} else if (bubbleCurY < bubbleEndPos[1] - bubbleImage.getHeight() / 2) {
						// Then move the bubble sprite down.
						bubbleCurY += 3;
					} else if (diverCurY > waterLineY) {
						// Then raise the diver sprite to the water line.
						diverCurY -= 3;
					} else {
						gameOver = true;
					}
				}
			} else if (!diverSunk) {
				updateSprites();
				// Frames since the last collision; paces the animations.
				sinceCatch++;
				// Wrap each scrolling layer once it has scrolled off the left edge.
				for (int i = 0; i < 2; i++) {
					// Layers 0 and 1 wrap when their right edge, after the next step, ends left of
					// the screen edge. They are then moved to getWidth2() minus a whole number of
					// tile widths covering the screen. For a width of 240 and tile width 155, that
					// is 240 - 2 * 155 = -70.
					if (boats[i].getX() + boatSpeeds[i] * boats[i].getTileColumns()
							+ boats[i].getVelocityX() / 1000 < getWidth2()) {
						boats[i].setPosition(
								getWidth2() - ((getWidth2() - 1) / boatSpeeds[i] + 1) * boatSpeeds[i]
										- boats[i].getVelocityX() / 1000,
								boats[i].getY());
					}
				}
				// Wrap the slow layer: count each pass as level progress until the goal is reached, then end the level.
				if (levelProgress[level3] < levelGoals[level3]) {
					if (boats[OBJ_LARGE].getX()
							+ boatSpeeds[OBJ_LARGE] * boats[OBJ_LARGE].getTileColumns()
							+ boats[OBJ_LARGE].getVelocityX() / 1000 < getWidth2()) {
						boats[OBJ_LARGE].setPosition(
								getWidth2() - ((getWidth2() - 1) / boatSpeeds[OBJ_LARGE] + 1) * boatSpeeds[OBJ_LARGE]
										- boats[OBJ_LARGE].getVelocityX() / 1000,
								boats[OBJ_LARGE].getY());
						// One more wrap of the slow layer is one more step toward levelGoals.
						levelProgress[level3]++;

					}
				} else {
					if (boats[OBJ_LARGE].getX()
							+ boatSpeeds[OBJ_LARGE] * boats[OBJ_LARGE].getTileColumns()
							+ boats[OBJ_LARGE].getVelocityX() / 1000 < getWidth2()) {
						// Progress is complete, so scrolling stops once the slow layer reaches its
						// wrap point.
						setBoatsActive(false);
						// The first two levels end here, and level3 moves on so onRoundStart sets
						// up the next one.
						if (level3 < hookTwo) {
							levelDone = true;
							level3++;
						} else if (level3 == hookTwo) {
							// Last level: the diver has to reach the harpoon.
							showHook = true;
							harpoon.setPosition(harpoonMoveStep[0], harpoonMoveStep[1]);
							if (sinceCatch % 5 == 0) {
								harpoon.advanceFrame(1);
							}
							harpoon.setSingleBox(harpoonHitRect[0], harpoonHitRect[1], harpoonHitRect[2],
									harpoonHitRect[3]);
							if (diver.collidesWith(harpoon)) {
								levelDone = true;
							}
						}
					}
				}

				// Cycle the swim frames every 6 frames.
				if (sinceCatch % 6 == 0 && diverState == 0) {
					if (diver.getFrame() == 0) {
						diver.setFrame(1);
					} else if (diver.getFrame() == 1) {
						if (toggleFlag) {
							diver.setFrame(2);
							toggleFlag = false;
						} else {
							diver.setFrame(0);
							toggleFlag = true;
						}
					} else if (diver.getFrame() == 2) {
						diver.setFrame(1);
					} else if (diver.getFrame() > 2) {
						diver.setFrame(0);
					}
					applyDiverFrame();
				}

				// Attack animation: two frames of each pose, then back to swimming.
				if (diverState == 1) {
					applyDiverFrame();
					stateTimer++;
					if (stateTimer == 4) {
						stateTimer = 0;
						diverState = 0;
						diverCatching = false;
						applyDiverFrame();
					} else if (stateTimer < 2) {
						diver.setFrame(3);
					} else if (stateTimer >= 2 && stateTimer < 4) {
						diver.setFrame(4);

					}
				}
				if (!diverSunk) {
					moveDiver();
				}
				// Collisions are tested after the move, and updateObjects then removes a caught
				// fish using the diverCatching set in this frame.
				checkCollisions();
				updateObjects();
				// Remember where to draw the sunk diver.
				diverDrawX = diver.getX() + 33;
				diverDrawY = diver.getY();
			} else if (diverSunk) {
				// Let the sunk diver fall off the screen.
				diverDrawY += 5;
				if (diverDrawY > getLayerHeight()) {
					timeUp = true;
				}
			}
		}
	}

	private void idleUpdate() {
	}

	/**
	 * Updates each layer, each fish present, and the diver.
	 */
	private void updateSprites() {
		// Advance every layer's movement and animation frame.
		for (int i = 0; i < BOAT_COUNT; i++) {
			boats[i].update();
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].update();
			}
		}
		if (diver != null) {
			diver.update();
		}
	}

	/**
	 * The box row follows diverState, so a call is needed whenever diverState changes.
	 */
	private void applyDiverFrame() {
		diver.setSingleBox(diverFrameRects[diverState][0], diverFrameRects[diverState][1], diverFrameRects[diverState][2],
				diverFrameRects[diverState][3]);
	}

	/**
	 * The limits test the diver's position from before this step. Rising from y 130 therefore
	 * still moves it to 128 before it stops, and sinking sets diverSunk only once the old y is
	 * already below barY.
	 */
	private void moveDiver() {
		// Move the diver in the steering direction; it always sinks unless going up.
		switch (phase) {
		case 0:
			if (diver.getY() >= waterLineY) {
				diverPos[1] -= 2;
			}
			diver.setPosition(diverPos[0], diverPos[1]);
			break;
		case 1:
			diverPos[1] += 2;
			if (diver.getY() > barY) {
				// Reached the bottom: the diver is lost.
				diverSunk = true;
			}
			diver.setPosition(diverPos[0], diverPos[1]);
			break;
		case 2:
			// Swim left.
			if (diver.getX() > 0) {
				diverPos[0] -= 2;
			}
			diverPos[1] += 2;
			if (diver.getY() > barY) {
				diverSunk = true;
			}
			diver.setPosition(diverPos[0], diverPos[1]);
			break;
		case 3:
			// Swim right only while still inside the screen.
			if (diver.getX() >= 0 && diver.getX() < getWidth2() - diverWidth - 2) {
				diverPos[0] += 2;
			}
			diverPos[1] += 2;
			if (diver.getY() > barY) {
				diverSunk = true;
			}
			diver.setPosition(diverPos[0], diverPos[1]);
			break;
		}
	}

	private void setBoatsActive(boolean active) {
		for (int i = 0; i < BOAT_COUNT; i++) {
			boats[i].setAnimating(active);
		}
	}

	private void setDiverActive(boolean active) {
		diver.setAnimating(active);
	}

	private void setObjectsActive(boolean active) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].setAnimating(active);
			}
		}
	}

	/**
	 * Frees every fish, returns the diver to its start as a sinking swimmer, and clears the sunk
	 * and result flags.
	 */
	private void resetGame() {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		diverPos[OBJ_SMALL] = diverStartPos[OBJ_SMALL];
		diverPos[OBJ_MEDIUM] = diverStartPos[OBJ_MEDIUM];
		diver.setFrame(0);
		diver.setPosition(diverPos[0], diverPos[1]);

		diverState = 0;
		phase = 1;
		setDiverActive(true);
		diverSunk = false;
		resultSet = false;

		timeUp = false;
	}

	/**
	 * Tests every fish, so caughtIndex ends as the last slot that overlaps. A swimming diver sinks
	 * and stops the layers and its own animation, and sinceCatch restarts at 0. An attacking diver
	 * only marks a catch.
	 */
	private void checkCollisions() {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && diver.collidesWith(objects[i])) {
				caughtIndex = i;
				if (diverState == 0) {
					diverSunk = true;
					diverCatching = false;
					sinceCatch = 0;
					setBoatsActive(false);
					setDiverActive(false);

				} else if (diverState == 1) {
					// Attacking: the object is destroyed instead.
					diverSunk = false;
					diverCatching = true;
				}

			}
		}
	}

	/**
	 * A fish is freed when its right edge, after its next step, is left of 0, or when it is the
	 * caught one.
	 */
	private void updateObjects() {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].advanceFrame(1);
			}
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && (objects[i].getX() + objectWidths[objectTypes[i]]
					+ objects[i].getVelocityX() / 1000 < 0 || (diverCatching && caughtIndex == i))) {
				if (diverCatching && caughtIndex == i) {
				}
				objects[i].release();
				objects[i] = null;
			}
		}
		// By Java precedence this is (level3 <= 2 && state != 9) || diverSunk, so spawning
		// continues while the diver sinks.
		if (level3 <= 2 && getGameState() != 9 || diverSunk) {
			// Spawn the next pattern entry when its delay runs out.
			patternTimer--;
			if (patternTimer < 0) {
				if (patternIndex >= 0 && patternIndex < spawnPatterns[level3].length) {
					spawnObject(spawnPatterns[level3][patternIndex][0], spawnPatterns[level3][patternIndex][1],
							spawnPatterns[level3][patternIndex][3]);
				}
				patternIndex++;
				if (patternIndex < spawnPatterns[level3].length) {
					patternTimer = spawnPatterns[level3][patternIndex][2];
				}
			}
		}
	}

	/**
	 * The row picks one of four bands below waterLineY. With barY 278, the band step is (278 -
	 * 130) / 4 = 37, so row 2 spawns at y 204 plus 5..15, i.e. 209..219. The fish starts at x =
	 * getWidth2(), just off the right edge. direction is the pattern's speed factor, multiplied by
	 * the type's base speed.
	 */
	private void spawnObject(int typeIndex, int rowIndex, int direction) {

		for (int i = 0; i < objects.length; i++) {
			// Put it in an unused slot.
			if (objects[i] == null) {
				objects[i] = new MovingObject(fishImages[typeIndex], objectWidths[typeIndex], objectHeights[typeIndex]);
				objects[i].setPosition(getWidth2(), waterLineY + rowIndex * ((barY - waterLineY) / 4)
						+ Math.abs(MiniGame.random.nextInt()) % 11 + 5);
				objects[i].setVelocity(
						direction * (-Math.abs(MiniGame.random.nextInt())
								% Math.abs(objectMaxX[typeIndex] - objectMinX[typeIndex] + 1)
								+ objectMinX[typeIndex]),
						0);
				objects[i].setAnimating(true);
				objects[i].setSingleBox(objectRects[typeIndex][0], objectRects[typeIndex][1], objectRects[typeIndex][2],
						objectRects[typeIndex][3]);
				objectTypes[i] = typeIndex;
				return;
			}
		}

	}

	// Map a game-state transition to the matching minigame callback.
	protected void onStateEnter() {
		if (getGameState() == 10) {
			onStop();
		} else if (getGameState() == 2) {
			onResume();
		}
	}

	/**
	 * Drawing order: layers, top bar, hearts, water band, then the diver or closing animation,
	 * fish, the progress bar, and the harpoon last.
	 */
	protected void paintContent(Graphics g) {
		// Draw back to front.
		for (int i = 0; i < BOAT_COUNT; i++) {
			boats[i].paint(g);

		}
		((MainCanvas) getStage()).drawTopBar(g);
		paintHearts(g);
		g.setColor(waterColor);
		g.fillRect(0, waterLineY, getWidth2(), waterHeight);

		// Closing animation, the diver, or the sunk diver.
		if (introPlaying) {
			drawIntro(g);
		} else if (!diverSunk) {
			diver.paint(g);
		} else if (diverSunk) {
			// Draw the sunk diver transformed at its falling position.
			diver.setFrame(0);
			// The transform applies only to this draw; it is reset to 0 afterwards.
			diver.setTransform(5);
			diver.setPosition(diverDrawX, diverDrawY);
			diver.paint(g);
			diver.setTransform(0);
		}
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				objects[i].paint(g);
			}
		}
		drawProgressBar(g);
		if (showHook) {
			drawHarpoon(g);
		}
	}

	/**
	 * Fill = min(108, 108 * (progress - 3) / (goal - 3)). For level 0 with progress 6: 108 * 3 / 6
	 * = 54 pixels.
	 */
	private void drawProgressBar(Graphics g) {
		// Level progress: a red bar filled green up to a marker.
		int totalTicks = 108;
		int percent = Math.min(totalTicks, totalTicks * (levelProgress[level3] - 3) / (levelGoals[level3] - 3));
		g.setColor(0xffffff);
		g.fillRoundRect(offsetX, barY, barWidth, barHeight, 7, 7);
		g.setColor(0x000000);
		g.fillRoundRect(offsetX + 1, barY + 1, barWidth - 2, barHeight - 2, 5, 5);
		g.setColor(0xff0000);
		g.fillRoundRect(offsetX + 2, barY + 2, totalTicks, barHeight - 4, 5, 5);
		// The green fill is drawn through a clip of the fill width, and the clip is then reset to
		// the whole layer.
		g.setClip(offsetX + 2, barY + 2, percent, barHeight - 4);
		g.setColor(0x00ff00);
		g.fillRoundRect(offsetX + 2, barY + 2, totalTicks, barHeight - 4, 5, 5);
		g.setClip(0, 0, getWidth2(), getLayerHeight());
		g.setColor(0x000000);
		// Draws tick marks at offsets 13, 27, ..., 97, seven lines in all.
		for (int i = 13; i < 98; i += 14) {
			g.drawLine(offsetX + 2 + i, barY + 2, offsetX + 2 + i, barY + 2 + barHeight - 6);
		}
		g.setColor(0x000000);
		g.fillTriangle(offsetX + 2 + percent - 4, barY + 1, offsetX + 2 + percent + 4, barY + 1, offsetX + 2 + percent,
				barY + barHeight - 3);
		g.setColor(0xffffff);
		g.fillTriangle(offsetX + 2 + percent - 2, barY + 2, offsetX + 2 + percent + 2, barY + 2, offsetX + 2 + percent,
				barY + barHeight - 5);
	}

	/**
	 * Scrolls the first sheet region, then blinks the second for three frames, then drops the
	 * bubble, then raises the two-frame sprite. It switches on the same bubble limit that
	 * updateGame uses, so both move to the next stage together.
	 */
	private void drawIntro(Graphics g) {
		g.drawImage(introImage, introX, introY, Graphics.TOP | Graphics.LEFT);
		drawHarpoon(g);

		if (introX < introEndX) {
			g.drawRegion(spriteSheet, 0, 0, introRegionStart[0], introRegionStart[1], 0, introSpriteX, introSpriteY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			if (introBlink) {
				introFrames++;
				g.drawRegion(spriteSheet, introRegion[0], introRegion[1], introRegion[2], introRegion[3], 0, introSpriteX,
						bubbleY,
						Graphics.TOP | Graphics.LEFT);
				if (introFrames >= 3) {
					introBlink = false;
				}
			}
			if (!introBlink) {
				if (bubbleCurY < bubbleEndPos[1] - bubbleImage.getHeight() / 2) {
					if (frameCounter % 3 == 0)
						bubbleSprite.setTransform(Sprite.TRANS_NONE);
					else
						bubbleSprite.setTransform(Sprite.TRANS_MIRROR);
					bubbleSprite.setPosition(
							bubbleStartPos[0],
							bubbleCurY);
					bubbleSprite.paint(g);
				} else {
					diverSprite.setPosition(
							bubbleEndPos[0],
							diverCurY);
					diverSprite.paint(g);
					if (frameCounter % 3 == 0) diverSprite.nextFrame();
				}
			}
		}
	}

	/**
	 * Hidden once the bubble reaches its limit. bubbleCurY changes only in the closing animation,
	 * so during play the harpoon always draws.
	 */
	private void drawHarpoon(Graphics g) {
		if (bubbleCurY < bubbleEndPos[1] - bubbleImage.getHeight() / 2) {
			harpoon.paint(g);
		}
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Rebuilds the layers and resets tries, the pattern and the diver for level3, which updateGame
	 * has already advanced. levelProgress is not reset here.
	 */
	protected void onRoundStart() {
		if (level3 <= 2) {
			setCurrentCount(3);
			patternIndex = -1;
			patternTimer = -1;
			resetGame();
			levelDone = false;
			for (int i = 0; i < BOAT_COUNT; i++) {
				boats[i].release();
				boats[i] = createBoat(layerImages[i], boatSpeeds[i], boatWidths[i], boatOffsets[i], boatStartX[i],
						boatStartY[i], 0);
			}
		}
	}

	/**
	 * Priority is gameOver (-1), then levelDone (1), then timeUp. The first timeUp call returns -2
	 * if more than one try is left. Otherwise it sets the count to 0, which starts the closing
	 * animation, frees the fish, and returns 0. Later calls return 0.
	 */
	protected int getResultMode() {
		if (gameOver) {
			return -1;
		} else if (levelDone) {
			return 1;
		} else if (timeUp) {
			if (!resultSet) {
				if (getCurrentCount() > 1) {
					resultSet = true;
					return -2;
				} else {
					setCurrentCount(0);
					for (int i = 0; i < objects.length; i++) {
						if (objects[i] != null) {
							objects[i].release();
							objects[i] = null;
						}
					}
					resultSet = true;
					return 0;
				}
			}
		}
		return 0;

	}

	protected void onTimeout() {
		resetGame();
	}

	/**
	 * Uses row 0 on a win and row 1 otherwise, and fills column 5 from rewardLevels at
	 * getRepeatIndex(), plus 1 on a win.
	 */
	protected int getScoreLevel() {
		int level = 1;
		if (getResultMode() == 1)
			level = 0;
		scoreDeltas[level][5] = rewardLevels[getRepeatIndex() + (getResultMode() == 1 ? 1 : 0)];
		return level;
	}

	/**
	 * Returns every level, progress, layer and closing-animation value to its starting state,
	 * beginning again at level 0 with three tries.
	 */
	public void restartGame() {
		level3 = 0;
		setCurrentCount(3);
		resetGame();
		stateTimer = 0;
		caughtIndex = -1;
		patternIndex = -1;
		patternTimer = -1;

		for (int i = 0; i < levelProgress.length; i++) {
			levelProgress[i] = getWidth2() / boatSpeeds[OBJ_LARGE] + 2;
		}

		for (int i = 0; i < BOAT_COUNT; i++) {
			boats[i].release();
			boats[i] = createBoat(layerImages[i], boatSpeeds[i], boatWidths[i], boatOffsets[i],
					boatStartX[i], boatStartY[i],
					0);
		}

		introX = -38;
		introSpriteX = -19;
		bubbleCurY = bubbleStartPos[1];
		diverCurY = bubbleEndPos[1];
		frameCounter = 0;
		sinceCatch = 0;
		levelDone = false;
		introPlaying = false;
		gameOver = false;
		showHook = false;
		resultSet = false;

		timeUp = false;

		diverDrawX = 0;
		diverDrawY = 0;
		introFrame = 0;
		introBlink = true;
		introFrames = 0;
		toggleFlag = true;
	}

}
