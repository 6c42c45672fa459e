package com.al.VGirl3.pipe;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PipeMaster (minigame 28): Chloe's flat floods from burst pipes. Leaks
 * burst at the nine joints; the player closes them with the wrench (keys
 * 1-9) before the water fills the flat. Closing the round's quota of leaks
 * wins the round; a flood or the end of the countdown costs a life.
 */
public class PipeGameScreen extends MiniGame {

	// Loading progress in percent.
	private int loadingPercent;
	// Renderer used for the counter.
	private TextRenderer textRenderer;

	// Texts, loaded from section -girlc when the game is started.
	public String introText;
	public String keyHelpText;
	public String winText;
	public String loseText;

	private final int lifeCount = 3;

	// Per round: time limit, leaks to close, time between bursts and
	// the leak time (ms of one open leak) that floods the flat.
	private final long[] levelTimeLimits = { 30000L, 30000L, 30000L };
	private final int[] leakQuotas = { 6, 8, 10 };
	private final long[] leakIntervals = { 2000L, 1500L, 1200L };
	private final long[] floodLevels = { 16000L, 14000L, 12000L };

	// Delay before the first burst of a round.
	private final long firstLeakDelay = 1000L;
	// How long the wrench stays shown on a joint.
	private final long wrenchDuration = 300L;
	// Distance between two joints.
	private final int gridGap = 60;
	private final int waterColor = 0x3366CC;

	private boolean[] leaking = new boolean[9];
	private int[][] jointPositions = new int[9][2];
	private int leaksFixed;
	private int leakQuota;
	private long leakInterval;
	private long floodLevel;
	private long water;
	private boolean flooded;
	// Remaining ms of the countdown at the last tick and at the next burst.
	private long lastTimeLeft;
	private long nextLeakTime;
	private int wrenchJoint = -1;
	private long wrenchTime;
	private int topY;

	private Image backgroundImage;
	private Image jointImage;
	private Image leakImage;
	private Image wrenchImage;

	// Image and sound resources of this game.
	public static String[] pipeImageNames = { "/pipe_master_1.png",
			"/pipe_master_2.png", "/pipe_master_3.png", "/pipe_master_4.png" };
	public static String[] pipeMusicNames = { "/pipe_master_1.mid" };

