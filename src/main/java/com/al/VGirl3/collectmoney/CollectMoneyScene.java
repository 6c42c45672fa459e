/*
 * Runs a three-lane coin-stacking minigame on top of MiniGame: coins fall in random lanes with
 * random types, and key codes -3 and -4 rotate the three lane stacks so a falling coin lands on a
 * stack whose top coin matches it. The constructor and onStart read images and sounds from a
 * GameContext in a fixed order, and onStart then builds the grid. Each frame, updateGame moves
 * coins, resolves the oldest coin's landing and spawns new ones, while paintContent draws the
 * stacks, the falling coins and the score and also measures the frame rate. The grid, laneOffsets
 * and the three parallel coin vectors are shared by updateGame, shiftLanes, paintContent and
 * restartGame.
 */
package com.al.VGirl3.collectmoney;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CollectMoneyScene extends MiniGame {

	private TextRenderer textRenderer;

	/**
	 * Parallel queues of the falling coins, oldest first: the same index in positions, lanes and
	 * coinTypes describes one coin (its y pixel, lane index and type index).
	 */
	private Vector positions;
	private Vector lanes;
	private Vector coinTypes;

	private Image coinImages[] = new Image[3];
	private Image goldCoinImages[] = new Image[3];
	private Image background;

	private boolean spawnPending;
	private boolean hideCoins;

	public String introText;
	public String keyIntroText;
	public String winText;
	public String loseText;
	public String resultText;

	/**
	 * Progress reported through getLoadingPercent while onStart loads, stepping 10, 30, 50, 70 and
	 * 100.
	 */
	private int loadingPercent;

	/**
	 * Y pixel of the bottom stack row; 245 / cellSize gives row 49, the last row of grid.
	 */
	private final int trackLength = 245;

	private final int[] scoreTextPos = new int[] {120, 0};

	private final int cellSize = 5;
	private final int cellGap = 5;
	private int slotWidth = 55;

	private final int keyLeft = 1;
	private final int keyRight = 3;
	private final int keyFire = 3;

	private final int keyMove = -3;
	private final int keyStep = 2;
	private final int keyStart = 0;
	private final int keyStop = 1;

	private final int keyPause = 2;

	private final int[] coinValues = new int[] { 60, 30, 100 };

	private final int[] scoreBorders = new int[] { 300, 500, 800, 1100 };

	/**
	 * For each lane, 50 rows of coin type indices, with -1 marking an empty cell; row j is drawn
	 * at y = j * 5 plus a y offset.
	 */
	private int[][] grid = new int[3][50];
	/**
	 * Y pixel of the top coin of each lane's stack. It starts at trackLength and drops by cellSize
	 * for each matched coin.
	 */
	private int[] laneOffsets = new int[3];
	/**
	 * Nine draw positions around the three lanes; lane i rests at index i * 3, and the indexes
	 * between are used while a shift animates.
	 */
	private int[] xOffsets = new int[9];
	private int[] yOffsets = new int[9];
	private int[] frameCounts = new int[] {6, 6, 6};

	private int score = 0;
	private int shiftCounter;
	private int shiftDirection;
	private int targetFps = 25;
	private int frameCount;
	private int speedBonus;
	private int totalTime;
	private int baseX;
	private int pauseFlag;
	private long startMillis;
	private long fps;
	private int speedLimit;

	private static final String MUSIC_NAME = "collectMoney";

	public static String[] IMAGE_PATHS = { "/collect_money_1.png",
			"/collect_money_2.png", "/collect_money_3.png",
			"/collect_money_4.png", "/collect_money_5.png",
			"/collect_money_6.png", "/collect_money_7.png" };

	public static String[] MUSIC_PATHS = { "/collect_money_1.mid",
			"/collect_money_2.mid" };

	private int[] speedSteps = { 75, 100, 125, 130 };

	String characterName;

	public CollectMoneyScene(String name, TextRenderer textRenderer, String characterName, GameContext context) {
		// The first int of the context goes to the superclass; the rewind below makes onStart read
		// the context from its start again.
		super(name, "", "", 1, context.readInt());
		this.totalTime = 30 * 1000;
		this.pauseFlag = 1;
		this.speedLimit = 45;
		this.startMillis = 0;
		this.fps = 0;

		this.textRenderer = textRenderer;
		// Round length is 30 seconds.
		setFrameInterval(totalTime);
		this.pendingRequest = context;
		this.pendingRequest.rewind();
		this.characterName = characterName;

		setScoreDeltas(new int[][] {
				{ 0, 0, 0, 10, 0, 100 },
				{ 0, 0, 0, 8, 0, 100 },
				{ 0, 0, 0, 6, 0, 100 },
				{ 0, 0, 0, 4, 0, 100 },
				{ 0, 0, 0, 2, 0, 100 }
		});
	}

	protected void loadStrings() {
		TextResource text = getStage().getMidlet().getResourceLoader();

		try {
			// If loading fails, the trace is printed and the texts are still looked up.
			text.load("-intro");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.introText = text.getText("MONEY_PLAYINTRO");
		this.keyIntroText = text.getText("MONEY_KEYINTRO");
		this.winText = text.getText("MONEY_WIN");
		this.loseText = text.getText("MONEY_LOSE");
		this.resultText = text.getText("MONEY_RESULT");

		text.unload();
	}

	protected void onStart() {
		loadStrings();
		setTextKeys(characterName + introText, keyIntroText);

		super.onStart();

		loadingPercent = 10;

		setResultTexts(winText, loseText);

		// The context was rewound, so this read returns the same int consumed in the constructor.
		// The reads that follow must keep this order: an int, a skip and an int, then the
		// background, then coin and gold images interleaved, then another int and two sound blobs.
		pendingRequest.readInt();
		pendingRequest.skip();

		pendingRequest.readInt();

		this.background = toImage(pendingRequest.readContext());

		this.coinImages = new Image[3];
		for (int i = 0; i < 3; ++i) {
			this.coinImages[i] = toImage(pendingRequest.readContext());
			this.goldCoinImages[i] = toImage(pendingRequest.readContext());
		}

		loadingPercent = 30;

		pendingRequest.readInt();

		addSound(MUSIC_PATHS[0], getMessageBytes(pendingRequest.readContext()));
		addSound(MUSIC_PATHS[1], getMessageBytes(pendingRequest.readContext()));

		pendingRequest.rewind();
		// The context is read only once; the field is cleared after loading.
		pendingRequest = null;

		loadingPercent = 50;

		this.lanes = new Vector();
		this.positions = new Vector();
		this.coinTypes = new Vector();

		// Centres the three 55-pixel slots; for example, a width of 240 gives (240 - 165) / 2 + 4
		// = 41.
		baseX = ((getStage().getWidth() - slotWidth * 3) / 2) + 4;

		loadingPercent = 70;

		// Each date index step lowers the spawn gap by 5 cells, so coins come closer together.
		speedLimit -= ((MainCanvas) getStage()).getDateIndex() * 5;

		for (int i = 0; i < grid.length; i++) {
			laneOffsets[i] = trackLength;
			for (int j = 0; j < grid[0].length; j++) {
				grid[i][j] = -1;
			}
		}

		// Each lane starts with one coin of its own type at row 49 (245 / 5).
		grid[0][(laneOffsets[0] / 5)] = 0;
		grid[1][laneOffsets[1] / 5] = 1;
		grid[2][laneOffsets[2] / 5] = 2;

		yOffsets[0] = 15;
		yOffsets[1] = 0;
		yOffsets[2] = -10;
		yOffsets[3] = -15;
		yOffsets[4] = -10;
		yOffsets[5] = 0;
		yOffsets[6] = 15;
		yOffsets[7] = 20;
		yOffsets[8] = 20;

		xOffsets[0] = 0;
		xOffsets[1] = slotWidth / 3;
		xOffsets[2] = slotWidth / 3 * 2;
		xOffsets[3] = slotWidth;
		xOffsets[4] = slotWidth + slotWidth / 3;
		xOffsets[5] = slotWidth + slotWidth / 3 * 2;
		xOffsets[6] = slotWidth * 2;
		xOffsets[7] = slotWidth * 2 / 3 * 2;
		xOffsets[8] = slotWidth * 2 / 3;

		loadingPercent = 100;
	}

	protected void onStop() {
		this.background = null;
		for(int i = 0; i < 3; ++i) {
			this.coinImages[i] = null;
			this.goldCoinImages[i] = null;
		}

		this.introText = null;
		this.keyIntroText = null;
		this.winText = null;
		this.loseText = null;
		this.resultText = null;

		System.gc();
	}

	protected void onShow() {}

	protected void onHide() {}

	protected void onPause() {
		getAnimation().pause();
	}

	protected void onResume() {
		// noop
	}

	protected void keyPressed(int keyCode, long time) {
		switch (getGameState()) {
		case 2:
			switch (keyCode) {
			case -4:
				// A new shift is accepted only when none is running.
				if (shiftDirection == 0) {
					shiftDirection = 1;
				}
				break;
			case -3:
				if (shiftDirection == 0) {
					shiftDirection = -1;
				}
				break;
			}
		}

		super.keyPressed(keyCode, time);
	}

	protected void onStateEnter() {
		switch (getGameState()) {
		case 10:
			onStop();
			break;
		}
	}

	protected void updateGame() {
		int state = getGameState();
		if (state == 4) {
			// Scales speed by how far the measured fps falls short of 25; for example, fps 20
			// gives a bonus of 15 percent, and fps above 25 makes it negative.
			this.speedBonus = ((int) ((targetFps - this.fps) * 3));
			return;
		} else if (state != 2) {
			return;
		}

		int count = 0;

		// speed step grows with the elapsed seconds
		int speedIdx = (int) (totalTime - getAnimation().getElapsedMillis())
				/ 1000 / speedSteps.length;

		if (speedIdx >= speedSteps.length) {
			speedIdx = speedSteps.length - 1;
		}

		int speed = speedBonus + speedSteps[speedIdx];

		// A shift runs over three frames: the counter moves by one each frame, and paintContent
		// uses it to draw the lanes part way along, until it reaches a multiple of 3 and the grid
		// really rotates.
		if (shiftDirection != 0) {
			if (shiftDirection == -1) {
				shiftCounter--;

				if (shiftCounter % 3 == 0) {
					shiftLanes(shiftDirection);
					shiftDirection = 0;
					shiftCounter = 0;
				}
			} else if (shiftDirection == 1) {
				shiftCounter++;

				if (shiftCounter % 3 == 0) {
					shiftLanes(shiftDirection);
					shiftDirection = 0;
					shiftCounter = 0;
				}
			}
		}

		for (int i = 0; i < coinTypes.size(); i++) {
			// Each coin moves cellSize * speed / 100 pixels per frame; for example, speed 125
			// gives 625 / 100 = 6 pixels.
			positions.setElementAt(
					new Integer(((Integer) positions.elementAt(i)).intValue()
							+ (cellSize * speed / 100)), i);
		}

		if (positions.size() > 0) {
			// Once the newest coin has fallen past speedLimit cells (225 px by default), the next
			// coin may spawn.
			if (((Integer) positions.elementAt(positions.size() - 1))
					.intValue() > (speedLimit * cellSize)) {
				spawnPending = false;
			}

			// Only the oldest coin is tested, so at most one coin lands per frame.
			int lane = ((Integer) lanes.firstElement()).intValue();
			int pos = ((Integer) positions.firstElement()).intValue();
			int coinType = ((Integer) coinTypes.firstElement()).intValue();

			// the falling coin reached the top of its lane's stack
			if (pos >= ((((laneOffsets[lane] + yOffsets[lane * 3])) - (cellSize)))) {
				if ((shiftDirection == -2) || (shiftDirection == -2)
						|| (grid[lane][((laneOffsets[lane] - cellSize))
								/ cellSize + 1] != coinType)) {
					// This index equals laneOffsets[lane] / 5, the row of the current top coin.
					int lastType = grid[lane][(laneOffsets[lane] - cellSize)
							/ cellSize + 1];

					playSound(MUSIC_PATHS[1]);
					// On a mismatch the score loses the stack height above the base times the top
					// coin's value. For example, an offset of 230 gives (245 - 230) / 5 = 3 coins,
					// so 3 * 60 for type 0. The lane then resets to a single base coin of that top
					// type.
					score -= (((trackLength - laneOffsets[lane])) / cellSize)
							* coinValues[lastType];

					if (score < 0) {
						score = 0;
					}

					laneOffsets[lane] = trackLength;
					for (int i = 0; i < grid[lane].length; ++i) {
						grid[lane][i] = -1;
					}

					grid[lane][laneOffsets[lane] / cellSize] = lastType;
				} else {
					playSound(MUSIC_PATHS[0]);
					score += (coinValues[coinType]);

					// For example, an offset of 245 stores the coin at row 48, and the offset
					// becomes 240.
					grid[lane][(laneOffsets[lane] - cellSize) / cellSize] = coinType;

					laneOffsets[lane] -= (cellSize);
				}

				lanes.removeElementAt(0);
				positions.removeElementAt(0);
				coinTypes.removeElementAt(0);
			}
		} else if (positions.size() == 0) {
			spawnPending = false;
		}

		if (!spawnPending) {
			// Math.abs of the remainder keeps the lane and the type in the range 0 to 2.
			lanes.addElement(new Integer(Math.abs(random.nextInt()
					% laneOffsets.length)));
			positions.addElement(new Integer(0));
			coinTypes.addElement(new Integer(Math.abs(random.nextInt()
					% frameCounts.length)));

			spawnPending = true;
		}

		this.pauseFlag = 0;
		this.pauseFlag++;
	}

	/**
	 * Rotates the lane columns by swapping row references: -1 moves each lane down one index and
	 * wraps lane 0 to the end, and 1 moves them the other way. Offsets move with their grids so
	 * each stack keeps its height.
	 */
	public void shiftLanes(int dir) {
		if (dir == -1) {
			int tmpOffset = laneOffsets[0];
			int[] tmpColumn = grid[0];

			for (int i = 0; i < laneOffsets.length - 1; i++) {
				grid[i] = grid[i + 1];
				laneOffsets[i] = laneOffsets[i + 1];
			}

			grid[(laneOffsets.length) - 1] = tmpColumn;
			laneOffsets[(laneOffsets.length) - 1] = tmpOffset;
		} else if (dir == 1) {
			int tmpOffset = laneOffsets[laneOffsets.length - 1];
			int[] tmpColumn = grid[laneOffsets.length - 1];

			for (int i = laneOffsets.length - 1; i > 0; i--) {
				grid[i] = grid[i - 1];
				laneOffsets[i] = laneOffsets[i - 1];
			}

			grid[0] = tmpColumn;
			laneOffsets[0] = tmpOffset;
		}
	}

	protected void paintContent(Graphics g) {
		g.drawImage(this.background, 0, 0, 20);

		int curY = trackLength;
		for (int i = 0; i < laneOffsets.length; i++) {
			for (int j = grid[0].length - 1; j >= 0; j--) {
				if (grid[i][j] != -1) {
					// wrap negative offsets while the lanes are shifting
					int index = i * 3 + shiftCounter % 3 < 0 ? xOffsets.length
							+ (i * 3 + shiftCounter % 3) : i * 3
							+ shiftCounter % 3;

					// The base row 49 uses the gold image, drawn 5 pixels up and left.
					if ((i == 0 || i == 1 || i == 2) && j == 49) {
						g.drawImage(goldCoinImages[grid[i][j]], baseX
								+ xOffsets[index] - 5, j * 5 + yOffsets[index]
								- 5, 20);
					} else {
						g.drawImage(coinImages[grid[i][j]], baseX
								+ xOffsets[index], j * 5 + yOffsets[index], 20);
					}
				}
			}
		}

		if (!hideCoins) {
			for (int i = 0; i < coinTypes.size(); i++) {
				// Falling coins use the fixed slot x of their lane, not the shifting offsets.
				g.drawImage(coinImages[((Integer) coinTypes.elementAt(i))
						.intValue()], baseX + slotWidth
						* ((Integer) lanes.elementAt(i)).intValue(),
						((Integer) positions.elementAt(i)).intValue(), 20);
			}
		}

		((MainCanvas) getStage()).drawTopBar(g);

		paintInfo(g);

		// The score is offset from x 120 by half the width difference between "SCORE" and the
		// digits, and centred vertically in the top bar.
		textRenderer.drawString(g, "$ " + score, scoreTextPos[0]
				+ (textRenderer.stringWidth("SCORE") - textRenderer
						.stringWidth(Integer.toString(score))) / 2,
				(((MainCanvas) getStage()).getTopBarHeight() - textRenderer.getHeight()) / 2, 20);

		if (frameCount == 0) {
			startMillis = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - startMillis >= frameCount) { // a coarse clock may not have moved a millisecond a frame yet
			// Average whole milliseconds per frame since the first frame; the guard keeps this
			// divisor at least 1. For example, 2000 ms over 50 frames gives 40 ms, which is 25
			// fps.
			fps = (1000 / ((System.currentTimeMillis() - startMillis) / frameCount));
		}

		frameCount++;
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	protected void onTimeout() {
		// noop
	}

	public int getResultMode() {
		// A result is decided only when the elapsed time reads 0; otherwise 0 is returned. A score
		// of 500 or more wins (1), and anything less loses (-1).
		if (getAnimation().getElapsedMillis() == 0) {
			int result = 0;

			if (score >= scoreBorders[1]) {
				result = 1;

				setResultTexts(winText + resultText + score, loseText
						+ resultText + score);
			} else if (score < scoreBorders[1]) {
				result = -1;

				setResultTexts(winText + resultText + score, loseText
						+ resultText + score);
			}

			return result;
		}

		return 0;
	}

	protected void onRoundStart() {
		// noop
	}

	/**
	 * Maps the score to levels 4 to 0: below 300 is 4, 300–499 is 3, 500–799 is 2, 800–1099 is 1,
	 * and 1100 or more is 0.
	 */
	protected int getScoreLevel() {
		int level = 0;

		if (score < scoreBorders[0]) {
			level = 4;
		} else if (score >= scoreBorders[0] && score < scoreBorders[1]) {
			level = 3;
		} else if (score >= scoreBorders[1] && score < scoreBorders[2]) {
			level = 2;
		} else if (score >= scoreBorders[2] && score < scoreBorders[3]) {
			level = 1;
		} else if (score >= scoreBorders[3]) {
			level = 0;
		}

		return level;
	}

	/**
	 * Requires onStart to have run, since it creates the vectors cleared below. It restores the
	 * same starting grid and counters as onStart.
	 */
	public void restartGame() {
		setFrameInterval(totalTime);

		spawnPending = false;
		hideCoins = false;
		score = 0;
		shiftCounter = 0;
		shiftDirection = 0;
		targetFps = 25;
		frameCount = 0;
		speedBonus = 0;
		pauseFlag = 1;
		startMillis = 0;
		fps = 0;

		for (int i = 0; i < grid.length; ++i) {
			laneOffsets[i] = trackLength;

			for (int j = 0; j < grid[0].length; j++) {
				grid[i][j] = -1;
			}
		}

		grid[0][(laneOffsets[0] / 5)] = 0;
		grid[1][laneOffsets[1] / 5] = 1;
		grid[2][laneOffsets[2] / 5] = 2;

		lanes.removeAllElements();
		positions.removeAllElements();
		coinTypes.removeAllElements();
	}
}
