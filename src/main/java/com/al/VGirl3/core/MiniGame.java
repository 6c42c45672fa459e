/*
 * Runs the shared frame of a mini-game scene: a goal screen, a key screen, optional numbered
 * rounds, a ready and go countdown, play, lost lives and the result and retry dialogs, while
 * subclasses supply the game itself through the abstract hooks. Key and soft-key handlers, the
 * per-frame update and even paint move one integer state through setGameState. setGameState stamps
 * stateTime, starts or pauses the stopwatch and sound, and then calls onStateEnter. Timed states
 * advance in update once their delay in milliseconds has passed. On finish the result becomes a
 * request for EventHandler, score deltas are applied to MainCanvas's static stat values, and the
 * scene is closed.
 */
package com.al.VGirl3.core;

import com.game.VGirl3.EventHandler;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.UiPainter;
import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.game.events.SoundManager;
import com.al.game.events.Stopwatch;
import com.al.game.events.TextRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses report progress through getResultMode: 0 keeps playing, 1 clears the round, -1 ends
 * with the result dialog and -2 costs a life; any other value leaves state 2 doing nothing.
 */
public abstract class MiniGame extends Scene implements LoadingProgress {
    /**
     * State codes held in gameState. The handlers test numeric literals as often as these names,
     * so the numbers themselves are what the code relies on.
     */
    public static final byte STATE_0 = 0;
    
    public static final byte STATE_1 = 1;
    
    public static final byte STATE_2 = 2;
    
    public static final byte STATE_3 = 3;
    
    public static final byte STATE_4 = 4;
    
    public static final byte STATE_5 = 5;
    
    public static final byte STATE_6 = 6;
    
    public static final byte STATE_7 = 7;
    
    public static final byte STATE_8 = 8;
    
    public static final byte STATE_9 = 9;
    
    public static final byte STATE_10 = 10;
    
    public static final byte STATE_11 = 11;
    
    public static final byte STATE_12 = 12;
    
    public static final byte STATE_13 = 13;
    
    public static final byte STATE_14 = 14;
    
    public static final byte STATE_15 = 15;
    
    /**
     * Starts at 0, the goal screen. States 1 and 15 are also set by plain assignment in
     * keyPressed, which skips setGameState's entry effects and onStateEnter.
     */
    private int gameState = 0;
    
    private int lastState = -1;
    
    /**
     * Highest value ever passed to setCurrentCount. Once it exceeds 3, paintHearts switches to one
     * heart followed by a count.
     */
    private int maxCount;
    
    /**
     * Remaining lives or tries; entering state 12 lowers it by one.
     */
    private int currentCount;
    
    private int bonusCount;
    
    /**
     * Top-left corner of the 200 by 200 intro panel, centred on screen by onStart.
     */
    private int[] textPosition = new int[2];
    
    private int offsetY = 0;
    
    /**
     * Countdown created by setFrameInterval. It starts on entering state 2, is paused by pause()
     * and by a lost life, and is printed by paintInfo.
     */
    private Stopwatch animation;
    
    private String backgroundName;
    
    private String currentText;
    
    private TextRenderer font;
    
    /**
     * Intro text wrapped to the panel width: the goal text in state 0 and the key text in state 1.
     */
    private String[] menuItems;
    
    /**
     * Index of the first wrapped line shown; kept between 0 and menuItems.length minus
     * visibleItemCount.
     */
    private int menuIndex = 0;
    
    private int[] menuPosition = new int[2];
    
    private int[] menuSize = new int[2];
    
    private int visibleItemCount;
    
    /**
     * Set by setFrameInterval; guards every use of animation in setGameState and paintInfo.
     */
    private boolean hasInfo = false;
    
    /**
     * Time in milliseconds at which the current timed state was entered; update and paint compare
     * the elapsed time with the delay fields.
     */
    private long stateTime;
    
    public static int[] screenSize = new int[2];
    
    /**
     * Zero-based round number; the round label shows it plus one.
     */
    private int repeatIndex;
    
    private int repeatCount = 1;
    
    protected Image heartImage;
    
    public static String goalTitle;
    
    public static String keysTitle;
    
    public static String resultTitle;
    
    public static String pausedTitle;
    
    public static String retryTitle;
    
