/*
 * Runs a dart-throwing mini game in which a swaying figure carries the dart, a vertical slider
 * sets the aim height, and the throw lands on the nearest entry of a fixed target table. The
 * constructor keeps the GameContext, and onStart reads images and sounds from it in a fixed order
 * before dropping the reference. Each tick of updateGame moves a private phase counter through six
 * steps (sway, slider, target, throw, result, wait); a key press ends the first two steps and the
 * rest advance by themselves. findNearestTarget and interpolatePath supply the landing point and
 * the flight path. paintContent draws everything from the shared positions, frames and phase,
 * while getResultMode compares the score and remaining darts with per-level tables.
 */
package com.al.VGirl3.dart;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DartScene extends MiniGame {
    public String girlBPlayIntro;
    public String girlBKeyIntro;
    public String girlBWinText;
    public String girlBLoseText;
    public String girlCPlayIntro;
    public String girlCKeyIntro;
    public String girlCWinText;
    public String girlCLoseText;
    private TextRenderer fontRenderer;
    /**
     * Set to 10, 30, 60, 80 and 100 as onStart works through its loading steps, and reported by
     * getLoadingPercent.
     */
    private int loadingPercent;
    private Image armImageA = null;
    private Image armImageB = null;
    private Image backgroundImage = null;
    private Image dartImage = null;
    private Image girlImage0 = null;
    private Image girlImage1 = null;
    private Image girlImage2 = null;
    private Sprite[] girlSprites;
    private Sprite[] armSprites;
    private int girlIndex = 0;
    /**
     * Horizontal offset of the arm, kept between minus the arm image width (fully hidden) and 0
     * (fully shown); drawArm turns it into a screen position for either side.
     */
    private int armX = 0;
    private int armDirection = 1;
    /**
     * Chosen again at random each time the arm is fully hidden, so each appearance may come from
     * the other side.
     */
    private boolean armFromLeft = true;
    private int armFrame = 1;
    private int armStep = 0;
    private static final int STATE_SWAY = 1;
    private static final int STATE_SLIDER = 2;
    private static final int STATE_TARGET = 3;
    private static final int STATE_THROW = 4;
    private static final int STATE_RESULT = 5;
    private static final int STATE_WAIT = 6;
    private static final int STATE_START = 1;
    private static final int STATE_LAST = 6;
    /**
     * Runs from STATE_START to STATE_LAST and wraps around in advancePhase; it is separate from
     * the value returned by getGameState.
     */
    private int phase = 1;
    private static final int LEVEL_COUNT = 3;
    /**
     * Indexed by getRepeatIndex(), together with dartCounts; at index 0 the player needs 100
     * points within 10 darts.
     */
    private static final int[] scoreTargets = {100, 200, 400};
    private static final int[] dartCounts = {10, 8, 6};
    private static final int ROUNDS_PER_GAME = 3;
    private int score = 0;
    private int dartsLeft = 0;
    /**
     * Zero means no result is being held on screen, so the wait phase ends at once.
     */
    private long resultStartTime = 0;
    private static final int THROW_STEPS = 4;
    private static final int FRAME_PERIOD = 4;
    private static final int[] dartCountOffset = {33, 33};
    private static final int[] dartCountPosition = {0, 30};
    /**
     * Each row holds x, y, base points and multiplier. The row nearest the aimed point decides the
     * score as base times multiplier, so rows whose last two values are 0 add nothing.
     */
    private static final int[][] dartTargets = {
        {10, 73, 0, 0},  {46, 69, 0, 0},   {76, 65, 0, 0},   {119, 74, 0, 0},
        {153, 78, 0, 0}, {200, 68, 0, 0},  {232, 70, 0, 0},  {6, 124, 0, 0},
        {40, 104, 0, 0}, {172, 100, 0, 0}, {188, 120, 0, 0}, {204, 101, 0, 0},
        {231, 116, 0, 0}, {15, 174, 0, 0}, {36, 163, 0, 0},  {52, 138, 0, 0},
        {186, 155, 0, 0}, {227, 149, 0, 0}, {7, 178, 0, 0},  {45, 192, 0, 0},
        {61, 179, 0, 0}, {181, 175, 0, 0}, {200, 189, 0, 0}, {227, 167, 0, 0},
        {9, 215, 0, 0},  {53, 217, 0, 0},  {98, 227, 0, 0},  {121, 213, 0, 0},
        {153, 227, 0, 0}, {200, 210, 0, 0}, {233, 230, 0, 0}, {120, 108, 20, 3},
        {130, 109, 1, 3}, {140, 114, 18, 3}, {148, 120, 4, 3}, {154, 131, 13, 3},
        {155, 143, 6, 3}, {155, 153, 10, 3}, {150, 163, 15, 3}, {143, 171, 2, 3},
        {131, 177, 17, 3}, {121, 179, 3, 3}, {109, 177, 19, 3}, {99, 172, 7, 3},
        {92, 165, 16, 3}, {86, 155, 8, 3},  {84, 144, 11, 3},  {85, 133, 14, 3},
        {91, 122, 9, 3},  {98, 115, 12, 3}, {108, 110, 5, 3},  {119, 85, 20, 2},
        {136, 87, 1, 2},  {153, 96, 18, 2}, {165, 107, 4, 2}, {174, 124, 13, 2},
        {177, 142, 6, 2}, {175, 159, 10, 2}, {167, 175, 15, 2}, {154, 188, 2, 2},
        {139, 197, 17, 2}, {121, 200, 3, 2}, {103, 198, 19, 2}, {87, 190, 7, 2},
        {74, 178, 16, 2}, {66, 163, 8, 2},  {62, 144, 11, 2}, {65, 127, 14, 2},
        {72, 110, 9, 2},  {85, 97, 12, 2},  {101, 88, 5, 2},  {119, 98, 20, 1},
        {133, 98, 1, 1},  {147, 105, 18, 1}, {156, 115, 4, 1}, {164, 128, 13, 1},
        {166, 142, 6, 1}, {164, 156, 10, 1}, {158, 170, 15, 1}, {148, 179, 2, 1},
        {134, 186, 17, 1}, {121, 189, 3, 1}, {107, 187, 19, 1}, {94, 181, 7, 1},
        {84, 171, 16, 1}, {76, 159, 8, 1},  {74, 145, 11, 1}, {74, 130, 14, 1},
        {81, 117, 9, 1},  {92, 107, 12, 1}, {104, 100, 5, 1},  {120, 118, 20, 1},
        {127, 118, 1, 1}, {137, 120, 18, 1}, {139, 129, 4, 1}, {146, 135, 13, 1},
        {147, 143, 6, 1}, {147, 151, 10, 1}, {142, 159, 15, 1}, {135, 163, 2, 1},
        {126, 161, 17, 1}, {121, 170, 3, 1}, {114, 164, 19, 1}, {109, 160, 7, 1},
        {96, 161, 16, 1}, {96, 153, 8, 1},  {102, 145, 11, 1}, {94, 137, 14, 1},
        {103, 132, 9, 1}, {103, 122, 12, 1}, {113, 124, 5, 1},  {121, 144, 50, 1}
    };
    private static final int PATH_POINT_COUNT = 5;
    private static final int SLIDER_RANGE = 7;
    private static final int ARM_SWING = 10;
    private static final int SPRITE_MARGIN = 20;
    private static final int TOP_LEFT_ANCHOR = 20;
    private static final int ARM_SLOW_DIVISOR = 120;
    /**
     * Field initializers run after super() and before the constructor body, so getWidth2() is read
     * then, and homeX and dartX copy this start value.
     */
    private int girlX = getWidth2() / 2;
    private int sweepDirection = -1;
    private int girlFrame = 0;
    private static final int FRAME_TICKS = 4;
    private int homeX = girlX;
    private int homeY = 190;
    /**
     * The slider track is drawn at x 220 and runs from y 45 to y 245, and its knob is an 8-pixel
     * square.
     */
    private static final int sliderX = 220;
    private static final int sliderTop = 45;
    private static final int sliderKnob = 8;
    private static final int sliderLength = 200;
    private int dartX = homeX;
    private int dartY = homeY;
    private int throwStep = 0;
    /**
     * Receives the row returned by findNearestTarget and is read again when the result is scored.
     */
    private int[] hitTarget = new int[4];
    /**
     * Filled in the target phase with PATH_POINT_COUNT points, each an x and y for the dart's
     * top-left corner.
     */
    private int[][] throwPath = new int[PATH_POINT_COUNT][2];
    /**
     * Top y of the slider knob, which doubles as the aim height in the target phase.
     */
    private int sliderPos = 45;
    private int sliderDirection = -1;
    private int tick = 0;
    public static String girlFramePaths[][] = {
            {"/dart_bree_1.png", "/dart_bree_2.png", "/dart_bree_3.png", "/dart_bree_4.png", "/dart_bree_5.png", "/dart_bree_6.png", "/dart_bree_7.png"},
            {"/dart_chloe_1.png", "/dart_chloe_2.png", "/dart_chloe_3.png", "/dart_chloe_4.png", "/dart_chloe_5.png", "/dart_chloe_6.png", "/dart_chloe_7.png"}
    };
    public static String girlMusicPaths[][] = {
                                                {"/dart_bree_1.mid", "/dart_bree_2.mid"},
                                                {"/dart_chloe_1.mid", "/dart_chloe_2.mid"}
                                              };
    public static final int GIRL_B = 0;
    public static final int GIRL_C = 1;
    /**
     * Set by the key press that stops the sway or the slider, and cleared once the throw phase
     * plays the first sound.
     */
    private boolean soundPending;

    public DartScene(String name, TextRenderer fontRenderer, int girlIndex, GameContext context) {
        super(name, "", "", 3, context.readInt());
        this.fontRenderer = fontRenderer;
        this.girlIndex = girlIndex;
        applyGirl(girlIndex);
        // Runs before the context is stored, so dartsLeft and phase are already valid for the
        // first round.
        onRoundStart();

        pendingRequest = context;
        // Rewinds the context so that onStart reads it from the beginning.
        pendingRequest.rewind();
        // Row 0 is used on a win and row 1 otherwise (see getScoreLevel); the last column is left
        // 0 here and filled in later by getScoreLevel.
        MiniGame.setScoreDeltas(new int[][]{{10, 10, 10, 10, 10, 0}, {-10, -10, -10, -10, -10, 0}});

    }

    /**
     * Returns the play and key intro texts for the given index; any index other than GIRL_B and
     * GIRL_C gets two empty strings.
     */
    private String[] getIntroTexts(int i) {
        if (i == GIRL_B)
            return new String[]{girlBPlayIntro, girlBKeyIntro};
        else if (i == GIRL_C)
            return new String[]{girlCPlayIntro, girlCKeyIntro};
        else
            return new String[]{"", ""};
    }

    private void applyGirl(int i) { }

    /**
     * Loads the bundle for the current girlIndex, copies its four strings into that girl's fields,
     * then unloads it. An IOException is only printed, and getText is still called afterwards.
     */
    private void loadTexts() {
        TextResource resources = getStage().getMidlet().getResourceLoader();
        if (girlIndex == GIRL_B) {
            try {
                resources.load("-girlb");
            } catch (IOException e) {
                e.printStackTrace();
            }
            girlBPlayIntro = resources.getText("DART_GIRLB_PLAYINTRO");
            girlBKeyIntro = resources.getText("DART_GIRLB_KEYINTRO");
            girlBWinText = resources.getText("DART_GIRLB_WIN");
            girlBLoseText = resources.getText("DART_GIRLB_LOSE");
            resources.unload();
        } else if (girlIndex == GIRL_C) {
            try {
                resources.load("-girlc");
            } catch (IOException e) {
                e.printStackTrace();
            }
            girlCPlayIntro = resources.getText("DART_GIRLC_PLAYINTRO");
            girlCKeyIntro = resources.getText("DART_GIRLC_KEYINTRO");
            girlCWinText = resources.getText("DART_GIRLC_WIN");
            girlCLoseText = resources.getText("DART_GIRLC_LOSE");
            resources.unload();
        }
    }

    protected void onStart() {
        loadTexts();
        String[] texts = getIntroTexts(girlIndex);
        // loadTexts must run first, or these intro strings would still be null.
        setTextKeys(texts[0], texts[1]);
        loadingPercent = 10;
        super.onStart();
        // In arcade mode the win and lose texts go to the alternate setter; otherwise they go to
        // setResultTexts.
        if (isArcadeMode()) {
            if (girlIndex == GIRL_B) {
                setResultAltTexts(girlBWinText, girlBLoseText);
            } else {
                setResultAltTexts(girlCWinText, girlCLoseText);
            }
        } else if (girlIndex == GIRL_B) {
            setResultTexts(girlBWinText, girlBLoseText);
        } else {
            setResultTexts(girlCWinText, girlCLoseText);
        }
        loadingPercent = 30;

        // Each read moves through the context in sequence, so this order of reads and skips has to
        // match the layout of the data. Changing any step shifts every image and sound that
        // follows.
        pendingRequest.readInt();
        pendingRequest.skip();
        pendingRequest.readInt();
        armImageA = MiniGame.toImage(pendingRequest.readContext());
        armImageB = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 60;
        backgroundImage = MiniGame.toImage(pendingRequest.readContext());
        dartImage = MiniGame.toImage(pendingRequest.readContext());

        loadingPercent = 80;
        girlImage0 = MiniGame.toImage(pendingRequest.readContext());
        girlImage1 = MiniGame.toImage(pendingRequest.readContext());
        girlImage2 = MiniGame.toImage(pendingRequest.readContext());
        
        loadingPercent = 100;
        // Each sprite uses its whole image as a single frame; girlFrame picks the sprite, and
        // armFrame picks one of the two arm sprites.
        girlSprites = new Sprite[3];
        girlSprites[0] = new Sprite(girlImage0, girlImage0.getWidth(), girlImage0.getHeight());
        girlSprites[1] = new Sprite(girlImage1, girlImage1.getWidth(), girlImage1.getHeight());
        girlSprites[2] = new Sprite(girlImage2, girlImage2.getWidth(), girlImage2.getHeight());
        armSprites = new Sprite[2];
        armSprites[0] = new Sprite(armImageA, armImageA.getWidth(), armImageA.getHeight());
        armSprites[1] = new Sprite(armImageB, armImageB.getWidth(), armImageB.getHeight());

        pendingRequest.readInt();
        // Each sound is registered under its path string, and playSound later uses the same string
        // as the key.
        addSound(girlMusicPaths[girlIndex][0], MiniGame.getMessageBytes(pendingRequest.readContext()));
        addSound(girlMusicPaths[girlIndex][1], MiniGame.getMessageBytes(pendingRequest.readContext()));

        // After this, pendingRequest is null, so the context can no longer be read.
        pendingRequest.rewind();
        pendingRequest = null;
    }

    /**
     * Drops the images and texts so they can be collected, then asks the VM to run garbage
     * collection.
     */
    protected void onStop() {
        armImageA = null;
        armImageB = null;
        backgroundImage = null;
        dartImage = null;
        girlImage0 = null;
        girlImage1 = null;
        girlImage2 = null;
        girlBPlayIntro = null;
        girlBKeyIntro = null;
        girlBWinText = null;
        girlBLoseText = null;
        girlCPlayIntro = null;
        girlCKeyIntro = null;
        girlCWinText = null;
        girlCLoseText = null;
        System.gc();
    }

    protected void onResume() { }

    protected void onPause() { }

    protected void keyPressed(int code, long time) {
        switch (getGameState()) {

            case STATE_SLIDER: {
                switch (code) {
                    case -5 :
                        // Key code -5 moves phase 1 to 2, which stops the sway and starts the
                        // slider, and phase 2 to 3, which locks the aim. In later phases the key
                        // does nothing here.
                        if (phase <= STATE_SLIDER) {
                            soundPending = true;
                            advancePhase();
                        }
                        break;
                }
            }
            break;

        }
        // The base class gets every key, whether or not this game used it.
        super.keyPressed(code, time);
    }

    public int getLoadingPercent() {
        return loadingPercent;
    }

    /**
     * Called once per frame. The movement block runs only while the game state is 2, but scoring
     * and phase changes below it run in every state.
     */
    protected void updateGame() {
        tick++;

        if (getGameState() != 12) {
            if (getGameState() == STATE_SLIDER) {

                // girl walks across the screen, bouncing at the edges
                if (phase == 1) {
                    if (girlX <= 0) {
                        sweepDirection = 1;
                    } else if (((girlX + ((girlSprites[girlFrame]).getWidth())) >= getWidth2())) {
                        sweepDirection = -1;
                    }

                    // Moves one twentieth of the screen width per tick; on a 240-pixel screen that
                    // is 12 pixels.
                    girlX += ((getWidth2() / SPRITE_MARGIN) * sweepDirection);
                    girlFrame = 0;
                }
                else if (phase == 4) {
                    // Frame 2 stays through the result and wait phases, because the toggle below
                    // only swaps between frames 0 and 1; phase 1 sets it back to 0.
                    girlFrame = 2;

                    if (soundPending) {
                        playSound(girlMusicPaths[girlIndex][0]);
                        soundPending = false;
                    }
                } else {
                    if ((tick % FRAME_PERIOD) == 0) {
                        if (girlFrame == 0) {
                            girlFrame = 1;
                        } else if (girlFrame == 1) {
                            girlFrame = 0;
                        }
                    }
                }

                // slider knob moves up and down
                if (phase == STATE_SLIDER) {
                    // The knob moves 9 pixels per tick. Starting at 45 it climbs to 234 (because
                    // 234 + 8 + 9 ≥ 245) and then turns back down.
                    if (sliderPos <= sliderTop) {
                        sliderDirection = 1;
                    } else if (((sliderPos + sliderKnob) + 9) >= (sliderTop + sliderLength)) {
                        sliderDirection = -1;
                    }

                    sliderPos += (9 * sliderDirection);
                }

                // pick the target nearest to the aimed point and plan the flight path
                if (phase == STATE_TARGET) {
                    // Aims at the horizontal centre of the dart and at the knob's current height.
                    hitTarget = findNearestTarget(dartX + (dartImage.getWidth() / 2), sliderPos);

                    for (int i = 0; i < PATH_POINT_COUNT; i++) {
                        int[] point = interpolatePath(dartX, dartY, hitTarget[0], hitTarget[1], i);
                        // Moves each point left by half the dart width, so the dart is centred on
                        // the path.
                        throwPath[i][0] = (point[0]) - dartImage.getWidth() / 2;
                        throwPath[i][1] = point[1];
                    }
                }

                //dart throw
                if (phase == STATE_THROW) {
                    // Phase 4 begins with throwStep at 0, so successive ticks place the dart at
                    // throwPath[1] through throwPath[4]; the last of these is the target point
                    // itself.
                    throwStep++;
                } else if (phase < STATE_THROW) {
                    throwStep = 0;
                }

                if (phase == STATE_THROW) {
                    dartX = throwPath[throwStep][0];
                    dartY = throwPath[throwStep][1];
                } else if (phase == 1) {
                    dartX = girlX;
                    dartY = homeY;
                } else if ((tick % FRAME_PERIOD) == 0) {
                    // Every fourth tick the dart moves 7 right and 10 down, or back again, in step
                    // with the figure's frame. The frame has already been toggled earlier in the
                    // same tick.
                    if (girlFrame == 0) {
                        dartX -= 7;
                        dartY -= 10;
                    } else if (girlFrame == 1) {
                        dartX += 7;
                        dartY += 10;
                    }
                }

                if (phase == 1) {
                    // The random step is between 0 and 9 and is added to a base speed of one
                    // twentieth of the screen width.
                    armStep = Math.abs(MiniGame.random.nextInt() % ARM_SWING);
                    armX += (armStep + ((getWidth2() / SPRITE_MARGIN) * armDirection));

                    if (armX <= -armImageA.getWidth()) {
                        armX = -armImageA.getWidth();
                        armDirection = 1;
                        armFromLeft = (MiniGame.random.nextInt() % 2) == 0;
                    } else if (armX >= 0) {
                        armX = 0;

                        if ((armStep != 0) && ((tick % (armStep * 5)) == 0)) {
                            armDirection = -1;
                        }
                    }
                } else {
                    // Outside phase 1 the arm withdraws at a fixed speed until it is hidden, and
                    // its side is chosen again.
                    armX -= (getWidth2() / ARM_SLOW_DIVISOR) * 5;

                    if (armX <= -armImageA.getWidth()) {
                        armX = -armImageA.getWidth();
                        armFromLeft = (MiniGame.random.nextInt() % 2) == 0;
                    }
                }
            }
        }

        // Phase 5 lasts exactly one tick, because it advances below, so each throw scores once.
        // For example, landing on {120, 108, 20, 3} adds 60.
        if (phase == STATE_RESULT) {
            if (getGameState() == STATE_SLIDER) {
                score += (hitTarget[2] * hitTarget[3]);
                resultStartTime = System.currentTimeMillis();
            }
        }

        // A dart is used up in game state 12 as well, even though the score and the hold timer are
        // only set in state 2.
        if ((phase == STATE_RESULT)) {
            if ((getGameState() == STATE_SLIDER) || (getGameState() == 12)) {
                dartsLeft--;
            }
        }

        // The target and result phases each last a single tick: phase 3 goes to 4 after planning
        // the path, and phase 5 goes to 6 after scoring.
        if ((phase == STATE_RESULT) || (phase == STATE_TARGET)) {
            advancePhase();
        } else if ((throwStep == THROW_STEPS) && (phase == STATE_THROW)) {
            phase = STATE_RESULT;
        } else if (phase == STATE_WAIT) {
            if (getGameState() != 12) {
                // keep the result on screen for two seconds
                if ((resultStartTime != 0) && ((System.currentTimeMillis() - resultStartTime) <= 2000)) {
                    return;
                }

                resultStartTime = 0;
                phase = 1;
            }
        }
    }

    /**
     * Only entering game state 10 releases the loaded images and texts.
     */
    protected void onStateEnter() {
        if(getGameState() != 2) {
            if (getGameState() == 10) {
                onStop();
            }
        }
    }

    protected void paintContent(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, TOP_LEFT_ANCHOR);
        ((MainCanvas) getStage()).drawTopBar(graphics);
        paintHearts(graphics);
        paintInfo(graphics);
        drawDartCount(graphics);
        drawScore(graphics);

        if (getGameState() == 2) {
            drawArm(graphics);
        }

        drawSlider(graphics);

        // Once the dart has landed (phase 5 or later) it is drawn first, so the figure covers it;
        // before that the dart is drawn on top.
        if (phase >= STATE_RESULT) {
            drawDart(graphics);
            drawGirl(graphics);
        } else {
            drawGirl(graphics);
            drawDart(graphics);
        }
    }

    // returns x, y, base points and multiplier of the target closest to (x, y)
    private int[] findNearestTarget(int x, int y) {

        // Compares squared distances, so no square root is needed. The loop starts again at entry
        // 0, so the result always comes from the table and never from the starting {x, y, 0, 0}.
        int bestDist =
                (dartTargets[0][0] - x) * (dartTargets[0][0] - x) + (dartTargets[0][1] - y) * (dartTargets[0][1] - y);
        int[] result = {x, y, 0, 0};

        for (int index = 0; index < dartTargets.length; index++) {
            int dist = ((dartTargets[index][0] - x) * (dartTargets[index][0] - x)) + ((dartTargets[index][1] - y) * (dartTargets[index][1] - y));

            // Because the test is <=, a later entry at the same distance replaces an earlier one;
            // an aim of exactly (121, 144) returns {121, 144, 50, 1}.
            if (dist <= bestDist) {
                bestDist = dist;
                result[0] = dartTargets[index][0];
                result[1] = dartTargets[index][1];
                result[2] = dartTargets[index][2];
                result[3] = dartTargets[index][3];
            }
        }

        return result;
    }

    private int[] interpolatePath(int fromX, int fromY, int toX, int toY, int step) {
        int[] point  = new int[] {toX, toY};
        // Returns the point (step + 1)/5 of the way to the target, using integer division that
        // truncates toward zero. From (120, 190) to (121, 144), step 0 gives (120, 181) and step 4
        // gives (121, 144).
        point[0] = (toX - fromX) * (step+1) / PATH_POINT_COUNT + fromX;
        point[1] = (toY - fromY) * (step+1) / PATH_POINT_COUNT + fromY;
        return point;
    }

    /**
     * Wraps from 6 back to 1, so the result and wait phases lead into a new sway.
     */
    private void advancePhase() {
        phase++;
        if (phase > STATE_LAST)
            phase = STATE_START;
    }

    /**
     * Sets the round count to 3 and takes the dart allowance for the current repeat index, for
     * example 8 darts at index 1.
     */
    protected void onRoundStart() {
        setCurrentCount(ROUNDS_PER_GAME);
        dartsLeft = dartCounts[getRepeatIndex()];
        phase = STATE_START;
    }

    protected void onTimeout() {
        phase = STATE_START;
    }

    /**
     * The score check comes first, so a last dart that reaches the target counts as a win (1).
     * Running out of darts or rounds gives -1, and anything else gives 0.
     */
    protected int getResultMode() {
        if (score >= scoreTargets[getRepeatIndex()]) {
            return 1;
        } else if ((getCurrentCount() == 0) || (dartsLeft == 0)) {
            return -1;
        } else {
            return 0;
        }
    }

    private void drawDart(Graphics graphics) {
        // The dart image holds five frames stacked vertically. Row 4 - throwStep % 5 is drawn, so
        // the bottom frame shows at rest and the top frame when throwStep reaches 4.
        graphics.drawRegion(dartImage, 0, (4 - (throwStep % 5)) * dartImage.getHeight() / 5, dartImage.getWidth(), dartImage.getHeight() / 5, Sprite.TRANS_NONE, dartX, dartY, TOP_LEFT_ANCHOR);
    }

    private void drawGirl(Graphics graphics) {
        girlSprites[girlFrame].setPosition(girlX, getLayerHeight() - (girlSprites[girlFrame].getHeight()));
        girlSprites[girlFrame].paint(graphics);
    }

    private void drawArm(Graphics graphics) {
        // Shows frame 0 on every fifth tick and frame 1 otherwise.
        armFrame = (tick % 5) == 0 ? 0 : 1;

        if (armFromLeft) {
            armSprites[armFrame].setTransform(Sprite.TRANS_NONE);
            // Because armX is negative while the arm is retracting, subtracting armX / 3 lowers
            // it, so it slides diagonally; at armX -30 it sits 10 pixels lower.
            armSprites[armFrame].setPosition(armX, getLayerHeight() - armImageA.getHeight() - (armX / 3));
            armSprites[armFrame].paint(graphics);
        } else {
            armSprites[armFrame].setTransform(Sprite.TRANS_MIRROR);
            // The mirrored copy enters from the right edge: it is fully shown at armX 0 and hidden
            // at minus its width. armImageA's size is used for both frames.
            armSprites[armFrame].setPosition(getWidth2() - (armImageA.getWidth() + armX), getLayerHeight() - armImageA.getHeight() - (armX / 3));
            armSprites[armFrame].paint(graphics);
        }
    }


    /**
     * Three nested rounded rectangles form a white outline, a black border and a grey track; the
     * knob is drawn the same way, in black and orange, at sliderPos.
     */
    private void drawSlider(Graphics graphics) {

        graphics.setColor(255, 255, 255);
        graphics.fillRoundRect(sliderX-2, sliderTop-2, sliderKnob + 4, sliderLength + 4, 6, 6);

        graphics.setColor(0, 0, 0);
        graphics.fillRoundRect(sliderX-1, sliderTop - 1, sliderKnob + 2, sliderLength + 2, 5, 5);

        graphics.setColor(181, 181, 181);
        graphics.fillRoundRect(sliderX, sliderTop, sliderKnob, sliderLength, 4, 4);

        graphics.setColor(0, 0, 0);
        graphics.fillRoundRect(sliderX-1, sliderPos - 1, sliderKnob + 2, sliderKnob + 2, 5, 5);

        graphics.setColor(255, 155, 0);
        graphics.fillRoundRect(sliderX, sliderPos, sliderKnob, sliderKnob, 4, 4);
    }


    private void drawDartCount(Graphics graphics) {

        // Draws the bottom frame of the dart image as an icon, with the number of darts left
        // beside it.
        graphics.drawRegion(dartImage, 0, 4 * dartImage.getHeight() / 5, dartImage.getWidth(), dartImage.getHeight() / 5, Sprite.TRANS_NONE, dartCountPosition[0], dartCountPosition[1], TOP_LEFT_ANCHOR);

        fontRenderer.setColor(MainCanvas.softKeyColors[0]);
        fontRenderer.drawString(graphics, ("x" + dartsLeft), (dartCountPosition[0] + dartCountOffset[0]), dartCountPosition[1], TOP_LEFT_ANCHOR);
    }

    private void drawScore(Graphics graphics) {
        fontRenderer.setColor(MainCanvas.softKeyColors[0]);
        // Right-aligns "score/target" in the top bar. The right margin equals the vertical padding
        // (bar height minus font height, halved), which also centres the text vertically.
        fontRenderer.drawString(graphics,   ((score + "/") + scoreTargets[getRepeatIndex()]),
                ((MiniGame.screenSize[0]) - (fontRenderer.stringWidth(((score + "/") + scoreTargets[getRepeatIndex()])))) - ((((MainCanvas) getStage()).getTopBarHeight() - fontRenderer.getHeight()) / 2),
                ((((MainCanvas) getStage()).getTopBarHeight() - fontRenderer.getHeight()) / 2)
                , TOP_LEFT_ANCHOR);
    }

    /**
     * Returns 0 on a win and 1 otherwise, and writes that row's last delta from rewardLevels. A
     * win reads the entry one past the current repeat index.
     */
    protected int getScoreLevel() {
        int i = 1;
        if (getResultMode() == 1)
            i = 0;

        scoreDeltas[i][5] = rewardLevels[getRepeatIndex() + (getResultMode() == 1? 1: 0)];
        return i;
    }

    /**
     * Resets the round and the motion state. girlX is set to 0, so the first tick turns
     * sweepDirection to 1; armX and armDirection keep their current values.
     */
    public void restartGame() {
        onRoundStart();
        score = 0;
        resultStartTime = 0;
        girlX = 0;
        sweepDirection = -1;
        girlFrame = 0;
        dartX = homeX;
        dartY = homeY;
        throwStep = 0;
        sliderDirection = -1;
        tick = 0;
        soundPending = false;
        armFrame = 0;
    }

}
