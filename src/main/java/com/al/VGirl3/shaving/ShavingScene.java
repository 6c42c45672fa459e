/*
 * Runs a timed shaving mini-game on a 3x3 grid of holes; in each animation frame each of two sides
 * owns one grid column of three slots. In play state 2, updateGame spawns pops into empty slots,
 * moves the character frame that decides which column each side owns, ages marks and pops, and
 * ends the round when a pop finishes or an unmarked slot is shaved; paintContent draws the
 * matching layers. Input goes from keyPressed to shaveAt, which spends tool counters and changes
 * the shared per-slot arrays. Assets come from the GameContext given to the constructor, which
 * onStart reads in a fixed order and then drops.
 */
package com.al.VGirl3.shaving;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ShavingScene extends MiniGame {

	/**
	 * Progress value stepped from 10 to 100 while onStart loads assets; exposed through
	 * getLoadingPercent.
	 */
	private int loadingPercent;
	private TextRenderer textRenderer;

	public String playIntroText;
	public String keyIntroText;
	public String winText;
	public String loseText;

	private final byte stageCount = 3;

	/**
	 * Per-level values handed to setFrameInterval by resetLevel. Every three-entry table here is
	 * indexed by the repeat index, so only levels 0 to 2 are valid.
	 */
	private final long[] timeLimits = { 60000, 60000, 60000 };

	private final long idleDelay = 300; // how long a tap stays shown
	/**
	 * Milliseconds between spawn rounds in spawnShaves; level 0 waits 3000 ms, while level 2 waits
	 * 6000 ms but spawns up to three pops per round.
	 */
	private final long[] spawnIntervals = { 3000, 4500, 6000 };

	// how long a shave mark stays before it starts blinking
	private final long[] stateDurations = { 4000, 4000, 4000 };

	// how long a shave mark blinks before it disappears
	private final long[] flashDelays = { 1000, 1000, 1000 };

	// interval between the frames of a pop
	private final long[] popDelays = { 5000, 4500, 4500 };

	/**
	 * Milliseconds between character frames in advanceAnimation; each frame change also moves the
	 * column each side owns, e.g. every 4000 ms at level 2. Level 0 never uses it, because
	 * advanceAnimation only runs above repeat index 0.
	 */
	private final long[] frameIntervals = { 8000, 6000, 4000 };

	private final byte startState = 0;
	private final byte playState = startState + 1;
	private final int endState = playState + 1;

	/**
	 * Starting counts for the side 0 and side 1 tools; every tap not blocked by busy takes one
	 * from the active tool's counter while it is above zero, whether it hits or misses.
	 */
	private final int[] startShaves = { 30, 40, 50 };
	private final int[] startBonuses = { 30, 40, 50 };

	/**
	 * Milliseconds between the result appearing and checkEnd setting timedOut.
	 */
	private final long postDelay = 2 * 1000;

	private final String failText = "Oh no";

	private final int blackColor = 0;

	private final int whiteColor = 0x00ffffff;

	private final int frameCount = 4;

	/**
	 * For each side and frame, the hole indices (row-major over holePositions) of slots 0, 1 and
	 * 2; each set is one grid column, e.g. indexSetA puts side 0 on the middle column at frame 0.
	 */
	private final int[] indexSetA = { 1, 4, 7 };
	private final int[] indexSetB = { 2, 5, 8 };
	private final int[] indexSetC = { 0, 3, 6 };
	private final int[] indexSetD = { 1, 4, 7 };

	private final int[] indexSetE = { 2, 5, 8 };
	private final int[] indexSetF = { 1, 4, 7 };
	private final int[] indexSetG = { 1, 4, 7 };
	private final int[] indexSetH = { 0, 3, 6 };

	private final int[][] holeGroupA = { indexSetA, indexSetB, indexSetC,
			indexSetD };
	private final int[][] holeGroupB = { indexSetE, indexSetF, indexSetG,
			indexSetH };

	/**
	 * Indexed [side][frameIndex][slot] to give a hole index; drawing code uses it to place each
	 * slot's pop, flash and mark.
	 */
	private final int[][][] holeGroups = { holeGroupA, holeGroupB };

	/**
	 * Inverse of the index sets: indexed by hole, each row gives the slot that hole holds for one
	 * side and frame, or -1. E.g. offsetRowA[4] is 1 because indexSetA[1] is 4.
	 */
	private final int[] offsetRowA = { -1, 0, -1, -1, 1, -1, -1, 2, -1 };
	private final int[] offsetRowB = { -1, -1, 0, -1, -1, 1, -1, -1, 2 };
	private final int[] offsetRowC = { 0, -1, -1, 1, -1, -1, 2, -1, -1 };
	private final int[] offsetRowD = { -1, 0, -1, -1, 1, -1, -1, 2, -1 };

	private final int[][] offsetGroupA = { offsetRowA, offsetRowB, offsetRowC,
			offsetRowD };

	private final int[] offsetRowE = { -1, -1, 0, -1, -1, 1, -1, -1, 2 };
	private final int[] offsetRowF = { -1, 0, -1, -1, 1, -1, -1, 2, -1 };
	private final int[] offsetRowG = { -1, 0, -1, -1, 1, -1, -1, 2, -1 };
	private final int[] offsetRowH = { 0, -1, -1, 1, -1, -1, 2, -1, -1 };

	private final int[][] offsetGroupB = { offsetRowE, offsetRowF, offsetRowG,
			offsetRowH };

	/**
	 * Indexed [side][frameIndex][hole]; shaveAt and drawCursor use it to turn a hole into a side
	 * and slot. In every frame the two sides use different columns, so at most one side matches a
	 * given hole.
	 */
	private final int[][][] shaveIndexTable = { offsetGroupA, offsetGroupB };
	private final byte spawnFlagA = 0;
	private final byte spawnFlagB = spawnFlagA + 1;
	/**
	 * Milliseconds per flash-effect frame, copied to flashFrameDelay by resetLevel.
	 */
	private final long blinkDelay = 300;
	/**
	 * Number of frames in the pop and flash strips; each strip image is split into this many equal
	 * columns.
	 */
	private final int maxCount = 3;
	private final byte zeroA = 0;

	private final byte oneA = zeroA + 1;
	private final byte twoA = oneA + 1;

	private final byte zeroB = 0;

	private final byte oneB = zeroB + 1;
	private final byte twoB = oneB + 1;

	private final int stateCount = 3;
	private final int sideCount = 2;

	// How long a pop stays in the hit state
	private final int hitShakeDuration = 500;

	private final int logoY = 28;

	/**
	 * Centres of the two tool icons; drawHud raises the selected one by cursorShift pixels.
	 */
	private final int[][] spritePositions = { { 85, 310 }, { 160, 310 } };
	private final int cursorShift = -20;
	private final int[] cursorOffsetA = { -10, 15 };
	private final int[] cursorOffsetB = { 18, 20 };

	/**
	 * Per-side offset from the hole centre for the tool drawn during a tap.
	 */
	private final int[][] cursorOffsets = { cursorOffsetA, cursorOffsetB };

	/**
	 * drawHud picks row 0 or 1 by activeSide; both rows hold the same point, so the counters stay
	 * put when the side changes.
	 */
	private final int[][] leftCounterPos = { { 55, 265 }, { 55, 265 } };
	private final int[][] rightCounterPos = { { 170, 265 }, { 170, 265 } };

	private final int hudWidth = 45;

	private final int hudHeight = 39;
	private final int holeMinX = 73;
	private final int holeBaseY = 166;
	/**
	 * Centres of the nine holes in row-major order, so index 4 is the middle; keypad digit n maps
	 * to index n-1 in keyPressed.
	 */
	private final int[][] holePositions = { { holeMinX, holeBaseY },
			{ 118, holeBaseY }, { 163, holeBaseY }, { holeMinX, 205 },
			{ 118, 205 }, { 163, 205 }, { holeMinX, 244 }, { 118, 244 },
			{ 163, 244 } };

	private final int[][] clickOffsetsA = { { -2, 0 }, { 3, -7 }, { 22, -5 },
			{ -15, 0 } };
	private final int[][] clickOffsetsB = { { 0, 0 }, { -7, -5 }, { 6, -7 },
			{ -7, 0 } };
	private final int[][] clickOffsetsC = { { 2, 0 }, { -20, -7 },
			{ -8, -12 }, { 1, 0 } };
	private final int[][][] clickOffsets = { clickOffsetsA, clickOffsetsB,
			clickOffsetsC };
	private final int[][] hitOffsetsA = { { -23, -12 }, { 16, 0 }, { 2, 0 },
			{ -3, -5 } };
	private final int[][] hitOffsetsB = { { -8, -13 }, { 8, 0 }, { 0, 0 },
			{ 9, -5 } };
	private final int[][] hitOffsetsC = { { 3, -15 }, { 3, 0 }, { -2, 0 },
			{ 22, -5 } };
	private final int[][][] hitOffsets = { hitOffsetsA, hitOffsetsB, hitOffsetsC };
	/**
	 * Indexed [side][slot][frameIndex] to give an x,y nudge from the hole centre, so pops, marks
	 * and the tool follow the character's frame; e.g. side 1, slot 0, frame 0 is (-23, -12).
	 */
	private final int[][][][] shaveOffsets = { clickOffsets, hitOffsets };

	/**
	 * Result image and message bubble positions; drawing adds logoY to every y.
	 */
	private final int[] effectPos = { 66, 44 };
	private final int effectX = 120;

	private final int effectY = 30;
	private final int bubbleWidth = 65;

	private final int bubbleHeight = 40;
	private final int bubbleRadius = 8;
	private final int[] tipOffsetA = { 0, 20 };
	private final int[] tipOffsetB = { 0, 30 };
	private final int[] tipOffsetC = { -15, 40 };
	/**
	 * Top-left point of the character for each of the four frames.
	 */
	private final int[][] characterPositions = { { 82, 110 }, { 102, 109 },
			{ 46, 111 }, { 53, 110 } };

	/**
	 * Set by checkEnd once the result has shown for postDelay; getResultMode then reports -2 while
	 * the count is above zero.
	 */
	private boolean timedOut;
	/**
	 * Selected tool: 0 shaves marked slots, 1 places marks; key '0' toggles it.
	 */
	private int activeSide;
	private int activeHole;
	/**
	 * cursorFlip and flipTicks swap the drawn tool between two spots 2 px apart every second paint
	 * during a tap.
	 */
	private boolean cursorFlip;

	private int flipTicks;

	/**
	 * busy blocks new taps until idleDelay has passed since lastTapTime; missed picks the miss
	 * image over the tool; lastSide keeps the tool used for the tap even if the side is toggled
	 * meanwhile.
	 */
	private long lastTapTime;
	private boolean busy;
	private boolean missed;
	private int lastSide;
	private int shavesLeft;
	private int bonusesLeft;
	/**
	 * Once set, spawning, aging of marks and pops, character animation and all input in state 2
	 * stop; only resetLevel clears it.
	 */
	private boolean resultShown;
	private long resultTime;
	/**
	 * frameTime, frameIndex and spawnTime are set when the object is built and never reset by
	 * resetLevel, so they carry into the next round.
	 */
	private long frameTime = System.currentTimeMillis();
	private int frameIndex = 0;

	private long frameInterval;

	private long spawnTime = System.currentTimeMillis();

	private long spawnDelay;

	/**
	 * Per [side][slot] pop state: 0 empty, 1 growing, 2 shaking after it finished.
	 */
	private int[][] holeState = new int[sideCount][stateCount];
	/**
	 * flashState 1 means a flash effect plays on that slot; flashKind picks the image, flashFrame
	 * the strip column, and flashTime holds the last frame change.
	 */
	private int[][] flashState = new int[sideCount][stateCount];
	private int[][] flashKind = new int[sideCount][stateCount];
	private long[][] flashTime = new long[sideCount][stateCount];
	private int[][] flashFrame = new int[sideCount][stateCount];

	private long flashFrameDelay;
	/**
	 * popFrame is the strip column of a growing pop and popTime the moment it last advanced;
	 * popHit marks a pop that ran to its end.
	 */
	private int[][] popFrame = new int[sideCount][stateCount];
	private long[][] popTime = new long[sideCount][stateCount];
	private long popDelay;

	private boolean[][] popHit = new boolean[sideCount][stateCount];

	private long[][] hitTime = new long[sideCount][stateCount];
	private boolean[][] hitFlip = new boolean[sideCount][stateCount];

	private int[][] hitTicks = new int[sideCount][stateCount];

	private long[][] shaveTime = new long[sideCount][stateCount];

	/**
	 * shaveState is 0 for no mark, 1 for solid and 2 for blinking; shaveTime is when the mark was
	 * placed.
	 */
	private byte[][] shaveState = new byte[sideCount][stateCount];

	private long shaveDelay;

	private long shaveFade;

	/**
	 * Flipped on every paint while a mark blinks.
	 */
	private boolean[][] shaveVisible = new boolean[sideCount][stateCount];

	private Image backgroundImage;
	private Image holeImage;
	private Image shaveImage;
	private Image popImage;

	/**
	 * Two flash strips; shaveAt stores flashKind 1 for slots 0 and 1 and 0 for slot 2.
	 */
	private Image[] flashImages = new Image[sideCount];
	private Image resultImage;

	private Image characterImage;
	private Image[] cursorImages = new Image[sideCount];
	private Image missImage;

	public static String[] shavingFrameNames = { "/shaving_1.png",
			"/shaving_2.png", "/shaving_3.png", "/shaving_4.png",
			"/shaving_5.png", "/shaving_6.png", "/shaving_7.png",
			"/shaving_8.png", "/shaving_9.png", "/shaving_10.png",
			"/shaving_11.png" };

	/**
	 * Keys under which onStart registers the two sound clips and shaveAt plays them.
	 */
	public static String[] soundFiles = { "/shaving_1.mid", "/shaving_2.mid" };

	public ShavingScene(String name, TextRenderer textRenderer,
			GameContext context) {
		// The int read here feeds the base constructor; the rewind below lets onStart reread the
		// stream from its start.
		super(name, "", "", 3, context.readInt());
		this.textRenderer = textRenderer;
		// init and resetLevel run before pendingRequest is assigned, so neither may use it.
		init();
		resetLevel(getRepeatIndex());
		this.pendingRequest = context;
		pendingRequest.rewind();
		// Row 0 is used on a win and row 1 otherwise; column 5 starts at 0 and getScoreLevel
		// writes the reward into it.
		setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 },
				{ -10, -10, -10, -10, -10, 0 } });
	}

	protected void paintContent(Graphics g) {
		// Calls run back to front, each layer painting over the earlier ones, so holes, pops and
		// marks cover the character while the cursor and HUD sit on top.
		drawBackground(g);
		drawResults(g);
		drawCharacter(g);
		drawHoles(g);
		drawSpawns(g);
		drawHitEffects(g);
		drawShaveMarks(g);
		drawCursor(g);
		drawHud(g);
		((MainCanvas) getStage()).drawTopBar(g);
		paintInfo(g);
		paintHearts(g);
	}

	protected void onStateEnter() {
		// Game state 10 releases the assets through onStop.
		if (getGameState() == 10) {
			onStop();
		}
	}

	protected void updateGame() {
		switch (getGameState()) {
		case 2:
			// Per tick: spawn, move the character, age flashes, marks and pops, check for the end,
			// then release the tap lock.
			spawnShaves();
			// At repeat index 0, frameIndex stays fixed, so each side keeps its first column.
			if (getRepeatIndex() > 0)
				advanceAnimation();
			updateBlinks();
			updateShaveStates();
			updateSpawns();
			checkEnd();
			updateBusyFlag();
			break;
		}
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Handles a key press while playing
	 * 
	 * @param type
	 *            contains the key pressed
	 * @param pressTime
	 *            contains the time pressed
	 */
	protected void keyPressed(int type, long pressTime) {
		// While a result is showing, play input is dropped, including the side toggle.
		if (getGameState() == 2 && resultShown) {
			return;
		}
		switch (getGameState()) {
		case 2:
			// Digits 1 to 9 reach holes 0 to 8 in keypad layout; codes -5, -4, -3, -2 and -1 reach
			// holes 4, 5, 3, 7 and 1.
			switch (type) {
			case -5:
			case '5':
				shaveAt(4);
				break;
			case -4:
			case '6':
				shaveAt(5);
				break;
			case -3:
			case '4':
				shaveAt(3);
				break;
			case -2:
			case '8':
				shaveAt(7);
				break;
			case -1:
			case '2':
				shaveAt(1);
				break;
			// '0' swaps the tool without tapping a hole.
			case '0': {
				if (activeSide == 0) {
					activeSide = 1;
				} else
					activeSide = 0;
			}
				break;
			case '1':
				shaveAt(0);
				break;
			case '3':
				shaveAt(2);
				break;
			case '7':
				shaveAt(6);
				break;
			case '9':
				shaveAt(8);
				break;
			}
			break;

		default:
			// Any state but play goes to the base class handler.
			super.keyPressed(type, pressTime);
		}
	}

	/**
	 * Handles a tap on a hole with the selected tool
	 * 
	 * @param idx
	 *            is the current hole in focus
	 */
	public void shaveAt(int idx) {
		// A tap within idleDelay of the last one does nothing and spends no counter.
		if (busy)
			return;
		// These fields drive drawCursor and drawHud until updateBusyFlag clears busy.
		activeHole = idx;
		cursorFlip = true;
		lastTapTime = System.currentTimeMillis();
		lastSide = activeSide;
		boolean hit = false;
		// Looks for the side whose column holds this hole; a side giving -1 flags a miss, which a
		// later matching side overrides, and the break ends the search at the first match.
		// Example: frame 0, hole 4 gives side 0 slot 1.
		for (int side = 0; side < 2; side++) {
			int target = shaveIndexTable[side][frameIndex][idx];
			if (target == -1) {
				busy = true;
				missed = true;
				continue;
			}
			hit = true;
			if (activeSide == 0) {

				// Shaving a marked slot succeeds: the pop and mark are cleared and sound 0 plays.
				if (shaveState[side][target] > 0) {
					if (shavesLeft > 0) {
						shavesLeft--;
						holeState[side][target] = 0;
						shaveState[side][target] = 0;
						busy = true;
						missed = false;
						playSound(soundFiles[0]);
					} else {
						busy = true;
						missed = true;
					}
				} else {
					// Shaving a slot with no mark fails the round: a flash starts there, the
					// character stops and resultShown freezes play.
					if (shavesLeft > 0) {

						shavesLeft--;
						holeState[side][target] = 0;

						flashState[side][target] = 1;
						flashTime[side][target] = System.currentTimeMillis();
						if (target <= 1) {
							flashKind[side][target] = 1;
						} else {
							flashKind[side][target] = 0;
						}
						flashFrame[side][target] = 0;
						getAnimation().pause();
						resultShown = true;
						resultTime = System.currentTimeMillis();
						busy = true;
						missed = false;

					} else {
						busy = true;
						missed = true;
					}
				}
			} else if (activeSide == 1) {
				// Side 1 puts a solid mark on the slot and restarts its timer even if a mark was
				// there; no pop needs to be present.
				if (bonusesLeft > 0) {
					bonusesLeft--;
					shaveState[side][target] = 1;
					shaveTime[side][target] = System.currentTimeMillis();
					busy = true;
					missed = false;
					playSound(soundFiles[1]);
				} else {
					busy = true;
					missed = true;
				}
			}
			break;
		}
		// A tap on a hole in neither side's column still costs one from the active tool.
		if (!hit) {
			if (activeSide == 0) {
				if (shavesLeft > 0) {
					shavesLeft--;
				}
			} else if (activeSide == 1) {
				if (bonusesLeft > 0) {
					bonusesLeft--;
				}
			}
		}
	}

	protected void dispatchKeyStates(boolean[] g_keyStates) {
		super.dispatchKeyStates(g_keyStates);
	}

	protected void loadTexts() {
		TextResource temp = getStage().getMidlet().getResourceLoader();
		try {
			temp.load("-girlb");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		playIntroText = temp.getText("SHAVE_PLAYINTRO");
		keyIntroText = temp.getText("SHAVE_KEYINTRO");
		winText = temp.getText("SHAVE_WIN");
		loseText = temp.getText("SHAVE_LOSE");
		temp.unload();
	}

	protected void onStart() {
		loadTexts();
		setTextKeys(playIntroText, keyIntroText);
		loadingPercent = 10;
		super.onStart();
		if (isArcadeMode())
			setResultAltTexts(winText, loseText);
		else
			setResultTexts(winText, loseText);
		loadingPercent = 30;
		pendingRequest.readInt();
		pendingRequest.skip();
		pendingRequest.readInt();
		backgroundImage = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 40;
		holeImage = MiniGame.toImage(pendingRequest.readContext());
		shaveImage = MiniGame.toImage(pendingRequest.readContext());
		popImage = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 50;
		flashImages[0] = MiniGame.toImage(pendingRequest.readContext());
		flashImages[1] = MiniGame.toImage(pendingRequest.readContext());
		resultImage = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 70;
		characterImage = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 90;
		cursorImages[0] = MiniGame.toImage(pendingRequest.readContext());
		cursorImages[1] = MiniGame.toImage(pendingRequest.readContext());
		loadingPercent = 100;
		missImage = MiniGame.toImage(pendingRequest.readContext());
		pendingRequest.readInt();
		addSound(soundFiles[0], MiniGame.getMessageBytes(pendingRequest
				.readContext()));
		addSound(soundFiles[1], MiniGame.getMessageBytes(pendingRequest
				.readContext()));
		pendingRequest.rewind();
		pendingRequest = null;
	}

	/**
	 * Frees the images and texts of this game.
	 */
	protected void onStop() {

		super.onStop();
		backgroundImage = null;
		holeImage = null;
		shaveImage = null;
		popImage = null;
		flashImages[0] = null;
		flashImages[1] = null;
		flashImages = null;
		resultImage = null;
		characterImage = null;
		cursorImages[0] = null;
		cursorImages[1] = null;
		cursorImages = null;
		missImage = null;

		playIntroText = null;
		keyIntroText = null;
		winText = null;
		loseText = null;
		System.gc();
	}

	protected void onPause() {
		getAnimation().pause();
	}

	/**
	 * Draws the background image of the game
	 * 
	 * @param g
	 *            is a reference to the Graphics object
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, logoY, Graphics.LEFT | Graphics.TOP);
	}

	private void drawHoles(Graphics g) {

		for (int i = 0; i < 9; i++) {
			g.drawImage(holeImage, holePositions[i][0] - holeImage.getWidth()
					/ 2, holePositions[i][1] - holeImage.getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	// draw the tools and their counters
	private void drawHud(Graphics g) {
		int yA = 0;
		int yB = 0;
		// The selected tool's icon is raised by cursorShift, i.e. 20 px.
		if (activeSide == 0) {
			yA = cursorShift;
		} else if (activeSide == 1) {
			yB = cursorShift;
		}
		// An icon is hidden only while a tap with that tool is showing and did not miss, since
		// drawCursor then draws it at the hole.
		if (!busy
				|| (busy && lastSide == 0 && missed)
				|| (busy && lastSide != 0)) {
			g.drawImage(cursorImages[0], spritePositions[0][0]
					- cursorImages[0].getWidth() / 2, spritePositions[0][1]
					+ yA - cursorImages[0].getHeight() / 2, Graphics.LEFT
					| Graphics.TOP);
		}
		if (!busy
				|| (busy && lastSide == 1 && missed)
				|| (busy && lastSide != 1)) {
			g.drawImage(cursorImages[1], spritePositions[1][0]
					- cursorImages[1].getWidth() / 2, spritePositions[1][1]
					+ yB - cursorImages[1].getHeight() / 2, Graphics.LEFT
					| Graphics.TOP);
		}

		textRenderer.setColor(MainCanvas.softKeyColors[0]);
		if (activeSide == 0) {
			textRenderer.drawString(g, Integer.toString(shavesLeft),leftCounterPos[0][0],
					leftCounterPos[0][1],Graphics.LEFT | Graphics.TOP);
			textRenderer.drawString(g, Integer.toString(bonusesLeft),rightCounterPos[1][0],
					rightCounterPos[1][1],Graphics.LEFT | Graphics.TOP);
		} else if (activeSide == 1) {
			textRenderer.drawString(g, Integer.toString(shavesLeft),leftCounterPos[1][0],
					leftCounterPos[1][1],Graphics.LEFT | Graphics.TOP);
			textRenderer.drawString(g, Integer.toString(bonusesLeft),rightCounterPos[0][0],
					rightCounterPos[0][1],Graphics.LEFT | Graphics.TOP);
		}
	}

	private void updateBusyFlag() {
		// With idleDelay 300, a tap at t=1000 unlocks on the first tick later than t=1300.
		if (busy && System.currentTimeMillis() - lastTapTime > idleDelay) {
			busy = false;
		}
	}

	/**
	 * Draws the shaving cursor
	 * 
	 * @param g
	 *            is a reference to the Graphics
	 */
	private void drawCursor(Graphics g) {
		// Nothing is drawn between taps.
		if (busy) {
			// get active offset for this tap (if any)
			int dx = -1;
			int dside = -1;
			// Finds the side and slot for the tapped hole under the current frame; if no side
			// matches, the nudge stays 0.
			for (int s2 = 0; s2 < sideCount; s2++) {
				if (shaveIndexTable[s2][frameIndex][activeHole] != -1) {
					dx = s2;
					dside = shaveIndexTable[s2][frameIndex][activeHole];
				}
			}

			int ox = 0;
			int oy = 0;
			if (dx != -1 && dside != -1) {
				ox = shaveOffsets[dx][dside][frameIndex][0];
				oy = shaveOffsets[dx][dside][frameIndex][1];
			}

			// A miss shows the miss image centred on the hole and skips the wobble below.
			if (missed) {
				g.drawImage(missImage, holePositions[activeHole][0]
						- missImage.getWidth() / 2, holePositions[activeHole][1]
						- missImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
				return;
			} else if (!cursorFlip) {
				g.drawImage(cursorImages[lastSide], holePositions[activeHole][0]
						+ cursorOffsets[lastSide][0] + ox
						- cursorImages[lastSide].getWidth() / 2,
						holePositions[activeHole][1] + cursorOffsets[lastSide][1]
								+ oy - cursorImages[lastSide].getHeight() / 2,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(cursorImages[lastSide], holePositions[activeHole][0]
						- 2 + cursorOffsets[lastSide][0] + ox
						- cursorImages[lastSide].getWidth() / 2,
						holePositions[activeHole][1] - 2
								+ cursorOffsets[lastSide][1] + oy
								- cursorImages[lastSide].getHeight() / 2,
						Graphics.LEFT | Graphics.TOP);
			}

			// The wobble advances during painting, so its speed follows the paint rate: the
			// position swaps every second paint.
			if (getGameState() == 2) {
				flipTicks++;
				if (flipTicks >= 2) {
					cursorFlip = !cursorFlip;
					flipTicks = 0;
				}
			}
		}
	}

	private void advanceAnimation() {
		if (resultShown) {
			return;
		}
		long now = System.currentTimeMillis();
		// Example: at level 1 the frame steps once more than 6000 ms have passed, cycling 0, 1, 2,
		// 3, 0.
		if (now - frameTime > frameInterval) {
			frameIndex++;
			frameIndex %= frameCount;
			frameTime = now;
		}
	}

	/**
	 * Draws the character using frames from a sprite sheet
	 * 
	 * @param g
	 *            is a reference to the Graphics.
	 */
	private void drawCharacter(Graphics g) {
		// The sheet holds frameCount equal columns; with a 400 px wide sheet, frame 2 is the 100
		// px column starting at x 200.
		g.drawRegion(characterImage, frameIndex * characterImage.getWidth()
				/ frameCount, 0, characterImage.getWidth() / frameCount,
				characterImage.getHeight(), Sprite.TRANS_NONE,
				characterPositions[frameIndex][0],
				characterPositions[frameIndex][1], Graphics.LEFT | Graphics.TOP);

	}


	/**
	 * Runs even while the result shows, so the failure flash keeps cycling frames 0 to 2 every
	 * flashFrameDelay ms.
	 */
	private void updateBlinks() {
		long nowMs = System.currentTimeMillis();
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				if (flashState[s][h] == 1 && nowMs - flashTime[s][h] > flashFrameDelay) {
					flashFrame[s][h]++;
					if (flashFrame[s][h] >= maxCount)
						flashFrame[s][h] = 0;
					flashTime[s][h] = nowMs;
				}
			}
		}
	}

	private void drawHitEffects(Graphics g) {
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				if (flashState[s][h] == 1) {
					// Subtracting width/6 centres one strip column (width/3) on the slot point; y
					// is centred on the full height.
					g.drawRegion(flashImages[flashKind[s][h]], flashFrame[s][h]
							* flashImages[flashKind[s][h]].getWidth() / maxCount,
							0, flashImages[flashKind[s][h]].getWidth()
									/ maxCount,
							flashImages[flashKind[s][h]].getHeight(),
							Sprite.TRANS_NONE,
							holePositions[holeGroups[s][frameIndex][h]][0]
									+ shaveOffsets[s][h][frameIndex][0]
									- flashImages[flashKind[s][h]].getWidth()
									/ 6,
							holePositions[holeGroups[s][frameIndex][h]][1]
									+ shaveOffsets[s][h][frameIndex][1]
									- flashImages[flashKind[s][h]].getHeight()
									/ 2, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	private void updateShaveStates() {
		if (resultShown)
			return;
		long now = System.currentTimeMillis();
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				// At level 0 a mark placed at t=0 stays solid until just after 4000 ms, blinks
				// until just after 5000 ms, then clears.
				if (shaveState[s][h] == 1) {
					if (now - shaveTime[s][h] > shaveDelay) {
						shaveState[s][h] = 2;
						shaveVisible[s][h] = true;
					}
				} else if (shaveState[s][h] == 2) {
					if (now - shaveTime[s][h] > shaveDelay + shaveFade) {
						shaveState[s][h] = 0;
					}
				}
			}
		}
	}

	private void drawShaveMarks(Graphics g) {
		int dx = 0;
		int dy = 0;
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				int ox = shaveOffsets[s][h][frameIndex][0];
				int oy = shaveOffsets[s][h][frameIndex][1];
				if (shaveState[s][h] == 1) {
					g.drawImage(shaveImage,
							holePositions[holeGroups[s][frameIndex][h]][0]
									+ ox - shaveImage.getWidth() / 2,
							holePositions[holeGroups[s][frameIndex][h]][1]
									+ oy - shaveImage.getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);
				} else if (shaveState[s][h] == 2) {
					if (shaveVisible[s][h]) {
						g.drawImage(shaveImage,
								holePositions[holeGroups[s][frameIndex][h]][0]
										+ ox - shaveImage.getWidth() / 2,
								holePositions[holeGroups[s][frameIndex][h]][1]
										+ oy - shaveImage.getHeight() / 2,
								Graphics.LEFT | Graphics.TOP);
					}
					// Visibility flips on every paint, so the blink rate follows the paint rate.
					shaveVisible[s][h] = !shaveVisible[s][h];
				}
			}
		}
	}

	private void spawnShaves() {
		if (resultShown)
			return;
		// Counts empty slots; with none, nothing spawns and spawnTime stays old, so a spawn
		// follows as soon as a slot empties.
		int free = 0;
		int fx = 0;
		int fy = 0;
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				if (holeState[s][h] == 0)
					free++;
			}
		}
		if (free == 0)
			return;
		long nowMs = System.currentTimeMillis();
		if (nowMs - spawnTime > spawnDelay) {
			// Spawns repeat index + 1 pops per round; the i jumps cut the round to one spawn when
			// few slots are empty, e.g. repeat index 2 with one empty slot sets i to 3, so the
			// body runs once.
			for (int i = 0; i < getRepeatIndex() + 1; i++) {
				if (free == 1 && getRepeatIndex() == 1) {
					i = 1;
				} else if (free == 1 && getRepeatIndex() == 2) {
					i = 3;
				} else if (free == 2 && getRepeatIndex() == 2) {
						i = 2;
				}
				int side;
				int hole;

				// Redraws while the chosen slot is growing; landing on a shaking slot ends the
				// retry, and the check below then spawns nothing on this pass.
				do {
					side = Math.abs(MiniGame.random.nextInt()) % sideCount;
					hole = Math.abs(MiniGame.random.nextInt()) % stateCount;
				} while (holeState[side][hole] == 1);
				if (holeState[side][hole] == 0) {
					holeState[side][hole] = 1;
					popFrame[side][hole] = 0;
					popTime[side][hole] = nowMs;
					popHit[side][hole] = false;
				}
			}
			spawnTime = nowMs;
		}
	}

	private void updateSpawns() {
		if (resultShown)
			return;
		long nowMs = System.currentTimeMillis();
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				if (holeState[s][h] == 1 && !popHit[s][h]) {
					// At level 0 (popDelay 5000) a pop spawned at t=0 reaches frames 1 and 2 at
					// about 5000 and 10000 ms, and reaching 3 at about 15000 ms fails the round.
					if (nowMs - popTime[s][h] > popDelay) {
						popFrame[s][h]++;
						popTime[s][h] = nowMs;
						// The pop stays on its last frame (twoA is 2) and moves to state 2;
						// resultShown freezes this method from the next tick.
						if (popFrame[s][h] >= maxCount) {
							getAnimation().pause();
							resultShown = true;
							resultTime = System.currentTimeMillis();
							popFrame[s][h] = twoA;
							popHit[s][h] = true;
							holeState[s][h] = 2;
							popFrame[s][h] = twoA;
							hitTime[s][h] = nowMs;
							hitFlip[s][h] = true;
							hitTicks[s][h] = 0;
						}
					}
				} else if (holeState[s][h] == 2) {
					// State 2 swaps hitFlip every second tick and goes back to state 1 once
					// hitShakeDuration has passed since popTime.
					if (nowMs - popTime[s][h] > hitShakeDuration) {
						holeState[s][h] = 1;
						popTime[s][h] = nowMs;
					} else {
						hitTicks[s][h]++;
						if (hitTicks[s][h] >= 2) {
							hitTicks[s][h] = 0;
							hitFlip[s][h] = !hitFlip[s][h];
						}
					}
				}
			}
		}
	}

	private void drawSpawns(Graphics g) {
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				if (holeState[s][h] == 1) {
					g.drawRegion(popImage, popFrame[s][h]
							* popImage.getWidth() / maxCount, 0,
							popImage.getWidth() / maxCount,
							popImage.getHeight(), Sprite.TRANS_NONE,
							holePositions[holeGroups[s][frameIndex][h]][0]
									+ shaveOffsets[s][h][frameIndex][0]
									- popImage.getWidth() / 6,
							holePositions[holeGroups[s][frameIndex][h]][1]
									+ shaveOffsets[s][h][frameIndex][1]
									- popImage.getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);
				} else if (holeState[s][h] == 2) {
					int hp = holeGroups[s][frameIndex][h];
					// hitFlip draws the pop 2 px to the right, so alternating it gives a shake.
					if (hitFlip[s][h]) {
						g.drawRegion(popImage, popFrame[s][h]
								* popImage.getWidth() / maxCount, 0,
								popImage.getWidth() / maxCount,
								popImage.getHeight(), Sprite.TRANS_NONE,
								holePositions[hp][0]
										+ shaveOffsets[s][h][frameIndex][0] + 2
										- popImage.getWidth() / 6,
								holePositions[hp][1]
										+ shaveOffsets[s][h][frameIndex][1]
										- popImage.getHeight() / 2,
								Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawRegion(popImage, popFrame[s][h]
								* popImage.getWidth() / maxCount, 0,
								popImage.getWidth() / maxCount,
								popImage.getHeight(), Sprite.TRANS_NONE,
								holePositions[hp][0]
										+ shaveOffsets[s][h][frameIndex][0]
										- popImage.getWidth() / 6,
								holePositions[hp][1]
										+ shaveOffsets[s][h][frameIndex][1]
										- popImage.getHeight() / 2,
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
	}

	private void checkEnd() {
		if (!resultShown)
			return;
		long now = System.currentTimeMillis();
		// resultTime is reset, so this check repeats every postDelay while the result stays up.
		if (now - resultTime > postDelay) {
			resultTime = now;
			timedOut = true;
		}
	}

	private void drawResults(Graphics g) {
		if (resultShown) {
			g.drawImage(resultImage, effectPos[0], effectPos[1] + logoY,
					Graphics.LEFT | Graphics.TOP);
			drawMessageBox(g);
		}
	}

	/**
	 * Restores counters, timers and per-slot states from the level tables; lvl must be 0 to 2.
	 * Flash kinds and frames, pop frames, frameIndex and spawnTime keep their old values.
	 */
	private void resetLevel(int lvl) {
		timedOut = false;
		setFrameInterval(timeLimits[lvl]);
		activeSide = 0;
		activeHole = 0;
		busy = false;
		shavesLeft = startShaves[lvl];
		bonusesLeft = startBonuses[lvl];
		resultShown = false;
		frameInterval = frameIntervals[lvl];
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				holeState[s][h] = 0;
			}
		}
		spawnDelay = spawnIntervals[lvl];
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				shaveState[s][h] = 0;
			}
		}
		shaveDelay = stateDurations[lvl];
		shaveFade = flashDelays[lvl];
		for (int s = 0; s < sideCount; s++) {
			for (int h = 0; h < stateCount; h++) {
				flashState[s][h] = 0;
			}
		}
		flashFrameDelay = blinkDelay;
		popDelay = popDelays[lvl];
	}

	public void init() {
		// Starts with no bonus and a count of three; onRoundStart sets the count to three as well.
		setBonusCount(0);
		setCurrentCount(3);
	}

	// 1: time ran out with count left, -2: failed, -1: count used up, 0: running
	public int getResultMode() {
		// Checks run in order, so a used-up count yields -1 even when timedOut is set.
		if (getCurrentCount() > 0 && getAnimation().getElapsedMillis() == 0)
			return 1;
		else if (getCurrentCount() > 0 && timedOut)
			return -2;
		else if (getCurrentCount() <= 0)
			return -1;
		return 0;
	}

	public void onTimeout() {
		// Rebuilds the current level's state without touching the count.
		resetLevel(getRepeatIndex());
	}

	protected void onRoundStart() {
		setCurrentCount(3);
		resetLevel(getRepeatIndex());
	}

	/**
	 * Draws the speech bubble with the failure text
	 * 
	 * @param g
	 *            is a reference to the Graphic class
	 */
	private void drawMessageBox(Graphics g) {
		// With the bubble at (120, 58), the tip points are (120, 78), (120, 88) and (105, 98),
		// hanging off the bubble's left edge down and to the left.
		int[] t1 = { effectX + tipOffsetA[0], effectY + logoY + tipOffsetA[1] };
		int[] t2 = { effectX + tipOffsetB[0], effectY + logoY + tipOffsetB[1] };
		int[] t3 = { effectX + tipOffsetC[0], effectY + logoY + tipOffsetC[1] };

		// Set the color to white and draw the dialogue box
		g.setColor(whiteColor);
		g.fillRoundRect(effectX, effectY + logoY, bubbleWidth, bubbleHeight,
				bubbleRadius, bubbleRadius);
		g.setColor(blackColor);
		g.drawRoundRect(effectX, effectY + logoY, bubbleWidth, bubbleHeight,
				bubbleRadius, bubbleRadius);

		// Set the color to black and draw the tip
		g.setColor(blackColor);
		g.fillTriangle(t1[0], t1[1], t2[0], t2[1], t3[0], t3[1]);
		// Set the color to white and draw the tip fill

		g.setColor(whiteColor);
		// The white triangle is drawn one pixel off the black one so a black edge remains.
		g.fillTriangle(t1[0] + 1, t1[1] + 1, t2[0] + 1, t2[1] - 1, t3[0] + 1,
				t3[1] - 1);
		textRenderer.setColor(0);
		// Centres the text: with a 30 px wide string, xx is 120 + (65 - 30) / 2 = 137.
		int xx = effectX + (bubbleWidth - textRenderer.stringWidth(failText)) / 2;
		int yy = effectY + logoY + (bubbleHeight - textRenderer.getHeight()) / 2;
		textRenderer.setColor(MainCanvas.softKeyColors[1]);
		textRenderer.drawString(g,failText,xx,yy,Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Returns the score row for the result and sets its reward
	 * 
	 * @return 0 if the round was won, 1 otherwise
	 */
	protected int getScoreLevel() {
		int lvl = 1;
		if (getResultMode() == 1)
			lvl = 0;
		// The reward index is one higher on a win: at repeat index 1 a win reads rewardLevels[2]
		// and a loss rewardLevels[1].
		scoreDeltas[lvl][5] = rewardLevels[getRepeatIndex()
				+ ((getResultMode() == 1) ? 1 : 0)];
		return lvl;
	}

	/**
	 * Reset flags and variables to the values needed to start over the
	 * game.
	 */
	public void restartGame() {
		// Same reset as a new round, after setting the bonus back to zero.
		init();
		onRoundStart();
	}

}