    public static String confirmExitText;
    
    public static String retryText;
    
    private String textKey;
    
    private String failTextKey;
    
    public static Random random = new Random(System.currentTimeMillis());
    
    private static final int[] minigameSize = {
            200, 200
    };
    
    private final int[] heartPosition = {
            84, 4
    };
    
    private static final int labelHeight = 20;
    
    private static final int panelWidth = 200;
    
    public static String readyLabel;
    
    public static String goLabel;
    
    public static String roundLabel;
    
    public static String clearLabel;
    
    public static String lostLifeLabel;
    
    /**
     * Milliseconds the go label stays up in states 5 and 14 before play resumes in state 2.
     */
    private int endDelay = 1000;
    
    /**
     * Milliseconds in state 3 before the ready prompt.
     */
    private int readyDelay = 1000;
    
    /**
     * Milliseconds the clear label stays up in state 6 before the next round.
     */
    private int repeatDelay = 2000;
    
    /**
     * Milliseconds the lost-life label stays up in state 12.
     */
    private int failDelay = 3500;
    
    private boolean arcadeMode;
    
    private String goodText = "";
    
    private String badText = "";
    
    private String goodTextAlt = "";
    
    private String badTextAlt = "";
    
    private boolean ignoreInput;
    
    /**
     * Set while the retry question is pending. The select key then does nothing until the Yes or
     * No soft key clears it.
     */
    private boolean waitingForReply;
    
    private SoundManager sounds;
    
    /**
     * Key registered by addMusic and looped by playMusic.
     */
    private String musicKey;
    
    protected GameContext pendingRequest;
    
    protected int level;
    
    /**
     * One row per score level, indexed by getScoreLevel. Each row holds five stat deltas followed
     * by a total-score delta.
     */
    protected static int[][] scoreDeltas = new int[1][6];
    
    protected final int maxOffset = 10;
    
    protected final int minOffset = -10;
    
    protected final int[] rewardLevels = {
            0, 200, 500, 1000
    };
    
    public static final int MAX_SCORE = 100;
    
    private int SECRET_NONE = 0;
    
    private int SECRET_GOOD = 1;
    
    private int SECRET_BAD = 2;
    
    /**
     * Forced result in debug builds, cycled by key code 35 in state 1: 0 none, 1 good, 2 bad.
     */
    private int secretKey = SECRET_NONE;
    
    /**
     * A repeat count of 1 skips the round label and goes straight to the ready prompt.
     */
    public MiniGame(String str, String textKey, String failTextKey, int repeatCount, int level) {
        super(str);
        font = MainCanvas.getFontRenderer();
        this.textKey = textKey;
        this.failTextKey = failTextKey;
        this.level = level;
        setRepeatCount(repeatCount);
    }
    
    protected void setTextKeys(String textKey, String failTextKey) {
        this.textKey = textKey;
        this.failTextKey = failTextKey;
    }
    
    protected void onPause() {
        textKey = null;
        failTextKey = null;
        textPosition = null;
        animation = null;
        backgroundName = null;
        currentText = null;
        menuItems = null;
        menuPosition = null;
        menuSize = null;
        heartImage = null;
        musicKey = null;
    }
    
    public static void setScoreDeltas(int[][] scoreDeltas) {
        MiniGame.scoreDeltas = null;
        MiniGame.scoreDeltas = scoreDeltas;
    }
    
    protected void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
    
    protected void setResultTexts(String goodText, String badText) {
        this.goodText = goodText;
        this.badText = badText;
    }
    
    protected void setResultAltTexts(String goodText, String badText) {
        this.goodTextAlt = goodText;
        this.badTextAlt = badText;
    }
    
