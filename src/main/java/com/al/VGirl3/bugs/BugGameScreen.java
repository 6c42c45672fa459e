package com.al.VGirl3.bugs;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ants appear in a 3x3 grid of holes. The spray stuns an ant and the tissue removes a stunned one.
 * The hole states 0 to 3 and the tool indices share one set of constants: stateIdle also means
 * tissue and stateOne also means spray.
 */
public class BugGameScreen extends MiniGame {

	// Loading progress in percent.
	private int loadingPercent;
	// Renderer used for the counters and the speech balloon text.
	private TextRenderer textRenderer;
	// Picks the hole for a new ant.
	private final Random holeRandom = new Random();
	// Default texts; replaced by the text resource when the game is started.
	public String introText = "Arielle can't stand ants - save her from the ant attack!";
	public String keyHelpText = "Use bug spray to terminate the ants, then use the tissue to wipe them away.\n \n" +
			"Press the O/DOWN key to switch between the tissue and the spray.\n" +
			"PRESS THE NUMBER KEYS to reach the different areas.  Hurry!!";
	public String winText = "Congratulations--Super job! You're the ant terminator!";
	public String loseText = "Game Over--Bad job, the ants were faster than you!";
	// Number of levels.
	private final byte levelCount;

	private final byte sprayCount;

	// Time limits for each level
	private final long[] levelTimeLimits;

	private final long[] sprayDelays;

	// Time between two steps of an ant, per level.
	private final long[] antDelays;

	// How long a sprayed ant stays sprayed, per level.
	private final long[] sprayDurations;

	// How long a tool animation blocks the input.
	private final long busyDelay;

	// Spawn interval for 3 levels
	private final long[] spawnIntervals;

	// Spawn batch size for the 3 levels.
	private final int[] spawnBatchSizes;

	private final byte stateIdle;
	private final byte stateTissue;
	private final int stateSpray;

	// The number of tissues and sprays available for each level.
	private final int[] startTissues;
	private final int[] startSprays;

	private final long unusedDelay;

	// Text of the speech balloon.
	private final String errorMessage;

	private final int zeroValue;

	// Colors
	private final int whiteColor;
	private final byte blackColor;

	private final byte stateOne;
	private final byte stateTwo;
	private final byte stateThree;

	private final int maxAnthills;
	private final int maxSprayers;
	private final long minHitDelay;
	private final int gridColumns;
	private final int scrollDelay;

	// Screen dimensions.
	private final int screenHeight;
	private final int screenWidth;
	private final int hudOffset;

	// Positions of the two tool buttons.
	private final int[][] buttonPositions;

	private final int hudX;
	private final int counterX;
	private final int counterY;
	private final int counterGap;

	// Vertical shift of the selected tool button.
	private final int sprayYOffset;

	// Positions of the tissue and spray counters.
	private final int[][] tissueCounterPositions;
	private final int[][] sprayCounterPositions;

	// Offsets of the tool images over a hole.
	private final int[] zeroOffset;
	private final int[] sprayOffset;
	private final int[][] frameOffsets;

	private final int anthillOffsetX;
	private final int anthillOffsetY;

	private final int holeStartX;
	private final int holeStartY;

	// The 9 hole locations.
	private final int[][] holePositions;

	// Position of the game over image.
	private final int[] gameOverPosition;

	// Position and size of the speech balloon.
	private final int dialogX;
	private final int dialogY;
	private final int dialogWidth;
	private final int dialogHeight;
	private final int dialogCorner;

	// Corners of the speech balloon's arrow.
	private final int[] arrowOffsetA;
	private final int[] arrowOffsetB;
	private final int[] arrowOffsetC;

	// Ant frames
	private final int[][] antFrameOrigins;
	private final int[][] antFrameSizes;
	private final int[][] antFrameOffsets;

	// Splat frames
	private final int[][] splatFrameOrigins;
	private final int[][] splatFrameSizes;
	private final int[][] splatFrameOffsets;

	// Offset of the hand image.
	private int[] handOffset;

	private int elapsedTicks;
	// Vertical offset of the playfield.
	private int hudYOffset;
	// Set when the level is lost.
	private boolean timedOut;
	private boolean finished;

	// The currently selected tool.
	private int selectedTool;
	private long levelStartTime;
	private long elapsedTime;

	private int startX;
	private int startY;

	// This counter never modified anywhere in code.
	private int spareCounter;

	// Set on each level reset.
	private boolean active2;

	// The currently selected hole.
	private int selectedHole;

	// Toggles between the two frames of the tool animation.
	private boolean handToggle;

	// This is the animation frame counter.
	private int animTicks;

	// This records the time when the last action was initiated.
	private long lastActionTime;

	// Set while a tool animation is shown; blocks further actions.
	private boolean busy;

	// Set when the last action missed.
	private boolean missed;

	// The tool used by the last action.
	private int lastTool;

	// Number of tissues left
	private int tissuesLeft;

	// Number of sprays left.
	private int spraysLeft;

	// Time since player got hit.
	private long squashStartTime;

	// Flag for when a player gets hit.
	private boolean playerHit;

	// Time of last spawn.
	private long lastSpawnTime;

	private long sprayDelay;
	// State of each hole: 0 empty, 1 ant, 2 sprayed ant, 3 ant that hit the player.
	private byte[] holeStates;

	// Current ant frame of each hole
	private int[] holeFrames;
	// Time of the last ant step of each hole
	private long[] holeSpawnTimes;

	// Time between two ant steps.
	private long antDelay;

	// Time when each ant hit the player.
	private long[] squashTimes;

	// Jitter side of each ant that hit the player.
	private boolean[] squashFlipped;

	// Ticks until the next jitter toggle.
	private int[] squashTicks;

	// The time between ant spawns.
	private long spawnInterval;

	// This is the number of ants to spawn at any one time.
	private int spawnBatch;

	// Current frame for each splat
	private int[] splatFrames;

	// Timestamps for splat delay.
	private long[] splatTimes;