	public PipeGameScreen(String name, TextRenderer textRenderer,
			GameContext request) {
		// The superclass takes the first payload field; the rewind below lets onStart read the
		// payload again from its first field.
		super(name, "", "", 3, request.readInt());
		this.textRenderer = textRenderer;
		setCurrentCount(lifeCount);
		resetLevel(getRepeatIndex());
		this.pendingRequest = request;
		pendingRequest.rewind();
		// Row 0 is the won result and row 1 the other (see getScoreLevel); column 5 stays 0 until
		// the result is scored.
		MiniGame.setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 },
				{ -10, -10, -10, -10, -10, 0 } });
	}

	protected void paintContent(Graphics g) {
		g.drawImage(backgroundImage, 0, topY, Graphics.LEFT | Graphics.TOP);
		int h = getLayerHeight();
		// The water is capped at floodLevel, so the fill reaches the top bar at most: 8000 of
		// 16000 over a 300 px play area fills 150 px.
		int waterHeight = (int) ((h - topY) * water / floodLevel);
		g.setColor(waterColor);
		g.fillRect(0, h - waterHeight, getWidth2(), waterHeight);
		for (int i = 0; i < 9; i++) {
			drawCentered(g, jointImage, i);
			if (leaking[i])
				drawCentered(g, leakImage, i);
		}
		// The wrench shows after any key, even on a dry joint.
		if (wrenchJoint >= 0
				&& System.currentTimeMillis() - wrenchTime < wrenchDuration)
			drawCentered(g, wrenchImage, wrenchJoint);
		textRenderer.setColor(MainCanvas.softKeyColors[0]);
		textRenderer.drawString(g, leaksFixed + "/" + leakQuota, 5, h
				- textRenderer.getHeight() - 5, Graphics.LEFT | Graphics.TOP);
		((MainCanvas) getStage()).drawTopBar(g);
		paintInfo(g);
		paintHearts(g);
	}

	private void drawCentered(Graphics g, Image image, int joint) {
		g.drawImage(image, jointPositions[joint][0], jointPositions[joint][1],
				Graphics.HCENTER | Graphics.VCENTER);
	}

	protected void onStateEnter() {
		if (getGameState() == 10)
			onStop();
	}

	/**
	 * Bursts the leaks and raises the water. The countdown is the clock, so
	 * nothing moves while the game is paused.
	 */
	protected void updateGame() {
		switch (getGameState()) {
		case 2:
			// The countdown counts down, so lastTimeLeft - timeLeft is the ms since the last tick.
			long timeLeft = getAnimation().getElapsedMillis();
			int open = 0;
			for (int i = 0; i < 9; i++) {
				if (leaking[i])
					open++;
			}
			// Water is counted in leak-ms, each open leak adding the ms it was open: in round 1,
			// two leaks open for 8 s reach the 16000 flood level. Leaks are counted before a new
			// one bursts, so a fresh leak adds water from the next tick on.
			water += open * (lastTimeLeft - timeLeft);
			lastTimeLeft = timeLeft;
			if (water >= floodLevel) {
				water = floodLevel;
				flooded = true;
			}
			// Bursts follow the countdown: in round 1 the first comes at 29000 ms left, then one
			// every 2000 ms, never more than one per tick. With all nine joints open none bursts
			// and nextLeakTime stays put, so the next burst comes once a joint is closed; this
			// guard also keeps the retry loop from never ending.
			if (timeLeft <= nextLeakTime && open < 9) {
				int joint;
				do {
					joint = Math.abs(MiniGame.random.nextInt()) % 9;
				} while (leaking[joint]);
				leaking[joint] = true;
				nextLeakTime -= leakInterval;
			}
			break;
		}
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Keys 1-9 use the wrench on a joint (arrows and FIRE are 2, 8, 4, 6
	 * and 5).
	 */
	protected void keyPressed(int key, long time) {
		switch (getGameState()) {
		case 2:
			// KEY_NUM1 to KEY_NUM9 map to joints 0 to 8, laid out like the keypad.
			if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)
				fixJoint(key - Canvas.KEY_NUM1);
			else if (key == -1)
				fixJoint(1);
			else if (key == -2)
				fixJoint(7);
			else if (key == -3)
				fixJoint(3);
			else if (key == -4)
				fixJoint(5);
			else if (key == -5)
				fixJoint(4);
			break;
		default:
			super.keyPressed(key, time);
			break;
		}
	}

	/**
	 * Uses the wrench on a joint: a leaking joint is closed.
	 */
	public void fixJoint(int joint) {
		wrenchJoint = joint;
		wrenchTime = System.currentTimeMillis();
		// After a flood no leak can be closed, so later keys can't raise leaksFixed to the quota
		// and turn the flood into a win.
		if (leaking[joint] && !flooded) {
			leaking[joint] = false;
			leaksFixed++;
			playSound(pipeMusicNames[0]);
		}
	}

	/**
	 * Load texts out of girlc.
	 */
	private void loadTexts() {
		TextResource textResource = getStage().getMidlet().getResourceLoader();
		try {
			textResource.load("-girlc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		introText = textResource.getText("PIPE_PLAYINTRO");
		keyHelpText = textResource.getText("PIPE_KEYINTRO");
		winText = textResource.getText("PIPE_WIN");
		loseText = textResource.getText("PIPE_LOSE");
		textResource.unload();
	}

	protected void onStart() {
		loadTexts();
		setTextKeys(introText, keyHelpText);
		loadingPercent = 10;
		super.onStart();
		if (isArcadeMode())
			setResultAltTexts(winText, loseText);
		else
			setResultTexts(winText, loseText);
		topY = ((MainCanvas) getStage()).getTopBarHeight();
		int centerY = topY + (getLayerHeight() - topY) / 2;
		for (int i = 0; i < 9; i++) {
			// A 3x3 grid centred below the top bar, gridGap apart: joint i is in row i / 3, column
			// i % 3, and joint 4 is the centre.
			jointPositions[i][0] = getWidth2() / 2 + (i % 3 - 1) * gridGap;
			jointPositions[i][1] = centerY + (i / 3 - 1) * gridGap;
		}
		loadingPercent = 30;
		// id, script name, images, sounds
		pendingRequest.readInt();
		pendingRequest.skip();
		pendingRequest.readInt();
		backgroundImage = toImage(pendingRequest.readContext());
		jointImage = toImage(pendingRequest.readContext());
		loadingPercent = 60;
		leakImage = toImage(pendingRequest.readContext());
		wrenchImage = toImage(pendingRequest.readContext());
		loadingPercent = 90;
		pendingRequest.readInt();
		addSound(pipeMusicNames[0], MiniGame.getMessageBytes(pendingRequest
				.readContext()));
		// Left at its first field for other readers of the request.
		pendingRequest.rewind();
		pendingRequest = null;
		loadingPercent = 100;
	}

	protected void onStop() {
		super.onStop();
		backgroundImage = null;
		jointImage = null;
		leakImage = null;
		wrenchImage = null;
		introText = null;
		keyHelpText = null;
		winText = null;
		loseText = null;
		System.gc();
	}

	protected void onPause() {
		// The countdown stands still, and with it the water and the bursts.
		getAnimation().pause();
	}

	private void resetLevel(int round) {
		setFrameInterval(levelTimeLimits[round]);
		leakQuota = leakQuotas[round];
		leakInterval = leakIntervals[round];
		floodLevel = floodLevels[round];
		// Starts the water measure at the full countdown, so the first tick adds only the time
		// since the round began.
		lastTimeLeft = levelTimeLimits[round];
		nextLeakTime = levelTimeLimits[round] - firstLeakDelay;
		for (int i = 0; i < 9; i++) {
			leaking[i] = false;
		}
		leaksFixed = 0;
		water = 0;
		flooded = false;
		wrenchJoint = -1;
	}

	/**
	 * 1: the quota of leaks is closed, -1: no life left, -2: the flat
	 * flooded or the time ran out, 0: running.
	 */
	protected int getResultMode() {
		// In this order, reaching the quota wins even on the tick the flat floods or the time runs
		// out. getElapsedMillis is the time left, so 0 means the countdown ended.
		if (leaksFixed >= leakQuota)
			return 1;
		if (getCurrentCount() <= 0)
			return -1;
		if (flooded || getAnimation().getElapsedMillis() == 0)
			return -2;
		return 0;
	}

	/**
	 * A life was lost: the round starts over.
	 */
	protected void onTimeout() {
		// The lives stay as they are; only onRoundStart refills them.
		resetLevel(getRepeatIndex());
	}

	protected void onRoundStart() {
		setCurrentCount(lifeCount);
		resetLevel(getRepeatIndex());
	}

	/**
	 * Sets the reward of the result and returns its score row: 0 won, 1
	 * otherwise.
	 */
	protected int getScoreLevel() {
		int scoreLevel = 1;
		if (getResultMode() == 1)
			scoreLevel = 0;
		// A won round is paid one level up: winning round 3 (index 2) gives rewardLevels[3].
		MiniGame.scoreDeltas[scoreLevel][5] = rewardLevels[getRepeatIndex()
				+ ((getResultMode() == 1) ? 1 : 0)];
		return scoreLevel;
	}

	protected void restartGame() {
		setBonusCount(0);
		onRoundStart();
	}
}