    protected void onStart() {
        super.onStart();
        sounds = getStage().getMidlet().getSoundManager();
        screenSize[0] = getWidth2();
        screenSize[1] = getLayerHeight();
        // Centres the panel: on a 240 by 320 layer with offsetY 0 it sits at (20, 60).
        textPosition[0] = (getWidth2() - minigameSize[0]) / 2;
        textPosition[1] = (getLayerHeight() - minigameSize[1]) / 2 + offsetY;
        // The wrap width leaves a 10-pixel margin on each side of the panel, less the canvas's
        // wrapInset.
        menuItems = font.wrapText(MainCanvas.replaceNewlines(textKey), minigameSize[0] - 10 - 10 - ((MainCanvas)getStage()).wrapInset);
        menuIndex = 0;
        // The list is inset 5 pixels from the panel's left edge.
        menuPosition[0] = textPosition[0] + 5;
        menuPosition[1] = 20 + textPosition[1] + 10;
        menuSize[0] = minigameSize[0] - 10;
        // This works out to minigameSize[1] minus 35, so 165 pixels on any screen. The list starts
        // 30 pixels below the panel top (20 for the title row plus 10) and stops 5 pixels above
        // its bottom.
        menuSize[1] = minigameSize[1] + textPosition[1] - 5 - (20 + textPosition[1] + 10);
        visibleItemCount = UiPainter.rowsFit(menuSize[1]);
        // A missing or unreadable heart image is ignored, and paintHearts then draws no hearts.
        try {
            heartImage = Image.createImage("/heart.png");
        } catch (Exception exception) {
        }
    }
    
    /**
     * Reached from finishMinigame and on entering state 10.
     */
    private void closeMinigame() {
        heartImage = null;
        sounds.release();
        ((MainCanvas)getStage()).closeDialog();
    }
    
    public void resume() {
        // Restarts the stopwatch and the music only when play was under way in state 2; other
        // states are left as they are.
        if (gameState == 2) {
            if (null != animation) {
                animation.start();
            }
            playMusic();
            ((MainCanvas)getStage()).logDebug("Minigame - resume");
        }
    }
    
    public void pause() {
        // The intro screens (0 and 1) and the result and retry dialogs (9 and 15) are skipped.
        if (gameState != 0 && gameState != 1 && gameState != 9 && gameState != 15) {
            if (null != animation) {
                animation.pause();
            }
            stopSound();
            ((MainCanvas)getStage()).logDebug("Minigame - pause");
        }
    }
    
    /**
     * Turns on the timer display and replaces any earlier countdown with a new one of the given
     * interval.
     */
    public void setFrameInterval(long interval) {
        hasInfo = true;
        animation = Stopwatch.newCountdown(interval);
    }
    
    public Stopwatch getAnimation() {
        return animation;
    }
    
    protected String getResultText() {
        if (getResultMode() == 1) {
            return goodText;
        }
        return badText;
    }
    
    protected String getResultAltText() {
        if (getResultMode() == 1) {
            return goodTextAlt;
        }
        return badTextAlt;
    }
    
    public void setArcadeMode(boolean arcadeMode) {
        this.arcadeMode = arcadeMode;
    }
    
    public boolean isArcadeMode() {
        return arcadeMode;
    }
    
    protected void showMessage(String str, String str2) {
        ((MainCanvas)getStage()).showDialog(MainCanvas.replaceNewlines(str), MainCanvas.replaceNewlines(str2));
        setGameState(11);
    }
    
    /**
     * Only valid from play (2) or round clear (6); any other state throws IllegalStateException.
     * In arcade mode the alternate text is used.
     */
    protected void sendSplitResult() throws IllegalStateException {
        if (gameState == 2 || gameState == 6) {
            String str = null;
            str = !arcadeMode ? getResultText() : getResultAltText();
            // The text must contain "--". The part before it becomes the first dialog argument and
            // the part after it the second, so "Well done--You won" gives "Well done" and "You
            // won".
            int indexOf = str.indexOf("--");
            String substring = str.substring(0, indexOf);
            ((MainCanvas)getStage()).showDialog(MainCanvas.replaceNewlines(substring), MainCanvas.replaceNewlines(str.substring(indexOf + 2)));
            setGameState(8);
            return;
        }
        throw new IllegalStateException();
    }
    
    public int getGameState() {
        return gameState;
    }
    
    public int getCurrentCount() {
        return currentCount;
    }
    
    public int getBonusCount() {
        return bonusCount;
    }
    
    public int getRepeatIndex() {
        return repeatIndex;
    }
    
    public void setCurrentCount(int currentCount) {
        // Raises the high-water mark before storing the new count.
        if (maxCount < currentCount) {
            maxCount = currentCount;
        }
        this.currentCount = currentCount;
    }
    