	// Time when each hole was sprayed.
	private long[] holeActionTimes;
	private long splatFrameDelay;
	private long splatDuration;

	// Bitmap images
	private Image backgroundImage;
	private Image holeImage;
	private Image handImage;
	private Image antImage;
	private Image splatImage;
	private Image gameOverImage;

	// Image arrays
	private Image[] toolImages;
	private Image[] idleToolImages;

	// This is the image displayed on a miss.
	private Image missImage;

	// Image and sound resources of this game.
	public static String[] imagePaths = { "/bugs_1.png", "/bugs_2.png",
			"/bugs_3.png", "/bugs_4.png", "/bugs_5.png", "/bugs_6.png",
			"/bugs_7.png", "/bugs_8.png", "/bugs_9.png", "/bugs_10.png",
			"/bugs_11.png", };
	public static String[] soundPaths = { "/bugs_1.mid", "/bugs_2.mid" };

	/**
	 * Constructor mainly used to initialize variables
	 */
	public BugGameScreen(String name, TextRenderer textRenderer,
			GameContext context) {
		// This reads the first int of the context. The context is rewound below so that onStart
		// reads it again from the start.
		super(name, "", "", 3, context.readInt());

		levelCount = 3;

		sprayCount = 3;

		// One minute per level
		levelTimeLimits = new long[] { 60000L, 60000L, 60000L };

		sprayDelays = new long[] { 2000L, 1500L, 1500L };

		// Time delay between ant steps.
		antDelays = new long[] { 2000L, 1750L, 1500L };

		// How long a sprayed ant stays sprayed.
		sprayDurations = new long[] { 5000L, 5000L, 5000L };

		busyDelay = 300L;

		// Time between spawning ants!
		spawnIntervals = new long[] { 3000L, 8000L, 8000L };

		// Level 0 spawns one ant every 3 s. Levels 1 and 2 spawn three and four ants every 8 s.
		spawnBatchSizes = new int[] { 1, 3, 4 };

		stateIdle = 0;
		stateTissue = 1;
		stateSpray = 2;

		// Level start amounts with tissue and spray.
		startTissues = new int[] { 30, 35, 40 };
		startSprays = new int[] { 30, 35, 40 };

		unusedDelay = 2000L;

		errorMessage = "Oh no";

		zeroValue = 0;
		whiteColor = 0xFFFFFF;
		blackColor = 0x000000;

		stateOne = 1;
		stateTwo = 2;
		stateThree = 3;

		maxAnthills = 3;
		maxSprayers = 3;
		minHitDelay = 400L;

		gridColumns = 4;

		scrollDelay = 1000;

		screenHeight = 240;

		screenWidth = 320;
		hudOffset = 28;

		// Button locations
		buttonPositions = new int[][] { { 50, 290 },
				{ 150, 285 } };

		hudX = 50;

		counterX = 15;

		counterY = 40;

		counterGap = 13;

		sprayYOffset = -20;

		// Both rows hold the same point, so drawHud's swap of the row by tool leaves the counters
		// where they are.
		tissueCounterPositions = new int[][] { { 55, 260 },
				{ 55, 260 } };
		sprayCounterPositions = new int[][] { { 170, 260 },
				{ 170, 260 } };

		zeroOffset = new int[] { 0, 0 };

		sprayOffset = new int[] { 15, 20 };
		// This is indexed by tool. Tool 0, the tissue, gets no shift. Tool 1, the spray, is
		// shifted 15 px right and 20 px down.
		frameOffsets = new int[][] { zeroOffset, sprayOffset };

		anthillOffsetX = 45;
		anthillOffsetY = 44;

		holeStartX = 73;
		holeStartY = 135;
		// The holes are row-major, 45 px apart horizontally and 44 px vertically. The index is row
		// * 3 + column, which is also the number key minus one.
		holePositions = new int[][] { { 73, 135 }, { 118, 135 }, { 163, 135 },
				{ 73, 179 }, { 118, 179 }, { 163, 179 }, { 73, 223 },
				{ 118, 223 }, { 163, 223 } };

		gameOverPosition = new int[] { 99, 47 };

		dialogX = 15;
		dialogY = 35;
		dialogWidth = 65;
		dialogHeight = 40;
		dialogCorner = 8;

		arrowOffsetA = new int[] { 65, 20 };
		arrowOffsetB = new int[] { 65, 30 };
		arrowOffsetC = new int[] { 80, 40 };
		// There are three ant frames, 18 px apart in the sheet. holeFrames indexes this array and
		// the two below, so it must stay between 0 and 2.
		antFrameOrigins = new int[][] { { 0, 0 }, { 18, 0 }, { 36, 0 } };
		antFrameSizes = new int[][] { { 18, 24 }, { 18, 24 }, { 18, 24 } };
		antFrameOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } };
		// There are three splat frames, and updateSplats cycles splatFrames through 0 to 2 to
		// match.
		splatFrameOrigins = new int[][] { { 0, 0 }, { 24, 0 }, { 48, 0 } };
		splatFrameSizes = new int[][] { { 24, 32 }, { 24, 32 }, { 24, 32 } };
		splatFrameOffsets = new int[][] { { 0, -5 }, { 0, -5 }, { 0, -5 } };
		handOffset = new int[] { 0, 0 };

		// These track the state of each hole, the frame used,
		// and the time when the state was triggered.
		holeStates = new byte[9];
		holeFrames = new int[9];
		holeSpawnTimes = new long[9];
		squashTimes = new long[9];
		squashFlipped = new boolean[9];
		squashTicks = new int[9];
		splatFrames = new int[9];
		splatTimes = new long[9];
		holeActionTimes = new long[9];
		toolImages = new Image[2];
		idleToolImages = new Image[2];

		this.textRenderer = textRenderer;
		hudYOffset = 0;
		// The per-level arrays have three entries and resetLevel indexes them with getRepeatIndex,
		// which must therefore be 0 to 2 here.
		setupDefaults();
		resetLevel(getRepeatIndex());
		this.pendingRequest = context;
		this.pendingRequest.rewind();

		// The score table is static and shared. Column 5 starts at 0 and getScoreLevel overwrites
		// it for each result.
		MiniGame.setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 },
				{ -10, -10, -10, -10, -10, 0 } });
	}

	/**
	 * This method renders the game to the screen.
	 */
	protected void paintContent(Graphics g) {
		// Draw the background of the game.
		drawBackground(g);
		// Draw the game over image and the speech balloon after a hit
		drawSquashOverlay(g);
		// Draw the holes
	    drawHoles(g);
	    // draw the ants
	    drawAnts(g);
	    // Draw the tool animation over the selected hole.
	    drawSelector(g);
	    // Then draw display HUD bar
	    drawHud(g);
	      // Render the soft keys on top of the game.
	      ((MainCanvas)getStage()).drawTopBar(g);
		  paintInfo(g);
		  paintHearts(g);
	}

	protected void onStateEnter() {
		// Game state 10 releases the resources through onStop.
		if (getGameState() == 10)
			onStop();
	}

	/**
	 * This method handles the logic for the game
	 */
	protected void updateGame() {
		switch (getGameState()) {
		case 2:

			// Spawn, move and recover the ants.
			updateHoleStates();

			// Flag the level as lost some time after a hit.
			checkLost();

			// End the tool animation.
			updateBusyFlag();

			break;
		}
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * This method captures the keys from the player and takes action based
	 * on the pressed key and the game state
	 */
	protected void keyPressed(int key, long time) {
		// Ignore keys after the player was hit.
		if (getGameState() == 2 && playerHit)
			return;

		// Read specific mini-game keys and process them.
		switch (getGameState()) {
		case 2:
			// Number keys 1 to 9 select holes 0 to 8 in grid order. Each negative code shares a
			// case with the number key for the same hole, so 5 and -5 both select the centre.
			switch (key) {
			case Canvas.KEY_NUM5:
			case -5:
				selectHole(4);

				break;
			case Canvas.KEY_NUM6:
			case -4:
				selectHole(5);

				break;
			case Canvas.KEY_NUM4:
			case -3:
				selectHole(3);

				break;
			case Canvas.KEY_NUM8:
			case -2:
				selectHole(7);

				break;
			case Canvas.KEY_NUM2:
			case -1:
				selectHole(1);

				break;
			// Once the player has been hit, this toggle is refused along with every other key.
			case Canvas.KEY_NUM0:
				// Switch between tissue and spray
				selectedTool = (selectedTool == 0) ? 1 : 0;
				break;
			case Canvas.KEY_NUM1:
				selectHole(0);
				break;
			case Canvas.KEY_NUM3:
				selectHole(2);
				break;
			case Canvas.KEY_NUM7:
				selectHole(6);
				break;
			case Canvas.KEY_NUM9:
				selectHole(8);
				break;

			}

			break;
		default:
			// If a key was pressed and nothing is implemented for this key in
			// this game state, then pass to the super method
			super.keyPressed(key, time);
			break;
		}
	}

	/**
	 * Uses the selected tool on a hole
	 *
	 * @param holeNumber
	 */
	public void selectHole(int holeNumber) {
		// Ignore the action while the last one is still animated.
		if (busy)
			return;

		// Preserve user selection for other methods.
		selectedHole = holeNumber;

		// Start the tool animation.
		handToggle = true;

		// Every call that passes the busy check blocks input for busyDelay (300 ms) from here,
		// because each tool branch below sets busy.
		lastActionTime = System.currentTimeMillis();

		// Display the animation for the tool that was just used.
		lastTool = selectedTool;

		long currentTimeMillis = System.currentTimeMillis();

		// Tests to see if a tissue or spray is selected.
		if (selectedTool == stateIdle) {

			// The tissue only removes a sprayed ant (state 2). On an empty hole, a live ant or an
			// ant that hit the player, it counts as a miss.
			if (holeStates[holeNumber] == stateTwo) {
				// The ant was sprayed, so the tissue wipes it away.

				if (tissuesLeft > 0) {

					// Subtract one from the tissues available and erase ant.
					tissuesLeft = tissuesLeft - 1;
					// stateIdle doubles as the empty hole state.
					holeStates[holeNumber] = stateIdle;

					// Block actions for a while; this was a hit.
					busy = true;
					missed = false;

					// Play the sound
					playSound(soundPaths[stateIdle]);
				}
				else {

					// No tissues left: show the miss.
					busy = true;
					missed = true;
				}
			}
			else {

				// Use up a tissue anyway.
				if (tissuesLeft > 0)
					tissuesLeft = tissuesLeft - 1;

				// Block actions for a while and show the miss.
				busy = true;
				missed = true;
			}


		}
		else if (selectedTool == stateOne) {


			// The spray works on a live ant or an already sprayed one. Spraying a sprayed ant
			// costs another spray and restarts its 5 s window.
			if (holeStates[holeNumber] == stateOne
					|| holeStates[holeNumber] == stateTwo) {

				// There is an ant to spray.
				if (spraysLeft > 0) {

					// Subtract 1 from the spray counter.
					spraysLeft = spraysLeft - 1;

					// Set the state to stateTwo and initialize animation frame
					// and time stamp.
					holeStates[holeNumber] = stateTwo;
					// This starts the spray window that updateSplats checks against splatDuration.
					holeActionTimes[holeNumber] = currentTimeMillis;
					splatFrames[holeNumber] = 0;
					splatTimes[holeNumber] = currentTimeMillis;

					// Reset the ant frame.
					holeFrames[holeNumber] = 0;

					// Block actions for a while; this was a hit.
					busy = true;
					missed = false;

					// Play the sound
					playSound(soundPaths[stateOne]);
				}
				else {

					// No sprays left: show the miss.
					busy = true;
					missed = true;
				}
			}
			else {

				// Nothing to spray. Use up a spray anyway.
				if (spraysLeft > 0)
					spraysLeft = spraysLeft - 1;

				// Block actions for a while and show the miss.
				busy = true;
				missed = true;
			}
		}
	}

	/**
	 * This game keeps no timers here, so the method is empty.
	 */
	protected void updateTimers(int[] paramArrayOfInt, long[] paramArrayOfLong,
			int paramInt) {

	}

   /**
	 * Keystates not used to do anything.
	 */
	protected void dispatchKeyStates(boolean[] states) {
		// Let the parent handle the key states.
		super.dispatchKeyStates(states);
	}

	/**
	 * Load texts out of girla.
	 */
	private void loadTexts() {
		TextResource textResource = getStage().getMidlet().getResourceLoader();
		try {
			// If loading fails, the stack trace is printed and the getText calls below still run
			// on the resource.
			textResource.load("-girla");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		introText = textResource.getText("BUG_PLAYINTRO");
		keyHelpText = textResource.getText("BUG_KEYINTRO");
		winText = textResource.getText("BUG_WIN");
		loseText = textResource.getText("BUG_LOSE");
		textResource.unload();
	}

	/**
	 * This method is called when the framework starts loading the mini
	 * game
	 */
	protected void onStart() {
		// load texts
		this.loadTexts();
		// Set instruction and key help texts
		this.setTextKeys(introText,keyHelpText);
		loadingPercent = 10;
		super.onStart();
		// Set the result texts
		if (this.isArcadeMode()) {
			this.setResultAltTexts(winText, loseText);
		}
		else
			this.setResultTexts(winText, loseText);
		loadingPercent = 30;

		// Load the images
		pendingRequest.readInt();

		// The entries are read in order
		pendingRequest.skip();
		pendingRequest.readInt();
		// Each readContext returns the next entry, so the image fields must stay in this order;
		// moving one line assigns the wrong picture. loadingPercent only reports progress between
		// the reads.
		backgroundImage = toImage(pendingRequest
				.readContext());
		loadingPercent = 50;
		antImage = toImage(pendingRequest
				.readContext());
		splatImage = toImage(pendingRequest
				.readContext());
		loadingPercent = 60;
		holeImage = toImage(pendingRequest
				.readContext());
		handImage = toImage(pendingRequest
				.readContext());
		gameOverImage = toImage(pendingRequest
				.readContext());
		loadingPercent = 80;
		missImage = toImage(pendingRequest
				.readContext());
		toolImages[0] = toImage(pendingRequest
				.readContext());
		toolImages[1] = toImage(pendingRequest
				.readContext());
		loadingPercent = 100;
		idleToolImages[0] = toImage(pendingRequest
				.readContext());
		idleToolImages[1] = toImage(pendingRequest
				.readContext());

		// Load sounds
		pendingRequest.readInt();
		// The sound keys are the same paths later passed to playSound. Tissue hits play
		// soundPaths[0] and spray hits play soundPaths[1].
		addSound(soundPaths[0], MiniGame.getMessageBytes(pendingRequest.readContext()));
		addSound(soundPaths[1], MiniGame.getMessageBytes(pendingRequest.readContext()));
		// load finished
		pendingRequest.rewind();
		// From here pendingRequest is null, so a second onStart on this instance would fail at its
		// first read. After this, hudYOffset shifts the 320 px tall layout, and every vertical
		// draw position adds it. A layer height of 320 gives 0; a height of 300 gives -20.
		pendingRequest = null;
		// Vertical offset of the playfield.
		hudYOffset = this.getLayerHeight() - 320;
	}

	protected void onStop() {
		super.onStop();

		// Release the images
		backgroundImage = null;
		antImage = null;
		splatImage = null;
		holeImage = null;
		handImage = null;
		gameOverImage = null;

		missImage =null;
		toolImages[0] = null;
		toolImages[1] = null;
		// The arrays themselves are dropped here, while onStart writes into toolImages[0] and
		// idleToolImages[0]. This instance cannot be started again after onStop.
		toolImages = null;
		idleToolImages[0] = null;
		idleToolImages[1] = null;
		idleToolImages = null;

		// Release the texts.
		introText = null;
		keyHelpText = null;
		winText = null;
		loseText = null;

		System.gc();
	}

	protected void onPause() {
		// Reset the animation
		getAnimation().pause();
	}

	private void drawBackground(Graphics g) {
		// Render the mini game background graphic image below the HUD
		g.drawImage(backgroundImage, 0, 0 + hudYOffset + this.hudOffset,
				Graphics.TOP | Graphics.LEFT);
	}

    	/**
    	 * Code that draws the holes
    	 * @param g
    	 */
	    private void drawHoles(Graphics g) {

	    	// Use a loop to render the hole graphic images
	        for (int idx = 0; idx < holeStates.length; idx++) {

	          g.drawImage(holeImage,

	        		  // Draw the hole image
	        		  holePositions[idx][0],
	            	  holePositions[idx][1] + hudYOffset,

	            	  // Use the TOP | LEFT alignment flag
	            	  Graphics.TOP | Graphics.LEFT);
	        }
	    }

	    /**
	     * Code that draws the tool buttons and counters.
	     * @param g
	     */
	    private void drawHud(Graphics g) {

	    	// Vertical shifts of the two buttons
	    	int yOffsetA = 0;
	    	int yOffsetB = 0;

	    	// Raise the currently selected button.
	    	if (selectedTool == stateIdle){
	    		// The selected button is drawn 20 px higher.
	    		yOffsetA = sprayYOffset;
	    	} else if (selectedTool == stateOne){
	    		yOffsetB = sprayYOffset;
	    	}

	    	// Hide the first button while its hit animation is shown.
	      if (!busy || (busy && lastTool == stateIdle && missed) ||
	          (busy && lastTool != stateIdle)) {

	        // This block is skipped only while a tissue hit is animated, because drawSelector then
	        // shows the tissue over the hole. A tissue miss or any spray action leaves the button
	        // in place.
	        if (selectedTool == stateIdle) {

	          g.drawImage(toolImages[zeroValue],

	        		  // Draw the selected button image
	        		  buttonPositions[0][0],
	            	  buttonPositions[0][1] + yOffsetA + hudYOffset,

	            	  // Use the TOP | LEFT alignment flag
	            	  Graphics.TOP | Graphics.LEFT);
	        }
	        else {

	          g.drawImage(idleToolImages[zeroValue],

	        		  // Draw the unselected button image
	        		  buttonPositions[0][0],
	            	  buttonPositions[0][1] + yOffsetA + hudYOffset,

	            	  // Use the TOP | LEFT alignment flag
	            	  Graphics.TOP | Graphics.LEFT);
	        }
	      }
	      // The same rule applies to the spray button: it is hidden only during a spray hit.
	      if (!busy || (busy && lastTool == stateOne && missed) ||
	          (busy && lastTool != stateOne)) {

	    	  // Hide the second button while its hit animation is shown.
	    	  if (selectedTool == stateOne) {

	    		  g.drawImage(toolImages[stateOne],

	    				  // Draw the selected button image
	            		  buttonPositions[stateOne][zeroValue],
	                	  buttonPositions[stateOne][stateOne] + yOffsetB + hudYOffset,

	            		  // Use the TOP | LEFT alignment flag
	                	  Graphics.TOP | Graphics.LEFT);
	    	  }
	    	  else {

	    		  g.drawImage(idleToolImages[stateOne],

	    				  // Draw the unselected button image
	            		  buttonPositions[stateOne][zeroValue],
	                	  buttonPositions[stateOne][stateOne] + yOffsetB + hudYOffset,

	                	  // Use the TOP | LEFT alignment flag
	                	  Graphics.TOP | Graphics.LEFT);
	    	  }
	      }

	    // Draw the counters of tissues and sprays left
	    if (selectedTool == stateIdle) {

	      // selectedTool is only ever 0 or 1, so one of the two branches always runs.
	      this.textRenderer.setColor(MainCanvas.softKeyColors[zeroValue]);

	      // Draw the number of tissues left
	      this.textRenderer.drawString(g, Integer.toString(tissuesLeft),

	    		  tissueCounterPositions[zeroValue][zeroValue],
	        	  tissueCounterPositions[zeroValue][stateOne] + hudYOffset,

	        	  // Use the TOP | LEFT alignment flag
	        	  Graphics.TOP | Graphics.LEFT);

	      this.textRenderer.setColor(MainCanvas.softKeyColors[zeroValue]);

	      // Then display the number of sprays remaining.
	      this.textRenderer.drawString(g, Integer.toString(spraysLeft),

	    		  sprayCounterPositions[stateOne][zeroValue],
	        	  sprayCounterPositions[stateOne][stateOne] + hudYOffset,

	        	  // Use the TOP | LEFT alignment flag
	        	  Graphics.TOP | Graphics.LEFT);
	    }
	    else if (selectedTool == stateOne) {

	      this.textRenderer.setColor(MainCanvas.softKeyColors[zeroValue]);

	      // Draw the number of tissues left.
	      this.textRenderer.drawString(g, Integer.toString(tissuesLeft),

	    		  tissueCounterPositions[stateOne][zeroValue],
	        	  tissueCounterPositions[stateOne][stateOne] + hudYOffset,

	        	  // Use the TOP | LEFT alignment flag
	        	  Graphics.TOP | Graphics.LEFT);

	      this.textRenderer.setColor(MainCanvas.softKeyColors[zeroValue]);

	      // Then display the number of sprays remaining.
	      this.textRenderer.drawString(g, Integer.toString(spraysLeft),

	    		  sprayCounterPositions[zeroValue][zeroValue],
	        	  sprayCounterPositions[zeroValue][stateOne] + hudYOffset,

	        	  // Use the TOP | LEFT alignment flag
	        	  Graphics.TOP | Graphics.LEFT);
	    }
	  }

	    /**
	     * Draws the tool animation or the miss image over the selected hole.
	     * @param g
	     */
	    private void drawSelector(Graphics g) {

	        // This draws only within busyDelay after an action. A miss shows missImage; a hit
	        // alternates between two frames.
	        if (busy) {

	          if (missed) {


	            g.drawImage(missImage,

	            		// Draw the miss image
	            		holePositions[selectedHole][zeroValue],
	                	holePositions[selectedHole][stateOne] + hudYOffset,

	                	// Use the TOP | LEFT alignment flag
	                	Graphics.TOP | Graphics.LEFT);
	          }
	          else {

	        	  if (handToggle) {

	        		  // The alternate frame draws the tool 2 px up and left of its rest position,
	        		  // which gives a shake.
	        		  g.drawImage(toolImages[lastTool],

	        				  // Draw the tool slightly shifted
	        				  holePositions[selectedHole][zeroValue] - 2 +
	                    	  frameOffsets[lastTool][zeroValue],

	                    	  holePositions[selectedHole][stateOne] - 2 +
	                    	  frameOffsets[lastTool][stateOne] + hudYOffset,

	                    	  // Use the TOP | LEFT alignment flag
	                    	  Graphics.TOP | Graphics.LEFT);
	        	  }
	        	  else {

	        		  // Only the spray animation adds the hand image under the tool.
	        		  if (lastTool == stateOne) {


	        			  g.drawImage(handImage,

	        					  // Draw the graphic image representing the players hand
	        					  holePositions[selectedHole][zeroValue] +
	                        	  handOffset[zeroValue],

	                        	  holePositions[selectedHole][stateOne] +
	                        	  handOffset[stateOne] + hudYOffset,

	                        	  // Use the TOP | LEFT alignment flag
	                        	  Graphics.TOP | Graphics.LEFT);
	        		  }


		              g.drawImage(toolImages[lastTool],

		            		  // Draw the tool image
		            		  holePositions[selectedHole][zeroValue] +
		                 	  frameOffsets[lastTool][zeroValue],

		                	  holePositions[selectedHole][stateOne] +
		                 	  frameOffsets[lastTool][stateOne] + hudYOffset,

		                	  // Use the TOP | LEFT alignment flag
		                	  Graphics.TOP | Graphics.LEFT);
	        	  }


	        	// Are we on the main game screen?
		    	if (getGameState() == stateTwo) {

		    		// Increment the animation frame counter
		    		animTicks = animTicks + 1;

		    		// Alternate the tool frame every second tick
		    		if (animTicks >= 2) {

		    			// animTicks counts paints, not time, so the shake speed follows the
		    			// repaint rate. It only advances in game state 2.
		    			handToggle = !handToggle;
		    			animTicks = 0;
		    		}
		    	}
	          }
	        }
	    }

	    private void updateHoleStates() {

	    	// Spawn new ants.
	    	spawnAnts();

	    	// Move the ants.
	    	updateAnts();

	    	// Animate the sprayed ants.
	    	updateSplats();
	    }

	    /**
	     * Spawns new ants into free holes.
	     */
	    private void spawnAnts() {

	    	// No new ants after the player was hit.
	    	if (playerHit) return;

	        // busyHoles counts every nonempty hole, including sprayed ants and ants that hit the
	        // player.
	        int busyHoles = 0;

	        // Count the holes in use.
	        for (int k = 0; k < holeStates.length; k++) {

	          if (holeStates[k] != stateIdle) {

	        	  busyHoles = busyHoles + 1;
	          }
	        }

	        // lastSpawnTime starts at 0 and is not reset per level. The first update therefore
	        // spawns at once, and after a level reset the previous schedule continues.
	        long currentTimeMillis = System.currentTimeMillis();

	        // Spawn a batch of ants when the interval has passed
	        if ((currentTimeMillis - lastSpawnTime) > spawnIntervals[getRepeatIndex()]) {

	          for (int i = 1; i <= spawnBatchSizes[getRepeatIndex()]; i++) {

	            // The i-th ant of a batch needs i free holes. With 7 busy holes and a batch of 4,
	            // only 2 ants are placed.
	            if (i + busyHoles > holeStates.length) break;

	            // Try a few random holes.
	            for (int j = 0; j < holeStates.length; j++) {

	              // % returns a negative value for a negative nextInt, and abs maps it back to 0
	              // to 8. All nine random tries may land on busy holes, so an ant can be skipped
	              // even when a hole is free.
	              int idx = Math.abs(holeRandom.nextInt() % holeStates.length);

	              if (holeStates[idx] != stateIdle) {

	            	  continue;
	              }

	              // Place a new ant in the free hole.
	              holeStates[idx] = stateOne;
	              holeFrames[idx] = stateIdle;
	              holeSpawnTimes[idx] = currentTimeMillis;
	              break;
	            }
	          }

	          // Remember the spawn time.
	          lastSpawnTime = currentTimeMillis;
	        }
	    }

	    /**
	     * Moves the ants; an ant that reaches its last step hits the player.
	     */
	    private void updateAnts() {

	    	long currentTimeMillis = System.currentTimeMillis();

	    	// Process each of the 9 holes.
	    	for (int idx = 0; idx < holeStates.length; idx++) {

	    		// Live ants stop moving once the player is hit, while ants in state 3 keep
	    		// animating below.
	    		if (holeStates[idx] == stateOne && !playerHit) {
	            	// On level 0 an ant steps every 2000 ms. Three steps take it from frame 0 to
	            	// 3, so an unsprayed ant hits about 6 s after spawning (about 4.5 s on level
	            	// 2).
	            	if ((currentTimeMillis - holeSpawnTimes[idx]) > antDelay) {

	            		// Move the frame one notch forward
	    				holeFrames[idx] = holeFrames[idx] + 1;
	    				// 4 * 3 / 4 = 3, one past the last ant frame. The frame is set back to 2
	    				// below so that drawAnts stays inside the three-frame arrays.
	    				if (holeFrames[idx] >= gridColumns * maxSprayers / 4) {

	                      getAnimation().pause();

	                      // The ant got through: the player is hit.
	    				  playerHit = true;
	    				  // This starts the 2000 ms wait in checkLost.
	    				  squashStartTime = currentTimeMillis;
	    				  holeStates[idx] = stateThree;

	    				  holeFrames[idx] = 2;

	    				  squashTimes[idx] = currentTimeMillis;
	    				  squashFlipped[idx] = true;
	    				  squashTicks[idx] = stateIdle;
	                    }

	    				// Update timer value for the next animation frame
	                    holeSpawnTimes[idx] = currentTimeMillis;
	            	}
	          }
	          else if (holeStates[idx] == stateThree) {

	        	  // Jitter the ant for one second
	        	  if ((currentTimeMillis - squashTimes[idx]) > 1000L)	{

	        		  // Back to a normal ant
	        		  holeStates[idx] = stateOne;
	        		  // After the 1 s jitter the ant becomes a live ant at frame 0. It does not
	        		  // step again while playerHit stays set.
	        		  holeFrames[idx] = stateIdle;
	        		  holeSpawnTimes[idx] = currentTimeMillis;
	        	  }
	        	  else {

	        		  squashTicks[idx] = squashTicks[idx] + 1;

	    			  // gridColumns (4) sets the jitter rate: the side flips on every fourth
	    			  // update.
	    			  if (squashTicks[idx] >= gridColumns) {

	    				  // Toggle the jitter side
	    				  squashTicks[idx] = stateIdle;
	    				  squashFlipped[idx] = !squashFlipped[idx];
	    			  }
	        	  }
	          }
	        }
	    }

	    /**
	     * Animates the sprayed ants until the spray wears off.
	     */
	    private void updateSplats() {

	    	// Fetch a tick count
	    	long currentTimeMillis = System.currentTimeMillis();

	    	// Process each of the 9 holes.
	    	for (int idx = stateIdle; idx < holeStates.length; idx++) {

	        	if (holeStates[idx] == stateTwo) {

	        		// After splatDuration (5000 ms) the spray wears off. The ant walks again from
	        		// frame 0, which was set when it was sprayed.
	        		if ((currentTimeMillis - holeActionTimes[idx]) > splatDuration) {

	        			// The spray wore off
	        			holeStates[idx] = stateOne;
	        		}
	        		else if ((currentTimeMillis - splatTimes[idx]) > splatFrameDelay ) {

	        			// Animate the spatter
	        			splatFrames[idx] = splatFrames[idx] + 1;

	    				// Reset
	    				if (splatFrames[idx] >= stateThree) {

	    					// The frame wraps after frame 2. With splatFrameDelay at 400 ms, one
	    					// cycle takes about 1.2 s.
	    					splatFrames[idx] = stateIdle;
	    				}

	    				// Update timer
	    				splatTimes[idx] = currentTimeMillis;
	        		}
	        	}
	        }
	    }

	    /**
	     * Ends the tool animation after a short time.
	     */
	    private void updateBusyFlag() {

	        // busy clears on the first update more than 300 ms after the action. Until then
	        // selectHole ignores input.
	        if (busy && (System.currentTimeMillis() - lastActionTime) > busyDelay)
	          busy = false;
	      }

	    /**
	     *
	     * @param g
	     */
	    private void drawAnts(Graphics g) {

	    	for (int idx = 0; idx < holeStates.length; idx++) {

	    		if (holeStates[idx] == stateOne) {

	    			// Draw the ant.
	    		  g.drawRegion(antImage,

	    				  // Draw region and a specific frame in a sequence of ant frames
	    				  antFrameOrigins[holeFrames[idx]][zeroValue],
	                  	  antFrameOrigins[holeFrames[idx]][stateOne],

	                  	  // Size of the frame
	                  	  antFrameSizes[holeFrames[idx]][zeroValue],
	                  	  antFrameSizes[holeFrames[idx]][stateOne],

	                  	  // No transform
	                  	  zeroValue,

	                	  // Hole position plus frame offset
	                      holePositions[idx][zeroValue] +
	                      antFrameOffsets[holeFrames[idx]][zeroValue],

	                      holePositions[idx][stateOne] +
	                      antFrameOffsets[holeFrames[idx]][stateOne] + hudYOffset,

	                      Graphics.TOP | Graphics.LEFT);
	    		} else if (holeStates[idx] == stateTwo) {


	    			// Draw the sprayed ant
	            	g.drawRegion(splatImage,

	            			// Draw region and a specific frame in a sequence of splat frames
	            			splatFrameOrigins[splatFrames[idx]][0],
	            			splatFrameOrigins[splatFrames[idx]][1],

	            			// Size of the frame
	            			splatFrameSizes[splatFrames[idx]][0],
	            			splatFrameSizes[splatFrames[idx]][1],

	            			// No transform
	            			0,

	            			// Hole position plus frame offset
	            	        holePositions[idx][0] +
	            	        splatFrameOffsets[splatFrames[idx]][0],

	            	        holePositions[idx][1] +
	            	        splatFrameOffsets[splatFrames[idx]][1] + hudYOffset,


	            	        Graphics.TOP | Graphics.LEFT);
	    		} else if (holeStates[idx] == stateThree) {

	    			// Draw the ant that hit the player, jittering
	    		  if (squashFlipped[idx]) {

	    			  // Flipped frames are drawn 2 px to the right, and toggling squashFlipped
	    			  // makes the ant shake.
	    			  g.drawRegion(antImage,

			    				  // Draw region and a specific frame in a sequence of ant frames
			    				  antFrameOrigins[holeFrames[idx]][0],
			                    	  antFrameOrigins[holeFrames[idx]][1],

			                    	  // Size of the frame
			                    	  antFrameSizes[holeFrames[idx]][0],
			                    	  antFrameSizes[holeFrames[idx]][1],

			                    	  // No transform
			                    	  0,

			                    	  // Jitter effect
			                    	  holePositions[idx][0] +
			                    	  antFrameOffsets[holeFrames[idx]][0] + 2,

			                    	  holePositions[idx][1] +
			                    	  antFrameOffsets[holeFrames[idx]][1] + hudYOffset,

			                    	  Graphics.TOP | Graphics.LEFT);
	    		  }
	    		  else {


	    			  g.drawRegion(antImage,

	    					  // Draw region and a specific frame in a sequence of ant frames
	    					  antFrameOrigins[holeFrames[idx]][0],
	                        	  antFrameOrigins[holeFrames[idx]][1],

	                        	  // Size of the frame
	                        	  antFrameSizes[holeFrames[idx]][0],
	                        	  antFrameSizes[holeFrames[idx]][1],

	                        	  // No transform
	                        	  0,

	                        	  // Hole position plus frame offset
	                        	  holePositions[idx][0] +
	                        	  antFrameOffsets[holeFrames[idx]][0],

	                        	  holePositions[idx][1] +
	                        	  antFrameOffsets[holeFrames[idx]][1] + hudYOffset,

	                        	  Graphics.TOP | Graphics.LEFT);
		    	  }
	    		}
	    	}
	    }

	    /**
	     * Flags the level as lost some time after the player was hit.
	     */
	    private void checkLost() {
	        if (!playerHit)
	        	return;

	        // Get the millisecond timer value.
	        long currentTimeMillis = System.currentTimeMillis();

	        // The loss is flagged 2000 ms after the hit. Restamping squashStartTime keeps timedOut
	        // set, and it stays true until resetLevel.
	        if ((currentTimeMillis - squashStartTime) > 2000L) {

	        	// Flag the level as lost.
		    	squashStartTime = currentTimeMillis;
		        // timedOut makes getResultMode return -2, unless the timer has already reached 0
		        // or the count is used up.
		        timedOut = true;
	        }
	    }

	    /**
	     *
	     * @param g
	     */
	    private void drawSquashOverlay(Graphics g) {

	    	// This is drawn right after the background, so the holes, ants and HUD paint over the
	    	// game over image and the balloon.
	    	if (playerHit) {

	    		// Draw the game over image
	    		g.drawImage(gameOverImage,

	    				gameOverPosition[zeroValue],

	    				gameOverPosition[stateOne] + hudOffset + hudYOffset,

	    				// Use the TOP | LEFT alignment flag
	    				Graphics.TOP | Graphics.LEFT);

	          // Display the speech balloon.
	    		drawMessageBox(g);
	        }
	    }

	    /**
	     * This text displays a speech balloon.
	     * @param g
	     */
	    private void drawMessageBox(Graphics g) {

			// Balloon position and size
			int x = dialogX;
			// 28 matches hudOffset, the same shift the background gets.
			int y = dialogY + 28 + hudYOffset;
			int w = dialogWidth;
			int h = dialogHeight;
			int r = dialogCorner;

			// Corners of the balloon's arrow
			int x1 = x + arrowOffsetA[zeroValue];
	        int y1 = y + arrowOffsetA[stateOne];
	        int x2 = x + arrowOffsetB[zeroValue];
	        int y2 = y + arrowOffsetB[stateOne];
	        int x3 = x + arrowOffsetC[zeroValue];
	        int y3 = y + arrowOffsetC[stateOne];

	        // Fill the balloon white
	        g.setColor(whiteColor);
			g.fillRoundRect(x, y, w, h, r, r);

			// Draw the black border
			g.setColor(blackColor);
			g.drawRoundRect(x, y, w, h, r, r);

			// Draw the arrow outline
			g.setColor(blackColor);
			// The black triangle is filled first and a white one is drawn over it.
			g.fillTriangle(x1, y1, x2, y2, x3, y3);

	        // Fill the inside of the arrow white
			g.setColor(whiteColor);

			// The white triangle is shifted 1 px, so it covers only part of the black one; the
			// visible remainder forms the outline.
			g.fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 - 1, x3 - 1, y3 - 1);

			this.textRenderer.setColor(MainCanvas.softKeyColors[stateOne]);

			// Center the text in the balloon
			int xa = x + (dialogWidth - this.textRenderer.stringWidth(errorMessage)) / 2;
			// Integer division centres the text. A text wider than 65 px starts to the left of the
			// balloon.
			int ya = y + (dialogHeight - this.textRenderer.getHeight()) / 2;

			this.textRenderer.setColor(MainCanvas.softKeyColors[stateOne]);

			this.textRenderer.drawString(g, errorMessage, xa, ya, Graphics.TOP | Graphics.LEFT);
	      }

	    /**
	     * This method is used to reset variables for a new level.
	     * @param level
	     */
	    private void resetLevel(int level) {


	    	// Set the level's time limit.
	    	setFrameInterval(levelTimeLimits[level]);
	        spawnInterval = spawnIntervals[level];
	        spawnBatch = spawnBatchSizes[level];

	        levelStartTime = System.currentTimeMillis();
	        elapsedTime = zeroValue;
	        startX = hudX;
	        startY = 15;
	        active2 = true;
	        selectedTool = stateIdle;
	        selectedHole = zeroValue;
	        // Clearing busy lets the first key of a new level act at once.
	        busy = false;

	        // Initialize the tissue and sprays on hand.
	        tissuesLeft = startTissues[level];
	        spraysLeft = startSprays[level];
	        playerHit = false;

	        // Empty all holes
	        for (int idx = stateIdle; idx < holeStates.length; idx++) {

	        	// Only the states are cleared. Frames and timers are rewritten whenever a hole is
	        	// filled or sprayed.
	        	holeStates[idx] = stateIdle;
	        }

	        // Initialize the step and spray delay times.
	        antDelay = antDelays[level];
	        sprayDelay = sprayDelays[level];

	        // Time between splat frames.
	        splatFrameDelay = 5 * 80;

	        splatDuration = sprayDurations[level];

	        timedOut = false;
	        finished = false;
	    }

	    /**
	     * Reset counters to start over.
	     */
	    public void setupDefaults() {

	    	setBonusCount(zeroValue);

	    	// A game starts with three counts.
	    	setCurrentCount(levelCount);

	      elapsedTicks = zeroValue;
	    }

	    /**
	     * Returns the result: 1 won, -1 no count left, -2 lost, 0 still running
	     */
	    public int getResultMode() {

	    	// Time is up: the level is won.
			if (getAnimation().getElapsedMillis() == 0)
				return 1;

	        // The timer test above runs first, so a level whose timer reaches 0 counts as won even
	        // after a hit. A count of 0 or less gives -1 before the hit flag is checked.
	        int i = (getCurrentCount() <= 0) ? -1 : zeroValue;

	      if (0 == i)
	      {
	        if (timedOut)
	        	i = -2; // The player was hit
	      }

	      return i;
	    }

	    /**
	     * Called when level timeouts. Reset the level.
	     */
	    public void onTimeout() {

	      // This restarts the current level index with fresh stock and empty holes.
	      resetLevel(getRepeatIndex());
	    }

	    /**
	     * Initializes a level.
	     */
	    protected void onRoundStart() {
	        setCurrentCount(levelCount);

	      resetLevel(getRepeatIndex());
	    }

	    /**
	     * Sets the score of the result and returns its index: 0 won, 1 otherwise.
	     */
	    protected int getScoreLevel() {

	    	// Default: not won
	    	int scoreLevel = 1;

	    	// The level was won
	    	if (getResultMode() == 1)
	    		scoreLevel = 0;

	    	// The index is one higher on a win. Winning on level 2 reads rewardLevels[3] and
	    	// losing reads rewardLevels[2]. getResultMode is evaluated again here and must give
	    	// the same answer as above.
	    	MiniGame.scoreDeltas[scoreLevel][5] = rewardLevels[getRepeatIndex() +
	                  ((getResultMode() == 1) ? 1 : 0)];
	      return scoreLevel;
	    }

	    /**
	     * Resets the game to its start.
	     */
	    public void restartGame() {

	      	setupDefaults();

	        // onRoundStart resets the count again and reloads the level from getRepeatIndex.
	        onRoundStart();
	    }
}
