/*
 * Runs a side-scrolling skiing minigame: the skier rides a chain of five tiled slope sprites that
 * scroll left, and once racing starts dodges enemies spawned into three lanes from a fixed pattern
 * for each repeat level. The constructor fills the tables and derives the player's velocities.
 * onStart loads images and audio from the pending request in a fixed order and builds the sprites.
 * updateGame runs each frame in game state 2: it hands the scroll from slope to slope, spawns and
 * culls enemies, applies the jump offset and clamps the player. paintContent draws everything
 * sorted in depth around the player. Velocities are in thousandths of a pixel, as the divisions by
 * 1000 used for one-frame look-ahead show.
 */
package com.al.VGirl3.scuba;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkiScreen extends MiniGame {
    /**
     * Progress reported by getLoadingPercent; onStart raises it in steps from 30 to 100 while it
     * loads resources and builds sprites.
     */
    private int loadingPercent;

    /**
     * Top of the play area below the top bar, set in onStart from the canvas; areaHeight is the
     * rest of the layer and startY is its vertical middle.
     */
    private int areaTop;
    private int areaHeight;
    /**
     * True while the player can steer and enemies spawn. It is set when slope 1 has scrolled off
     * or a hit is resumed, and cleared on a hit and five wraps before slope 2 runs out.
     */
    private boolean racing;
    /**
     * Set by a collision; while true, onResume leaves every sprite frozen until onTimeout clears
     * it.
     */
    private boolean finished;
    /**
     * Slope that currently drives the scroll, 0 to 4; within a round it only grows.
     */
    private int slopeIndex;
    private final int kindZero;
    private final int kindOne;
    private final int kindTwo;
    private final int kindThree;
    private final int enemyKindZero;
    private final int enemyKindOne;
    private final int enemyKindTwo;
    private final int[][] enemyCounts;
    /**
     * How often each slope has been wrapped back to the left. A slope keeps wrapping only while
     * its count is below the matching enemyCounts entry for the repeat level.
     */
    private final int[] spawnCounts;
    private final int totalSlopes;
    private final int typeZero;
    private final int typeOne;
    private final int typeTwo;
    private final int typeThree;
    /**
     * For each repeat level, a cyclic list of entries {enemy type, lane, frames to wait before
     * this entry fires, extra value}; updateEnemies walks it with patternIndex and spawnCountdown.
     */
    private final int[][][] spawnPattern;
    private int patternIndex;
    private int spawnCountdown;
    private MovingObject[] slopeSprites;
    private final int[] slopeWidths;
    private final int[] slopeHeights;
    private final int[] slopeOffsets;
    /**
     * Vertical spacing handed to setSpacing; each tile row of a slope steps down slopeHeights +
     * slopeTops pixels, giving 0 for slopes 0, 1 and 4, 21 for slope 2 and 24 for slope 3.
     */
    private final int[] slopeTops;

    /**
     * Starting horizontal velocity of each slope; for slope 4 it is also the ceiling past which
     * its wrapping ends.
     */
    private final int[] slopeLimits;
    /**
     * A slope's speed is changed by its slopeDeltas entry only while the result stays above this
     * value.
     */
    private final int limitFloor;
    /**
     * Starting vertical velocity of each slope; only slope 2 gets a nonzero one, so it moves along
     * its own incline.
     */
    private final int[] slopeBaseY;
    /**
     * Added to a slope's horizontal velocity on each wrap, and for slopes 3 and 4 to the previous
     * slope's velocity when they take over.
     */
    private final int[] slopeDeltas;

    /**
     * Next slope to release once its right end is off the left edge; slopes 0 to 3 are released in
     * order.
     */
    private int finishedSlope;
    private int startY;
    private final int laneCount;
    private final int skyColor;
    private Image backgroundImage;
    private final int trackWidth;
    private final int trackHeight;
    private final int trackOffsetX;
    private final int trackStartY;
    private MovingObject trackSprite;
    private MovingObject playerSprite;
    private final int playerWidth;
    private final int playerHeight;
    private final int playerStartX;
    private final int speedDecay;
    private final int enemyOffsetY;
    /**
     * -1 while no jump runs; keyPressed sets it to 10 and updateBoost counts it down to -1.
     */
    private int boostTimer;
    private final int maxLane;
    /**
     * Current jump lift in pixels, scrollAccum / 1000; negative values lift the player. updateGame
     * subtracts it at the start of a frame and adds it back at the end.
     */
    private int scrollOffset;
    private int scrollAccum;
    /**
     * Horizontal speeds for the four steering keys; the constructor derives the matching vertical
     * speeds in playerVelocities.
     */
    private final int[] playerSpeeds;
    private final int[] playerVelocities;
    private final int[] playerBoxes;
    /**
     * Ground line under the player, fixed when slope 0 leaves the screen; clampPlayer and the lane
     * positions are measured from it.
     */
    private int finishLineY;
    private int finishMargin;
    private final int gapWidth;
    private MovingObject frontSprite;
    private final int frontWidth;
    private final int frontHeight;
    private final int frontOffsetX;
    private final int frontOffsetY;
    private Image finishImage;
    private final int shadowOffset;
    private final int bodyOffset;
    private boolean showFinishMark;
    private final int finishLimit;
    /**
     * Frames until the next idle animation step while the first three slopes run.
     */
    private int sparkCountdown;
    private final int maxSlopes;
    /**
     * Four enemy slots, a null slot being free; enemyTypes and enemyLanes hold the type and lane
     * of the sprite in the same slot.
     */
    private MovingObject[] enemySprites;
    private int[] enemyTypes;
    private int[] enemyLanes;
    private final int[] enemyWidths;
    private final int[] enemyHeights;
    private final int[] enemyOffsetX;
    private final int[] enemyOffsetYs;
    private final int enemyRows;
    private final int groupSpacing;
    /**
     * Per enemy type, the box arrays handed to setBoxArrays for collision.
     */
    private final int[][][] enemyBoxes;
    /**
     * Y of the three enemy lanes, computed when slope 0 leaves the screen.
     */
    private int[] laneYs;
    /**
     * Three flag sprites: slot 2 reuses the first flag image, slot 1 uses the second.
     */
    private MovingObject[] flagSprites;
    private final int[] flagWidths;
    private final int[] flagHeights;
    private final int[] flagOffsetX;
    private final int[] flagOffsetY;
    /**
     * Vertical offset from a slope's Y at which the flags are placed when that slope ends; only
     * slopes 0 and 3 place flags.
     */
    private final int[] slopeLabelY;
    private int barX;
    private int barY;
    private final int barWidth;
    private final int barHeight;
    private final int barOffset;
    /**
     * Frames counted after slope 4 has finished wrapping; getResultMode waits for 40 of them.
     */
    private int stableFrames;
    private Image[] slopeImages;
    private Image[] enemyImages;
    public static String[] skiImagePaths = {"/sking_1.png", "/sking_2.png", "/sking_3.png", "/sking_4.png", "/sking_5.png", "/sking_6.png", "/sking_7.png", "/sking_8.png", "/sking_9.png", "/sking_10.png", "/sking_11.png", "/sking_12.png", "/sking_13.png", "/sking_14.png"};
    /**
     * The first path keys the music registered with addMusic, the second the sound registered with
     * addSound and played on a hit.
     */
    public static String[] skiMusicPaths = {"/sking_1_background.mid", "/sking_2.mid"};
    /**
     * Latched true by checkFinish on a hit and read by getResultMode; onTimeout and restartGame
     * clear it.
     */
    private boolean stopped;
    public String introText;
    public String keyIntroText;
    public String winText;
    public String loseText;

    public SkiScreen(String name, TextRenderer font, GameContext request) {
        // Reads the request's first int for the base constructor; the request is rewound below so
        // onStart reads that int again.
        super(name, "", "", 3, request.readInt());
        this.racing = false;
        this.finished = false;
        this.slopeIndex = 0;
        this.kindZero = 0;
        this.kindOne = 1;
        this.kindTwo = 2;
        this.kindThree = 3;
        this.enemyKindZero = 0;
        this.enemyKindOne = 1;
        this.enemyKindTwo = 2;
        // One row per repeat level, one column per slope: how many wraps each slope is allowed,
        // also used to cap the tile grid in createSlope. Row 0 lets slope 2 wrap 240 times and
        // slope 4 20 times.
        this.enemyCounts = new int[][]{{4, 1, 240, 1, 20}, {4, 1, 250, 1, 20}, {4, 1, 270, 1, 20}};
        this.spawnCounts = new int[5];
        this.totalSlopes = 5;
        this.typeZero = 0;
        this.typeOne = 1;
        this.typeTwo = 2;
        this.typeThree = 3;
        this.spawnPattern = new int[][][]{{{1, 0, 50, 0}, {2, 1, 50, 0}, {2, 2, 50, 0}, {2, 1, 50, 0}, {2, 1, 50, 0}, {1, 0, 50, 0}, {2, 2, 50, 0}, {2, 1, 0, 0}, {2, 0, 0, 0}, {2, 1, 50, 0}, {2, 0, 50, 0}, {2, 1, 50, 0}, {1, 2, 50, 0}, {2, 2, 50, 0}, {2, 0, 50, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {2, 1, 50, 0}, {2, 1, 50, 0}, {2, 2, 50, 0}, {1, 0, 50, 0}}, {{2, 1, 50, 0}, {1, 2, 35, 0}, {2, 0, 35, 0}, {2, 1, 35, 0}, {2, 1, 5, 0}, {1, 0, 35, 0}, {2, 2, 50, 0}, {2, 2, 35, 0}, {1, 1, 50, 0}, {1, 0, 0, 0}, {1, 2, 0, 0}, {2, 2, 35, 0}, {1, 0, 35, 0}, {1, 0, 5, 0}, {2, 1, 35, 0}, {2, 2, 35, 0}, {1, 2, 35, 0}, {1, 2, 5, 0}, {1, 1, 50, 0}, {2, 1, 35, 0}, {2, 0, 0, 0}, {2, 2, 0, 0}, {1, 0, 35, 0}, {1, 2, 0, 0}, {1, 1, 5, 0}, {1, 1, 35, 0}, {1, 1, 5, 0}, {1, 2, 45, 0}, {2, 0, 35, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {1, 0, 50, 0}, {1, 1, 0, 0}, {1, 2, 0, 0}, {1, 0, 35, 0}, {1, 1, 0, 0}, {1, 2, 0, 0}, {2, 0, 35, 0}, {2, 1, 0, 0}, {2, 2, 0, 0}, {0, 1, 35, 0}}, {{2, 1, 40, 3}, {2, 0, 40, 3}, {2, 1, 0, 3}, {2, 2, 0, 3}, {2, 0, 40, 3}, {2, 2, 0, 3}, {0, 1, 30, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 20, 3}, {2, 2, 0, 3}, {0, 0, 30, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {0, 1, 25, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 10, 3}, {2, 2, 0, 3}, {2, 0, 20, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {2, 2, 0, 3}, {0, 0, 10, 3}, {0, 1, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 2, 25, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {2, 1, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {2, 1, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 0, 0, 3}, {0, 0, 25, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 2, 0, 3}, {2, 0, 0, 3}, {0, 1, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 10, 3}, {0, 1, 0, 3}, {0, 1, 10, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3}, {0, 2, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3}, {0, 2, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {2, 1, 0, 3}, {0, 2, 20, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {2, 1, 0, 3}, {2, 1, 10, 3}, {0, 0, 10, 3}, {0, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 20, 3}, {2, 2, 0, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {0, 1, 10, 3}, {2, 0, 0, 3}, {2, 2, 0, 3}, {2, 0, 30, 3}, {2, 2, 0, 3}, {0, 1, 0, 3}, {0, 1, 10, 3}, {0, 0, 40, 3}, {0, 2, 0, 3}}};
        this.patternIndex = 0;
        this.spawnCountdown = 0;
        this.slopeSprites = new MovingObject[5];
        this.slopeWidths = new int[]{75, 77, 51, 84, 75};
        this.slopeHeights = new int[]{265, 264, 245, 223, 265};
        this.slopeOffsets = new int[]{0, 0, 17, 0, 0};
        // Slope 2 gets 21 - 245 = -224 and slope 3 gets 24 - 223 = -199, so their rows step down
        // 21 and 24 pixels.
        this.slopeTops = new int[]{-this.slopeHeights[0], -this.slopeHeights[1], 21 - this.slopeHeights[2], 24 - this.slopeHeights[3], -this.slopeHeights[4]};
        this.slopeLimits = new int[]{-5000, -5000, -5000, 0, -2000};
        this.limitFloor = -12001;
        // Slope 2 starts on its own incline: 21 * -5000 / 51 = -2058 after integer truncation, so
        // it rises about 21 pixels for each 51 it moves left.
        this.slopeBaseY = new int[]{0, 0, (this.slopeTops[2] + this.slopeHeights[2]) * this.slopeLimits[2] / this.slopeWidths[2], 0, 0};
        this.slopeDeltas = new int[]{0, 0, -1000, 1000, 2000};
        this.finishedSlope = 0;
        this.laneCount = 3;
        this.skyColor = 9751547;
        this.trackWidth = 240;
        this.trackHeight = 144;
        this.trackOffsetX = -1000;
        this.trackStartY = 44;
        this.playerWidth = 81;
        this.playerHeight = 59;
        this.playerStartX = 10;
        this.speedDecay = -10000;
        this.enemyOffsetY = 10;
        this.boostTimer = -1;
        this.maxLane = 2;
        this.scrollOffset = 0;
        this.scrollAccum = 0;
        // The steering keys map to entries 0 to 3; odd entries move along the slope's 21/51
        // incline, even ones across it.
        this.playerSpeeds = new int[]{2000, 4000, -2000, -2000};
        this.playerVelocities = new int[4];
        this.playerBoxes = new int[]{40, 43, 14, 14};
        this.finishLineY = 0;
        this.finishMargin = 10;
        this.gapWidth = 80;
        this.frontWidth = 66;
        this.frontHeight = 32;
        this.frontOffsetX = 15;
        this.frontOffsetY = 40;
        this.shadowOffset = 6;
        this.bodyOffset = 12;
        this.showFinishMark = false;
        this.finishLimit = 10;
        this.sparkCountdown = 0;
        this.maxSlopes = 4;
        this.enemySprites = new MovingObject[4];
        this.enemyTypes = new int[4];
        this.enemyLanes = new int[4];
        this.enemyWidths = new int[]{62, 39, 40};
        this.enemyHeights = new int[]{67, 34, 32};
        this.enemyOffsetX = new int[]{-43, -20, -22};
        this.enemyOffsetYs = new int[]{-30, -16, -17};
        this.enemyRows = 10;
        this.groupSpacing = 14;
        this.enemyBoxes = new int[][][]{{{38}, {52}, {14}, {14}}, {{18}, {12}, {14}, {14}}, {{19}, {13}, {14}, {14}}};
        this.laneYs = new int[3];
        this.flagSprites = new MovingObject[3];
        this.flagWidths = new int[]{15, 28, 15};
        this.flagHeights = new int[]{70, 95, 70};
        this.flagOffsetX = new int[]{-12, 0, 17};
        this.flagOffsetY = new int[]{67, 0, 0};
        this.slopeLabelY = new int[]{-50, 0, 0, -35, 0};
        this.barY = 296;
        this.barWidth = 112;
        this.barHeight = 11;
        this.barOffset = 40;
        this.stableFrames = 0;
        this.slopeImages = new Image[4];
        this.enemyImages = new Image[3];
        this.stopped = false;
        setCurrentCount(3);
        // Odd entries follow the incline, even ones the perpendicular: entry 0 gives -51 * 2000 /
        // 21 = -4857, entry 1 gives 21 * 4000 / 51 = 1647, entry 2 gives 4857 and entry 3 gives
        // -823.
        for (int index = 0; index < this.playerVelocities.length; index++) {
            if (index % 2 == 1) {
                this.playerVelocities[index] = (this.slopeTops[2] + this.slopeHeights[2]) * this.playerSpeeds[index] / this.slopeWidths[2];
            } else {
                this.playerVelocities[index] = -this.slopeWidths[2] * this.playerSpeeds[index] / (this.slopeTops[2] + this.slopeHeights[2]);
            }
        }
        // Centres the progress bar; onStart repeats this once the sprites are built.
        this.barX = (getWidth2() - this.barWidth) / 2;
        this.pendingRequest = request;
        // Rewinding lets onStart read the request from its start, including the int the base
        // constructor consumed.
        this.pendingRequest.rewind();
        // Row 0 holds the deltas for a win and row 1 those for a loss; getScoreLevel fills their
        // last column.
        setScoreDeltas(new int[][]{{10, 10, 10, 10, 10, 0}, {-10, -10, -10, -10, -10, 0}});
    }

    /**
     * Loads the four game texts from the bundle "-girla" and unloads it. If loading throws, the
     * trace is printed and the lookups still run.
     */
    protected void loadConfig() {
        TextResource parser = getStage().getMidlet().getResourceLoader();
        try {
            parser.load("-girla");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.introText = parser.getText("SKI_PLAYINTRO");
        this.keyIntroText = parser.getText("SKI_KEYINTRO");
        this.winText = parser.getText("SKI_WIN");
        this.loseText = parser.getText("SKI_LOSE");
        parser.unload();
    }

    protected void onStart() {
        // Texts must exist before setTextKeys and super.onStart use them.
        loadConfig();
        setTextKeys(this.introText, this.keyIntroText);
        super.onStart();
        // Arcade mode shows the same win and lose texts through the alternate result setter.
        if (isArcadeMode()) {
            setResultAltTexts(this.winText, this.loseText);
        } else {
            setResultTexts(this.winText, this.loseText);
        }
        this.loadingPercent = 30;
        Image trackImage = null;
        Image playerImage = null;
        Image frontImage = null;
        Image[] flagImages = new Image[2];
        int index;
        // Reads the request from its start: the leading int, one skipped entry, another int, then
        // fourteen image contexts in a fixed order. The reads must follow the request's layout
        // exactly or every later image shifts.
        this.pendingRequest.readInt();
        this.pendingRequest.skip();
        this.pendingRequest.readInt();
        this.backgroundImage = toImage(this.pendingRequest.readContext());
        trackImage = toImage(this.pendingRequest.readContext());
        playerImage = toImage(this.pendingRequest.readContext());
        frontImage = toImage(this.pendingRequest.readContext());
        this.loadingPercent = 50;
        for (index = 0; index < flagImages.length; index++) {
            flagImages[index] = toImage(this.pendingRequest.readContext());
        }
        this.finishImage = toImage(this.pendingRequest.readContext());
        for (index = 0; index < this.slopeImages.length; index++) {
            this.slopeImages[index] = toImage(this.pendingRequest.readContext());
        }
        for (index = 0; index < this.enemyImages.length; index++) {
            this.enemyImages[index] = toImage(this.pendingRequest.readContext());
        }
        this.loadingPercent = 70;
        // One more int precedes the two audio contexts: music first, then the hit sound.
        this.pendingRequest.readInt();
        ((MainCanvas) getStage()).logDebug("before sound");
        addMusic(skiMusicPaths[0], getMessageBytes(this.pendingRequest.readContext()));
        ((MainCanvas) getStage()).logDebug("after sound1");
        addSound(skiMusicPaths[1], getMessageBytes(this.pendingRequest.readContext()));
        ((MainCanvas) getStage()).logDebug("after sound2");
        // The request is rewound and dropped; nothing after loading may use pendingRequest.
        this.pendingRequest.rewind();
        this.pendingRequest = null;
        this.areaTop = ((MainCanvas) getStage()).getTopBarHeight();
        this.areaHeight = getLayerHeight() - this.areaTop;
        // Slope 0 and the player start at the vertical middle of the play area.
        this.startY = this.areaTop + this.areaHeight / 2;
        createSlope(0, 0, this.startY);
        // Starting wrap counts; with a 240-pixel width every slope starts at min(4, 240 / width +
        // 2) = 4, so slopes 0, 1 and 3 have no wraps left and only slopes 2 and 4 keep wrapping.
        for (int index2 = 0; index2 < this.spawnCounts.length; index2++) {
            this.spawnCounts[index2] = Math.min(this.enemyCounts[getRepeatIndex()][0], getWidth2() / this.slopeWidths[index2] + 2);
        }
        this.loadingPercent = 90;
        // Track backdrop of two 240 by 144 tiles, scrolling one pixel left per frame.
        int[][] tiles = new int[2][1];
        this.trackSprite = new MovingObject(trackImage, 240, 144);
        this.trackSprite.setTiles(tiles);
        this.trackSprite.setPosition(0, this.areaTop + this.trackStartY);
        this.trackSprite.setVelocity(-1000, 0);
        this.trackSprite.setAnimating(true);
        this.playerSprite = new MovingObject(playerImage, 81, 59);
        this.playerSprite.setPosition(10, this.slopeSprites[0].getY());
        this.playerSprite.setBoxArray(this.playerBoxes);
        this.frontSprite = new MovingObject(frontImage, 66, 32);
        // The front sprite is kept at (15, 40) from the player throughout this class.
        this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
        this.frontSprite.setFrame(1);
        this.flagSprites[0] = new MovingObject(flagImages[0], this.flagWidths[0], this.flagHeights[0]);
        this.flagSprites[1] = new MovingObject(flagImages[1], this.flagWidths[1], this.flagHeights[1]);
        this.flagSprites[2] = new MovingObject(flagImages[0], this.flagWidths[2], this.flagHeights[2]);
        // Flags stay hidden until slope 0 ends.
        setFlagsEnabled(false);
        this.loadingPercent = 100;
        this.barX = (getWidth2() - this.barWidth) / 2;
        // Keeps the bar 24 pixels above the bottom of the layer: 296 on a 320-pixel layer, 276 on
        // a 300-pixel one.
        this.barY -= 320 - getLayerHeight();
    }

    /**
     * Builds slope sprite index at (x, y) with its starting velocity. Image and tile size come
     * from slopeIndex, which every caller keeps equal to index.
     */
    private void createSlope(int index, int x, int y) {
        // Square grid of side min(allowed wraps, W / width + 2); with W 240, slope 2 gets min(240,
        // 6) = 6 and slope 1 gets min(1, 5) = 1.
        int[][] tiles = new int[Math.min(this.enemyCounts[getRepeatIndex()][index], getWidth2() / this.slopeWidths[index] + 2)][Math.min(this.enemyCounts[getRepeatIndex()][index], getWidth2() / this.slopeWidths[index] + 2)];
        for (int i = 0; i < tiles.length; i++) {
            for (int i2 = 0; i2 < tiles[0].length; i2++) {
                // Only diagonal cells keep tile 0 and all others are set to -1, so the tiles run
                // diagonally and each column sits one row step lower than the last.
                if (i != i2) {
                    tiles[i][i2] = -1;
                }
            }
        }
        this.slopeSprites[index] = new MovingObject(this.slopeImages[this.slopeIndex % this.slopeImages.length], this.slopeWidths[this.slopeIndex], this.slopeHeights[this.slopeIndex]);
        this.slopeSprites[index].setTiles(tiles);
        this.slopeSprites[index].setSpacing(0, this.slopeTops[index]);
        this.slopeSprites[index].setPosition(x, y);
        this.slopeSprites[index].setVelocity(this.slopeLimits[index], this.slopeBaseY[index]);
        this.slopeSprites[index].setAnimating(true);
    }

    /**
     * Starts or stops animation of every existing slope sprite; visibility is not changed.
     */
    private void setSlopesVisible(boolean visible) {
        int index = 0;
        while (index < this.slopeSprites.length) {
            if (this.slopeSprites[index] != null) {
                this.slopeSprites[index].setAnimating(visible);
            }
            index++;
        }
    }

    /**
     * Places each flag at (x, y) plus its own offset.
     */
    private void moveFlags(int x, int y) {
        int index = 0;
        while (index < this.flagSprites.length) {
            this.flagSprites[index].setPosition(x + this.flagOffsetX[index], y + this.flagOffsetY[index]);
            index++;
        }
    }

    /**
     * Gives every flag the same velocity so it scrolls with the slope it stands on.
     */
    private void placeFlags(int x, int y) {
        int index = 0;
        while (index < this.flagSprites.length) {
            this.flagSprites[index].setVelocity(x, y);
            index++;
        }
    }

    /**
     * Starts or stops flag animation; visibility is handled by setFlagsEnabled.
     */
    private void setFlagsVisible(boolean visible) {
        int index = 0;
        while (index < this.flagSprites.length) {
            this.flagSprites[index].setAnimating(visible);
            index++;
        }
    }

    private void setFlagsEnabled(boolean enabled) {
        int index = 0;
        while (index < this.flagSprites.length) {
            this.flagSprites[index].setVisible(enabled);
            index++;
        }
    }

    /**
     * Freezes every sprite. Player and front also lose their velocity, so after onResume they
     * stand still until a key or updateGame gives them one.
     */
    protected void onPause() {
        setSlopesVisible(false);
        this.trackSprite.setAnimating(false);
        this.playerSprite.setAnimating(false);
        this.playerSprite.setVelocity(0, 0);
        this.frontSprite.setAnimating(false);
        this.frontSprite.setVelocity(0, 0);
        for (int index = 0; index < this.enemySprites.length; index++) {
            if (this.enemySprites[index] != null) {
                this.enemySprites[index].setAnimating(false);
            }
        }
        for (int i = 0; i < this.flagSprites.length; i++) {
            if (this.flagSprites[i] != null) {
                this.flagSprites[i].setAnimating(false);
            }
        }
    }

    /**
     * Restarts animation only when no hit is pending; velocities stay as they were left.
     */
    protected void onResume() {
        if (!this.finished) {
            setSlopesVisible(true);
            this.trackSprite.setAnimating(true);
            this.playerSprite.setAnimating(true);
            this.frontSprite.setAnimating(true);
            for (int i = 0; i < this.enemySprites.length; i++) {
                if (this.enemySprites[i] != null) {
                    this.enemySprites[i].setAnimating(true);
                }
            }
            for (int i2 = 0; i2 < this.flagSprites.length; i2++) {
                if (this.flagSprites[i2] != null) {
                    this.flagSprites[i2].setAnimating(true);
                }
            }
        }
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    /**
     * Releases every sprite and drops the loaded images, texts and enemy tables. The null checks
     * let a repeated call skip what is already released.
     */
    protected void onStop() {
        int index;
        if (this.slopeSprites != null) {
            for (index = 0; index < this.slopeSprites.length; index++) {
                if (this.slopeSprites[index] != null) {
                    this.slopeSprites[index].release();
                    this.slopeSprites[index] = null;
                }
            }
            this.slopeSprites = null;
        }
        this.backgroundImage = null;
        if (this.trackSprite != null) {
            this.trackSprite.release();
            this.trackSprite = null;
        }
        if (this.playerSprite != null) {
            this.playerSprite.release();
            this.playerSprite = null;
        }
        if (this.frontSprite != null) {
            this.frontSprite.release();
            this.frontSprite = null;
        }
        this.finishImage = null;
        if (this.enemySprites != null) {
            for (index = 0; index < this.enemySprites.length; index++) {
                if (this.enemySprites[index] != null) {
                    this.enemySprites[index].release();
                    this.enemySprites[index] = null;
                }
            }
            this.enemySprites = null;
        }
        this.enemyTypes = null;
        this.enemyLanes = null;
        this.laneYs = null;
        this.introText = null;
        this.keyIntroText = null;
        this.winText = null;
        this.loseText = null;
        System.gc();
    }

    protected void dispatchKeyStates(boolean[] states) {
    }

    /**
     * Releasing key -1 or -2 while racing stops animation of the player and front.
     */
    protected void keyReleased(int x, long y) {
        if (this.racing && (x == -1 || x == -2)) {
            this.playerSprite.setAnimating(false);
            this.frontSprite.setAnimating(false);
        }
    }

    /**
     * While racing, the four steering keys give the player one of the derived velocities and copy
     * it to the front so both move together. Key -5 starts a jump only in state 2 and only when
     * none is running.
     */
    protected void keyPressed(int index, long elapsed) {
        super.keyPressed(index, elapsed);
        if (this.racing) {
            if (index == -1) {
                this.playerSprite.setVelocity(this.playerSpeeds[0], this.playerVelocities[0]);
                this.playerSprite.setAnimating(true);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(true);
            } else if (index == -4) {
                this.playerSprite.setVelocity(this.playerSpeeds[1], this.playerVelocities[1]);
                this.playerSprite.setAnimating(true);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(true);
            } else if (index == -2) {
                this.playerSprite.setVelocity(this.playerSpeeds[2], this.playerVelocities[2]);
                this.playerSprite.setAnimating(true);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(true);
            } else if (index == -3) {
                this.playerSprite.setVelocity(this.playerSpeeds[3], this.playerVelocities[3]);
                this.playerSprite.setAnimating(true);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(true);
            } else if (index == -5 && getGameState() == 2 && this.boostTimer < 0) {
                this.boostTimer = 10;
                this.scrollAccum = 0;
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Steps every sprite one frame: track, slopes, player, front, enemies, then flags.
     */
    private void updateSprites() {
        this.trackSprite.update();
        for (int i = 0; i < this.slopeSprites.length; i++) {
            if (this.slopeSprites[i] != null) {
                this.slopeSprites[i].update();
            }
        }
        this.playerSprite.update();
        this.frontSprite.update();
        for (int i2 = 0; i2 < this.enemySprites.length; i2++) {
            if (this.enemySprites[i2] != null) {
                this.enemySprites[i2].update();
            }
        }
        for (int i3 = 0; i3 < this.flagSprites.length; i3++) {
            if (this.flagSprites[i3] != null) {
                this.flagSprites[i3].update();
            }
        }
    }

    /**
     * A jump lasts eleven frames. At timer 10 to 6 the lift grows by 10 each frame to -50; at
     * timer 5 to 0 it falls back through -40, -30, -20, -10, 0 to +10. When the timer reaches -1
     * both values return to 0.
     */
    private void updateBoost() {
        if (this.boostTimer > 5) {
            this.scrollAccum -= 10000;
            this.scrollOffset = this.scrollAccum / 1000;
            this.boostTimer--;
        } else if (this.boostTimer >= 0) {
            this.scrollAccum -= -10000;
            this.scrollOffset = this.scrollAccum / 1000;
            this.boostTimer--;
            if (this.boostTimer < 0) {
                this.scrollAccum = 0;
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * One frame of play, run only in state 2. The order matters: drop the jump lift, test for
     * hits, step sprites, hand the scroll between slopes, release passed slopes, update enemies,
     * clamp the player, then restore the lift.
     */
    protected void updateGame() {
        if (getGameState() == 2) {
            int newX;
            int newY;
            if (this.boostTimer >= 0) {
                // Removes last frame's jump lift so slope and collision logic see ground-level Y.
                this.playerSprite.setPosition(this.playerSprite.getX(), this.playerSprite.getY() - this.scrollOffset);
                this.frontSprite.setPosition(this.frontSprite.getX(), this.frontSprite.getY() - this.scrollOffset);
            }
            // Once a hit has latched stopped, hits are no longer tested until it is cleared.
            if (!this.stopped) {
                this.stopped = checkFinish();
            }
            updateBoost();
            updateSprites();
            // Once the track's right end is inside the screen, it jumps back to x 0 so it appears
            // endless.
            if (this.trackSprite.getX() + (this.trackSprite.getTileColumns() * 240) - 1 < getWidth2()) {
                this.trackSprite.setPosition(0, this.trackSprite.getY());
            }
            // While the first three slopes run, the player steps one animation frame every 10
            // frames, except during a jump.
            if (this.slopeIndex <= 2 && this.slopeSprites[0] != null) {
                this.sparkCountdown--;
                if (this.sparkCountdown <= 0 && this.boostTimer < 0) {
                    this.sparkCountdown = 10;
                    this.playerSprite.advanceFrame(1);
                }
            }
            // While the current slope still has wraps left, it is recycled each time its right end
            // is about to enter the screen.
            if (this.spawnCounts[this.slopeIndex] < this.enemyCounts[getRepeatIndex()][this.slopeIndex]) {
                // Look-ahead test: right end x + width * columns plus one frame of motion,
                // velocity / 1000.
                if (this.slopeSprites[this.slopeIndex].getX() + (this.slopeWidths[this.slopeIndex] * this.slopeSprites[this.slopeIndex].getTileColumns()) + (this.slopeSprites[this.slopeIndex].getVelocityX() / 1000) < getWidth2()) {
                    // Moves the slope back to x = W - width * (W / width + 1) and shifts Y by
                    // width * vy / vx. For slope 2 with W 240: x = 240 - 51 * 5 = -15 and Y shifts
                    // 51 * -2058 / -5000 = 20.
                    this.slopeSprites[this.slopeIndex].setPosition(getWidth2() - (this.slopeWidths[this.slopeIndex] * ((getWidth2() / this.slopeWidths[this.slopeIndex]) + 1)), this.slopeSprites[this.slopeIndex].getY() + this.slopeWidths[this.slopeIndex] * this.slopeSprites[this.slopeIndex].getVelocityY() / this.slopeSprites[this.slopeIndex].getVelocityX());
                    this.spawnCounts[this.slopeIndex]++;
                    // Slopes 0 to 3 always try to change speed; slope 4 only while the new speed
                    // stays at or below -2000. With delta -1000, slope 2 goes -5000, -6000 and so
                    // on up to -12000, then stops since -13000 is not above -12001.
                    if (this.slopeIndex < 4 || this.slopeSprites[this.slopeIndex].getVelocityX() + this.slopeDeltas[this.slopeIndex] <= this.slopeLimits[this.slopeIndex]) {
                        if (this.slopeSprites[this.slopeIndex].getVelocityX() + this.slopeDeltas[this.slopeIndex] > this.limitFloor) {
                            // The vertical speed is recomputed from the incline: (top + height) *
                            // vx / width, which is 0 for the flat slopes.
                            this.slopeSprites[this.slopeIndex].setVelocity(this.slopeSprites[this.slopeIndex].getVelocityX() + this.slopeDeltas[this.slopeIndex], ((this.slopeTops[this.slopeIndex] + this.slopeHeights[this.slopeIndex]) * (this.slopeSprites[this.slopeIndex].getVelocityX() + this.slopeDeltas[this.slopeIndex])) / this.slopeWidths[this.slopeIndex]);
                            // Enemies take the slope's new velocity so they stay fixed on the
                            // ground.
                            for (int i3 = 0; i3 < this.enemySprites.length; i3++) {
                                if (this.enemySprites[i3] != null) {
                                    this.enemySprites[i3].setVelocity(this.slopeSprites[this.slopeIndex].getVelocityX(), this.slopeSprites[this.slopeIndex].getVelocityY());
                                }
                            }
                        }
                    } else {
                        // Slope 4 slows by 2000 per wrap. If slope 2 reached -12000, slopes 3 and
                        // 4 start at -11000 and -9000, then -7000, -5000, -3000, and the next step
                        // ends its wrapping.
                        this.spawnCounts[this.slopeIndex] = this.enemyCounts[getRepeatIndex()][this.slopeIndex];
                    }
                    // Racing ends five wraps before slope 2 runs out, so no new enemies appear
                    // near its end.
                    if (this.slopeIndex == 2 && this.spawnCounts[2] == this.enemyCounts[getRepeatIndex()][2] - 5) {
                        this.racing = false;
                        this.playerSprite.setVelocity(0, 0);
                        this.playerSprite.setAnimating(false);
                        this.frontSprite.setVelocity(0, 0);
                        this.frontSprite.setAnimating(false);
                    }
                    this.playerSprite.advanceFrame(1);
                }
            } else if (this.slopeSprites[this.slopeIndex].getX() + (this.slopeWidths[this.slopeIndex] * this.slopeSprites[this.slopeIndex].getTileColumns()) + (this.slopeSprites[this.slopeIndex].getVelocityX() / 1000) < getWidth2()) {
                if (this.slopeIndex < 4) {
                    // The flags mark the end of slopes 0 and 3, moving with that slope.
                    if (this.slopeIndex == 0 || this.slopeIndex == 3) {
                        setFlagsEnabled(true);
                        moveFlags(this.slopeSprites[this.slopeIndex].getX() + (this.slopeSprites[this.slopeIndex].getTileColumns() * this.slopeWidths[this.slopeIndex]), this.slopeSprites[this.slopeIndex].getY() + this.slopeLabelY[this.slopeIndex]);
                        placeFlags(this.slopeSprites[this.slopeIndex].getVelocityX(), this.slopeSprites[this.slopeIndex].getVelocityY());
                        setFlagsVisible(true);
                        // Flag 1 shows frame 0 at the end of slope 0 and frame 1 at the end of
                        // slope 3.
                        this.flagSprites[1].setFrame(Math.min(1, this.slopeIndex));
                    }
                    this.slopeIndex++;
                    // The new slope starts where the previous one ends: right end in X, and Y
                    // lowered by rows * (height + top) plus the new slope's offset.
                    newX = this.slopeSprites[this.slopeIndex - 1].getX() + (this.slopeSprites[this.slopeIndex - 1].getTileColumns() * this.slopeWidths[this.slopeIndex - 1]);
                    newY = this.slopeSprites[this.slopeIndex - 1].getY() + (this.slopeSprites[this.slopeIndex - 1].getTileRows() * (this.slopeHeights[this.slopeIndex - 1] + this.slopeTops[this.slopeIndex - 1])) + this.slopeOffsets[this.slopeIndex];
                    createSlope(this.slopeIndex, newX, newY);
                    // Slopes 3 and 4 start from the previous slope's current speed plus their
                    // delta, not from their table value.
                    if (this.slopeIndex > 2) {
                        this.slopeSprites[this.slopeIndex].setVelocity(this.slopeSprites[this.slopeIndex - 1].getVelocityX() + this.slopeDeltas[this.slopeIndex], this.slopeBaseY[this.slopeIndex]);
                    }
                    // Every earlier slope takes the new slope's velocity, so the chain scrolls as
                    // one piece.
                    for (int i4 = 0; i4 < this.slopeIndex; i4++) {
                        if (this.slopeSprites[i4] != null) {
                            this.slopeSprites[i4].setVelocity(this.slopeSprites[this.slopeIndex].getVelocityX(), this.slopeSprites[this.slopeIndex].getVelocityY());
                        }
                    }
                    placeFlags(this.slopeSprites[this.slopeIndex].getVelocityX(), this.slopeSprites[this.slopeIndex].getVelocityY());
                    // Entering slope 2, the player takes that slope's vertical speed; entering
                    // slope 3 it gets -21 * -12001 / 51 = 4941.
                    if (this.slopeIndex - 1 == 1) {
                        this.playerSprite.setVelocity(0, this.slopeSprites[this.slopeIndex].getVelocityY());
                        this.playerSprite.setAnimating(true);
                        this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                        this.frontSprite.setAnimating(true);
                    } else if (this.slopeIndex - 1 == 2) {
                        this.playerSprite.setVelocity(0, (-(this.slopeTops[2] + this.slopeHeights[2]) * this.limitFloor) / this.slopeWidths[2]);
                        this.playerSprite.setAnimating(true);
                        this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                        this.frontSprite.setAnimating(true);
                    }
                } else {
                    // Slope 4 has no successor, so the track, slopes and flags stop.
                    this.trackSprite.setAnimating(false);
                    setSlopesVisible(false);
                    setFlagsVisible(false);
                    setFlagsEnabled(false);
                }
            }
            // On slope 4 the player stops once its next Y would pass below slope 4's Y.
            if (this.slopeIndex == 4 && this.slopeSprites[3] != null && this.playerSprite.getY() + (this.playerSprite.getVelocityY() / 1000) > this.slopeSprites[4].getY()) {
                this.playerSprite.setVelocity(0, 0);
                this.playerSprite.setAnimating(false);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(false);
                this.frontSprite.setFrame(1);
            }
            // A slope whose right end is past the left edge is released; slope 4 is never released
            // here.
            if (this.finishedSlope >= 0 && this.finishedSlope < this.slopeSprites.length - 1 && this.slopeSprites[this.finishedSlope] != null && this.slopeSprites[this.finishedSlope].getX() + (this.slopeWidths[this.finishedSlope] * this.slopeSprites[this.finishedSlope].getTileColumns()) < 0) {
                if (this.finishedSlope == 0) {
                    this.playerSprite.setVelocity(0, 0);
                    this.playerSprite.setAnimating(false);
                    this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                    this.frontSprite.setAnimating(false);
                    this.frontSprite.setFrame(0);
                    // When slope 0 leaves, the ground line is set 10 pixels below the player's
                    // feet and the three lanes are laid out from it.
                    this.finishLineY = (this.playerSprite.getY() + 59) + this.finishMargin;
                    // Lanes sit 40 pixels apart around the incline at the right edge: for W 240,
                    // 240 * 1647 / 4000 = 98, so lanes are finishLineY + 58, + 98 and + 138.
                    newY = getWidth2() * this.playerVelocities[1] / this.playerSpeeds[1];
                    for (newX = 0; newX < this.laneYs.length; newX++) {
                        this.laneYs[newX] = (this.finishLineY + (((newX - 1) * 80) / 2)) + newY;
                    }
                } else if (this.finishedSlope == 1) {
                    // Racing begins once slope 1 has scrolled off, and the flags are hidden.
                    this.racing = true;
                    setFlagsVisible(false);
                    setFlagsEnabled(false);
                }
                this.slopeSprites[this.finishedSlope].release();
                this.slopeSprites[this.finishedSlope] = null;
                this.finishedSlope++;
            }
            // Counts frames after slope 4 has used its wraps; getResultMode waits for 40.
            if (this.spawnCounts[4] >= this.enemyCounts[getRepeatIndex()][4]) {
                this.stableFrames++;
            }
            updateEnemies();
            clampPlayer();
            // Restores the jump lift after all ground-level logic is done.
            if (this.boostTimer >= 0) {
                this.playerSprite.setPosition(this.playerSprite.getX(), this.playerSprite.getY() + this.scrollOffset);
                this.frontSprite.setPosition(this.frontSprite.getX(), this.frontSprite.getY() + this.scrollOffset);
            }
        }
    }

    /**
     * Places a new enemy in the first free slot, at the right edge on the given lane with a small
     * random vertical jitter, moving with the current slope. When all four slots are taken,
     * nothing is spawned.
     */
    private void spawnEnemy(int type, int lane, int lineStyle) {
        for (int i = 0; i < this.enemySprites.length; i++) {
            if (this.enemySprites[i] == null) {
                this.enemySprites[i] = new MovingObject(this.enemyImages[type], this.enemyWidths[type], this.enemyHeights[type]);
                this.enemySprites[i].setPosition(getWidth2() + this.enemyOffsetX[type], (this.laneYs[lane] - this.enemyHeights[type]) + (Math.abs(random.nextInt()) % 10) + this.enemyOffsetYs[type]);
                this.enemySprites[i].setVelocity(this.slopeSprites[this.slopeIndex].getVelocityX(), this.slopeSprites[this.slopeIndex].getVelocityY());
                this.enemySprites[i].setAnimating(true);
                this.enemySprites[i].setBoxArrays(this.enemyBoxes[type]);
                this.enemyTypes[i] = type;
                this.enemyLanes[i] = lane;
                return;
            }
        }
    }

    /**
     * Frees enemies that have left the screen on the left, then, while racing and not in state 9,
     * counts down and fires the next pattern entry. After an entry fires, the wait comes from the
     * following entry, so a delay of 0 fires on the very next frame if a slot is free.
     */
    private void updateEnemies() {
        for (int i = 0; i < this.enemySprites.length; i++) {
            if (this.enemySprites[i] != null && this.enemySprites[i].getX() + this.enemyWidths[this.enemyTypes[i]] < 0) {
                this.enemySprites[i].release();
                this.enemySprites[i] = null;
            }
        }
        if (this.racing && getGameState() != 9) {
            this.spawnCountdown--;
            if (this.spawnCountdown < 0) {
                System.out.println(new StringBuffer().append("GENERATE ENEMY: ").append(getRepeatIndex()).append(" ").append(this.patternIndex).append(" ").append(this.spawnPattern[getRepeatIndex()][this.patternIndex][0]).append(" ").append(this.spawnPattern[getRepeatIndex()][this.patternIndex][1]).append(" ").append(this.spawnPattern[getRepeatIndex()][this.patternIndex][3]).toString());
                spawnEnemy(this.spawnPattern[getRepeatIndex()][this.patternIndex][0], this.spawnPattern[getRepeatIndex()][this.patternIndex][1], this.spawnPattern[getRepeatIndex()][this.patternIndex][3]);
                // The pattern index wraps, so a level's list repeats for as long as racing lasts.
                this.patternIndex = (this.patternIndex + 1) % this.spawnPattern[getRepeatIndex()].length;
                this.spawnCountdown = this.spawnPattern[getRepeatIndex()][this.patternIndex][2];
            }
        }
    }

    /**
     * While racing, stops the player at the screen edges and within a band around the ground line,
     * halting both sprites on any clamp. Horizontally the sprite may hang up to 40 pixels past the
     * left edge.
     */
    private void clampPlayer() {
        if (this.racing) {
            if (this.playerSprite.getX() + this.playerWidth + (this.playerSprite.getVelocityX() / 1000) > getWidth2()) {
                this.playerSprite.setPosition(getWidth2() - this.playerWidth, this.playerSprite.getY());
                this.playerSprite.setVelocity(0, 0);
                this.playerSprite.setAnimating(false);
                this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(false);
            } else if (this.playerSprite.getX() + 40 + (this.playerSprite.getVelocityX() / 1000) < 0) {
                this.playerSprite.setPosition(-40, this.playerSprite.getY());
                this.playerSprite.setVelocity(0, 0);
                this.playerSprite.setAnimating(false);
                this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(false);
            }
            // keep the player within a band around the slope line
            if (this.playerSprite.getY() + 59 < (this.playerSprite.getX() - this.playerStartX) * this.playerVelocities[1] / this.playerSpeeds[1] + 10 + this.finishLineY - 40) {
                this.playerSprite.setPosition(this.playerSprite.getX(), (this.playerSprite.getX() - this.playerStartX) * this.playerVelocities[1] / this.playerSpeeds[1] + 10 + this.finishLineY - 40 - 59);
                this.playerSprite.setVelocity(0, 0);
                this.playerSprite.setAnimating(false);
                this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(false);
            } else if (this.playerSprite.getY() + 59 > (this.playerSprite.getX() - this.playerStartX) * this.playerVelocities[1] / this.playerSpeeds[1] + 10 + this.finishLineY + 40) {
                this.playerSprite.setPosition(this.playerSprite.getX(), (this.playerSprite.getX() - this.playerStartX) * this.playerVelocities[1] / this.playerSpeeds[1] + 10 + this.finishLineY + 40 - 59);
                this.playerSprite.setVelocity(0, 0);
                this.playerSprite.setAnimating(false);
                this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
                this.frontSprite.setVelocity(this.playerSprite.getVelocityX(), this.playerSprite.getVelocityY());
                this.frontSprite.setAnimating(false);
            }
        }
    }

    /**
     * Returns true on the first hit. Type 0 enemies always hit; others only when no jump runs or
     * the timer is at 10 to 8 or 1 to 0. A hit clears all enemies, freezes the scene, hides the
     * player behind the finish mark and plays the hit sound.
     */
    private boolean checkFinish() {
        if (this.racing) {
            for (int index = 0; index < this.enemySprites.length; index++) {
                if (this.enemySprites[index] != null && (this.boostTimer < 2 || this.boostTimer >= 8 || this.enemyTypes[index] == 0) && this.playerSprite.collidesWith(this.enemySprites[index])) {
                    for (int i = 0; i < this.enemySprites.length; i++) {
                        if (this.enemySprites[i] != null) {
                            this.enemySprites[i].release();
                            this.enemySprites[i] = null;
                        }
                    }
                    // The interrupted pattern entry's wait is reloaded; onTimeout later adds 20
                    // frames to it.
                    this.spawnCountdown = this.spawnPattern[getRepeatIndex()][this.patternIndex][2];
                    this.trackSprite.setAnimating(false);
                    this.slopeSprites[this.slopeIndex].setAnimating(false);
                    this.playerSprite.setAnimating(false);
                    this.frontSprite.setAnimating(false);
                    this.playerSprite.setVisible(false);
                    this.frontSprite.setVisible(false);
                    this.playerSprite.setFrame(0);
                    // The front sprite frame depends on whether slope 2 was running.
                    this.frontSprite.setFrame(this.slopeIndex == 2 ? 0 : 1);
                    this.finished = true;
                    this.showFinishMark = true;
                    this.racing = false;
                    playSound(skiMusicPaths[1]);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entering state 2 resumes the sprites; entering state 10 releases everything through onStop.
     */
    protected void onStateEnter() {
        if (getGameState() == 2) {
            onResume();
        } else if (getGameState() == 10) {
            onStop();
        }
    }

    /**
     * Draws sky fill, background, track, slopes and flags, then sorts enemies around the player.
     * Enemies whose bottom is above the player's ground-level feet go behind it, the rest in
     * front. Flag 1 goes behind once the player's X + 40 passes its middle.
     */
    protected void paintContent(Graphics g) {
        g.setColor(9751547);
        g.fillRect(0, this.areaTop, getWidth2(), this.areaHeight);
        g.drawImage(this.backgroundImage, 0, this.areaTop, 0);
        this.trackSprite.paint(g);
        for (int i = 0; i < this.slopeSprites.length; i++) {
            if (this.slopeSprites[i] != null) {
                this.slopeSprites[i].paint(g);
            }
        }
        this.flagSprites[2].paint(g);
        if (this.playerSprite.getX() + 40 >= this.flagSprites[1].getX() + (this.flagWidths[1] / 2)) {
            this.flagSprites[1].paint(g);
        }
        for (int i2 = 0; i2 < this.enemySprites.length; i2++) {
            // Subtracting scrollOffset compares against ground-level feet, so a jump does not
            // change the depth order.
            if (this.enemySprites[i2] != null && this.enemySprites[i2].getY() + this.enemyHeights[this.enemyTypes[i2]] < (this.playerSprite.getY() + 59) - this.scrollOffset) {
                this.enemySprites[i2].paint(g);
            }
        }
        this.frontSprite.paint(g);
        this.playerSprite.paint(g);
        if (this.showFinishMark) {
            // The mark is drawn at ground level, not at the lifted Y.
            g.drawImage(this.finishImage, this.playerSprite.getX() + 6, (this.playerSprite.getY() + 12) - this.scrollOffset, 0);
        }
        for (int i3 = 0; i3 < this.enemySprites.length; i3++) {
            if (this.enemySprites[i3] != null && this.enemySprites[i3].getY() + this.enemyHeights[this.enemyTypes[i3]] >= (this.playerSprite.getY() + 59) - this.scrollOffset) {
                this.enemySprites[i3].paint(g);
            }
        }
        if (this.playerSprite.getX() + 40 < this.flagSprites[1].getX() + (this.flagWidths[1] / 2)) {
            this.flagSprites[1].paint(g);
        }
        this.flagSprites[0].paint(g);
        drawProgressBar(g);
        ((MainCanvas) getStage()).drawTopBar(g);
        paintHearts(g);
    }

    /**
     * Shows progress through slope 2 only, full once slope 4 is reached. The fill is clipped to
     * progress, and a pointer marks its end. Example: 120 of 240 wraps gives 108 * 120 / 240 = 54
     * pixels.
     */
    private void drawProgressBar(Graphics g) {
        int fillWidth = Math.min(this.barWidth - 4, ((this.barWidth - 4) * this.spawnCounts[2]) / this.enemyCounts[getRepeatIndex()][2]);
        if (this.slopeIndex == 4) {
            fillWidth = this.barWidth - 4;
        }
        g.setColor(16777215);
        g.fillRoundRect(this.barX, this.barY, this.barWidth, this.barHeight, 7, 7);
        g.setColor(0);
        g.fillRoundRect(this.barX + 1, this.barY + 1, this.barWidth - 2, this.barHeight - 2, 5, 5);
        g.setColor(16711680);
        g.fillRoundRect(this.barX + 2, this.barY + 2, this.barWidth - 4, this.barHeight - 4, 5, 5);
        // Clipping limits the second rounded fill to the progress width; the clip is reset to the
        // full layer right after.
        g.setClip(this.barX + 2, this.barY + 2, fillWidth, this.barHeight - 4);
        g.setColor(65280);
        g.fillRoundRect(this.barX + 2, this.barY + 2, this.barWidth - 4, this.barHeight - 4, 5, 5);
        g.setClip(0, 0, getWidth2(), getLayerHeight());
        g.setColor(0);
        // Seven tick marks, 14 pixels apart, at 13 to 97 pixels into the bar.
        for (int i = 13; i < 98; i += 14) {
            g.drawLine(this.barX + 2 + i, this.barY + 2, this.barX + 2 + i, (this.barY + 2) + (this.barHeight - 6));
        }
        g.setColor(0);
        g.fillTriangle(((this.barX + 2) + fillWidth) - 4, this.barY + 1, ((this.barX + 2) + fillWidth) + 4, this.barY + 1, (this.barX + 2) + fillWidth, (this.barY + 11) - 3);
        g.setColor(16777215);
        g.fillTriangle(((this.barX + 2) + fillWidth) - 2, this.barY + 2, ((this.barX + 2) + fillWidth) + 2, this.barY + 2, (this.barX + 2) + fillWidth, (this.barY + 11) - 5);
    }

    public int getLoadingPercent() {
        return this.loadingPercent;
    }

    /**
     * Rebuilds slope 0, returns the player to the start and resets pattern, wrap counts and slope
     * bookkeeping. Unlike restartGame it leaves racing, the jump state, visibility and the track's
     * Y and velocity unchanged.
     */
    protected void onRoundStart() {
        this.slopeIndex = 0;
        this.finishedSlope = 0;
        this.stableFrames = 0;
        for (int index = 0; index < this.slopeSprites.length; index++) {
            if (this.slopeSprites[index] != null) {
                this.slopeSprites[index].release();
                this.slopeSprites[index] = null;
            }
        }
        createSlope(0, 0, this.startY);
        this.trackSprite.setAnimating(true);
        setCurrentCount(3);
        this.playerSprite.setPosition(10, this.startY);
        this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
        this.frontSprite.setFrame(1);
        this.patternIndex = 0;
        this.spawnCountdown = 0;
        for (int i = 0; i < this.spawnCounts.length; i++) {
            this.spawnCounts[i] = Math.min(this.enemyCounts[getRepeatIndex()][0], getWidth2() / this.slopeWidths[i] + 2);
        }
        this.trackSprite.setPosition(0, this.trackSprite.getY());
    }

    /**
     * A win needs slope 4's wraps used up and 40 further frames, and it is checked first.
     * Otherwise a current count of 0 gives -1, a pending hit with count left gives -2, and
     * anything else 0.
     */
    protected int getResultMode() {
        if (this.spawnCounts[4] >= this.enemyCounts[getRepeatIndex()][4] && this.stableFrames >= 40) {
            return 1;
        }
        if (getCurrentCount() == 0) {
            return -1;
        }
        if (getCurrentCount() > 0 && this.stopped) {
            return -2;
        }
        return 0;
    }

    /**
     * Resumes after a hit when the count is above 0. The current slope restarts at its table
     * speed, the jump and its lift are dropped, and the next enemy waits 20 extra frames.
     */
    protected void onTimeout() {
        if (getCurrentCount() > 0) {
            this.playerSprite.setVisible(true);
            this.frontSprite.setVisible(true);
            this.showFinishMark = false;
            this.playerSprite.setAnimating(false);
            this.frontSprite.setAnimating(false);
            this.slopeSprites[this.slopeIndex].setVelocity(this.slopeLimits[this.slopeIndex], this.slopeBaseY[this.slopeIndex]);
            this.slopeSprites[this.slopeIndex].setAnimating(true);
            this.trackSprite.setAnimating(true);
            this.racing = true;
            this.finished = false;
            this.stopped = false;
            this.boostTimer = -1;
            this.playerSprite.setVelocity(0, 0);
            this.frontSprite.setVelocity(0, 0);
            this.playerSprite.setPosition(this.playerSprite.getX(), this.playerSprite.getY() - this.scrollOffset);
            this.frontSprite.setPosition(this.frontSprite.getX(), this.frontSprite.getY() - this.scrollOffset);
            this.scrollOffset = 0;
            this.scrollAccum = 0;
            this.spawnCountdown = this.spawnPattern[getRepeatIndex()][this.patternIndex][2] + 20;
        }
    }

    /**
     * Level 0 means a win and level 1 anything else. The last column of that row is set from
     * rewardLevels at the repeat index, plus one on a win.
     */
    protected int getScoreLevel() {
        int level = 1;
        if (getResultMode() == 1) {
            level = 0;
        }
        MiniGame.scoreDeltas[level][5] = rewardLevels[getRepeatIndex() + (getResultMode() == 1 ? 1 : 0)];
        return level;
    }

    /**
     * Returns every piece of round state to its start, including the track's position and speed,
     * sprite visibility, the jump and the latched hit, and rebuilds slope 0 at the recomputed
     * start Y.
     */
    public void restartGame() {
        setCurrentCount(3);
        this.racing = false;
        this.finished = false;
        this.slopeIndex = 0;
        for (int index = 0; index < this.spawnCounts.length; index++) {
            this.spawnCounts[index] = Math.min(this.enemyCounts[getRepeatIndex()][0], getWidth2() / this.slopeWidths[index] + 2);
        }
        this.patternIndex = 0;
        this.spawnCountdown = 0;
        this.finishedSlope = 0;
        this.startY = this.areaTop + (this.areaHeight / 2);
        this.scrollOffset = 0;
        this.scrollAccum = 0;
        this.showFinishMark = false;
        this.boostTimer = -1;
        this.sparkCountdown = 0;
        this.stableFrames = 0;
        this.stopped = false;
        for (int index = 0; index < this.slopeSprites.length; index++) {
            if (this.slopeSprites[index] != null) {
                this.slopeSprites[index].release();
                this.slopeSprites[index] = null;
            }
        }
        createSlope(0, 0, this.startY);
        this.trackSprite.setPosition(0, this.areaTop + this.trackStartY);
        this.trackSprite.setVelocity(-1000, 0);
        this.trackSprite.setAnimating(true);
        this.playerSprite.setPosition(10, this.startY);
        this.frontSprite.setPosition(this.playerSprite.getX() + 15, this.playerSprite.getY() + 40);
        this.frontSprite.setFrame(1);
        this.playerSprite.setVisible(true);
        this.frontSprite.setVisible(true);
        this.showFinishMark = false;
        this.playerSprite.setAnimating(false);
        this.frontSprite.setAnimating(false);
        setFlagsEnabled(false);
        this.playerSprite.setVelocity(0, 0);
        this.frontSprite.setVelocity(0, 0);
    }
}