    public void setBonusCount(int bonusCount) {
        this.bonusCount = bonusCount;
    }
    
    protected abstract void onRoundStart();
    
    /**
     * The default of 0 means the game is still running. A result of 1 also selects the good texts
     * and the good result request.
     */
    protected int getResultMode() {
        return 0;
    }
    
    protected abstract void onStateEnter();
    
    protected abstract void onTimeout();
    
    /**
     * Key code -6 carries the Menu and Yes labels, -7 the Back and No labels. Menu pauses and
     * opens the caller panel; on the goal screen it does nothing, and on the result dialog it
     * finishes.
     */
    protected void onSoftKey(int i, String input) {
        if (i == -6) {
            if (MainCanvas.softKeyMenu.equals(input)) {
                if (gameState == 9) {
                    finishMinigame();
                } else if (gameState != 0) {
                    pause();
                    ((MainCanvas)getStage()).openCallerPanel(this);
                }
            } else if (MainCanvas.softKeyYes.equals(input)) {
                waitingForReply = false;
                repeatIndex = 0;
                restartGame();
                menuItems = font.wrapText(MainCanvas.replaceNewlines(textKey), minigameSize[0] - 10 - 10 - ((MainCanvas)getStage()).wrapInset);
                menuIndex = 0;
                setGameState(0);
            }
        } else if (i == -7) {
            // Back finishes at once from any state except the two intro screens.
            if (MainCanvas.softKeyBack.equals(input)) {
                if (gameState == 9) {
                    finishMinigame();
                } else if (gameState != 0 && gameState != 1) {
                    finishMinigame();
                }
            } else if (MainCanvas.softKeyNo.equals(input)) {
                finishMinigame();
                waitingForReply = false;
            }
        }
    }
    
    protected abstract int getScoreLevel();
    
    /**
     * Builds the request that follows the game: the map in arcade mode, otherwise the score screen
     * or a good or bad result request.
     */
    protected void finishMinigame() {
        ((MainCanvas)getStage()).setActiveMinigame(null);
        GameContext request = null;
        if (isArcadeMode()) {
            request = GameContext.forName("Map");
        } else {
            // Levels 16 and above also send a score sync request; lower levels only update the
            // local values.
            if (level >= 16) {
                submitScores(getScoreLevel(), this, getStage(), true);
            } else {
                submitScores(getScoreLevel(), this, getStage(), false);
            }
            // Levels 16 to 30 pass the current next event id back with -1L.
            if (level >= 16 && level <= 30) {
                ((MainCanvas)getStage()).setNextEvent(((MainCanvas)getStage()).getNextEventId(), -1L);
            }
            // Levels 31 to 35 go to the Score context and send no result request.
            if (level >= 31 && level <= 35) {
                request = GameContext.forName("Score");
            } else {
                // in debug builds the result can be forced via the secret key
                if (MainCanvas.debugEnabled && secretKey != SECRET_NONE) {
                    if (secretKey == SECRET_GOOD) {
                        request = new GameContext(1, "Request Good Minigame Result", (level + "\n").getBytes(), null);
                        reportResult(1);
                    } else if (secretKey == SECRET_BAD) {
                        request = new GameContext(1, "Request Bad Minigame Result", (level + "\n").getBytes(), null);
                        reportResult(-1);
                    }
                } else if (getResultMode() == 1) {
                    // The request body is the level followed by a newline; level 20 gives the
                    // bytes of "20\n".
                    request = new GameContext(1, "Request Good Minigame Result", (level + "\n").getBytes(), null);
                    reportResult(1);
                } else {
                    request = new GameContext(1, "Request Bad Minigame Result", (level + "\n").getBytes(), null);
                    reportResult(-1);
                }
            }
        }
        
        // The scene is torn down only when the handler returns 1; any other return leaves the
        // minigame open.
        if (1 == EventHandler.handleEvent(request, this, getStage())) {
            closeMinigame();
            getStage().popSoftLabels();
            getStage().resetLayerNamed(getName());
        }
    }
    
    /**
     * Records 1 for good or -1 for bad against the current date index, only for levels 16 to 30.
     */
    private void reportResult(int i) {
        if (level >= 16 && level <= 30) {
            ((MainCanvas)getStage()).setDateResult(((MainCanvas)getStage()).getDateIndex(), i);
        }
    }
    
