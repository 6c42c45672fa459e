/*
 * Runs the driving mini game inside the MiniGame framework. onStart loads the car, track, images
 * and music from the request. updateGame advances the track each tick and decides win, loss or
 * checkpoint, and paintContent draws the track and counters. Difficulty picks the time budget and
 * track counts in configureLevel, which restartGame reapplies. steerLocked makes the first input
 * handler that acts shut out further input until updateGame clears it at the end of the tick.
 */
package com.al.VGirl3.driving;

import com.game.VGirl3.EventHandler;
import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends MiniGame {
    public static String arcadeWinText;
    public static String arcadeLoseText;
    public static String winMessage;
    public static String loseMessage;
    public static String noFuelMessage;
    public static String checkPointTitle;
    public static String checkPointText;
    public static GameScene instance;
    private TextRenderer font;
    private MazeLevel track;
    private Car car;
    private int loadingPercent;
    private int difficulty;
    private int elapsedTicks;
    private boolean steerLocked;
    /**
     * stageIndex selects the row; onStart takes the music path from column 0 of that stageMusic
     * row.
     */
    public static String[][] stageImages = {{"/driving_game_1.png", "/driving_game_2.png", "/driving_game_3.png", "/driving_game_4.png", "/driving_game_5.png", "/driving_game_6.png", "/driving_game_7.png", "/driving_game_8.png", "/driving_game_9.png", "/driving_game_10.png"}, {"/escape_1.png", "/escape_2.png", "/escape_3.png", "/escape_4.png", "/escape_5.png", "/escape_6.png", "/escape_7.png", "/escape_8.png", "/escape_9.png", "/escape_10.png"}};
    public static String[][] stageMusic = {{"/driving_game_1_background.mid"}, {"/escape_1_background.mid"}};
    private final int timeLimit;
    private final int maxLaps;
    private final int startLane;
    private final int startOffset;
    public static final int LEFT_LIMIT = -500;
    public static final int RIGHT_LIMIT = -10;
    private LevelLoader assets;
    private String sceneName;
    public static final int MODE_RACE = 0;
    public static final int MODE_ESCAPE = 1;
    private int stageIndex;
    
    public GameScene(String name, TextRenderer font, int difficulty, String playIntro, String keyIntro, GameContext request, int stage_index) {
        super(name, playIntro, keyIntro, 1, request.readInt());
        this.timeLimit = 500;
        this.maxLaps = 5;
        this.startLane = 0;
        this.startOffset = 0;
        this.stageIndex = 0;
        // CarCollider reaches a scene only through getInstance, so the most recently constructed
        // scene receives its time charges.
        instance = this;
        
        this.font = font;
        this.difficulty = difficulty;
        
        this.pendingRequest = request;
        // super has already read one int, so the request is rewound for onStart to walk it from
        // the start.
        this.pendingRequest.rewind();
        
        this.sceneName = name;
        MiniGame.setScoreDeltas(new int[][]{{ 10, 10, 10, 10, 10, 0},{ -10, -10, -10, -10, -10, 0}});
        
        this.stageIndex = stage_index;
    }
    
    public static GameScene getInstance() {
        return instance;
    }
    
    public String getName() {
        return sceneName;
    }
    
    public int getLoadingPercent() {
        return loadingPercent;
    }
    
    protected void onStart() {
        super.onStart();
        if (isArcadeMode()) {
            setResultAltTexts(arcadeWinText, arcadeLoseText);
        }
        // Reads in this order: an int and one entry that are skipped, the image count, the car
        // image, imageCount - 1 track images, another skipped int, then the music bytes.
        this.pendingRequest.readInt();
        this.pendingRequest.skip();
        int imageCount = this.pendingRequest.readInt();
        this.loadingPercent = 20;
        this.assets = new LevelLoader();
        // The car is loaded first because loadLevel takes it as an argument.
        this.car = this.assets.loadCarConfig("driving_240x320_player_car");
        this.car.setImage(MiniGame.toImage(this.pendingRequest.readContext()));
        this.loadingPercent = 40;
        this.track = this.assets.loadLevel("driving_240x320_map", this.car);
        // imageCount includes the car image read above, so it must be at least 1.
        Image[] images = new Image[imageCount - 1];
        for (int i = 0; i < images.length; i++) {
            images[i] = MiniGame.toImage(this.pendingRequest.readContext());
        }
        this.track.loadImages(images);
        this.loadingPercent = 60;
        configureLevel();
        this.loadingPercent = 80;
        this.pendingRequest.readInt();
        addMusic(stageMusic[stageIndex][0], MiniGame.getMessageBytes(this.pendingRequest.readContext()));
        // The request is rewound and dropped once loading ends; loadingPercent steps through 20,
        // 40, 60, 80 and 100 for getLoadingPercent.
        this.pendingRequest.rewind();
        this.pendingRequest = null;
        this.loadingPercent = 100;
    }
    
    public void configureLevel() {
        // Difficulties 1 to 5 set budgets from 60000 to 240000 plus item, guard, patrol and target
        // counts; 6 sets only a 10000 budget and ten targets. Any other value leaves earlier
        // settings in place.
        switch (this.difficulty) {
        case 1:
            setFrameInterval(60000L);

            this.track.setItemCount(3);
            this.track.setGuardCount(3);
            this.track.setPatrolCount(10);
            this.track.setTargetCount(1);
            break;
        case 2:
            setFrameInterval(90000L);

            this.track.setItemCount(5);
            this.track.setGuardCount(3);
            this.track.setPatrolCount(10);
            this.track.setTargetCount(2);
            break;
        case 3:
            setFrameInterval(180000L);

            this.track.setItemCount(8);
            this.track.setGuardCount(3);
            this.track.setPatrolCount(20);
            this.track.setTargetCount(3);
            break;
        case 4:
            setFrameInterval(210000L);

            this.track.setItemCount(7);
            this.track.setGuardCount(3);
            this.track.setPatrolCount(20);
            this.track.setTargetCount(4);
            break;
        case 5:
            setFrameInterval(240000L);

            this.track.setItemCount(6);
            this.track.setGuardCount(3);
            this.track.setPatrolCount(20);
            this.track.setTargetCount(5);
            break;
        case 6:
            setFrameInterval(10000L);

            this.track.setTargetCount(10);
            break;
        }
    }
    
    protected void onPause() {
        getAnimation().pause();
    }
    
    protected void onResume() {}
    
    protected void onShow() {}
    
    protected void onHide() {}
    
    protected void onStop() {
        // The null checks let a repeated onStop, such as one from onStateEnter, skip objects
        // already released.
        if (this.track != null) {
            this.track.dispose();
            this.track = null;
        }
        if (this.car != null) {
            this.car.release();
            this.car = null;
        }
        super.onStop();
        System.gc();
    }
    
    protected void dispatchKeyStates(boolean[] keys) {
        // State 2 is the playing state. Accelerate and brake can both run in one call, because the
        // lock is tested only here at the top.
        if ((getGameState() == 2) && (!this.steerLocked)) {
            if ((keys[12]) || (keys[2])) {
                this.car.accelerate();
                this.steerLocked = true;
            }
            if ((keys[13]) || (keys[8])) {
                this.car.brake();
                this.steerLocked = true;
            }
        }
    }
    
    protected void finishMinigame() {
        // Outside arcade mode, a positive exit state sends an unlock request carrying the level
        // number as text bytes, before the normal finish.
        if ((!isArcadeMode()) && (this.track.getExitState() > 0)) {
            EventHandler.handleEvent(new GameContext(1, "Request UnLocked scene", String.valueOf(this.level).getBytes(), null), this, getStage());
        }
        super.finishMinigame();
    }
    
    protected void keyPressed(int index, long remaining) {
        if ((getGameState() == 2) && (!this.steerLocked)) {
            // Codes -1 and -2 change speed by two steps each, while -3 and -4 turn once. Input
            // arriving while not playing, or while locked, goes to MiniGame instead.
            if (index == -1) {
                for (int i = 0; i < 2; i++) {
                    this.car.accelerate();
                }
                this.steerLocked = true;
            }
            if (index == -2) {
                for (int i = 0; i < 2; i++) {
                    this.car.brake();
                }
                this.steerLocked = true;
            }
            if (index == -3) {
                this.car.turnRight();
                this.steerLocked = true;
            }
            if (index == -4) {
                this.car.turnLeft();
                this.steerLocked = true;
            }
        } else {
            super.keyPressed(index, remaining);
        }
    }
    
    protected void onRoundStart() {}
    
    protected int getResultMode() {
        // Returns -1 when the gauge is empty or the countdown is 0, 1 when the track is finished,
        // and 0 to keep playing. The loss tests come first, so a finish on the tick the time runs
        // out still loses.
        if ((this.track.getGaugeLevel() != 0) && (getAnimation().getElapsedMillis() != 0L)) {
            if (this.track.isFinished()) {
                return 1;
            }
            return 0;
        }
        return -1;
    }
    
    public void updateGame() {
        this.elapsedTicks += 1;
        if (getGameState() == 2) {
            int resultMode = getResultMode();
            if (resultMode == 0) {
                this.track.update();
                // Distance 0 without finishing marks a checkpoint: the countdown pauses and the
                // checkpoint message shows.
                if ((this.track.getDistance() == 0) && (!this.track.isFinished())) {
                    getAnimation().pause();
                    showMessage(checkPointTitle, checkPointText);
                }
            } else if (resultMode == 1) {
                // A finished track moves to state 6; a loss goes through sendSplitResult.
                setGameState(6);
            } else {
                sendSplitResult();
            }
        }
        // Cleared on every tick in any state, so the next tick accepts one more control input.
        this.steerLocked = false;
    }
    
    protected String getResultText() {
        // Same order as getResultMode, so an empty gauge gives the no-fuel text even if time also
        // ran out. Returns null while the game is still running.
        if (this.track.getGaugeLevel() == 0) {
            return noFuelMessage;
        }
        if (getAnimation().getElapsedMillis() == 0L) {
            return loseMessage;
        }
        if (this.track.isFinished()) {
            return winMessage;
        }
        return null;
    }
    
    public void paintContent(Graphics graphics) {
        // The top bar is drawn after the track so it covers it. The general counter is skipped in
        // arcade mode or when the scene is named Racing.
        this.track.paint(graphics, this.font, ((MainCanvas)getStage()).getTopBarHeight());
        ((MainCanvas)getStage()).drawTopBar(graphics);
        if ((isArcadeMode()) || (sceneName.equals("Racing"))) {} else {
            this.track.paintCounter(graphics, this.font, ((MainCanvas)getStage()).getTopBarHeight());
        }
        this.track.paintTargetCounter(graphics, this.font, ((MainCanvas)getStage()).getTopBarHeight());
        paintInfo(graphics);
    }
    
    protected void onStateEnter() {
        // Entering state 10 releases the track and car through onStop.
        if (getGameState() == 10) {
            onStop();
        }
    }
    
    public void vibrateDevice() {
        if (MainCanvas.isVibrateOn) {
            // Vibrates for 1000 ms only when the canvas vibration switch is on.
            Display.getDisplay(getStage().getMidlet()).vibrate(1000);
        }
    }
    
    protected void onTimeout() {}
    
    protected int getScoreLevel() {
        // Returns 0 for a finished run and 1 otherwise.
        int i = 1;
        if (getResultMode() == 1) {
            i = 0;
        }
        return i;
    }
    
    public void restartGame() {
        // Reapplies the difficulty's budget and counts before the track and car return to their
        // start state.
        configureLevel();
        this.track.reset();
        this.elapsedTicks = 0;
        this.steerLocked = false;
        this.car.reset();
    }
    
    public int getStageIndex() {
        return this.stageIndex;
    }
}