    /**
     * Applies one row of scoreDeltas to the five stats and the total score, and sends the new
     * values only when submitOnly is set.
     */
    public static void submitScores(int level, Scene stage, GameView midlet, boolean submitOnly) {
        int[] currentValues = null;
        System.out.println("score level: " + level);
        
        // Levels without a row leave every score untouched.
        if (level >= scoreDeltas.length) {
            return;
        }
        currentValues = new int[scoreDeltas[0].length];
        // Each stat is saved to the cache, moved by its delta and clamped to 0..100: 95 with +10
        // gives 100, and 3 with -5 gives 0.
        for (int i = 0; i < 5; i++) {
            MainCanvas.tamaStatCache[i] = MainCanvas.tamaStatValues[i];
            currentValues[i] = Math.min(100, Math.max(0, MainCanvas.tamaStatValues[i] + scoreDeltas[level][i]));
        }
        // The total has only a floor of 0: 40 with -50 gives 0, and there is no upper cap.
        currentValues[5] = Math.max(0, MainCanvas.totalScore + scoreDeltas[level][5]);
        for (int i = 0; i < currentValues.length; i++) {
            if (i != currentValues.length - 1)
                System.out.println("Score" + i + ": " + MainCanvas.tamaStatValues[i] + "->" + currentValues[i] + "(" + scoreDeltas[level][i] + ")");
            else
                System.out.println("Score" + i + ": " + MainCanvas.totalScore + "->" + currentValues[i] + "(" + scoreDeltas[level][i] + ")");
        }
        // Only changed stats are written back; the total is always set.
        for (int i = 0; i < MainCanvas.TAMA_STAT_KEYS.length; i++) {
            if (currentValues[i] != MainCanvas.tamaStatValues[i]) {
                ((MainCanvas)midlet).setTamaStat(i, currentValues[i]);
            }
        }
        ((MainCanvas)midlet).setTotalScore(currentValues[5]);
        // Six decimal strings, the five stats and then the total, are joined into the sync
        // payload.
        byte[][] buffer = new byte[6][0];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = String.valueOf(currentValues[i]).getBytes();
        }
        if (submitOnly) {
            EventHandler.handleEvent(new GameContext(1, "Request Score Sync", GameContext.join(buffer), null), stage, midlet);
        }
    }
    
    protected void keyPressed(int key, long elapsed) {
        // Dialog states 9 and 11 pass every key to the canvas dialog before the handling below.
        if (gameState == 9 || gameState == 11) {
            ((MainCanvas)getStage()).dialogKeyPressed(key, elapsed);
        }
        if (gameState == 0 || gameState == 9 || gameState == 11 || gameState == 1) {
            switch (key) {
                default:
                    break;
                case -1:
                    // Scrolls up, stopping at the first line.
                    menuIndex = menuIndex == 0 ? 0 : menuIndex - 1;
                    break;
                case -2:
                    // Scrolls down only when the text overflows; with 10 lines and 6 visible the
                    // index stops at 4.
                    if (visibleItemCount < menuItems.length) {
                        menuIndex = menuIndex == menuItems.length - visibleItemCount ? menuItems.length - visibleItemCount : menuIndex + 1;
                    }
                    break;
                case -5:
                    if (waitingForReply) {
                        break;
                    }
                    // The switch to the key screen is a direct assignment, so setGameState's
                    // effects and onStateEnter do not run for state 1.
                    if (gameState == 0) {
                        gameState = STATE_1;
                        menuItems = font.wrapText(MainCanvas.replaceNewlines(failTextKey), minigameSize[0] - 10 - 10 - ((MainCanvas)getStage()).wrapInset);
                        menuIndex = 0;
                    } else if (gameState == 1) {
                        getStage().popSoftLabels();
                        // Levels 31 to 35 get the Menu label without Back.
                        if (level == 31 || level == 32 || level == 33 || level == 34 || level == 35) {
                            getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
                        } else {
                            getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
                        }
                        // A single round goes straight to the ready prompt; several rounds first
                        // show the round label.
                        if (repeatCount == 1) {
                            setGameState(4);
                        } else {
                            setGameState(STATE_3);
                        }
                    } else if (gameState == 11) {
                        getStage().popSoftLabels();
                        getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyBack);
                        setGameState(2);
                        playMusic();
                    } else if (gameState == 9) {
                        // A good result finishes. Otherwise the retry question is shown.
                        // showMessage sets state 11, which is then overwritten with 15, so the
                        // select key no longer resumes play.
                        if (getResultMode() == 1) {
                            finishMinigame();
                        } else {
                            waitingForReply = true;
                            showMessage(retryTitle, retryText);
                            gameState = STATE_15;
                            getStage().popSoftLabels();
                            getStage().pushSoftLabels(MainCanvas.softKeyYes, MainCanvas.softKeyNo);
                        }
                    }
                    break;
                case 35:
                    // debug only: cycle the forced result (none, good, bad)
                    if (MainCanvas.debugEnabled && gameState == 1) {
                        secretKey = (secretKey + 1) % 3;
                        ((MainCanvas)getStage()).logDebug("secretKey:" + secretKey);
                    }
                    break;
            }
        } else if (gameState == 4) {
            setGameState(5);
        } else if (gameState == 13) {
            setGameState(14);
        }
    }
    
    protected abstract void updateGame();
    
    /**
     * Acts only in state 2 and turns the subclass's result mode into the next state or one more
     * game step.
     */
    private void handleResultMode() {
        if (getGameState() == 2) {
            int mode = getResultMode();
            if (mode == 0) {
                updateGame();
            } else if (mode == -2) {
                setGameState(12);
            } else if (mode == 1) {
                setGameState(6);
            } else if (mode == -1) {
                sendSplitResult();
            }
        }
    }
    
    /**
     * Called each frame. Timed states compare the time since stateTime with their delay, and the
     * subclass keeps updating while the labels are shown.
     */
    protected final void update() {
        if (gameState == STATE_3) {
            if (System.currentTimeMillis() - stateTime > readyDelay) {
                setGameState(4);
            }
            updateGame();
        } else if (gameState == STATE_6) {
            // The next round starts only after repeatDelay and while rounds remain. On the last
            // round, entering state 6 has already moved on to the result dialog.
            if (System.currentTimeMillis() - stateTime > repeatDelay && repeatIndex < repeatCount) {
                setGameState(STATE_3);
            }
            updateGame();
        } else if (gameState == 4 || gameState == 13) {
            updateGame();
        } else if (gameState == STATE_12) {
            if (System.currentTimeMillis() - stateTime > failDelay) {
                // If the game has ended (-1), returning to state 2 lets handleResultMode show the
                // result. Otherwise the ready prompt repeats and onTimeout is called.
                if (getResultMode() == -1) {
                    setGameState(2);
                } else {
                    setGameState(13);
                    onTimeout();
                }
            }
            updateGame();
        } else if (gameState == 5 || gameState == STATE_14) {
            if (System.currentTimeMillis() - stateTime > endDelay) {
                setGameState(2);
            }
            updateGame();
        } else if (gameState == 2) {
            handleResultMode();
        }
    }
    
    /**
     * Logs the change, stores the state, applies its entry effects and always calls onStateEnter.
     * Entry effects can call setGameState again, so onStateEnter may run first for a nested state.
     */
    public void setGameState(int nextState) {
        ((MainCanvas)getStage()).logDebug("GS:" + nextState + "(" + gameState + ")");
        gameState = nextState;
        if (gameState == STATE_2) {
            if (hasInfo) {
                animation.startUnlocked();
            }
        } else if (gameState == 10) {
            closeMinigame();
        } else if (gameState == STATE_6) {
            // Rounds remain: count one more and stamp the time for the repeat delay. On the last
            // round, such as repeatCount 3 with repeatIndex 2, go straight to the result dialog.
            if (repeatIndex < repeatCount - 1) {
                repeatIndex++;
                stateTime = System.currentTimeMillis();
            } else {
                sendSplitResult();
            }
            stopSound();
        } else if (gameState == STATE_7) {
            // Goes on to the next round at once, with no clear label.
            repeatIndex++;
            setGameState(STATE_3);
            stopSound();
        } else if (gameState == STATE_3 || gameState == 4 || gameState == 13 || gameState == 5 || gameState == STATE_14 || gameState == STATE_8) {
            // onRoundStart runs only from the second round on.
            if (gameState == STATE_3 && getRepeatIndex() > 0 && getRepeatIndex() < repeatCount) {
                onRoundStart();
            }
            if (gameState == 5) {
                playMusic();
            }
            stateTime = System.currentTimeMillis();
        } else if (gameState == STATE_12) {
            // A lost life freezes the stopwatch and takes one from currentCount.
            if (getAnimation() != null) {
                getAnimation().pause();
            }
            setCurrentCount(getCurrentCount() - 1);
            stateTime = System.currentTimeMillis();
        } else if (gameState == 0 || gameState == 11 || gameState == STATE_1) {
            getStage().popSoftLabels();
            refresh();
            stopSound();
        } else if (gameState == 9) {
            getStage().popSoftLabels();
            refresh();
            stopSound();
        }
        onStateEnter();
        // State 10 also drops the soft labels and resets the layer, after onStateEnter.
        if (gameState == 10) {
            getStage().popSoftLabels();
            getStage().resetLayerNamed(getName());
        }
    }
    
    /**
     * Draws the subclass content first, then puts the state's panel, label or dialog over it.
     */
    protected final void paint(Graphics graphics) {
        paintContent(graphics);
        if (gameState == 0 || gameState == STATE_1) {
            if (gameState == 0) {
                currentText = goalTitle;
            } else if (gameState == STATE_1) {
                currentText = keysTitle;
            }
            font.setColor(MainCanvas.softKeyColors[0]);
            UiPainter.drawBox(graphics, currentText, textPosition, minigameSize, 20);
            UiPainter.drawList(graphics, menuItems, menuIndex, menuPosition, menuSize);
        } else if (gameState != 11 && gameState != 9 && gameState != STATE_15) {
            if (gameState == STATE_8) {
                // Moves to the result dialog once more than 200 ms have passed: entered at 1000,
                // at 1201 the test gives -1.
                if (stateTime - System.currentTimeMillis() + 200 < 0) {
                    setGameState(9);
                }
            } else if (gameState == STATE_6) {
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(graphics, clearLabel, (screenSize[0] - font.stringWidth(clearLabel)) / 2, screenSize[1] / 2, 20);
            } else if (gameState == STATE_3) {
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(graphics, new StringBuffer().append(roundLabel).append(" ").append(repeatIndex + 1).toString(), (screenSize[0] - font.stringWidth(roundLabel + " " + 3)) / 2, screenSize[1] / 2, 20);
            } else if (gameState == 4 || gameState == 13) {
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(graphics, readyLabel, (screenSize[0] - font.stringWidth(readyLabel)) / 2, screenSize[1] / 2, 20);
            } else if (gameState == 5 || gameState == STATE_14) {
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(graphics, goLabel, (screenSize[0] - font.stringWidth(goLabel)) / 2, screenSize[1] / 2, 20);
            } else if (gameState == STATE_12) {
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(graphics, lostLifeLabel, (screenSize[0] - font.stringWidth(lostLifeLabel)) / 2, screenSize[1] / 2, 20);
            }
        } else {
            ((MainCanvas)getStage()).drawDialog(graphics);
        }
    }
    
    protected abstract void paintContent(Graphics graphics);
    
    /**
     * Up to three lives are drawn as hearts 1 pixel apart; with 12-pixel hearts they start at x
     * 84, 97 and 110. A higher maximum draws one heart and "x" with the count.
     */
    protected void paintHearts(Graphics g) {
        if (heartImage != null) {
            if (maxCount > 3) {
                g.drawImage(heartImage, heartPosition[0], heartPosition[1], 20);
                font.setColor(MainCanvas.softKeyColors[0]);
                font.drawString(g, new StringBuffer().append("x").append(currentCount).toString(), heartPosition[0] + heartImage.getWidth() + 2, heartPosition[1], 20);
            } else {
                for (int i = 0; i < currentCount; i++) {
                    g.drawImage(heartImage, heartPosition[0] + i * (heartImage.getWidth() + 1), heartPosition[1], 20);
                }
            }
        }
    }
    
    protected void paintInfo(Graphics g) {
        if (hasInfo) {
            font.setColor(MainCanvas.softKeyColors[0]);
            // Right-aligned with a margin equal to half the gap between the top bar and font
            // heights; a 24-pixel bar and a 16-pixel font give 4 pixels of inset from the right
            // and from the top.
            font.drawString(g, animation.formatElapsed(), screenSize[0] - font.stringWidth(animation.formatElapsed()) - (((MainCanvas)getStage()).getTopBarHeight() - font.getHeight()) / 2, (((MainCanvas)getStage()).getTopBarHeight() - font.getHeight()) / 2, 20);
        }
    }
    
    protected void addMusic(String str, byte[] data) {
        // Sound calls do nothing while sound is off or the key is null. addMusic also remembers
        // the key for playMusic.
        if (MainCanvas.isSoundOn && str != null) {
            sounds.save(str, data);
            musicKey = str;
        }
    }
    
    protected void prepareSound(String key) {
        if (MainCanvas.isSoundOn && key != null) {
            sounds.load(key);
        }
    }
    
    protected void addSound(String key, byte[] data) {
        if (MainCanvas.isSoundOn && key != null) {
            sounds.save(key, data);
        }
    }
    
    protected void playSound(String key) {
        if (MainCanvas.isSoundOn && key != null) {
            playSound(key, 1);
        }
    }
    
    protected void playSound(String key, int loopCount) {
        if (MainCanvas.isSoundOn && key != null) {
            System.out.println(key);
            sounds.play(key, MainCanvas.isSoundOn, 100, loopCount);
        }
    }
    
    protected void stopSound() {
        if (MainCanvas.isSoundOn) {
            sounds.stop();
        }
    }
    
    protected void playMusic() {
        if (MainCanvas.isSoundOn && musicKey != null) {
            // A loop count of -1 is passed for the music.
            playSound(musicKey, -1);
        }
    }
    
    /**
     * Reads the whole resource into memory in 1024-byte chunks and wraps it as a type 1 context
     * named "image". An IOException is printed and gives null.
     */
    public static GameContext loadResource(String path) {
        try {
            InputStream inputStream = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[1024];
            int read = 0;
            while (read != -1) {
                read = inputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, read);
            }
            inputStream.close();
            return new GameContext(1, "image", byteArrayOutputStream.toByteArray(), null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Any exception, including one from a null message, gives null.
     */
    public static byte[] getMessageBytes(GameContext message) {
        byte[] result = null;
        try {
            result = message.getData();
        } catch (Exception exception) {
        }
        return result;
    }
    
    /**
     * Decodes the context's data as an image; any failure gives null.
     */
    public static Image toImage(GameContext message) {
        Image result = null;
        try {
            byte[] imageData = message.getData();
            result = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception exception) {
        }
        return result;
    }
    
    public static GameContext buildMinigameMessage(int minigameId, String script, String[] metadataKeys, String[] resourceKeys) {
        for (int i = 0; i < metadataKeys.length; i++) {
        }
        for (int i = 0; i < resourceKeys.length; i++) {
        }
        // Layout: id, script, metadata count, metadata parts, resource count, resource parts. With
        // 2 metadata keys and 1 resource key there are 7 parts: the counts go at indexes 2 and 5,
        // and the resources at 3, 4 and 6.
        byte[][] parts = new byte[metadataKeys.length + 4 + resourceKeys.length][0];
        parts[0] = String.valueOf(minigameId).getBytes();
        parts[1] = script.getBytes();
        parts[2] = String.valueOf(metadataKeys.length).getBytes();
        for (int i = 0; i < metadataKeys.length; i++) {
            parts[i + 3] = loadResource(metadataKeys[i]).getRawData();
        }
        parts[3 + metadataKeys.length] = String.valueOf(resourceKeys.length).getBytes();
        for (int i = 0; i < resourceKeys.length; i++) {
            parts[metadataKeys.length + 3 + 1 + i] = loadResource(resourceKeys[i]).getRawData();
        }
        byte[] encoded = GameContext.join(parts);
        return new GameContext(2, "Minigame", encoded, null);
    }
    
    /**
     * Called when the player says Yes to the retry question, before the goal text is shown again.
     */
    protected abstract void restartGame();
    
    public abstract int getLoadingPercent();
}
